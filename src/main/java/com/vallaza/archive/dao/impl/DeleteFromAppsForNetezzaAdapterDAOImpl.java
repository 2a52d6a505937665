/*
 * Deletes archived rows from source tables and interim history tables on a database whose driver
 * can reject a delete whose row count does not fit an int. executeQuery and the job-restore path
 * do not rely on the driver's update count: they count the table before and after the delete and
 * report the difference through logTableWorking and logTableDeleted. When COMMIT_TRANSACTION is Y
 * during a transaction restore, commits are skipped and the delete is left uncommitted. The
 * transaction-restore path builds a parameterised DELETE from restore parameters and types each
 * bound value through getInterimColumnType.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.domain.impl.InterimDefaultColumnBean;
import com.vallaza.archive.domain.impl.TxnRestoreParamsBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.util.StringUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class DeleteFromAppsForNetezzaAdapterDAOImpl extends DeleteFromAppsDAOImpl {

	/**
	 * Runs the given delete statement and records how many rows left the table, measured as
	 * COUNT(*) before minus COUNT(*) after. The schema and table names are quoted for the counts,
	 * but stmt is executed as given.
	 */
	@Override
	protected void executeQuery(int jobId, int jobStepId, String stmt, Connection conn, String statementType, String metaTableSchema, String tableName, DefinitionBean definitionBean, String stagingTable) throws Exception {
		PreparedStatement pStmt = null;
		// Read before anything runs; together with the process name it decides whether this method
		// commits.
		String commitTransaction = definitionBean.getSourceRepositoryAttribute("COMMIT_TRANSACTION").getAttributeValue();
		long newCount = 0;
		long initialCount = 0;
		long deleteCount = 0;

		Statement s = conn.createStatement();
		StringBuffer countStmtBuffer = new StringBuffer();
		countStmtBuffer.append("SELECT COUNT(*) FROM  ");
		// Both counts reuse this one query text, so the before and after figures measure the same
		// quoted table.
		countStmtBuffer.append(StringUtil.surroundWithQuotes(metaTableSchema) + "." + StringUtil.surroundWithQuotes(tableName));
		try {
			String countStmt1 = countStmtBuffer.toString();
			ResultSet rs = s.executeQuery(countStmt1);
			while (rs.next()) {
				// COUNT(*) yields a single row, so the loop ends holding that one value.
				initialCount = rs.getLong(1);//Intial count
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw new Exception("SQL exception '" + sqle.getMessage() + "' occurred while executing statement: " + countStmtBuffer.toString());
		} finally {
			if (s != null) {
				s.close();
			}
		}

		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());
		// Looked up on each call from the definition id; only the value TXN_RESTORE matters below.
		String processName = archiveDefnDAO.getProcessName(definitionBean.getId());
		try {
			log.debug("[executeQuery] " + stmt);
			pStmt = conn.prepareStatement(stmt);
			logTableWorking(jobStepId, tableName);
			pStmt.execute();
			// Commits unless COMMIT_TRANSACTION is Y and the process is TXN_RESTORE; only that
			// combination leaves the delete uncommitted on conn. For example, Y with JOB_RESTORE
			// still commits.
			if (!"Y".equals(commitTransaction) || !"TXN_RESTORE".equals(processName)) {
				log.info("[executeQuery] COMMIT " + metaTableSchema + "." + tableName);
				conn.commit();
			} else {
				log.info("[executeQuery] Skipping commit (" + metaTableSchema + "." + tableName + ")");
			}
		} catch (SQLException sqle) {
			// The driver raises this marker when the affected row count does not fit an int, after
			// the delete has already run, so the code treats it as a completed delete and applies
			// the same commit rule. Any other error is rethrown with the statement text.
			if (sqle.getMessage().toString().contains("netezza.update.count.exceed.int.range")) {
				log.info("[DeleteFromAppsForNetezza] The records Deleted are more than the allowed in Int variable. Continuing with commit as Delete is complete");
				if (!"Y".equals(commitTransaction) || !"TXN_RESTORE".equals(processName)) {
					log.info("[DeleteFromAppsForNetezza] COMMITING Delete IN  " + metaTableSchema + "." + tableName);
					conn.commit();
				} else {
					log.info("[executeQuery] Skipping commit (" + metaTableSchema + "." + tableName + ")");
				}
			} else {
				sqle.printStackTrace();
				throw new Exception("SQL exception '" + sqle.getMessage() + "' occurred while executing statement: " + stmt);
			}
		} finally {
			if (pStmt != null) {
				pStmt.close();
			}
		}

		Statement ns = conn.createStatement();
		try {
			// Counted on the same connection after the commit decision, so a delete that was not
			// committed is still reflected in this figure.
			String countStmt2 = countStmtBuffer.toString();
			ResultSet rs = ns.executeQuery(countStmt2);
			while (rs.next()) {
				newCount = rs.getLong(1);
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			throw new Exception("SQL exception '" + sqle.getMessage() + "' occurred while executing statement: " + countStmtBuffer.toString());
		} finally {
			if (ns != null) {
				ns.close();
			}
		}

		// For example, 1,000 rows before and 250 after give 750 deleted; the value is kept as a
		// long, so large deletes are not truncated to an int.
		deleteCount = initialCount - newCount;
		log.info("[DeleteFromAppsforNetezza] Delete count " + deleteCount);
		logTableDeleted(jobStepId, tableName, deleteCount);
	}

	/**
	 * Only TXN_RESTORE and JOB_RESTORE do any work; any other process name returns without
	 * touching the database.
	 */
	@Override
	public void deleteFromHistoryInterim(int jobId, int jobStepId, DefinitionBean definitionBean, int entityId, String processName) throws Exception {
		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
		JdbcTemplate jdbcTemplate = null;
		Connection conn = null;
		PreparedStatement pStmt = null;
		// Both branches use this flag to choose between staging and apps credentials, and the
		// history schema is taken from the apps user name.
		String useStagingUserToDelete = definitionBean.getSourceRepositoryAttribute("USE_STAGING_USER_TO_DELETE").getAttributeValue();
		String historySchema = definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue();
		if ("TXN_RESTORE".equals(processName)) {
			String commitTransaction = definitionBean.getSourceRepositoryAttribute("COMMIT_TRANSACTION").getAttributeValue();
			// commit is true unless COMMIT_TRANSACTION is Y. When true, a fresh template is
			// opened, committed and closed here; when false, the job's persisted template is used
			// and this method neither commits nor closes it, so the delete stays uncommitted.
			Boolean commit = !"Y".equals(commitTransaction);
			try {
				if (commit) {
					if ("Y".equals(useStagingUserToDelete)) {
						jdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
					} else {
						jdbcTemplate = getJdbcTemplateForApps(definitionBean.getSourceRepositoryId(), jobId);
					}
				} else {
					if ("Y".equals(useStagingUserToDelete)) {
						jdbcTemplate = AbstractArchiveEngineDAOImpl.getPersistedJdbcTemplateForStaging(jobId, definitionBean.getSourceRepositoryId());
					} else {
						jdbcTemplate = AbstractArchiveEngineDAOImpl.getPersistedJdbcTemplateForApps(jobId, definitionBean.getSourceRepositoryId());
					}
				}
				conn = jdbcTemplate.getDataSource().getConnection();
				List<TxnRestoreParamsBean> txnRestoreParamsBean = archiveDefnDAO.getTxnRestoreParams(definitionBean.getId());
				StringBuffer tempBuff = new StringBuffer("DELETE FROM " + historySchema + ".");
				String interimName = null;
				long count = 0L;
				List<Object> columnValues = new ArrayList<Object>();
				// Builds a single DELETE on the interim table of the first parameter. Each
				// parameter adds column, operator and ?, joined by AND, and its value is queued in
				// the same order for binding; for example, two parameters give DELETE FROM S.T
				// WHERE A = ? AND B > ?.
				for (TxnRestoreParamsBean restoreParam : txnRestoreParamsBean) {
					String columnType;
					// count only marks the first pass, and the table name comes from that
					// parameter's interim id.
					if (count == 0L) {
						interimName = archiveMetadataDAO.getInterimTableName(restoreParam.getInterimId());
						tempBuff.append(interimName + " WHERE ");
						count++;
					} else {
						tempBuff.append(" AND ");
					}
					tempBuff.append(" " + restoreParam.getInterimColumnName());
					tempBuff.append(" " + restoreParam.getOperatorValue());
					columnType = getInterimColumnType(restoreParam.getInterimColumnName(), restoreParam.getInterimId(), entityId);
					// Only the first six letters of the declared type are compared. NUMBER(10)
					// becomes NUMBER and DECIMAL(12,2) becomes DECIMA, so both bind a BigDecimal
					// parsed from the trimmed value; a null type or any other type binds the value
					// as a String.
					String partialColumnType = (columnType == null) ? "" : (columnType.length() > 6) ? columnType.substring(0, 6) : columnType;
					if ("NUMBER".equalsIgnoreCase(partialColumnType) || "DECIMA".equalsIgnoreCase(partialColumnType) || "INTEGE".equalsIgnoreCase(partialColumnType)) {
						tempBuff.append(" ?");
						columnValues.add(new BigDecimal(String.valueOf(restoreParam.getColumnValue()).trim()));
					} else {
						tempBuff.append(" ?");
						columnValues.add(String.valueOf(restoreParam.getColumnValue()));
					}
					tempBuff.append(" ");
				}
				logTableWorking(jobStepId, interimName);

				String stmt = tempBuff.toString();
				log.debug("[deleteFromHistoryInterim] [" + stmt + "] using " + columnValues);
				pStmt = conn.prepareStatement(stmt);
				// JDBC parameters are 1-based, hence i + 1, in the same order the values were
				// queued.
				for (int i = 0; i < columnValues.size(); i++) {
					pStmt.setObject(i + 1, columnValues.get(i));
				}
				// This path takes the driver's update count directly instead of counting before
				// and after.
				long rowsDeleted = pStmt.executeUpdate();
				if (commit) {
					conn.commit();
				} else {
					log.debug("[deleteFromHistoryInterim] Skipping Commit");
				}

				logTableDeleted(jobStepId, interimName, rowsDeleted);
			} finally {
				if (pStmt != null) {
					pStmt.close();
				}
				// Only a template opened in this call is closed; the persisted one is left open.
				if (commit) {
					closeJdbcTemplate(jdbcTemplate, definitionBean.getSourceRepositoryId(), jobId);
				}
			}
		} else if ("JOB_RESTORE".equals(processName)) {
			try {
				if ("Y".equals(useStagingUserToDelete)) {
					jdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
				} else {
					jdbcTemplate = getJdbcTemplateForApps(definitionBean.getSourceRepositoryId(), jobId);
				}
				conn = jdbcTemplate.getDataSource().getConnection();
				DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", definitionBean.getSourcePlatformId());
				// The job being restored determines both the interim tables to clear and the
				// VALLAZA_JOB_ID value whose rows are deleted.
				int restoreJobId = archiveDefnDAO.getJobIdToRestore(definitionBean.getId());
				List<String> interims = archiveMetadataDAO.getAllInterimTableNamesForEntity(restoreJobId);
				for (String interimName : interims) {
					// Tables missing from the history schema are skipped without any logging.
					if (dbUtilsDAO.doesTableExist(interimName, historySchema, jdbcTemplate)) {
						logTableWorking(jobStepId, interimName);
						long newCount = 0;//Count after the delete
						long initialCount = 0;//Initial Count
						long deleteCount = 0;//difference of new and intial count
						Statement s = conn.createStatement();

						StringBuffer countStmtBuffer = new StringBuffer();
						countStmtBuffer.append("SELECT COUNT(*) FROM  ");
						countStmtBuffer.append(StringUtil.surroundWithQuotes(historySchema) + "." + StringUtil.surroundWithQuotes(interimName));
						try {
							String countStmt1 = countStmtBuffer.toString();
							ResultSet rs = s.executeQuery(countStmt1);
							while (rs.next()) {
								initialCount = rs.getLong(1);//Intial count
							}
						} catch (SQLException sqle) {
							sqle.printStackTrace();
							throw new Exception("SQLException '" + sqle.getMessage() + "' occurred while executing statement: " + countStmtBuffer.toString());
						} finally {
							if (s != null) {
								s.close();
							}
						}

						try {
							// Only the schema and table name are concatenated into the text; the
							// job id is bound as a parameter.
							String stmt = "DELETE FROM " + historySchema + "." + interimName + " WHERE " + "VALLAZA_JOB_ID" + " = ?";
							log.debug("[deleteFromHistoryInterim] [" + stmt + "] using " + restoreJobId);
							pStmt = conn.prepareStatement(stmt);
							pStmt.setInt(1, restoreJobId);
							pStmt.execute();
							// Each table is committed separately, so a failure on a later table
							// leaves the deletions on earlier tables committed.
							conn.commit();
							pStmt.close();
							// Setting the statement to null after closing it stops the finally
							// blocks from closing it a second time.
							pStmt = null;
						} catch (SQLException sqle) {
							if (sqle.getMessage().toString().contains("netezza.update.count.exceed.int.range")) {
								log.info("[DeleteFromAppsForNetezza] The records Deleted are more than the allowed in Int variable. Continuing with commit as Delete is complete");
								log.info("[DeleteFromAppsForNetezza] COMMITING Delete IN  " + historySchema + "." + interimName);
								conn.commit();
							} else {
								sqle.printStackTrace();
								throw new Exception("SQL exception '" + sqle.getMessage() + "' occurred while executing delete statement for table " + historySchema + "." + interimName + ".");
							}
						} finally {
							if (pStmt != null) {
								pStmt.close();
							}
						}

						Statement ns = conn.createStatement();
						try {
							String countStmt2 = countStmtBuffer.toString();
							ResultSet rs = ns.executeQuery(countStmt2);
							while (rs.next()) {
								newCount = rs.getLong(1);//final count
							}
						} catch (SQLException sqle) {
							sqle.printStackTrace();
							throw new Exception("SQL exception '" + sqle.getMessage() + "' occurred while executing statement: " + countStmtBuffer.toString());
						} finally {
							if (ns != null) {
								ns.close();
							}
						}

						// The deleted count is worked out per table, in the same
						// before-minus-after way as in executeQuery.
						deleteCount = initialCount - newCount;
						log.info("[DeleteFromAppsforNetezza] Delete count " + deleteCount);
						logTableDeleted(jobStepId, interimName, deleteCount);
					}
				}
			} finally {
				if (pStmt != null) {
					pStmt.close();
				}
				// This branch always opens a fresh template, so it is always closed here.
				closeJdbcTemplate(jdbcTemplate, definitionBean.getSourceRepositoryId(), jobId);
			}
		}
	}

	/**
	 * Finds a column's declared type among the default columns of the entity's interim table;
	 * names match ignoring case and the first match wins. Returns null when no column matches, and
	 * the caller then binds the value as a String.
	 */
	private String getInterimColumnType(String columnName, int interimId, int entityId) {
		ArchiveMetadataDAO metadataDao = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
		List<InterimDefaultColumnBean> defaultColumnList = metadataDao.getDefaultColumns(entityId, interimId);
		for (InterimDefaultColumnBean columnBean : defaultColumnList) {
			if (columnBean.getColumnName().equalsIgnoreCase(columnName))
				return columnBean.getColumnType();
		}
		return null;
	}
}
