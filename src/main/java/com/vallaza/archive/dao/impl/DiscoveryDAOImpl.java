/*
 * Reads discovery metadata on the home platform through named queries on an AMJdbcTemplate: an
 * entity's table names, a table's columns with data types, a column description, and the policy
 * names tied to a user. Every query method first calls setVariables. It fetches the template and
 * home platform id from AMBeanFactory only while the template field is null, so a template
 * injected through the setter skips that lookup and leaves homePlatformId as set. Policy names
 * become quoted field-value search criteria, returned either as a map or as one OR-joined string.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.DiscoveryDAO;
import com.vallaza.dao.impl.PlatformDAOImpl;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

public class DiscoveryDAOImpl implements DiscoveryDAO {

	private AMJdbcTemplate		amJdbcTemplate;
	/**
	 * Stays -1 until setVariables performs its lookup or the setter assigns a value.
	 */
	private int					homePlatformId			= -1;

	public DiscoveryDAOImpl() 
	{		
	}

	public List<String> getTables(int entityId) {
		setVariables();
		List<String> allTables = amJdbcTemplate.query(
				"ARCHIVE#DISCOVERY_TABLES#SELECT", homePlatformId,
				new Object[] { entityId }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rownum)
							throws SQLException {
						return rs.getString("META_TABLE_NAME");
					}
				});
		return allTables;
	}

	public Map<String, String> getColumns(String tableName) {
		setVariables();
		List<String[]> rows = amJdbcTemplate.query(
				"ARCHIVE#DISCOVERY_TABLES_COLUMNS#SELECT", homePlatformId,
				new Object[] { tableName }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rownum)
							throws SQLException {
						return new String[] { rs.getString("META_COLUMN_NAME"),
								rs.getString("DATA_TYPE") };
					}
				});
		// If a column name appears in more than one row, the data type from the last row is kept.
		Map<String, String> allColumns = new HashMap<String, String>();
		for (String[] row : rows) {
			allColumns.put(row[0], row[1]);
		}
		return allColumns;
	}

	public String getColumnDesc(String tableName, String columnName) {
		setVariables();
		List<String> rows = amJdbcTemplate.query(
				"ARCHIVE#DISCOVERY_TABLES_COLUMN_DESC#SELECT", homePlatformId,
				new Object[] { tableName, columnName }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rownum)
							throws SQLException {
						String desc = rs.getString("META_COLUMN_DESC");
						// A null or blank description falls back to table and column, so table
						// ORDERS with column ID yields "ORDERS.ID".
						if(desc == null || desc.trim().length() == 0)
							desc = rs.getString("META_TABLE_NAME") + "." + rs.getString("META_COLUMN_NAME");
						return desc;
					}
				});
		// Starts as the bare column name, which is returned when no row matches; with several rows
		// the last one wins.
		String columnDesc = columnName;
		for (String row : rows) {
			columnDesc = row;
		}
		return columnDesc;
	}

	public Map<String, String> getImplicitAdditionalSearchCriteria(
			String userId) 
	{
		setVariables();
		Map<String,String> implicitSearchCriteria = new HashMap<String,String>();
		// A null userId queries with 0; a non-numeric string makes Integer.parseInt throw
		// NumberFormatException.
		Integer userIdI = 0;
		if( userId != null )
			userIdI = Integer.parseInt(userId);
		List<String> rows = amJdbcTemplate.query(
				"ARCHIVE#DISCOVERY_POLICIES#SELECT", homePlatformId,
				new Object[] { userIdI }, new RowMapper() 
				{
					public Object mapRow(ResultSet rs, int rownum)
							throws SQLException 
					{
						return rs.getString("POLICY_NAME");
					}
				});

		// Every row is stored under the same key, so the map holds at most one entry, holding the
		// last policy returned.
		for (String row : rows) 
			implicitSearchCriteria.put("\"XA_POLICY.POLICY_NAME\"","\""+row+"\"");
		return implicitSearchCriteria;
	}

	public String getImplicitAdditionalSearchCriteriaAsString(Integer userId) 
	{
		setVariables();
		StringBuffer implicitSearchCriteria = new StringBuffer();
		List<String> rows = amJdbcTemplate.query(
				"ARCHIVE#DISCOVERY_POLICIES#SELECT", homePlatformId,
				new Object[] { userId }, new RowMapper() {
					public Object mapRow(ResultSet rs, int rownum)
							throws SQLException 
					{
						return rs.getString("POLICY_NAME");
					}
				});

		// " OR " goes before every term except the first: policies A and B give
		// "XA_POLICY.POLICY_NAME"="A" OR "XA_POLICY.POLICY_NAME"="B", and no policies give an
		// empty string.
		for (String row : rows) 
		{
			if (implicitSearchCriteria != null && implicitSearchCriteria.length() > 0)
				implicitSearchCriteria.append(" OR "); 
			implicitSearchCriteria.append("\"XA_POLICY.POLICY_NAME\"").append("=").append("\"").append(row).append("\""); 
		}
		
		return implicitSearchCriteria.toString();
	}

	private void setVariables() {
		// The null check on the template guards both fields, so they are looked up together once
		// per instance.
		if (amJdbcTemplate == null) {
			amJdbcTemplate = (AMJdbcTemplate) AMBeanFactory
					.get(AMJdbcTemplate.BEAN_NAME);
			homePlatformId = ((PlatformDAOImpl) AMBeanFactory
					.get("platformDAO")).getHomePlatformId();
		}

	}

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

}
