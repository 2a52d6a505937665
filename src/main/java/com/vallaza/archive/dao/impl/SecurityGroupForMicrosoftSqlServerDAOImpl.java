/*
 * Inserts one row per permission of a security group, using the named insert statement for the
 * home platform. Each permission is written over a fresh connection and prepared statement. Both
 * are closed before the next permission is handled, and close failures are silently swallowed.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.command.CreateSecGroupCommand;
import com.vallaza.archive.domain.impl.PermissionsBean;
import com.vallaza.util.DateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

public class SecurityGroupForMicrosoftSqlServerDAOImpl extends
		SecurityGroupDAOImpl {
	@Override
	public void insertSecElmntTypes(CreateSecGroupCommand commandObj,
			int secGrpId) {
		List<PermissionsBean> lstPermissions = commandObj.getSecGrpBean()
				.getLstPermissionsBean();
		String enabledFlag = null;
		int userId = commandObj.getUserId();
		Timestamp currDate = DateUtil.getCurrentDate();
		String value = null;
		if (lstPermissions != null) {
			for (PermissionsBean obj : lstPermissions) {
				// The return value is kept when reference data is excluded or the scope equals
				// "Application" ignoring case; otherwise the display value is kept.
				if (!commandObj.getSecGrpBean().isIncludeRefData()
						|| "Application".equalsIgnoreCase(obj.getScope())) {
					value = obj.getReturnValue();
				} else {
					value = obj.getDisplayValue();
				}
				final String secElmtDisplayValue = obj.getDisplayValue();
				final int secElmtTypeId = obj.getSecElmntTypeId();
				// Only nullness matters here: any non-null enable flag becomes "Y" and null
				// becomes "N".
				if (obj.getEnableFlag() != null) {
					enabledFlag = "Y";
				} else {
					enabledFlag = "N";
				}
				// Blank or whitespace-only values become null, so parameter 3 is bound with
				// setNull as VARCHAR instead of an empty string.
				if (value == null || value.trim().length() == 0) {
					value = null;
				}
				String sql = getAmJdbcTemplate().getStatement(
						"ARCHIVE#SAVE_SECURITY_GRP_ELMNT_TYPES#INSERT", getHomePlatformId());
				Connection conn = null;
				PreparedStatement pstmt = null;
				try {
					conn = getAmJdbcTemplate().getDataSource()
							.getConnection();
					pstmt = conn
							.prepareStatement(sql);
					pstmt.setInt(1, secGrpId);
					pstmt.setInt(2, secElmtTypeId);
					
					if(value == null)
					{
						pstmt.setNull(3, Types.VARCHAR);
					}
					else
					{
						pstmt.setString(3, value);
					}
					
					pstmt.setString(4, secElmtDisplayValue);
					pstmt.setString(5, enabledFlag);
					// The same timestamp and user id fill parameters 6 to 9, so all rows from one
					// call share one time.
					pstmt.setTimestamp(6, currDate);
					pstmt.setInt(7, userId);
					pstmt.setTimestamp(8, currDate);
					pstmt.setInt(9, userId);
					pstmt.executeUpdate();
					
				} catch (SQLException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				} finally {
					// Each close has its own null check and try block, so the connection is closed
					// even if closing the statement fails.
					if (pstmt != null) {
						try {
							pstmt.close();
						} catch (SQLException ignore) {
						}
					}
					if (conn != null) {
						try {
							conn.close();
						} catch (SQLException ignore) {
						}
					}
				}
			}
		}
	}
}
