/*
 * Replaces the link handling of the parent step: a link is used only when DBLINK_NAME is
 * configured and is never created, and the set-based flagging is an UPDATE ... FROM join run with
 * auto-commit on.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.domain.impl.DefinitionBean;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.jdbc.core.JdbcTemplate;

public class DeltekArcDuplicatesForMicrosoftSqlServerDAOImpl extends DeltekArcDuplicatesDAOImpl {
	
	@Override
	protected String createAndFetchDBLinkName(int sourceRepId, int destRepId, int jobId, int jobStepId, DefinitionBean definitionBean) throws Exception {
		String dbLinkName;
		// A missing attribute or a null value yields null, which sends executeStep down the
		// row-by-row path.
		dbLinkName = definitionBean.getDestinationRepositoryAttribute("DBLINK_NAME") != null ? definitionBean.getDestinationRepositoryAttribute("DBLINK_NAME").getAttributeValue() : null;

		return dbLinkName;
	}
	
	@Override
	protected String createAndFetchUpdQryDblink(String interimName, String dbLinkName, int jobId, String directJoin, String tableName, DefinitionBean definitionBean) throws Exception {
		String agentSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
		// The linked table is named link.schema.table and aliased to its plain interim name, so
		// the SET column and directJoin resolve to it.
		String updQryDblink = "UPDATE  " + interimName + "_" + jobId + "  SET " + interimName + "_" + jobId + ".DUPLICATE_ROWS1 = 1 " + " FROM "+ dbLinkName + "." + agentSchemaName + "." + interimName + "_" + jobId + " " + interimName + "_" + jobId + " ," + tableName + "  " + tableName + " WHERE " + " " + directJoin;
		return updQryDblink;
	}
	
	@Override
	protected void executeStatement(JdbcTemplate jdbcTemplate, String sql) throws Exception {
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = jdbcTemplate.getDataSource().getConnection();
			// Auto-commit takes the place of the parent's separate COMMIT, and it is switched back
			// off before the connection is closed.
			conn.setAutoCommit(true);
			stmt = conn.createStatement();
			stmt.execute(sql);
		} catch (SQLException sqle) {
			throw sqle;
		}finally{
			if(stmt!=null){
				stmt.close();
				}
			if(conn!=null){
				conn.setAutoCommit(false);
				conn.close();
				}
			}
	}
}
