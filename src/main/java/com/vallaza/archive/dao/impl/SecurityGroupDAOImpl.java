/*
 * Reads and writes security groups, their permission elements and their user memberships through
 * amJdbcTemplate, mapping result rows into SecurityGroupBean, PermissionsBean, UserBean and
 * LookupBean objects. Most calls pass a statement key together with homePlatformId.
 * getIncludeRefData instead runs against the platform of the chosen repository, and
 * updateSecurityGrp builds its own UPDATE text. Saving inserts the group row, reads its id back by
 * name, then inserts permission elements and users. Updating rewrites the group row when something
 * changed, deletes the group's permissions and users, and reinserts both from the command. Enabled
 * flags are stored as "Y"/"N" and appear in beans as "on" or null, and user dates cross into beans
 * as dd-MMM-yyyy text.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.command.CreateSecGroupCommand;
import com.vallaza.archive.dao.SecurityGroupDAO;
import com.vallaza.archive.domain.impl.PermissionsBean;
import com.vallaza.archive.domain.impl.SecurityGroupBean;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.MenuDAO;
import com.vallaza.domain.impl.LookupBean;
import com.vallaza.domain.impl.UserBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.util.DateUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;

public class SecurityGroupDAOImpl implements SecurityGroupDAO {

	/**
	 * Used only for the debug messages in validateConflictingSecurityGroups.
	 */
	private static Log log = LogFactory.getLog(SecurityGroupDAOImpl.class);
	/**
	 * Every data method dereferences this template, so it must be set before any query or update
	 * runs.
	 */
	public AMJdbcTemplate amJdbcTemplate;
	/**
	 * Platform passed with nearly every statement; getIncludeRefData is the one query that uses a
	 * different platform.
	 */
	public int homePlatformId;

	/**
	 * Text produced with this pattern can be read back by insertUserDetail, which swaps dashes for
	 * slashes and parses with dd/MMM/yyyy; month abbreviations follow the default locale on both
	 * sides.
	 */
	final String DATE_FORMAT = "dd-MMM-yyyy";

	/**
	 * Not used by the write methods, which each take the current time in a local variable so
	 * concurrent calls do not share it.
	 */
	Timestamp currDate = null;

	/**
	 * @return the amJdbcTemplate
	 */
	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}

	/**
	 * @param amJdbcTemplate
	 *            the amJdbcTemplate to set
	 */
	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}

	/**
	 * @return the homePlatformId
	 */
	public int getHomePlatformId() {
		return homePlatformId;
	}

	/**
	 * @param homePlatformId
	 *            the homePlatformId to set
	 */
	public void setHomePlatformId(int homePlatformId) {
		this.homePlatformId = homePlatformId;
	}

	/**
	 * Method getSecurityGrpBeanList.
	 * 
	 * @return List<SecurityGroupBean>
	 */
	@Override
	public List<SecurityGroupBean> getSecurityGrpBeanList() {

		List<SecurityGroupBean> lstSecGrpBean = null;
		// The cast is unchecked; the row mapper builds one SecurityGroupBean per result row.
		lstSecGrpBean = (List<SecurityGroupBean>) amJdbcTemplate.query(
				"ARCHIVE#SECURITY_GRP_LIST#SELECT", this.homePlatformId,
				new RowMapper() {
					public Object mapRow(ResultSet rs, int num)
							throws SQLException {
						SecurityGroupBean secGrpObj = new SecurityGroupBean();
						secGrpObj.setId(rs
								.getInt("SECURITY_GROUP_ID"));
						secGrpObj.setName(rs
								.getString("NAME"));
						secGrpObj.setDescription(rs
								.getString("DESCRIPTION"));
						// "Y" in any case becomes "on", and any other value, null included,
						// becomes null; the write methods turn this back into Y/N by testing only
						// for null.
						if ("Y"
								.equalsIgnoreCase(rs
										.getString("ENABLED_FLAG"))) {
							secGrpObj.setEnableFlag("on");
						} else
							secGrpObj.setEnableFlag(null);
						secGrpObj.setRepId(rs
								.getInt("REP_ID"));
						secGrpObj.setRepositoryName(rs
								.getString("REP_NAME"));
						// The creator is shown by user name, not by id.
						secGrpObj
								.setCreatedBy(rs
										.getString("USER_NAME"));
						return secGrpObj;
					}
				});

		return lstSecGrpBean;
	}

	/**
	 * Method getUserListForSecGrp.
	 * 
	 * @param secGrpId
	 * @return List<UserBean>
	 */
	@Override
	public List<UserBean> getUserListForSecGrp(int secGrpId) {

		List<UserBean> lstUserBean = null;

		// A new formatter is made on every call, so concurrent calls never share a
		// SimpleDateFormat, which is not thread-safe; the row mapper below captures it.
		SimpleDateFormat sdfObjDate = new SimpleDateFormat();
		sdfObjDate.applyPattern(DATE_FORMAT);

		lstUserBean = (List<UserBean>) amJdbcTemplate.query(
				"ARCHIVE#USER_LIST_FOR_SECURITY_GRP#SELECT",
				this.homePlatformId, new Object[] { Integer.valueOf(secGrpId) },
				new RowMapper() {
					public Object mapRow(ResultSet rs, int num)
							throws SQLException {

						UserBean userBeanObj = new UserBean();
						userBeanObj
								.setUserId(rs
										.getInt("USER_ID"));
						userBeanObj
								.setUserSecGrpId(rs
										.getInt("USER_SECURITY_GROUP_ID"));
						userBeanObj
								.setUserName(rs
										.getString("USER_NAME"));

						userBeanObj.setFullName(rs
								.getString("FULL_NAME"));
						userBeanObj
								.setUserId(rs
										.getInt("USER_ID"));

						if ("Y"
								.equalsIgnoreCase(rs
										.getString("ENABLED_FLAG")))
							userBeanObj.setEnabledFlag("on");

						else
							userBeanObj.setEnabledFlag(null);

						// A null start or end date leaves the matching bean field unset rather
						// than setting empty text.
						if (rs.getDate("START_DATE_ACTIVE") != null)
							userBeanObj.setStartDateActive(sdfObjDate
									.format(rs
											.getDate("START_DATE_ACTIVE")));

						if (rs.getDate("END_DATE_ACTIVE") != null)
							userBeanObj.setEndDateActive(sdfObjDate.format(rs
									.getDate("END_DATE_ACTIVE")));

						return userBeanObj;

					}
				});

		return lstUserBean;
	}

	/**
	 * Method getPermissionsListForId.
	 * 
	 * @param secGrpId
	 * @param type
	 * @return List<PermissionsBean>
	 */
	@Override
	public List<PermissionsBean> getPermissionsListForId(int secGrpId,
			String type) {

		List<PermissionsBean> lstPermissionBean = null;

		// The type string picks the query and is matched without regard to case. Any value other
		// than "securityGrpId" or "repId", null included, runs no query and returns null. In the
		// "repId" branch the secGrpId argument is bound as the repository id.
		if ("securityGrpId".equalsIgnoreCase(type)) {
			lstPermissionBean = (List<PermissionsBean>) amJdbcTemplate
					.query("ARCHIVE#PERMISSIONS_LIST_FOR_SECURITY_GRP#SELECT",
							this.homePlatformId, new Object[] { Integer
									.valueOf(secGrpId) }, new RowMapper() {
								public Object mapRow(ResultSet rs, int num)
										throws SQLException {

									PermissionsBean permissionBeanObj = new PermissionsBean();
									permissionBeanObj
											.setScope(rs
													.getString("SECURITY_ELEMENT_DESC"));
									permissionBeanObj
											.setReturnValue(rs
													.getString("SECURITY_ELEMENT_VALUE"));

									if ("Y"
											.equalsIgnoreCase(rs
													.getString("ENABLED_FLAG")))
										permissionBeanObj
												.setEnableFlag("on");
									else
										permissionBeanObj.setEnableFlag(null);

									permissionBeanObj
											.setSecElmntTypeId(rs
													.getInt("SECURITY_ELEMENT_TYPE_ID"));
									permissionBeanObj
											.setDisplayValue(rs
													.getString("SECURITY_ELEMENT_DISPLAY_VALUE"));
									permissionBeanObj
											.setId(rs
													.getInt("SECURITY_GROUP_ELEMENT_ID"));
									permissionBeanObj.setLovId(rs
											.getInt("LOV_ID"));

									return permissionBeanObj;

								}
							});

		} else if ("repId".equalsIgnoreCase(type)) {
			// Only scope, LOV id and element type id are mapped here, so the other PermissionsBean
			// fields keep their defaults.
			lstPermissionBean = (List<PermissionsBean>) amJdbcTemplate
					.query("ARCHIVE#PERMISSIONS_LIST_FOR_REP_ID#SELECT",
							this.homePlatformId, new Object[] { Integer
									.valueOf(secGrpId) }, new RowMapper() {
								public Object mapRow(ResultSet rs, int num)
										throws SQLException {

									PermissionsBean permissionBeanObj = new PermissionsBean();
									permissionBeanObj
											.setScope(rs
													.getString("SECURITY_ELEMENT_DESC"));
									permissionBeanObj.setLovId(rs
											.getInt("LOV_ID"));
									permissionBeanObj
											.setSecElmntTypeId(rs
													.getInt("SECURITY_ELEMENT_TYPE_ID"));

									return permissionBeanObj;

								}
							});
		}
		return lstPermissionBean;
	}

	/**
	 * Method getTotalNoOfRows.
	 * 
	 * @return int
	 */
	@Override
	public int getTotalNoOfRows() {

		int count = 0;
		// The Integer result is unboxed into int before it is returned.
		count = amJdbcTemplate.queryForObject(
				"ARCHIVE#TOTAL_NO_OF_ROWS#SELECT", this.homePlatformId,
				Integer.class);
		return count;
	}

	/**
	 * Method getAMLokupsForNoofRows.
	 * 
	 * @return List<LookupBean>
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<LookupBean> getAMLokupsForNoofRows() {

		List<LookupBean> aMLookUpsBeanList = null;

		String stmtLabel = null;

		try {
			// The result is cast to ArrayList, not List, so any other List type from the template
			// would throw ClassCastException.
			aMLookUpsBeanList = (ArrayList<LookupBean>) amJdbcTemplate.query(
					"AM#LOOK_UPS_FOR_NO_OF_ROWS#SELECT",
					this.homePlatformId, new Object[0], new RowMapper() {

						public Object mapRow(ResultSet rs, int rowNum)
								throws SQLException {
							LookupBean aMLookUpsBeanBeanObj = new LookupBean();
							aMLookUpsBeanBeanObj
									.setReportTypeCode(rs
											.getString("LOOKUP_CODE"));
							aMLookUpsBeanBeanObj
									.setReportMeaning(rs
											.getString("MEANING"));
							return aMLookUpsBeanBeanObj;
						}

					});
		} catch (EmptyResultDataAccessException e) {
			// no lookup values found; null is returned
		}
		return aMLookUpsBeanList;
	}

	/**
	 * Method saveSecurityGrp.
	 * 
	 * @param commandObj
	 */
	@Override
	public void saveSecurityGrp(CreateSecGroupCommand commandObj) {

		String name = commandObj.getSecGrpBean().getName();
		String desc = commandObj.getSecGrpBean().getDescription();
		int repId = 0;
		repId = commandObj.getSecGrpBean().getRepId();
		int userId = commandObj.getUserId();

		String enabledFlag = commandObj.getSecGrpBean().getEnableFlag();

		// Any non-null flag text is stored as "Y", not just "on"; only null becomes "N".
		if (enabledFlag != null)
			enabledFlag = "Y";
		else
			enabledFlag = "N";

		// A newly created group is always stored with its assignable flag set to "N".
		String assignbleFlag = "N";

		try {

			Timestamp currDate = DateUtil.getCurrentDate();

			// The bind order is rep id, name, description, enabled flag and assignable flag,
			// followed by the same timestamp and user id pair written twice.
			int result = amJdbcTemplate.update(
					"ARCHIVE#SAVE_SECURITY_GRP_BASICS#INSERT",
					this.homePlatformId, new Object[] { Integer.valueOf(repId),
							name, desc, enabledFlag, assignbleFlag, currDate,
							userId, currDate, userId });

			// Follow-up inserts run only when the insert reports at least one row. The new id is
			// then found by looking up the name, so the name must pick out a single group, which
			// validateName can check beforehand.
			if (result > 0) {
				int secGrpId = this.getSecurityGrpId(name);
				insertSecElmntTypes(commandObj, secGrpId);
				insertUserDetail(commandObj, secGrpId);

			}

		} catch (Throwable e) {
			// Java's precise rethrow lets this compile without a throws clause, so only unchecked
			// exceptions reach this point, and they pass through unchanged.
			throw e;
		}
	}

	/**
	 * Method insertSecElmntTypes.
	 * 
	 * @param commandObj
	 * @param secGrpId
	 */
	@Override
	public void insertSecElmntTypes(CreateSecGroupCommand commandObj,
			int secGrpId) {

		List<PermissionsBean> lstPermissions = commandObj.getSecGrpBean()
				.getLstPermissionsBean();

		String enabledFlag = null;

		int userId = commandObj.getUserId();

		// One timestamp is taken before the loop, so every permission row in a call carries the
		// same time.
		Timestamp currDate = DateUtil.getCurrentDate();

		String value = null;

		// A null permission list inserts nothing; an empty list does the same.
		if (lstPermissions != null) {

			for (PermissionsBean obj : lstPermissions) {

				// When reference data is included, a permission whose scope is not "Application"
				// stores its display value as the element value. An "Application" scope, or any
				// scope when reference data is excluded, stores the return value.
				if (commandObj.getSecGrpBean().isIncludeRefData()
						&& !"Application"
								.equalsIgnoreCase(obj.getScope()))

					value = obj.getDisplayValue();
				else
					value = obj.getReturnValue();

				String secElmtDisplayValue = obj.getDisplayValue();

				int secElmtTypeId = obj.getSecElmntTypeId();

				if (obj.getEnableFlag() != null)
					enabledFlag = "Y";
				else
					enabledFlag = "N";

				// One insert is made per permission. The display value is always written in its
				// own column, whichever value went into the value column.
				amJdbcTemplate.update(
						"ARCHIVE#SAVE_SECURITY_GRP_ELMNT_TYPES#INSERT",
						this.homePlatformId, new Object[] { new Integer(
								secGrpId), new Integer(secElmtTypeId), value,
								secElmtDisplayValue, enabledFlag, currDate,
								new Integer(userId), currDate,
								new Integer(userId) });
			}

		}
	}

	/**
	 * Method getSecurityGrpId.
	 * 
	 * @param name
	 * @return int
	 */
	public int getSecurityGrpId(String name) {

		// Returns the id that the lookup finds for the given name; any exception propagates
		// unchanged.
		int secGrpId = 0;

		try {

			secGrpId = amJdbcTemplate.queryForInt(
					"ARCHIVE#GET_SECURITY_GRP_ID#SELECT",
					this.homePlatformId, new Object[] { name });

			return secGrpId;

		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Method insertUserDetail.
	 * 
	 * @param commandObj
	 * @param secId
	 */
	@Override
	public void insertUserDetail(CreateSecGroupCommand commandObj, int secId) {

		List<UserBean> lstUserBean = commandObj.getSecGrpBean()
				.getLstUserBean();

		String enabledFlag = null;
		String endDate = null;
		int userId = commandObj.getUserId();
		int secGrpId = getSecurityGrpId(commandObj.getSecGrpBean().getName());
		Timestamp currDate = DateUtil.getCurrentDate();

		if (lstUserBean != null) {

			try {

				for (UserBean obj : lstUserBean) {
					int userbeanId = obj.getUserId();
					// endDate is cleared on each pass so that one user's end date never carries
					// over to the next user.
					endDate = null;

					if (obj.getEnabledFlag() != null)
						enabledFlag = "Y";
					else
						enabledFlag = "N";

					// The start date is required: a null value throws NullPointerException here,
					// before any insert for this user.
					String fromDate = obj.getStartDateActive().replace('-',
							'/');

					// A null or empty end date means no end date, and the no-end-date statement is
					// used for that user.
					if (obj.getEndDateActive() != null
							&& !""
									.equalsIgnoreCase(obj.getEndDateActive()))
						endDate = obj.getEndDateActive().replace('-',
								'/');

					// Parses text shaped like dd/MMM/yyyy, which matches DATE_FORMAT output once
					// its dashes are turned into slashes.
					SimpleDateFormat sdf = new SimpleDateFormat(
							"dd/MMM/yyyy");

					// A java.sql.Date is built from the parsed millis so the driver receives a SQL
					// date value.
					Date startDateActive = new java.sql.Date(sdf.parse(fromDate)
							.getTime());

					Date endDateActive = null;

					if (endDate != null && endDate.length() != 0)
						endDateActive = new java.sql.Date(sdf.parse(endDate)
								.getTime());

					// Two statement variants keep the bind lists apart: without an end date there
					// are eight values, and with one the end date follows the start date, giving
					// nine.
					if (endDateActive == null)

						amJdbcTemplate
								.update("ARCHIVE#SAVE_USER_SECURITY_GRP_DETIALS#INSERT_NO_END_DATE",
										this.homePlatformId, new Object[] {
												userbeanId, enabledFlag,
												startDateActive, userId,
												currDate, userId, currDate,
												new Integer(secGrpId) });

					else
						amJdbcTemplate
								.update("ARCHIVE#SAVE_USER_SECURITY_GRP_DETIALS#INSERT",
										this.homePlatformId, new Object[] {
												userbeanId, enabledFlag,
												startDateActive, endDateActive,
												userId, currDate, userId,
												currDate, new Integer(secGrpId) });

				}
			} catch (ParseException pex) {
				// A bad date is rethrown as IllegalArgumentException with the parse error as
				// cause. Rows already inserted for earlier users in the list are not removed here.
				throw new IllegalArgumentException(
						"Unparseable user date in security group", pex);
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	/**
	 * Method updateSecurityGrp.
	 * 
	 * @param commandObj
	 */
	@Override
	public void updateSecurityGrp(CreateSecGroupCommand commandObj) {

		String name = commandObj.getSecGrpBean().getName();
		String desc = commandObj.getSecGrpBean().getDescription();
		String newName = commandObj.getSecGrpBean().getNewName();
		String newDesc = commandObj.getSecGrpBean().getNewDesc();
		int secGrpId = commandObj.getSecGrpBean().getId();
		int userId = commandObj.getUserId();
		String enabledFlag = commandObj.getSecGrpBean().getEnableFlag();
		String newEnabledFlag = commandObj.getSecGrpBean().getNewEnableFlag();

		// This SQL text is built here and passed to update without a platform id, unlike the keyed
		// statements.
		StringBuffer strUpdateSecGrp = new StringBuffer(
				"UPDATE AM_SECURITY_GROUPS ");

		boolean updateSecGrp = false;

		// Trace: enabledFlag null with newEnabledFlag "on" differs, so this branch writes 'N'.
		// enabledFlag "on" with newEnabledFlag "off" also differs, so it writes 'Y'. The value
		// written always comes from enabledFlag.
		if (newEnabledFlag != null
				&& (!newEnabledFlag.equalsIgnoreCase(enabledFlag))
				&& !updateSecGrp) {
			updateSecGrp = true;
			strUpdateSecGrp.append(" SET ENABLED_FLAG = '");

			if (enabledFlag != null)
				enabledFlag = "Y";
			else
				enabledFlag = "N";

			strUpdateSecGrp.append(enabledFlag);
			strUpdateSecGrp.append("'");

		}

		// Runs only when the first branch did not. Example: enabledFlag "on" with newEnabledFlag
		// null writes 'Y'.
		if (newEnabledFlag == null && enabledFlag != null && !updateSecGrp) {
			updateSecGrp = true;
			strUpdateSecGrp.append(" SET ENABLED_FLAG = '");

			if (enabledFlag != null)
				enabledFlag = "Y";
			else
				enabledFlag = "N";

			strUpdateSecGrp.append(enabledFlag);
			strUpdateSecGrp.append("'");
		}

		// An edited name or description (one that differs from newName or newDesc) is written
		// with two bind markers, alone or after the flag.
		boolean updateNameDesc = !name.equals(newName)
				|| !String.valueOf(desc).equals(String.valueOf(newDesc));
		// name must be non-null because equals is called on it, while String.valueOf lets a null
		// description compare as the text "null".
		if (updateNameDesc) {
			strUpdateSecGrp.append(updateSecGrp ? ", " : " SET ");
			strUpdateSecGrp.append(" NAME = ?, DESCRIPTION = ?");
			updateSecGrp = true;
		}

		// The user id and group id are appended as literal ints. LAST_UPDATE_DATE is the last
		// bind marker, after the name and description when those are written.
		if (updateSecGrp) {
			strUpdateSecGrp.append(", ");
			strUpdateSecGrp.append(" LAST_UPDATE_DATE = ");
			strUpdateSecGrp.append("?");
			strUpdateSecGrp.append(", ");
			strUpdateSecGrp.append(" LAST_UPDATED_BY_AMUID = ");
			strUpdateSecGrp.append(userId);
			strUpdateSecGrp
					.append(" WHERE SECURITY_GROUP_ID = ");
			strUpdateSecGrp.append(secGrpId);

		}

		try {

			System.out.println("Update secGrp Query:" + strUpdateSecGrp.toString());

			// When nothing was appended, no UPDATE runs, but the permissions and users below are
			// still deleted and reinserted.
			if (updateSecGrp) {

				Timestamp currDate = DateUtil.getCurrentDate();
				// The bind arrays match the markers: three values when NAME and DESCRIPTION were
				// appended, otherwise only the timestamp for LAST_UPDATE_DATE.
				amJdbcTemplate.update(strUpdateSecGrp.toString(),
						updateNameDesc ? new Object[] { name, desc, currDate }
								: new Object[] { currDate });			}

			// The existing rows are deleted before reinserting, so the command's lists replace the
			// group's permissions and users instead of adding to them.
			deletePermissionFromSecGrp(commandObj);
			deleteUserFromSecGrp(commandObj);

			insertSecElmntTypes(commandObj, secGrpId);
			insertUserDetail(commandObj, secGrpId);

		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Method getUserList.
	 * 
	 * @return List<UserBean>
	 */
	@Override
	public List<UserBean> getUserList() {

		List<UserBean> lstUserBean = null;

		// Same per-call formatter as getUserListForSecGrp, with the same null handling for both
		// dates.
		SimpleDateFormat sdfObjDate = new SimpleDateFormat();
		sdfObjDate.applyPattern(DATE_FORMAT);

		lstUserBean = (List<UserBean>) amJdbcTemplate.query(
				"ARCHIVE#GET_USER_LIST#SELECT", this.homePlatformId,
				new RowMapper() {
					public Object mapRow(ResultSet rs, int rownum)
							throws SQLException {

						UserBean userBean = new UserBean();
						userBean.setFullName(rs
								.getString("FULL_NAME"));
						userBean.setUserId(rs
								.getInt("USER_ID"));

						if (rs.getDate("START_DATE_ACTIVE") != null)
							userBean.setStartDateActive(sdfObjDate.format(rs
									.getDate("START_DATE_ACTIVE")));

						if (rs.getDate("END_DATE_ACTIVE") != null)
							userBean.setEndDateActive(sdfObjDate.format(rs
									.getDate("END_DATE_ACTIVE")));

						return userBean;
					}

				});
		return lstUserBean;
	}

	/**
	 * Method validateName.
	 * 
	 * @param secGrpName
	 * @return boolean
	 */
	@Override
	public boolean validateName(String secGrpName) {

		boolean status = false;

		int count = amJdbcTemplate.queryForInt(
				"ARCHIVE#VALIDATE_SEC_GRP_NAME#SELECT",
				this.homePlatformId, new Object[] { secGrpName });

		// Returns true only when the count is zero, meaning no existing group matched the name.
		if (count == 0)
			status = true;

		return status;
	}

	/**
	 * Method getSecurityGroupBean.
	 * 
	 * @param secId
	 * @return SecurityGroupBean
	 */
	@Override
	public SecurityGroupBean getSecurityGroupBean(int secId) {

		SecurityGroupBean secBean = null;
		UserBean userBean = null;
		PermissionsBean permissionsBean = null;

		// Expects a single row. The returned bean has its description, flag, name and rep id
		// filled, but its id is not set from the row.
		secBean = (SecurityGroupBean) amJdbcTemplate
				.queryForObject("ARCHIVE#GET_SEC_GRP_BEAN_FOR_ID#SELECT",
						this.homePlatformId,
						new Object[] { Integer.valueOf(secId) },
						new RowMapper() {
							public Object mapRow(ResultSet rs, int rownum)
									throws SQLException {

								SecurityGroupBean secBean = new SecurityGroupBean();
								secBean.setDescription(rs
										.getString("DESCRIPTION"));

								if ("Y"
										.equalsIgnoreCase(rs
												.getString("ENABLED_FLAG")))
									secBean.setEnableFlag("on");
								else
									secBean.setEnableFlag(null);

								secBean.setName(rs
										.getString("NAME"));
								secBean.setRepId(rs
										.getInt("REP_ID"));
								return secBean;
							}

						});

		return secBean;
	}

	/**
	 * Method getRepName.
	 * 
	 * @param repId
	 * @return String
	 */
	@Override
	public String getRepName(int repId) {

		String repName = null;

		// Returns the single String that the keyed query selects for the repository id.
		repName = amJdbcTemplate.queryForObject(
				"ARCHIVE#GET_REPNAME_FOR_ID#SELECT", this.homePlatformId,
				new Object[] { Integer.valueOf(repId) }, String.class);

		return repName;
	}

	/**
	 * Method deleteSecurityGrp.
	 * 
	 * @param secGrpId
	 */
	@Override
	public void deleteSecurityGrp(int secGrpId) {

		try {

			// The user rows are removed first, then the element type rows, and the group row last,
			// so rows that refer to the group go before the group itself.
			amJdbcTemplate.update("ARCHIVE#DELETE_SECURTY_GRP_USERS#DELETE",
					this.homePlatformId, new Object[] { secGrpId });

			amJdbcTemplate
					.update("ARCHIVE#DELETE_SECURTY_GRP_ELMNT_TYPES#DELETE",
							this.homePlatformId, new Object[] { secGrpId });

			amJdbcTemplate.update("ARCHIVE#DELETE_SECURTY_GRP_BASICS#DELETE",
					this.homePlatformId, new Object[] { secGrpId });

		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Method deletePermissionForSecGrpId.
	 * 
	 * @param secGrpId
	 * @param securityElmntTypeId
	 * @see com.vallaza.archive.dao.SecurityGroupDAO#deletePermissionForSecGrpId(int,
	 *      int)
	 */
	@Override
	public void deletePermissionForSecGrpId(int secGrpId,
			int securityElmntTypeId) {

		try {

			// Binds the group id and then the element type id, removing only that one permission
			// from the group.
			amJdbcTemplate
					.update("ARCHIVE#DELETE_SECURTY_GRP_ELMNT_TYPE_FROM_SECGRP#DELETE",
							this.homePlatformId, new Object[] { secGrpId,
									securityElmntTypeId });

		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Method deleteUserForSecGrpId.
	 * 
	 * @param secGrpId
	 * @param userSecGrpId
	 */
	@Override
	public void deleteUserForSecGrpId(int secGrpId, int userSecGrpId) {

		try {
			// Binds the group id and then the user-group link id, removing a single membership.
			amJdbcTemplate
					.update("ARCHIVE#DELETE_USER_FROM_SECURTY_GRP#DELETE",
							this.homePlatformId, new Object[] { secGrpId,
									userSecGrpId });

		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Method deletePermissionFromSecGrp.
	 * 
	 * @param commandOj
	 */
	@Override
	public void deletePermissionFromSecGrp(CreateSecGroupCommand commandOj) {

		try {

			// The same delete key as the second step of deleteSecurityGrp, here removing every
			// permission of the command's group.
			int secGrpId = new Integer(commandOj.getSecGrpBean().getId());

			amJdbcTemplate
					.update("ARCHIVE#DELETE_SECURTY_GRP_ELMNT_TYPES#DELETE",
							this.homePlatformId, new Object[] { secGrpId });

		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Method deleteUserFromSecGrp.
	 * 
	 * @param commandOj
	 */
	@Override
	public void deleteUserFromSecGrp(CreateSecGroupCommand commandOj) {

		try {

			int secGrpId = new Integer(commandOj.getSecGrpBean().getId());

			// The same delete key as the first step of deleteSecurityGrp, removing every user of
			// the command's group.
			amJdbcTemplate.update("ARCHIVE#DELETE_SECURTY_GRP_USERS#DELETE",
					this.homePlatformId, new Object[] { secGrpId });

		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Method getHelpRecord.
	 * 
	 * @param menuName
	 * @return String
	 */
	@Override
	public String getHelpRecord(String menuName) {

		String helpPage = null;

		try {

			// The MenuDAO is fetched from the bean factory on each call. Any exception, unchecked
			// ones included, is wrapped in a new RuntimeException.
			MenuDAO menuDAO = (MenuDAO) AMBeanFactory.get("menuDAO");
			helpPage = menuDAO.getHelpRecord(menuName);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return helpPage;

	}

	/**
	 * Method getIncludeRefData.
	 * 
	 * @param selectedSrcRepId
	 * @return boolean
	 */
	@Override
	public boolean getIncludeRefData(int selectedSrcRepId) {

		boolean status = false;

		// Resolves which platform holds the selected repository, then runs the check there with
		// the repository id bound four times. Any nonzero count returns true.
		DataRepositoryDAO dataRepositoryDAO = (DataRepositoryDAO) AMBeanFactory
				.get("dataRepositoryDAO", this.homePlatformId);

		int sourcePlatformId = dataRepositoryDAO
				.getPlatformIdOfRepository(selectedSrcRepId);

		int result = amJdbcTemplate.queryForInt(
				"ARCHIVE#INCLUDE_REF_DATA#SELECT", sourcePlatformId,
				new Object[] { Integer.valueOf(selectedSrcRepId),
						Integer.valueOf(selectedSrcRepId),
						Integer.valueOf(selectedSrcRepId),
						Integer.valueOf(selectedSrcRepId)

				});

		if (result != 0)
			status = true;

		return status;
	}

	/**
	 * Method validateConflictingSecurityGroups.
	 * 
	 * @param secGrpBean
	 * @return message key of the validation error, or an empty string if valid
	 */
	@Override
	public String validateConflictingSecurityGroups(SecurityGroupBean secGrpBean) {

		// Only null lists are rejected, so an empty user list passes this check. When the users
		// are null, the permissions are never examined.
		if (secGrpBean.getLstUserBean() == null) {

			log.debug("Security Group is not valid without any users in it.");
			return "securitygroup.users.blank";

		}

		else if (secGrpBean.getLstPermissionsBean() == null) {

			// A repository type id of 2 may have no permissions; for any other type, missing
			// permissions return the error key.
			if (secGrpBean.getRepTypeId() == 2)
				return "";
			else {

				log.debug("Security Group on Source Repository is not valid without any permissions in it.");
				return "securitygroup.srcrep.permissions.blank";

			}
		}
		return "";
	}

	/**
	 * Method getPermissionDisplayValue.
	 * 
	 * @param SecurityElemetTypeId
	 * @return String
	 */
	@Override
	public String getPermissionDisplayValue(int SecurityElemetTypeId) {

		String dislayValue = null;

		// Returns the single display value that the keyed query selects for the element type id.
		dislayValue = amJdbcTemplate.queryForObject(
				"ARCHIVE#GET_SECGRP#PERMISSION#DISPLAY#VALUE",
				this.homePlatformId,
				new Object[] { Integer.valueOf(SecurityElemetTypeId) },
				String.class);

		return dislayValue;
	}

}
