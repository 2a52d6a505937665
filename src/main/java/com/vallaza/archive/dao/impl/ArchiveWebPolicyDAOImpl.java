/*
 * Reads and writes archive retention policies and their role links through an AMJdbcTemplate. The
 * template runs named statements, such as "ARCHIVE#...#SELECT", against the platform held in
 * homePlatformId. The list and name lookups map each row to an ArchivePolicyBean and, for every
 * row, run two extra count queries to decide whether the policy may still be edited. Inserting a
 * policy writes the row and then reads its id back by creator, timestamp and name, so both steps
 * share one Timestamp. Editing deletes the policy's role rows before updating the policy itself.
 * The template must be injected before any query method runs.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveWebPolicyDAO;
import com.vallaza.archive.domain.impl.ArchivePolicyBean;
import com.vallaza.dao.MenuDAO;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.util.DateUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.RowMapper;

public class ArchiveWebPolicyDAOImpl implements ArchiveWebPolicyDAO, InformiaArchiveConstants
{
	private static final Log log = LogFactory.getLog(ArchiveWebPolicyDAOImpl.class);
    /**
     * Captured once when the class loads, so later changes to the log level do not affect it.
     */
    private static boolean isDebug = log.isDebugEnabled();
	private AMJdbcTemplate  amJdbcTemplate;
	/**
	 * Defaults to 1 and is passed with every statement; the setter changes the target platform for
	 * all later calls.
	 */
	private int homePlatformId = 1;
    /**
     * Pattern used to format role dates as a two-digit day, an abbreviated month name in the
     * default locale, and a four-digit year.
     */
    final String DATE_FORMAT = "dd-MMM-yyyy";


	/*
    Sets the amJdbcTemplate
    */
    public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate)    {
        this.amJdbcTemplate = amJdbcTemplate;
    }

    /**
     * @return Returns the amJdbcTemplate
     */
    public AMJdbcTemplate getAmJdbcTemplate() {
        return amJdbcTemplate;
    }
	
	/*
    Sets the value of the PlatformID
    */
    public void setHomePlatformId(int platformId)    {
        this.homePlatformId = platformId;
    }

    /**
     * @return Returns the platformId
     */
    public int getHomePlatformId() {
        return homePlatformId;
    }

	/**
	 * Lists the archive policies; a policy is updatable only when no jobs use it
	 */
	public List<ArchivePolicyBean>  getArchivePolicyList()
	{
		
		// The only parameter is the constant "ILM_AUDIT_RETN_POLICY". The cast assumes the
		// template returns an ArrayList.
		List<ArchivePolicyBean> policyBeanLst = (ArrayList<ArchivePolicyBean>) amJdbcTemplate.query
			( "ARCHIVE#ARC_POLICY_DETAILS#SELECT", homePlatformId,
				new Object[] { "ILM_AUDIT_RETN_POLICY" }, new RowMapper()
				{
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException
					{
						ArchivePolicyBean policyBeanObj = new ArchivePolicyBean();
						policyBeanObj.setPolicyId(rs.getInt("POLICY_ID"));
						policyBeanObj.setPolicyName(rs.getString("POLICY_NAME"));
						policyBeanObj.setPolicyDescription(rs.getString("POLICY_DESCRIPTION"));
						policyBeanObj.setRetentionSchedule(rs.getInt("RETENTION_SCHEDULE"));
						policyBeanObj.setRetentionScheduleType(rs.getString("RETENTION_SCHEDULE_TYPE"));
						// Each mapped row issues two more queries, so listing N policies costs 2N
						// extra round trips. A policy is updatable only when both counts are zero
						// or less. For example, a mover count of 0 and an archive count of 2 gives
						// false.
						if ( getMRPJobsCount(rs.getInt("POLICY_ID")) <=0 && getARPJobsCount(rs.getInt("POLICY_ID"))<= 0)
						{
							policyBeanObj.setUpdatable(true);
						}
						else
						{
							policyBeanObj.setUpdatable(false);
						}
						// Only the full list sets the records-management id; the lookup by name
						// leaves it unset.
						policyBeanObj.setRecordsMgmtId(rs.getString("RECORDS_MGMT_ID"));
						return policyBeanObj;
					}
				} );
		
		return policyBeanLst;
	}

	/**
	 * Looks up archive policies by name; returns null if the query fails
	 */
	public List<ArchivePolicyBean>  getArchivePolicyByName( final String policyName )
	{
		List<ArchivePolicyBean> policyBeanLst = null;
		try
		{
			// The name is bound exactly as given, with no trimming or case change.
			policyBeanLst = (ArrayList<ArchivePolicyBean>) amJdbcTemplate.query
				( "ARCHIVE#ARC_POLICY_DETAILS_NAME#SELECT", homePlatformId, new Object[] { policyName }, new RowMapper()
					{
						public Object mapRow(ResultSet rs, int rowNum) throws SQLException
						{
							ArchivePolicyBean policyBeanObj = new ArchivePolicyBean();
							policyBeanObj.setPolicyId(rs.getInt("POLICY_ID"));
							policyBeanObj.setPolicyName(rs.getString("POLICY_NAME"));
							policyBeanObj.setPolicyDescription(rs.getString("POLICY_DESCRIPTION"));
							policyBeanObj.setRetentionSchedule(rs.getInt("RETENTION_SCHEDULE"));
							policyBeanObj.setRetentionScheduleType(rs.getString("RETENTION_SCHEDULE_TYPE"));
							if ( getMRPJobsCount(rs.getInt("POLICY_ID")) <= 0 && getARPJobsCount(rs.getInt("POLICY_ID")) <= 0 )
							{
								policyBeanObj.setUpdatable(true);
							}
							else
							{
									policyBeanObj.setUpdatable(false);
							}
						
							// Unlike the full list, this bean carries no records-management id.
							return policyBeanObj;
						}
					});
		}
		catch ( Exception e )
		{
			// On any failure the method returns null rather than a list. Callers must tell null
			// (an error) apart from an empty list (no match).
			log.error("Failed to retrieve archive policy name " + policyName, e);
			// The stack trace is also printed to standard error only when debug was on at class
			// load.
			if ( isDebug )
			{
				e.printStackTrace();
			}
		}
		return policyBeanLst;
	}

	/**
	 * Inserts the policy and returns the id of the new record
	 */
	public int insertPolicyDetails(ArchivePolicyBean arcPolicyBean)
	{
		// The name is trimmed before it is stored, and that trimmed name is also used for the id
		// lookup. A null name throws here, before anything is written.
		String policyName = arcPolicyBean.getPolicyName().trim();
		String policyDescription = arcPolicyBean.getPolicyDescription();
		int retentionSchedule = arcPolicyBean.getRetentionSchedule();
		String retentionScheduleType = arcPolicyBean.getRetentionScheduleType();
		int createAMUID = arcPolicyBean.getCreatedByAmuid();
		int lastUpdatedByAMUID = arcPolicyBean.getLastUpdatedByAmuid();
		String recordsMgmtId = arcPolicyBean.getRecordsMgmtId();
		// One timestamp fills both the creation and last-update columns and is reused by the id
		// lookup below. A fresh value there would find no row.
		Timestamp ts = DateUtil.getCurrentDate();
		// The creation date is written back to the caller's bean so it matches the stored value.
		arcPolicyBean.setCreationDate(ts);
		amJdbcTemplate.update("ARCHIVE#ARC_POLICY_INSERT#INSERT", homePlatformId, new Object[] { policyName, policyDescription, Integer.valueOf(retentionSchedule), retentionScheduleType, ts, Integer.valueOf(createAMUID), ts, Integer.valueOf(lastUpdatedByAMUID), recordsMgmtId });
		
		
		// The new id is found by matching creator, timestamp and trimmed name together against the
		// row just inserted.
		int policyId = getPolicyId(policyName, ts, createAMUID);
		return policyId;
	}

	/**
	 * Links a role to a policy
	 */
	public void insertRoleDetailsForPolicy(ArchivePolicyBean arcPolicyBean)
	{
		// The bean must already carry the policy id, for example the value returned by
		// insertPolicyDetails.
		int roleID = arcPolicyBean.getRoleId();
		int createdByAMUID = arcPolicyBean.getCreatedByAmuid();
		int lastUpdatedByAMUID = arcPolicyBean.getLastUpdatedByAmuid();
		int policyId=arcPolicyBean.getPolicyId();
		Timestamp ts = DateUtil.getCurrentDate();
		// Parameters are policy, role, creation time, creator, update time, updater. The same
		// timestamp is used for both times. This uses the ARC_POLICY_ROLE statement, while
		// insertRolesForPolicy uses ARC_POLICY_ROLES with the same parameters.
		amJdbcTemplate.update("ARCHIVE#ARC_POLICY_ROLE#INSERT", homePlatformId,
			new Object[] { policyId, roleID, ts, createdByAMUID, ts, lastUpdatedByAMUID });
	}
	
	/**
	 * Inserts a role row for a policy
	 */
	public void insertRolesForPolicy(ArchivePolicyBean archivePolicyBeanObj)
	{
		int policyId = archivePolicyBeanObj.getPolicyId();
		int roleId = archivePolicyBeanObj.getRoleId();
		int createdByAMUID = archivePolicyBeanObj.getCreatedByAmuid();
		int lastUpdatedByAMUID = archivePolicyBeanObj.getLastUpdatedByAmuid();
		Timestamp ts = DateUtil.getCurrentDate();
		// Same parameter order as insertRoleDetailsForPolicy, but bound to the ARC_POLICY_ROLES
		// statement.
		amJdbcTemplate.update("ARCHIVE#ARC_POLICY_ROLES#INSERT", homePlatformId,
			new Object[] { policyId, roleId, ts, createdByAMUID, ts, lastUpdatedByAMUID });
	}
	
	/**
	 * Get the exisiting info from the table by using policyid
	 */
	public List<ArchivePolicyBean> getPolicyInfo( int policyid ) throws Exception
	{
		
		List<ArchivePolicyBean> arcPolicyBean = new ArrayList<ArchivePolicyBean>();
	
		// The empty list above is replaced by the query result. Only the five core fields are
		// mapped, with no updatable flag or records-management id.
		arcPolicyBean = amJdbcTemplate.query("ARCHIVE#ARC_EDIT_POLICY_DETAILS#SELECT", homePlatformId,
			new Object[] { new Integer(policyid) }, new RowMapper()
				{
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException
					{
						ArchivePolicyBean arcPolicyBean = new ArchivePolicyBean();
						arcPolicyBean.setPolicyId(rs.getInt("POLICY_ID"));
						arcPolicyBean.setPolicyName(rs.getString("POLICY_NAME"));
						arcPolicyBean.setPolicyDescription(rs.getString("POLICY_DESCRIPTION"));
						arcPolicyBean.setRetentionSchedule(rs.getInt("RETENTION_SCHEDULE"));
						arcPolicyBean.setRetentionScheduleType(rs.getString("RETENTION_SCHEDULE_TYPE"));
						return arcPolicyBean;
					}
				} );
	
		return arcPolicyBean;
	}
	
	/**
	 * Returns role data in ArchivePolicyBean objects, with only the role fields filled. The query
	 * is filtered by the fixed parameter "C".
	 */
	public List<ArchivePolicyBean> getAllRoles() throws Exception
	{
		
		SimpleDateFormat sdfObjDate = new SimpleDateFormat();
		// The anonymous mapper below captures this one formatter for every row.
		sdfObjDate.applyPattern(DATE_FORMAT);
		List<ArchivePolicyBean> rolesList = new ArrayList<ArchivePolicyBean>();
		rolesList = (ArrayList<ArchivePolicyBean>) amJdbcTemplate.query("ARCHIVE#ARC_ROLES_DETAILS#SELECT",
			homePlatformId, new Object[] { "C" }, new RowMapper()
			{
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException
				{
					ArchivePolicyBean rolesBean = new ArchivePolicyBean();
					rolesBean.setRoleId(rs.getInt("ROLE_ID"));
					rolesBean.setRoleName(rs.getString("ROLE_NAME"));
					// START_DATE_ACTIVE is assumed to be present. Only END_DATE_ACTIVE is checked,
					// and it stays null when the column is null.
					rolesBean.setStartDateActive(sdfObjDate.format(rs
						.getDate("START_DATE_ACTIVE")));
					rolesBean.setEndDateActive(rs.getDate("END_DATE_ACTIVE") == null ? null
						: sdfObjDate.format(rs.getDate("END_DATE_ACTIVE")));
					return rolesBean;
				}
			} );
		
		return rolesList;
	}
	
	/**
	 * Delete the policy
	 */
	public void deletePolicy(int policyId)
	{
		// Runs only the policy delete statement. It neither checks the job counts used for the
		// updatable flag nor removes role links.
		amJdbcTemplate.update("ARCHIVE#ARC_POLICY_DELETE#DELETE", homePlatformId,
			new Object[] { new Integer(policyId) });
	}
	
	/**
	 * Removes the policy's roles and updates the policy details
	 */
	public void editPolicyDetails(ArchivePolicyBean archivePolicyBeanObj)
	{
		int policyId = archivePolicyBeanObj.getPolicyId();
		// Role rows are removed before the policy update, so the policy has no roles until they
		// are inserted again.
		amJdbcTemplate.update("ARCHIVE#ARC_POLICY_ROLES#DELETE", homePlatformId,
			new Object[] { new Integer(policyId) });

		String policyName = archivePolicyBeanObj.getPolicyName().trim();
		int roleId = archivePolicyBeanObj.getRoleId();
		String policyDescription = archivePolicyBeanObj.getPolicyDescription();
		int retentionSchedule = archivePolicyBeanObj.getRetentionSchedule();
		String retentionScheduleType = archivePolicyBeanObj.getRetentionScheduleType();
		Timestamp ts = DateUtil.getCurrentDate();
		int lastUpdatedByAMUID = archivePolicyBeanObj.getLastUpdatedByAmuid();
		int createdByAMUID = archivePolicyBeanObj.getCreatedByAmuid();
		String recordsMgmtId = archivePolicyBeanObj.getRecordsMgmtId();
		// The timestamp sets only the last-update column. The policy id is bound last, after the
		// records-management id.
		amJdbcTemplate.update("ARCHIVE#ARC_POLICY_UPDATE#UPDATE", homePlatformId, new Object[] { policyName,
			policyDescription, Integer.valueOf(retentionSchedule), retentionScheduleType, ts,
			new Integer(lastUpdatedByAMUID), recordsMgmtId, new Integer(policyId) });
	}
	
	/**
	 * @param archivePolicyBeanObj 
	 * 
	 */
	public List<ArchivePolicyBean> getArchivePolicyRoles(ArchivePolicyBean archivePolicyBeanObj)
	{
		SimpleDateFormat sdfObjDate = new SimpleDateFormat();
		sdfObjDate.applyPattern(DATE_FORMAT);
		int policyId = archivePolicyBeanObj.getPolicyId();
		
		List<ArchivePolicyBean> arcPolicyBean = new ArrayList<ArchivePolicyBean>();
		// Lists the roles linked to one policy. Dates are formatted the same way as in
		// getAllRoles.
		arcPolicyBean = amJdbcTemplate.query("ARCHIVE#ARC_POLICY_ROLES_LIST#SELECT", homePlatformId,
			new Object[] { new Integer(policyId) }, new RowMapper()
				{
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException
					{
						ArchivePolicyBean arcPolicyBean = new ArchivePolicyBean();
						arcPolicyBean.setRoleId(rs.getInt("ROLE_ID"));
						arcPolicyBean.setRoleName(rs.getString("ROLE_NAME"));
						arcPolicyBean.setStartDateActive(sdfObjDate.format(rs
							.getDate("START_DATE_ACTIVE")));
						arcPolicyBean.setEndDateActive(rs.getDate("END_DATE_ACTIVE") == null ? null
							: sdfObjDate.format(rs.getDate("END_DATE_ACTIVE")));
						return arcPolicyBean;
					}
				} );
		
		return arcPolicyBean;
	}
	
	public int getRolesCount(int policyid)
	{
		
			int policyId = policyid;
			// The mapper reads COUNTER from the single result row; the boxed Integer is unboxed
			// for the return value.
			int count = ((Integer) amJdbcTemplate.queryForObject("ARCHIVE#ARC_POLICY_ROLE_COUNT#SELECT",
				homePlatformId,
				new Object[] { new Integer(policyId) }, new RowMapper()
					{
						public Object mapRow(ResultSet rs, int rowNum) throws SQLException
						{
							int value = rs.getInt("COUNTER");
							return value;
						}
					} )).intValue();
		
		return count;
	}
	
	
	
	public String getHelpRecord(String windowName)
	{
		String helpPage = null;
		MenuDAO menuDAO;
		try
		{
			// The menu DAO is fetched by the bean name "menuDAO" on every call. Any failure,
			// including a failed lookup, is rethrown unchecked.
			menuDAO = (MenuDAO) AMBeanFactory.get("menuDAO");
			helpPage = menuDAO.getHelpRecord(windowName);
		}
		catch ( Exception e )
		{
			throw new RuntimeException(e);
		}

		return helpPage;
	}
	
	
	/**
	 * Retrieve the id of the record based on the name of the policy
	 * 
	 */
	private int getPolicyId(String policyName, Timestamp createDateTemp, int createdBy)
	{
		
		int policyId = -1;
		// The initial -1 is always overwritten by the query result.
		policyId = amJdbcTemplate.queryForInt("ARCHIVE#ARC_POLICY_ID#SELECT", homePlatformId, new Object[] { Integer.valueOf(createdBy), createDateTemp, policyName });
		
		return policyId;
	}
	
	/**
	 * Get the mover jobs count by using policyid
	 * 
	 */
	private int getMRPJobsCount(int policyid)
	{
		// Counts mover jobs that reference the policy; getArchivePolicyList and
		// getArchivePolicyByName use it to set the updatable flag.
		int count = amJdbcTemplate.queryForInt("ARCHIVE#GET_JOBCOUNT_MR_POLICY#SELECT", homePlatformId,
			new Object[] { new Integer(policyid) });
		
	
		return count;
	}
	
	/**
	 * Get the archive jobs count by using policyid
	 * 
	 */
	private int getARPJobsCount(int policyid)
	{
		
			// Counts archive jobs for the policy; it is the second test behind the updatable flag.
			int count = amJdbcTemplate.queryForInt("ARCHIVE#GET_JOBCOUNT_AR_POLICY#SELECT", homePlatformId,
				new Object[] { new Integer(policyid) });
		
		return count;
	}

	public boolean isPolicyExisting(String policyName,int policyId)
	{
		// The name is upper-cased before binding and the policy id is passed as well. Any positive
		// count returns true, for example 1 gives true and 0 gives false.
		int countOfRowsWithSimilarPolicyName = amJdbcTemplate.queryForInt("ARCHIVE#POLICIES#SELECTCOUNT", homePlatformId, new Object[] { policyName.toUpperCase(), policyId });
		if ( countOfRowsWithSimilarPolicyName > 0 )
			return true;
		else
			return false;
	}
}
