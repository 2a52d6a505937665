/*
 * Reads and writes the links between archive entities and retention policies, and the pick lists
 * used to build them. Each method runs one keyed statement through the shared amJdbcTemplate,
 * always passing homePlatformId. Lookups chain through each other's ids: a product family version
 * id feeds getMetaApplications, a meta application id feeds getAllEnitytyNames, and the
 * META_TABLE_ID from getAllEntityTables feeds getAllRetentionColumns. Each result row becomes an
 * AssociatePolicyBean with only that query's fields set. The template must be injected through its
 * setter before any query runs.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveWebAssociatePolicyDAO;
import com.vallaza.archive.domain.impl.AssociatePolicyBean;
import com.vallaza.dao.MenuDAO;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.util.DateUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

public class ArchiveWebAssociatePolicyDAOImpl implements ArchiveWebAssociatePolicyDAO {
	/**
	 * Shared by every method. It must be set through setAmJdbcTemplate before the first call, or
	 * each query fails on a null reference.
	 */
	private AMJdbcTemplate amJdbcTemplate;
	
	/**
	 * Passed as the second argument of every statement this class runs. It defaults to 1 unless
	 * setHomePlatformId replaces it.
	 */
	private int homePlatformId = 1;

	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}

	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}
	
	public void setHomePlatformId(int platformId){
		this.homePlatformId = platformId;
	}

	public int getHomePlatformId() {
		return homePlatformId;
	}

	/**
	 * Uses the query overload with no argument array, so the statement takes no parameters. Each
	 * row yields a bean with only the PFV name and id set.
	 */
	public List<AssociatePolicyBean> getAllProductFamilyVersions()throws Exception{
		List<AssociatePolicyBean> pfvList = new ArrayList<AssociatePolicyBean>(); 
		pfvList = (ArrayList<AssociatePolicyBean>)amJdbcTemplate.query("ARCHIVE#ASSO_POLICY_PFV#SELECT",this.homePlatformId,
				new RowMapper() { 
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						AssociatePolicyBean associatePolicyBean = new AssociatePolicyBean();						
							associatePolicyBean.setPfvName(rs.getString("PFV"));
							associatePolicyBean.setPfvId(rs.getInt("PRODUCT_FAMILY_VERSION_ID"));
						return associatePolicyBean;
					}
				});
		return pfvList;
	}

	/**
	 * The id is boxed into a one-element argument array that fills the statement's single
	 * parameter. The rows come back as beans with only the meta application id and name set.
	 */
	public List<AssociatePolicyBean> getMetaApplications(int pfvId)throws Exception {
		List<AssociatePolicyBean> applicationList = new ArrayList<AssociatePolicyBean>(); 
		applicationList = (ArrayList<AssociatePolicyBean>)amJdbcTemplate.query("ARCHIVE#ASSO_POLICY_APPLICATION#SELECT",this.homePlatformId,new Object[] { new Integer(pfvId) },
				new RowMapper() { 
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						AssociatePolicyBean associatePolicyBean = new AssociatePolicyBean();						
							associatePolicyBean.setMetaApplicationId(rs.getInt("META_APPLICATION_ID"));
							associatePolicyBean.setMetaApplicationName(rs.getString("META_APP_NAME"));
						return associatePolicyBean;
					}
				});
		return applicationList;
	}

	/**
	 * Uses a different statement key from the overload above and an empty argument array, so it
	 * returns every meta application rather than those for one product family version.
	 */
	public List<AssociatePolicyBean> getMetaApplications()throws Exception {
		List<AssociatePolicyBean> applicationList = new ArrayList<AssociatePolicyBean>(); 
		applicationList = (ArrayList<AssociatePolicyBean>)amJdbcTemplate.query("ARCHIVE#ASSO_POLICY_APPLICATION#SELECT_ALL",this.homePlatformId,new Object[] {},
				new RowMapper() { 
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						AssociatePolicyBean associatePolicyBean = new AssociatePolicyBean();						
							associatePolicyBean.setMetaApplicationId(rs.getInt("META_APPLICATION_ID"));
							associatePolicyBean.setMetaApplicationName(rs.getString("META_APP_NAME"));
						return associatePolicyBean;
					}
				});
		return applicationList;
	}	
	
	/**
	 * Keyed by a meta application id, such as one taken from getMetaApplications. Each bean
	 * carries only the entity id and name.
	 */
	public List<AssociatePolicyBean> getAllEnitytyNames(int metaAppId)throws Exception {
		List<AssociatePolicyBean> entityNamesList = new ArrayList<AssociatePolicyBean>(); 
		entityNamesList = (ArrayList<AssociatePolicyBean>)amJdbcTemplate.query("ARCHIVE#ASSO_POLICY_ENTITY#SELECT",this.homePlatformId,new Object[] { new Integer(metaAppId) },
				new RowMapper() { 
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						AssociatePolicyBean associatePolicyBean = new AssociatePolicyBean();						
							associatePolicyBean.setEntityId(rs.getInt("ENTITY_ID"));
							associatePolicyBean.setEntityName(rs.getString("ENTITY_NAME"));
						return associatePolicyBean;
					}
				});
		return entityNamesList;
	}

	/**
	 * Takes no arguments and lists every policy id and name, for instance to fill a policy choice
	 * next to the entity list.
	 */
	public List<AssociatePolicyBean> getAllPolicyNames()throws Exception {
		List<AssociatePolicyBean> policyNamesList = new ArrayList<AssociatePolicyBean>(); 
		policyNamesList = (ArrayList<AssociatePolicyBean>)amJdbcTemplate.query("ARCHIVE#ASSO_POLICY_NAME#SELECT",this.homePlatformId,
				new RowMapper() { 
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						AssociatePolicyBean associatePolicyBean = new AssociatePolicyBean();						
							associatePolicyBean.setPolicyId(rs.getInt("POLICY_ID"));
							associatePolicyBean.setPolicyName(rs.getString("POLICY_NAME"));
						return associatePolicyBean;
					}
				});
		return policyNamesList;
	}

	/**
	 * Each bean keeps both META_TABLE_ID and ENTITY_TABLE_ID. The meta table id is what
	 * getAllRetentionColumns expects, and the entity table id is what gets stored on an
	 * association.
	 */
	public List<AssociatePolicyBean> getAllEntityTables(int tableId)throws Exception {
		List<AssociatePolicyBean> entityTableList = new ArrayList<AssociatePolicyBean>(); 
		entityTableList = (ArrayList<AssociatePolicyBean>)amJdbcTemplate.query("ARCHIVE#ASSO_POLICY_ENTITYTBL#SELECT",this.homePlatformId,new Object[] { new Integer(tableId) },
				new RowMapper() { 
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						AssociatePolicyBean associatePolicyBean = new AssociatePolicyBean();
							associatePolicyBean.setMetaTableId(rs.getInt("META_TABLE_ID"));
							associatePolicyBean.setEntityTableId(rs.getInt("ENTITY_TABLE_ID"));
							associatePolicyBean.setEntityTableName(rs.getString("META_TABLE_NAME"));
						return associatePolicyBean;
					}
				});
		return entityTableList;
	}

	/**
	 * Each row's META_COLUMN_ID becomes the retention column id that insertAsoociatePolicy and
	 * updateAsoociatePolicy later write.
	 */
	public List<AssociatePolicyBean> getAllRetentionColumns(int metaTableId)throws Exception {
		List<AssociatePolicyBean> retntionColsList = new ArrayList<AssociatePolicyBean>(); 
		retntionColsList = (ArrayList<AssociatePolicyBean>)amJdbcTemplate.query("ARCHIVE#ASSO_POLICY_RETENTION#SELECT",this.homePlatformId,new Object[] { new Integer(metaTableId) },
				new RowMapper() { 
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						AssociatePolicyBean associatePolicyBean = new AssociatePolicyBean();
						    associatePolicyBean.setRetentionColumnId(rs.getInt("META_COLUMN_ID"));
						    associatePolicyBean.setRetentionColumnName(rs.getString("META_COLUMN_NAME"));
						return associatePolicyBean;
					}
				});
		return retntionColsList;
	}

	/**
	 * Looks up a single value by the bean's entity id and policy id, autoboxed in that order to
	 * match the statement's parameters. The result is returned as a String.
	 */
	public String getEntityPolicyId(AssociatePolicyBean assocPolicyBean) throws Exception{
		String entityPolicyId = null;
		Object[] args = { assocPolicyBean.getEntityId(),assocPolicyBean.getPolicyId() };
		entityPolicyId = amJdbcTemplate.queryForObject("ARCHIVE#ENTITY_POLICY_ID#SELECT", this.homePlatformId,args,String.class);
		return entityPolicyId;
	}

	/**
	 * Copies the bean's fields into the insert's arguments. expression is passed as it stands, so
	 * a null expression stays null.
	 */
	public void insertAsoociatePolicy(AssociatePolicyBean associatePolicyBeanObj) {
		int entityId = associatePolicyBeanObj.getEntityId();
		int policyId = associatePolicyBeanObj.getPolicyId();	
		int entityTableId = associatePolicyBeanObj.getEntityTableId();
		int retentionColId = associatePolicyBeanObj.getRetentionColumnId();
		int createdByAMUID = associatePolicyBeanObj.getCreatedByAMUID();
		int lastUpdatedByAMUID = associatePolicyBeanObj.getLastUpdatedByAMUID();
		String expression = associatePolicyBeanObj.getExpression();
		// One timestamp is used for both the created and the last-updated columns, so a new row
		// starts with the two equal.
		Timestamp ts = DateUtil.getCurrentDate();
		Integer entityTableID = null;
		Integer retentionColID = null;
		// Zero means no table or column was chosen, and it is sent as null instead. For example,
		// entityTableId 0 becomes null, while 42 becomes Integer 42. The same rule applies to the
		// retention column.
		if(entityTableId!=0)
			entityTableID = new Integer(entityTableId);
		if(retentionColId!=0)
			retentionColID = new Integer(retentionColId);
		
		// The argument order must match the statement's placeholders: entity, policy, table,
		// column, expression, created time and user, then updated time and user.
		amJdbcTemplate.update("ARCHIVE#NEW_ASSO_POLICY_DETAILS#INSERT", this.homePlatformId,new Object[] {
				new Integer(entityId),
				new Integer(policyId),	
				entityTableID,
				retentionColID,
				expression,
				ts,
				new Integer(createdByAMUID),
				ts,
				new Integer(lastUpdatedByAMUID),
				
				});
		
	}

	/**
	 * Lists every association for one entity. rs.getInt returns 0 for SQL NULL, so a table or
	 * column stored as null by the insert reads back as 0. That matches the 0-means-none rule the
	 * insert and update use.
	 */
	public List<AssociatePolicyBean> getPolicyDetails(int entityId){
		List<AssociatePolicyBean> policyList = new ArrayList<AssociatePolicyBean>(); 
		policyList = (ArrayList<AssociatePolicyBean>)amJdbcTemplate.query("ARCHIVE#ASSO_PLICY_DETAILS#SELECT", this.homePlatformId,new Object[] { new Integer(entityId) },
				new RowMapper() { 
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						AssociatePolicyBean associatePolicyBean = new AssociatePolicyBean();						
							associatePolicyBean.setPolicyId(rs.getInt("POLICY_ID"));
							associatePolicyBean.setEntityTableId(rs.getInt("ENTITY_TABLE_ID"));
							associatePolicyBean.setRetentionColumnId(rs.getInt("META_COLUMN_ID"));
							associatePolicyBean.setPolicyName(rs.getString("POLICY_NAME"));
							associatePolicyBean.setEntityTableName(rs.getString("META_TABLE_NAME"));
							associatePolicyBean.setRetentionColumnName(rs.getString("META_COLUMN_NAME"));
							associatePolicyBean.setEntityPolicyId(rs.getInt("ENTITY_POLICY_ID"));
						return associatePolicyBean;
					}
				});
		return policyList;
	}

	/**
	 * Lists the associations for one policy and fills the widest bean of any query here. That
	 * includes the entity's meta application and the stored expression, so each row can be edited
	 * without further lookups.
	 */
	public List<AssociatePolicyBean> getEntityDetails(int policyId){
		List<AssociatePolicyBean> policyList = new ArrayList<AssociatePolicyBean>(); 
		policyList = (ArrayList<AssociatePolicyBean>)amJdbcTemplate.query("ARCHIVE#ASSO_PLICY_ENTITY_DETAILS#SELECT", this.homePlatformId,new Object[] { new Integer(policyId) },
				new RowMapper() { 
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						AssociatePolicyBean associatePolicyBean = new AssociatePolicyBean();						
							associatePolicyBean.setPolicyId(rs.getInt("POLICY_ID"));
							associatePolicyBean.setEntityId(rs.getInt("ENTITY_ID"));
							associatePolicyBean.setEntityName(rs.getString("ENTITY_NAME"));
							associatePolicyBean.setMetaApplicationId(rs.getInt("META_APPLICATION_ID"));
							associatePolicyBean.setMetaApplicationName(rs.getString("META_APP_NAME"));
							associatePolicyBean.setEntityTableId(rs.getInt("ENTITY_TABLE_ID"));
							String retnColId = rs.getString("META_COLUMN_ID");
							associatePolicyBean.setRetentionColumnId(rs.getInt("META_COLUMN_ID"));
							associatePolicyBean.setEntityTableName(rs.getString("META_TABLE_NAME"));
							associatePolicyBean.setRetentionColumnName(rs.getString("META_COLUMN_NAME"));
							associatePolicyBean.setEntityPolicyId(rs.getInt("ENTITY_POLICY_ID"));
							associatePolicyBean.setExpression(rs.getString("EXPRESSION"));
						return associatePolicyBean;
					}
				});
		return policyList;
	}
	
	/**
	 * Removes the association rows keyed by the given entity id. Every association for that entity
	 * is affected, not a single entity-policy row.
	 */
	public void deletePolicyDetails(int entityId) {
		amJdbcTemplate.update("ARCHIVE#ASSO_PLICY_DELETE#DELETE" ,this.homePlatformId,new Object[]{new Integer(entityId) });
	} 

	/**
	 * Fetches the menuDAO bean by name on each call and delegates the lookup to it. Any exception,
	 * checked or not, is rethrown wrapped in a RuntimeException, so callers need no throws clause.
	 */
	public String getHelpRecord(String windowName) {
		MenuDAO menuDAO;
		String helpPage = null;
		try {
			menuDAO = (MenuDAO) AMBeanFactory.get("menuDAO");
			helpPage = menuDAO.getHelpRecord(windowName);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return helpPage;
	}

	/**
	 * Applies the same 0-to-null rule as the insert for the table and retention column, and stamps
	 * only the last-updated time and user. The expression and created fields are not among the
	 * values sent.
	 */
	public void updateAsoociatePolicy(AssociatePolicyBean associatePolicyBeanObj) {
		int entityPolicyId = associatePolicyBeanObj.getEntityPolicyId();
		int entityId = associatePolicyBeanObj.getEntityId();
		int policyId = associatePolicyBeanObj.getPolicyId();	
		int entityTableId = associatePolicyBeanObj.getEntityTableId();
		int retentionColId = associatePolicyBeanObj.getRetentionColumnId();
		int lastUpdatedByAMUID = associatePolicyBeanObj.getLastUpdatedByAMUID();
		Timestamp ts = DateUtil.getCurrentDate();
		Integer entityTableID = null;
		Integer retentionColID = null;
		if(entityTableId!=0)
			entityTableID = new Integer(entityTableId);
		if(retentionColId!=0)
			retentionColID = new Integer(retentionColId);
				
		// entityPolicyId comes last, after the changed values, and the order must match the update
		// statement's placeholders.
		amJdbcTemplate.update("ARCHIVE#ASSO_PLICY_UPDATE#UPDATE", this.homePlatformId,new Object[] {
				new Integer(entityId),
				new Integer(policyId),	
				entityTableID,
				retentionColID,
				ts,
				new Integer(lastUpdatedByAMUID),	
				new Integer(entityPolicyId)
				});
	}
	

	
}
