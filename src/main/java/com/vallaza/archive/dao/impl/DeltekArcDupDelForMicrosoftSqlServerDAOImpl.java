/*
 * Adapts the duplicate delete to Microsoft SQL Server. It never creates a link and only reads a
 * configured DBLINK_NAME, so when that is absent the parent falls back to row-by-row deletes. Each
 * link statement addresses the interim table by a four-part name without hints and runs on an
 * autocommit connection.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.domain.impl.DefinitionBean;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.jdbc.core.JdbcTemplate;

public class DeltekArcDupDelForMicrosoftSqlServerDAOImpl extends
		DeltekArcDupDelDAOImpl {
	
	@Override
	protected String createAndFetchDBLinkName(int sourceRepId,	int destRepId, 
			  								  int jobId, int jobStepId,
			  								  DefinitionBean definitionBean) 
										throws Exception {
		String dbLinkName = null;

		// The attribute is checked for null before it is read, so a missing DBLINK_NAME yields
		// null instead of an exception.
		dbLinkName = definitionBean.getDestinationRepositoryAttribute("DBLINK_NAME") == null ? null : definitionBean.
						getDestinationRepositoryAttribute("DBLINK_NAME").
						getAttributeValue();

		return dbLinkName;
	}
	
	@Override
	protected String createAndFetchUpdQryDblink (String interimName, 
												 String dbLinkName,  int jobId,
												 String directJoin, String tableName, 
												 String tName, DefinitionBean definitionBean)
												 throws Exception {
		String updQryDblink = "";

		String agentSchemaName = 
				definitionBean.
					getSourceRepositoryAttribute("STAGING_USERNAME").
					getAttributeValue();

		// The interim table is given the alias interimName_jobId so the qualifiers in directJoin
		// resolve. For example: DELETE FROM INV_LINES WHERE EXISTS ( SELECT 1 FROM
		// LNK.STG.INT_INV_1905 INT_INV_1905 WHERE ... ).
		updQryDblink =
			"DELETE FROM "+tName
				+" WHERE EXISTS ( SELECT  "
				+"1 FROM "+dbLinkName+"."+agentSchemaName+"."
				+interimName+"_"+jobId+" "+interimName+"_"+jobId+" WHERE "
				+ directJoin.replace(" = " + tableName + ".", " = " + tName + ".")+" )";

		return updQryDblink;
	}
	
	@Override
	protected void executeStatement(JdbcTemplate jdbcTemplate, String sql)
	throws Exception
	{
		Connection conn = null;
		
		Statement stmt = null;
		
		try {
			conn = jdbcTemplate.getDataSource().getConnection();
			// With autocommit on, each statement commits by itself, so no separate COMMIT is
			// issued.
			conn.setAutoCommit(true);
			stmt = conn.createStatement();
			stmt.execute(sql);
		}
		catch (SQLException sqle) {
			throw sqle;
		}
		finally {
			if (stmt != null) stmt.close();
			if (conn != null) {
				// Autocommit is set back to false before the connection is closed.
				conn.setAutoCommit(false);
				conn.close();
			}
		}
	}
}
