/*
 * Reads and writes the links between archive entities and roles, optionally narrowed to
 * partitions, through one injected template. Each keyed call passes a named query key and the home
 * platform id, plus positional arguments whose order must match that query's placeholders. Row
 * mappers turn each row into a new AssociateRoleBean with only the columns of that query set.
 * Callers can walk a chain of lookups: product family versions, then meta applications for a
 * version, then entities for an application, then roles for an entity. Inserts bind one timestamp
 * as both creation and update time, and one method runs inline SQL and joins partition strings
 * with commas.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.ArchiveWebAssociateRoleDAO;
import com.vallaza.archive.domain.impl.AssociateRoleBean;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.domain.impl.DataRepositoryDefBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.util.DateUtil;
import com.informatica.services.DataVisualizationService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * 
 * @ShortDesc This is DAO implementation class for getting associate role data.
 */

public class ArchiveWebAssociateRoleDAOImpl implements ArchiveWebAssociateRoleDAO {
	
	/**
	 * Set through the setter. Every data method dereferences it, so any call made before injection
	 * fails with a NullPointerException.
	 */
	private AMJdbcTemplate amJdbcTemplate;
	/**
	 * Platform id sent with every keyed call. It is 1 until the setter replaces it. The inline-SQL
	 * call in getAssociatedPartitions does not pass it.
	 */
	private int homePlatformId = 1;
	
	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}

	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}

	public void setHomePlatformId(int platformId) {
		this.homePlatformId = platformId;
	}

	public int getHomePlatformId() {
		return homePlatformId;
	}

	/**
	 * @ShortDesc This method gets the list of product family versions.
	 *
	 * @ReturnType List<AssociateRoleBean>
	 * 
	 * @throws Exception
	 */
	@Override
	public List<AssociateRoleBean> getAllProductFamilyVersions() throws Exception {
		List<AssociateRoleBean> pfvList = new ArrayList<AssociateRoleBean>();
		// The result is cast to ArrayList, so this relies on the template returning that type.
		// Each row yields a bean holding only the version name and id.
		pfvList = (ArrayList<AssociateRoleBean>) amJdbcTemplate.query(
				"ARCHIVE#ASSO_ROLE_PFV#SELECT", homePlatformId, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum)
							throws SQLException {
						AssociateRoleBean associateRoleBean = new AssociateRoleBean();
						associateRoleBean.setPfvName(rs.getString("PFV"));
						associateRoleBean.setPfvId(rs.getInt("PRODUCT_FAMILY_VERSION_ID"));
						return associateRoleBean;
					}
				});
		return pfvList;
	}

	/**
	 * @ShortDesc This method gets the list of meta applications based on the 
	 *            PFV id.
	 *
	 * @ReturnType List<AssociateRoleBean>
	 * 
	 * @param pfvId
	 * 
	 * @throws Exception
	 */
	@Override
	public List<AssociateRoleBean> getMetaApplications(int pfvId) throws Exception {
		List<AssociateRoleBean> applicationList = new ArrayList<AssociateRoleBean>();
		// pfvId is boxed and bound as the only parameter. Each bean carries just the meta
		// application id and name, ready for getAllEnitytyNames.
		applicationList = (ArrayList<AssociateRoleBean>) amJdbcTemplate.query(
				"ARCHIVE#ASSO_ROLE_APPLICATION#SELECT", homePlatformId,
				new Object[] { new Integer(pfvId) }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						AssociateRoleBean associateRoleBean = new AssociateRoleBean();
						associateRoleBean.setMetaApplicationId(rs.getInt("META_APPLICATION_ID"));
						associateRoleBean.setMetaApplicationName(rs.getString("META_APP_NAME"));
						return associateRoleBean;
					}
				});
		return applicationList;
	}

	/**
	 * @ShortDesc This method gets the list of entity names based on the meta application id.
	 *
	 * @ReturnType List<AssociateRoleBean>
	 * 
	 * @param metaAppId
	 * 
	 * @throws Exception
	 */
	@Override
	public List<AssociateRoleBean> getAllEnitytyNames(int metaAppId) throws Exception {
		List<AssociateRoleBean> entityNamesList = new ArrayList<AssociateRoleBean>();
		// metaAppId is the single bound parameter. The beans hold only entity id and name, and
		// those ids feed getRoleDetails and the delete and insert methods.
		entityNamesList = (ArrayList<AssociateRoleBean>) amJdbcTemplate.query(
				"ARCHIVE#ASSO_ROLE_ENTITY#SELECT", homePlatformId,
				new Object[] { new Integer(metaAppId) }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						AssociateRoleBean associateRoleBean = new AssociateRoleBean();
						associateRoleBean.setEntityId(rs.getInt("ENTITY_ID"));
						associateRoleBean.setEntityName(rs.getString("ENTITY_NAME"));
						return associateRoleBean;
					}
				});
		return entityNamesList;
	}

	/**
	 * @ShortDesc This method gets the list of roles based on the entity id.
	 *
	 * @ReturnType List<AssociateRoleBean>
	 * 
	 * @param entityId
	 * 
	 */
	@Override
	public List<AssociateRoleBean> getRoleDetails(int entityId) {
		// Each bean carries both the role id and the entity-role link id. The
		// updateAssociatePartitionRole and deleteAssociatedPartitionRole methods key on that link
		// id. getInt yields 0 for a NULL id, and getDate yields null for a NULL date.
		List<AssociateRoleBean> RoleList = (ArrayList<AssociateRoleBean>) amJdbcTemplate.query(
				"ARCHIVE#ASSO_ROLE_DETAILS#SELECT", homePlatformId,
				new Object[]{new Integer(entityId)}, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						AssociateRoleBean associateRoleBean = new AssociateRoleBean();
						associateRoleBean.setRoleId(rs.getInt("ROLE_ID"));
						associateRoleBean.setRoleName(rs.getString("ROLE_NAME"));
						associateRoleBean.setEntityRoleId(rs.getInt("ENTITY_ROLE_ID"));
						associateRoleBean.setStartDateActive(rs.getDate("START_DATE_ACTIVE"));
						associateRoleBean.setEndDateActive(rs.getDate("END_DATE_ACTIVE"));
						return associateRoleBean;
					}
				});
		return RoleList;
	}

		/**
		 * @ShortDesc This method gets the list of partition based roles for the entity id and repository id.
		 *
		 * @ReturnType List<AssociateRoleBean>
		 * 
		 * @param entityId
		 * @param repId
		 * 
		 */
		@Override
		public List<AssociateRoleBean> getPartitionRoleDetails(int entityId, int repId) {
			// Binds entityId first and repId second, matching the key's placeholder order. The
			// mapping is that of getRoleDetails plus the PARTITIONS column, read as one string
			// into the bean's partition name.
			List<AssociateRoleBean> RoleList = (ArrayList<AssociateRoleBean>) amJdbcTemplate.query(
					"ARCHIVE#SELECT_ASSOCIATED_ROLE_PARTITIONS#SELECT", getHomePlatformId(), 
					new Object[]{new Integer(entityId), new Integer(repId)}, new RowMapper() {
						public Object mapRow(ResultSet rs, int rowNum)
								throws SQLException {
							AssociateRoleBean associateRoleBean = new AssociateRoleBean();
							associateRoleBean.setRoleId(rs.getInt("ROLE_ID"));
							associateRoleBean.setRoleName(rs.getString("ROLE_NAME"));
							associateRoleBean.setEntityRoleId(rs.getInt("ENTITY_ROLE_ID"));
							associateRoleBean.setStartDateActive(rs.getDate("START_DATE_ACTIVE"));
							associateRoleBean.setEndDateActive(rs.getDate("END_DATE_ACTIVE"));
							associateRoleBean.setPartitionName(rs.getString("PARTITIONS"));
							return associateRoleBean;
						}
					});
			return RoleList;
		}

	/**
	 * @ShortDesc This method gets the list of role names along with role id and the start,end-date active.
	 *
	 * @ReturnType List<AssociateRoleBean>
	 * 
	 * @throws Exception
	 */
	@Override
	public List<AssociateRoleBean> getAllRoleNames() throws Exception {
		List<AssociateRoleBean> roleNamesList = new ArrayList<AssociateRoleBean>();
		// Takes no argument. Unlike getRoleDetails, the beans here have no entity-role link id
		// set, only role id, name and the active date range.
		roleNamesList = (ArrayList<AssociateRoleBean>) amJdbcTemplate.query(
				"ARCHIVE#ASSO_ROLE_NAME#SELECT", homePlatformId, new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum)
							throws SQLException {
						AssociateRoleBean associateRoleBean = new AssociateRoleBean();
						associateRoleBean.setRoleId(rs.getInt("ROLE_ID"));
						associateRoleBean.setRoleName(rs.getString("ROLE_NAME"));
						associateRoleBean.setStartDateActive(rs.getDate("START_DATE_ACTIVE"));
						associateRoleBean.setEndDateActive(rs.getDate("END_DATE_ACTIVE"));
						return associateRoleBean;
					}
				});
		return roleNamesList;
	}

	/**
	 * @ShortDesc This inserts an associate role for an entity.
	 *
	 * @ReturnType void
	 * 
	 * @param associateRoleBeanObj
	 * 
	 * @throws Exception
	 */
	@Override
	public void insertAssociateRole(AssociateRoleBean associateRoleBeanObj)
	throws Exception {
		int entityId = associateRoleBeanObj.getEntityId();
		int roleId = associateRoleBeanObj.getRoleId();
		int createdByAMUID = associateRoleBeanObj.getCreatedByAMUID();
		int lastUpdatedByAMUID = associateRoleBeanObj.getLastUpdatedByAMUID();
		// The timestamp is taken once and bound twice, so a new row's creation and last-update
		// times are identical.
		Timestamp ts = DateUtil.getCurrentDate();

		try {
			// Argument order is entityId, roleId, time, creator, time, updater. Reordering these
			// changes which column receives which value, because binding is positional.
			amJdbcTemplate.update("ARCHIVE#NEW_ASSO_ROLE_DETAILS#INSERT",
					homePlatformId, new Object[] { new Integer(entityId),
							new Integer(roleId), ts,
							new Integer(createdByAMUID), ts,
							new Integer(lastUpdatedByAMUID) });
			
		} catch (Exception e) {
			// A failed insert is printed here and then rethrown, so the caller sees the failure.
			System.out.println(e);
			throw e;
		}
	}

	/**
	 * @ShortDesc This is used to add a partition based associate role.
	 *
	 * @ReturnType void
	 * 
	 * @param associateRoleBeanObj
	 * 
	 * @throws Exception
	 */
	@Override
	public void insertAssociatePartitionRole(AssociateRoleBean associateRoleBeanObj)
	throws Exception {
		
		int entityId = associateRoleBeanObj.getEntityId();
		int roleId = associateRoleBeanObj.getRoleId();
		int repId = associateRoleBeanObj.getRepId();
		int createdByAMUID = associateRoleBeanObj.getCreatedByAMUID();
		int lastUpdatedByAMUID = associateRoleBeanObj.getLastUpdatedByAMUID();
		// As in insertAssociateRole, one timestamp serves both creation and update.
		Timestamp ts = DateUtil.getCurrentDate();
		String partitions = associateRoleBeanObj.getPartitionName();
		
		try {
			// Here repId comes second and the partition string follows roleId. This order differs
			// from the plain insert and must match this key's placeholders.
			amJdbcTemplate.update(
					"ARCHIVE#NEW_ASSO_PARTITION_ROLE_DETAILS#INSERT",
					getHomePlatformId(),
					new Object[] { new Integer(entityId), 
							 new Integer(repId), 
							 new Integer(roleId), partitions,
							 ts,
							 new Integer(createdByAMUID), ts,
							 new Integer(lastUpdatedByAMUID) });
		} catch (Exception e) {
			// Only the repository id is printed, not the exception. The exception is then rethrown
			// unchanged.
			System.out.println("rep id is "+ repId);
			throw e;
		}
	}

	/**
	 * @ShortDesc This is used to update a partition based associate role.
	 *
	 * @ReturnType int
	 * 
	 * @param associateRoleBeanObj
	 * 
	 * @throws Exception
	 */
	@Override
	public int updateAssociatePartitionRole(AssociateRoleBean associateRoleBeanObj)
	throws Exception {
		
		int lastUpdatedByAMUID = associateRoleBeanObj.getLastUpdatedByAMUID();
		Timestamp ts = DateUtil.getCurrentDate();
		String partitions = associateRoleBeanObj.getPartitionName();
		int entityRoleId = associateRoleBeanObj.getEntityRoleId();
		int count = 0;
		try {
			// The template's update result is returned as is: 0 means no row had that entity-role
			// id, and 1 means one row was changed. The partition string, time and updater are
			// bound first, and the link id last.
			count = amJdbcTemplate.update("ARCHIVE#UPDATE_ASSOCIATED_PARTITIONS_FOR_TO_ROLE#UPDATE",
					getHomePlatformId(),
					new Object[] { partitions, ts,
							 new Integer(lastUpdatedByAMUID),
							 new Integer(entityRoleId)});
		} catch (Exception e) {
			// Rethrowing leaves the exception unchanged. On failure the method never reaches the
			// return, so a 0 result always means no match rather than an error.
			throw e;
		}
		return count;
	}

	/**
	 * @ShortDesc This is used to delete the associated role record.
	 *
	 * @ReturnType void
	 * 
	 * @param entityId
	 */
	@Override
	public void deleteRoleDetails(int entityId) {

		// Keyed by entity id alone. The affected-row count is dropped, so the caller cannot tell
		// whether any row was removed.
		amJdbcTemplate.update("ARCHIVE#ASSO_ROLE_DELETE#DELETE", homePlatformId, new Object[] {
				new Integer(entityId) });
	}
	
	@Override
	public void deleteAssociatedPartitionRole(int entityRoleId) {
		// Keyed by the entity-role link id, as returned by getRoleDetails or
		// getPartitionRoleDetails, not by entity id.
		amJdbcTemplate.update("ARCHIVE#DELETE_ASSO_PARTITION_ROLE#DELETE", getHomePlatformId(),
				new Object[] { new Integer(entityRoleId) });
	
	}

		/**
		 * @ShortDesc This method checks whether the entity's PFV is marked for
		 *            discovery and loads the repository and meta application
		 *            details of the entity.
		 * 
		 * @ReturnType void
		 * 
		 * @param associateRoleBean
		 * @param action
		 * 
		 * @throws Exception
		 */
		private void publishEntities(AssociateRoleBean associateRoleBean,String action) throws Exception {

			int entityId = associateRoleBean.getEntityId();
			// The metadata DAO is fetched from the bean factory by name on each call rather than
			// injected like the template.
			ArchiveMetadataDAO archiveMetadataDao = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO");
			EntityBean entityDetails = archiveMetadataDao.getEntityDetails(entityId);
			// The entity's product family version id drives both the discovery check and the
			// repository query below.
			int entityPfv = archiveMetadataDao.getProductFamilyVersionId(entityId);
			// check whether PFV marked for discovery
			boolean isEntityForDiscovery = isEntityPFVForDiscovery(associateRoleBean.getEntityId(),
					entityPfv);

			// This return and the next one guard the rest of the method. Nothing further is
			// queried unless the version is marked and visualization is installed.
			if (!isEntityForDiscovery) {
				return; // mark-discovery is set at PFV level
			}

			// get data visualization service object
			DataVisualizationService dataVisualizationService = DataVisualizationService.getInstance();
			// The visualization service is reached through its static getInstance accessor. When
			// its install check returns false, the method stops before any repository lookup.
			if (!dataVisualizationService.isVisualizationInstalled()) {
				return;
			}

			String domainXMLPath = null;
			boolean isPublished = false;

			// get the connection attributes
			List<DataRepositoryDefBean> repositoryList = new ArrayList<DataRepositoryDefBean>();

			// Columns are read by position 1 to 8. The select behind this key must therefore keep
			// the order: repository id, name, description, version id, platform id, type id,
			// product id, version name.
			repositoryList = amJdbcTemplate.query("ARCHIVE#ASSO_FAS_REP_DETAILS#SELECT",
					homePlatformId, new Object[] { new Integer(entityPfv) },
					new RowMapper() {
						public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
							DataRepositoryDefBean dataRepositoryDefBeanObj = new DataRepositoryDefBean();
							dataRepositoryDefBeanObj.setRepositoryId(rs.getInt(1));
							dataRepositoryDefBeanObj.setRepositoryName(rs.getString(2));
							dataRepositoryDefBeanObj.setDescription(rs.getString(3));
							dataRepositoryDefBeanObj.setPfvId(rs.getInt(4));
							dataRepositoryDefBeanObj.setPlatformId(rs.getInt(5));
							dataRepositoryDefBeanObj.setRepTypeId(rs.getInt(6));
							dataRepositoryDefBeanObj.setProductId(rs.getInt(7));
							dataRepositoryDefBeanObj.setPfvName(rs.getString(8));
							return dataRepositoryDefBeanObj;
						}
					});
			
			// The meta application id from the entity details is the single bound value, and the
			// result is requested as a String.
			String metaApplicationName = amJdbcTemplate.queryForObject("ARCHIVE#GET_META_APP_DETAILS#SELECT", 
					homePlatformId,new Object[]{Integer.valueOf(entityDetails.getMetaApplicationId())},String.class);

		}

		/**
		 * @ShortDesc This method checks whether the metadata changes 
		 * 			  for the PFV is marked for discovery. Returns true 
		 * 			  if it is marked, else false.
		 * 
		 * @ReturnType boolean
		 * 
		 * @param entityId
		 * @param pfvId
		 */
		private boolean isEntityPFVForDiscovery(int entityId, int pfvId) {
			// Only pfvId is bound. Any count above zero counts as marked: two matching rows give
			// true, and zero gives false.
			int count = amJdbcTemplate.queryForInt(
					"ARCHIVE#CHECK_DISCOVERY_PFV#SELECT", homePlatformId,new Object[] { new Integer(pfvId)});
			if (count > 0)
				return true;
			else
				return false;
		}

	@Override
	public List<AssociateRoleBean> getAllEnitytyNamesBasedOnRepId(int repId)
			throws Exception {
		List<AssociateRoleBean> entityNamesList = new ArrayList<AssociateRoleBean>();
		// Same bean mapping as getAllEnitytyNames, but filtered by repository id instead of meta
		// application id.
		entityNamesList = (ArrayList<AssociateRoleBean>) amJdbcTemplate
				.query("ARCHIVE#GET_ENTITIES_BASED_ON_REP_ID#SELECT",
						homePlatformId, new Object[] { new Integer(repId) },
						new RowMapper() {
							public Object mapRow(ResultSet rs, int rowNum)
									throws SQLException {

								AssociateRoleBean associateRoleBean = new AssociateRoleBean();
								associateRoleBean.setEntityId(rs
										.getInt("ENTITY_ID"));
								associateRoleBean.setEntityName(rs
										.getString("ENTITY_NAME"));
								return associateRoleBean;
							}
						});
		return entityNamesList;
	}
	
	@Override
	public  List<AssociateRoleBean> getPartitions(int entityId, int repId) throws Exception {
		List<AssociateRoleBean> partitionList = new ArrayList<AssociateRoleBean>();
		// Reads a disconnected row set walked with next() instead of a row mapper. entityId is
		// bound before repId.
		SqlRowSet rowSet = amJdbcTemplate.queryForRowSet("ARCHIVE#GET_PARTITIONS_FOR_ENTITY_AND_REP_ID#SELECT",
				getHomePlatformId(),new Object[]{Integer.valueOf(entityId),Integer.valueOf(repId)});
		while(rowSet.next()){
			String partitionName = rowSet.getString("PARTITION_NAME");
			// getInt returns 0 when PART_ENTITY_ID is NULL, and that 0 is boxed into the Integer.
			Integer partitionId = rowSet.getInt("PART_ENTITY_ID");
			AssociateRoleBean assoRoleBean = new AssociateRoleBean();
			assoRoleBean.setPartitionId(partitionId);
			assoRoleBean.setPartitionName(partitionName);
			partitionList.add(assoRoleBean);
		}
		 return partitionList;
	}
	 @Override
	 public  String getAssociatedPartitions(String dbHost, String dbPort, String dbSID, 
			 String dbAppsUserName, String ilmUserName) {
		 
		 // Inline SQL rather than a named key. It finds partition strings on partition-role rows
		 // whose role belongs to the given user name. Each IN subquery keeps repositories with a
		 // matching HOST, PORT, SID or APPS_USERNAME attribute value. A repository must satisfy
		 // all four subqueries, so one mismatched value excludes it.
		 String query = "SELECT XEPR.PARTITIONS " +
		" FROM AM_ROLES AR, " +
		"  AM_USERS AU , " +
		"  AM_PRODUCT_USER_ROLES APUR, " +
		"  XA_ENTITY_PARTITION_ROLE XEPR " +
		"WHERE AU.USER_NAME           = ? " +
		"AND AR.ROLE_ID               =APUR.ROLE_ID " +
		"AND AU.USER_ID               =APUR.USER_ID " +
		"AND APUR.ROLE_ID             =XEPR.ROLE_ID " +
		"AND XEPR.REP_ID IN " +
		"(SELECT ADR.REP_ID FROM AM_DATA_REPOSITORY ADR WHERE ADR.REP_ID IN " +
		"(SELECT ADRAV.REP_ID " +
		" FROM AM_DATA_REP_ATTR_VALUES ADRAV , " +
		"  AM_DATA_REP_ATTR ADRA " +
		"WHERE ADRA.ATTR_NAME     = 'HOST' " +
		"AND ADRAV.ATTR_ID        = ADRA.ATTR_ID " +
		"AND ADRAV.ATTR_VALUE     = ? " +
		") " +
		"AND ADR.REP_ID IN " +
		"(SELECT ADRAV.REP_ID " +
		"FROM AM_DATA_REP_ATTR_VALUES ADRAV , " +
		" AM_DATA_REP_ATTR ADRA " +
		"WHERE ADRA.ATTR_NAME     = 'PORT' " +
		"AND ADRAV.ATTR_ID        = ADRA.ATTR_ID " +
		"AND ADRAV.ATTR_VALUE     = ? " +
		") " +
		"AND ADR.REP_ID IN " +
		"(SELECT ADRAV.REP_ID " +
		"FROM AM_DATA_REP_ATTR_VALUES ADRAV , " +
		" AM_DATA_REP_ATTR ADRA " +
		"WHERE ADRA.ATTR_NAME     = 'SID' " +
		"AND ADRAV.ATTR_ID        = ADRA.ATTR_ID " +
		"AND ADRAV.ATTR_VALUE     = ? " +
		") " +
		"AND ADR.REP_ID IN " +
		"(SELECT ADRAV.REP_ID " +
		" FROM AM_DATA_REP_ATTR_VALUES ADRAV , " +
		"  AM_DATA_REP_ATTR ADRA " +
		"WHERE ADRA.ATTR_NAME     = 'APPS_USERNAME' " +
		"AND ADRAV.ATTR_ID        = ADRA.ATTR_ID " +
		"AND ADRAV.ATTR_VALUE     = ? " +
		") " +
		") " ;
		 
		// Bind order follows the placeholders: user name first, then host, port, SID and apps user
		// name. This is why ilmUserName leads the array even though it is the last method
		// parameter.
		SqlRowSet rowSet = amJdbcTemplate.queryForRowSet(query, 
	        	 new Object[]{ ilmUserName, dbHost, dbPort, dbSID, dbAppsUserName});
	     StringBuffer partitions = new StringBuffer();
	     // The counter only decides where commas go. For rows P1 and P2 the result is P1,P2; one
	     // row gives no comma; no rows give a zero-length string. Duplicates are kept, and a NULL
	     // value is appended as the text null.
	     int rowCounter = 1;
	     while (rowSet.next()) {
	           if (rowCounter > 1) {
	        	   partitions.append(",");
	           }
	                 partitions.append (rowSet.getString("PARTITIONS"));
	                 rowCounter++;
	     }
	     return partitions.toString();
	}
	
}
