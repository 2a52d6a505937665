/*
 * Marks rows of a job's staging interim table whose primary-key values already exist in the
 * destination table, by setting DUPLICATE_ROWS1 = 1. When the P_DELETE step parameter is "N", it
 * also sets PURGEABLE_FLAG to 'N' on those rows. executeStep builds SQL fragments from the interim
 * table's primary-key default columns and then takes one of two paths. With a link name it runs a
 * single set-based UPDATE over a database link, built by createAndFetchUpdQryDblink and run by
 * executeStatement; without one it loops over rows, probing the target with a COUNT query per
 * distinct key and binding values through setrsltColType. createAndFetchDBLinkName supplies the
 * link name, and a link generated for the job step is dropped when the step ends.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.domain.impl.InterimDefaultColumnBean;
import com.vallaza.archive.domain.impl.InterimTableClauseBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.JdbcTemplateFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;

public class DeltekArcDuplicatesDAOImpl extends EntityStepDAOImpl implements
		InformiaArchiveConstants {
	/**
	 * Works on the interim table named <interimName>_<jobId> in staging and on the entity table in
	 * the destination schema; nothing is changed when that table is missing or empty, so a run
	 * against an empty archive finds no duplicates.
	 */
	@Override
	public void executeStep(int jobId, int jobStepId,
			DefinitionBean definitionBean, EntityStepBean entityStepBean, List<EntityParamBean> entityParams)
			throws Exception {

		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory
				.get("archiveDefnDAO", getHomePlatformId());
		final String processName = archiveDefnDAO.getProcessName(definitionBean
				.getId());
		if ("ARCHIVE_ONLY"
				.equalsIgnoreCase(processName)
				|| "PURGE_ONLY"
						.equalsIgnoreCase(processName)
				|| "ARCHIVE_PURGE"
						.equalsIgnoreCase(processName)) {

			// Declared outside the try so the outer finally can close whichever templates were
			// obtained, even if a later lookup throws.
			JdbcTemplate destJdbcTemplate = null;
			JdbcTemplate stagingJdbcTemplate = null;
			try {
				ArchiveMetadataDAOImpl archiveMetadataDAOImpl = (ArchiveMetadataDAOImpl) AMBeanFactory
						.get("archiveMetadataDAO", getHomePlatformId());
				int sourceRepId = definitionBean.getSourceRepositoryId();
				int destRepId = definitionBean.getDestinationRepositoryId();
				int destPlatformId = definitionBean.getDestinationPlatformId();

				DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", destPlatformId);

				destJdbcTemplate = getJdbcTemplateForApps(destRepId, jobId);
				stagingJdbcTemplate = getJdbcTemplateForStaging(sourceRepId, jobId);

				int entityTableId = entityStepBean.getEntityTableId();
				int interimId = entityStepBean.getInterimId();
				int entityId = entityStepBean.getEntityId();
				String interimName = archiveMetadataDAOImpl.getInterimTableName(interimId);
				
				EntityTableBean entityTableBean = archiveMetadataDAOImpl.getEntityTableDetails(entityTableId);
				String tableName = entityTableBean.getName();
				// The APPS_USERNAME attribute of the destination repository is used only as the
				// schema for the existence and emptiness checks.
				String destSchemaName = definitionBean.getDestinationRepositoryAttribute("APPS_USERNAME").getAttributeValue();
				String deltefromArchive = null;
				if (dbUtilsDAO.doesTableExist(tableName, destSchemaName, destJdbcTemplate) 
						&& !dbUtilsDAO.isTableEmpty(tableName, destSchemaName, destJdbcTemplate)) {
					
					// The parameter name is compared trimmed and case-insensitively; if several
					// match, the last one wins, and if none match the value stays null.
					for (EntityParamBean entityParamBean : entityParams) {
						if (entityParamBean.getParamName().trim().equalsIgnoreCase("P_DELETE")) {
							deltefromArchive = entityParamBean.getParamValue();
						}
					}

					String qryStagesubPeriods = null;
					String qryTargetsubPeriods = null;
					String interimSelect = null;
					String interimWhere = null;
					String targetSelect = null;
					String targetWhere = null;
					String directJoin = null;
								
					InterimTableClauseBean intTabClause = archiveMetadataDAOImpl.getInterimTableClause(interimId); 
					intTabClause.getFromClause();
					intTabClause.getWhereClause();
					// Only columns flagged "Y" as primary key contribute. The first starts each
					// fragment and later ones are appended with ", " or " AND ", so the
					// placeholder order in interimWhere and targetWhere matches the column order
					// of interimSelect. The source select value loses everything up to its first
					// '.' (indexOf gives -1 when there is none, which keeps the whole value).
					// Example: interim INT_ORD, job 1905, table ORDERS, key ORDER_ID with source
					// "T.ORD_ID" gives interimSelect "ORDER_ID", targetWhere "ORD_ID = ?" and
					// directJoin "INT_ORD_1905.ORDER_ID = ORDERS.ORD_ID".
					List<InterimDefaultColumnBean> intDefCols = archiveMetadataDAOImpl.getDefaultColumns(entityId, interimId);
					for (int i = 0; i < intDefCols.size(); i++) {
						if (intDefCols.get(i).getPrimaryKeyColumn()
								.equalsIgnoreCase("Y")) {
	
							if (interimSelect != null && interimSelect.trim().length() != 0) {
								String sourceSelectVal = intDefCols.get(i).getSourceSelectValue();
								sourceSelectVal = sourceSelectVal.substring(sourceSelectVal.indexOf(".") + 1);
								interimSelect = interimSelect + ", " + intDefCols.get(i).getColumnName();
								targetSelect = targetSelect + ", " + sourceSelectVal;
								interimWhere = interimWhere + " AND " + intDefCols.get(i).getColumnName() + " = ?";
								targetWhere = targetWhere + " AND " + sourceSelectVal + " = ?";
								
								directJoin = directJoin + " AND " + interimName + "_" + jobId + "." + intDefCols.get(i).getColumnName() + " = " + tableName + "." + sourceSelectVal;

							} else {
								String sourceSelectVal = intDefCols.get(i).getSourceSelectValue();
								sourceSelectVal = sourceSelectVal.substring(sourceSelectVal.indexOf(".") + 1);
								interimSelect = intDefCols.get(i).getColumnName();
								targetSelect = sourceSelectVal;
								interimWhere = intDefCols.get(i).getColumnName() + " = ?";
								targetWhere = sourceSelectVal + " = ?";
								directJoin = interimName + "_" + jobId + "." + intDefCols.get(i).getColumnName() + " = " + tableName + "." + sourceSelectVal;
							}
						}
					}
					// Distinct keys are read from the staging interim table, and the count query
					// checks the destination table with one placeholder per key column, in the
					// same order.
					qryStagesubPeriods = "SELECT DISTINCT " + interimSelect + " FROM " + interimName + "_" + jobId;
					qryTargetsubPeriods = "SELECT COUNT(1) FROM " + tableName + " WHERE " + targetWhere;

					// A non-empty link name selects the set-based path; otherwise each distinct
					// key is checked against the target one at a time.
					String dbLinkName = createAndFetchDBLinkName(sourceRepId, destRepId, jobId, jobStepId, definitionBean);

						Connection stageConnection = null;
						Connection targetConnection = null;

						PreparedStatement stageStmt = null;
						PreparedStatement targetStmt = null;
						PreparedStatement updStage = null;

						ResultSet stageRslt = null;
						ResultSet destRslt = null;
						ResultSetMetaData metaData = null;
						PreparedStatement updStage1  = null;
						try {

							if (dbLinkName != null && dbLinkName.trim().length() != 0) {
								// A single UPDATE, run on the destination template, flags each
								// interim row that has a match in the target table, with no
								// per-row round trips; executeStatement commits it.
								String updQryDblink = createAndFetchUpdQryDblink(interimName, dbLinkName, jobId, directJoin, tableName, definitionBean);
								executeStatement(destJdbcTemplate, updQryDblink);

								String updQry1 = null;
								// With P_DELETE "N", flagged duplicates are excluded from purging;
								// this change runs on the staging template, so it is committed
								// there separately.
								if (deltefromArchive.trim().equalsIgnoreCase("N")) {
									updQry1 = "UPDATE " + interimName + "_" + jobId + " SET PURGEABLE_FLAG = 'N' WHERE DUPLICATE_ROWS1 = 1 ";
									stagingJdbcTemplate.execute(updQry1);
									stagingJdbcTemplate.execute("COMMIT");
								}
								
							} else {

							// Raw connections are taken from each template's data source so the
							// prepared statements and result sets can stay open across the whole
							// loop; the finally block below closes them.
							stageConnection = stagingJdbcTemplate.getDataSource().getConnection();
							targetConnection = destJdbcTemplate.getDataSource().getConnection();

							if (!stageConnection.isClosed() || !targetConnection.isClosed()) {

								stageStmt = stageConnection.prepareStatement(qryStagesubPeriods);
								targetStmt = targetConnection.prepareStatement(qryTargetsubPeriods);

								String updQry = null;
								// Uses the same placeholder order as the distinct-key select, so
								// the current staging row's values can be passed positionally.
								updQry = "UPDATE " + interimName + "_" + jobId + " SET DUPLICATE_ROWS1 = 1 WHERE " + interimWhere;

								stageRslt = stageStmt.executeQuery();
								metaData = stageRslt.getMetaData();
								int columnCount = metaData.getColumnCount();

								while (stageRslt.next()) {
									// Staging column i is bound to target placeholder i, which
									// relies on interimSelect and targetWhere having been built in
									// the same column order.
									for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
										int columnType = metaData.getColumnType(columnIndex);
										setrsltColType(targetStmt, stageRslt, columnIndex, columnType);

									}

									destRslt = targetStmt.executeQuery();
									// COUNT(1) yields exactly one row, so the body runs at most
									// once per key, and only when the target holds at least one
									// matching row.
									while (destRslt.next() && destRslt.getInt(1) > 0) {
										// The key values are re-read with their reported SQL types
										// so the interim-table update binds them with those same
										// types.
										int[] argTypes = new int[columnCount];
										Object[] args = new Object[columnCount];
										for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
											int columnType = metaData.getColumnType(columnIndex);
											argTypes[columnIndex - 1] = columnType;
											args[columnIndex - 1] = stageRslt.getObject(columnIndex);
											
										}

										stagingJdbcTemplate.update(updQry, args, argTypes);
									}
									// Clears the bound key values before the next staging row
									// rebinds them.
									targetStmt.clearParameters();
								}

								if (deltefromArchive.trim().equalsIgnoreCase("N")) {
									String updQry1 = null;
									updQry1 = "UPDATE " + interimName + "_" + jobId + " SET PURGEABLE_FLAG = 'N' WHERE DUPLICATE_ROWS1 = 1 ";
									stagingJdbcTemplate.execute(updQry1);
								}
								
								// Issued once after the loop rather than after each flagged row.
								stagingJdbcTemplate.execute("COMMIT");
							}
							}

						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						} finally {
							// Close errors are swallowed so that the link cleanup and template
							// closing below still run.
							try {
								if (destRslt != null) {
									destRslt.close();
								}

								if (stageRslt != null) {
									stageRslt.close();
								}

								if (targetStmt != null) {
									targetStmt.close();
								}

								if (stageStmt != null) {
									stageStmt.close();
								}

								if (updStage != null) {
									updStage.close();
								}

								if (updStage1 != null) {
									updStage1.close();
								}

								if (stageConnection != null) {
									stageConnection.close();
								}

								if (targetConnection != null) {
									targetConnection.close();
								}
							} catch (Exception e) { /** ignore */
							}

							// Only a link whose name equals the generated name for this job and
							// step is dropped; a configured DBLINK_NAME link is left in place.
							if (dbLinkName != null && dbLinkName.equalsIgnoreCase(AbstractArchiveEngineDAOImpl.getNewDblinkName(jobId, jobStepId))) {
								AbstractArchiveEngineDAOImpl.dropDbLink(destRepId, jobId, jobStepId);
							}
							
							// The outer finally closes these templates again when it runs
							// afterwards.
							JdbcTemplateFactory.closeJdbcTemplate(destJdbcTemplate);
							JdbcTemplateFactory.closeJdbcTemplate(stagingJdbcTemplate);
						}

				}
			} finally {
				if (stagingJdbcTemplate != null) {
					JdbcTemplateFactory.closeJdbcTemplate(stagingJdbcTemplate);
				}

				if (destJdbcTemplate != null) {
					JdbcTemplateFactory.closeJdbcTemplate(destJdbcTemplate);
				}
			}
		}
	}
	
	/**
	 * The parameter index equals the result column index, so the statement's placeholders must
	 * follow the result set's column order. NUMERIC, DOUBLE, INTEGER, SMALLINT, FLOAT and the
	 * default branch check for SQL NULL first and call setNull with the column type; the other
	 * branches pass the getter's result straight through.
	 */
	public void setrsltColType(PreparedStatement stmt, ResultSet rslt, int columnIndex, int columnType) throws Exception {
		// Binds the value of the current row's column as a parameter, based on its SQL type

		switch (columnType) {
		// BIGINT and DOUBLE values are both bound as BigDecimal rather than as long or double.
		case Types.BIGINT:
			stmt.setBigDecimal(columnIndex, rslt.getBigDecimal(columnIndex));
			break;
		case Types.NUMERIC:
			if (rslt.getObject(columnIndex) != null) {
				stmt.setBigDecimal(columnIndex, rslt.getBigDecimal(columnIndex));
			} else {
				stmt.setNull(columnIndex, columnType);
			}
			break;
		case Types.DOUBLE:
			if (rslt.getObject(columnIndex) != null) {
				stmt.setBigDecimal(columnIndex, rslt.getBigDecimal(columnIndex));
			} else {
				stmt.setNull(columnIndex, columnType);
			}
			break;
		case Types.DECIMAL:
			stmt.setObject(columnIndex, rslt.getObject(columnIndex));
			break;
		case Types.INTEGER:
			if (rslt.getObject(columnIndex) != null) {
				stmt.setInt(columnIndex, rslt.getInt(columnIndex));
			} else {
				stmt.setNull(columnIndex, columnType);
			}
			break;
		case Types.SMALLINT:
			if (rslt.getObject(columnIndex) != null) {
				stmt.setShort(columnIndex, rslt.getShort(columnIndex));
			} else {
				stmt.setNull(columnIndex, columnType);
			}
			break;
		case Types.FLOAT:
			if (rslt.getObject(columnIndex) != null) {
				stmt.setFloat(columnIndex, rslt.getFloat(columnIndex));
			} else {
				stmt.setNull(columnIndex, columnType);
			}
			break;
		case Types.DATE:
			stmt.setDate(columnIndex, rslt.getDate(columnIndex));
			break;
		case Types.TIME:
			stmt.setTime(columnIndex, rslt.getTime(columnIndex));
			break;
		case Types.TIMESTAMP:
			stmt.setTimestamp(columnIndex, rslt.getTimestamp(columnIndex));
			break;
		case Types.VARCHAR:
			stmt.setString(columnIndex, rslt.getString(columnIndex));
			break;
		// getBoolean returns false for SQL NULL, so a null BOOLEAN value is bound as false.
		case Types.BOOLEAN:
			stmt.setBoolean(columnIndex, rslt.getBoolean(columnIndex));
			break;
		case Types.NULL:
			stmt.setNull(columnIndex, columnType);
			break;
		// Any other type is bound as a plain object, or as a null of the reported type.
		default:
			try{
				Object object = rslt.getObject(columnIndex);
				if(object == null) {
					stmt.setNull(columnIndex, columnType);
				} else {
					stmt.setObject(columnIndex, object);
				}
			} catch(SQLException e) {
				  e.printStackTrace();
				  throw e;
			}
		}

	
	}
	
	protected String createAndFetchUpdQryDblink(String interimName, String dbLinkName, int jobId, String directJoin, String tableName, DefinitionBean definitionBean) throws Exception {
		String agentSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
		String strDop = definitionBean.getSourceRepositoryAttribute("#").getAttributeValue();
		// The parallel degree in the hint defaults to 1 when the attribute value is null.
		strDop = (strDop == null) ? "1" : strDop;
		String updQryDblink = "UPDATE " + "/*+ FULL(" + interimName + "_" + jobId + ") CARDINALITY(" + interimName + "_" + jobId + ",1) PARALLEL(" + interimName + "_" + jobId + "," + strDop + ") */" + " "+ agentSchemaName + "." + interimName + "_" + jobId + "@" + dbLinkName + " SET " + interimName + "_" + jobId + ".DUPLICATE_ROWS1 = 1 WHERE EXISTS (" + " SELECT 1 FROM " + tableName + " WHERE " + directJoin + " )";
		return updQryDblink;
	}
	
	/**
	 * Prefers the destination repository's DBLINK_NAME value; only when that value is null does it
	 * create a link between the two repositories for this job step and return the generated name,
	 * which executeStep later matches in order to drop the link.
	 */
	protected String createAndFetchDBLinkName(int sourceRepId, int destRepId, int jobId, int jobStepId, DefinitionBean definitionBean) throws Exception {
		String dbLinkName = definitionBean.getDestinationRepositoryAttribute("DBLINK_NAME").getAttributeValue();
		if (dbLinkName == null) {
			AbstractArchiveEngineDAOImpl.createDbLink(destRepId, sourceRepId, jobId, jobStepId);
			dbLinkName = AbstractArchiveEngineDAOImpl.getNewDblinkName(jobId, jobStepId);
		}
		return dbLinkName;
	}
	
	/**
	 * The COMMIT is sent as a separate statement through the same template, after the given SQL.
	 */
	protected void executeStatement(JdbcTemplate jdbcTemplate, String sql) throws Exception {
		jdbcTemplate.execute(sql);
	    jdbcTemplate.execute("COMMIT");
	}
	
	/**
	 * Standalone entry point: loads bean definitions from an XML file into AMBeanFactory, then
	 * runs executeStep with a hand-built definition, step and one P_DELETE parameter of "Y", so
	 * PURGEABLE_FLAG is not touched.
	 */
	public static void main(String[] args) throws Exception {
		DeltekArcDuplicatesDAOImpl cp = new DeltekArcDuplicatesDAOImpl();
		Resource resource = new FileSystemResource(
				new File("C:\\Downloads\\archiveTest.xml"));
		XmlBeanFactory factory = new XmlBeanFactory(resource);
		AMBeanFactory.setBeanFactory(factory);
		DefinitionBean df = new DefinitionBean();
		df.setId(1838);
		df.setProcessId(3);
		df.setSourceRepositoryId(161);
		df.setSourcePlatformId(6);
		df.setDestinationRepositoryId(162);
		df.setDestinationPlatformId(6);
		RepositoryAttributeBean repositoryAttributeBean = new RepositoryAttributeBean();
		repositoryAttributeBean.setAttributeId(8);
		repositoryAttributeBean.setAttributeValueId(588);
		repositoryAttributeBean.setAttributeName("STAGING_USERNAME");
		repositoryAttributeBean.setAttributeValue("SRCP51STG");
		repositoryAttributeBean.setAttributeDataType("C");
		
		Map<String, RepositoryAttributeBean> sourceRepositoryAttributesMap = new HashMap <String, RepositoryAttributeBean>();
		sourceRepositoryAttributesMap.put(repositoryAttributeBean.getAttributeName(), repositoryAttributeBean);
		df.setSourceRepositoryAttributes(sourceRepositoryAttributesMap);
		
		RepositoryAttributeBean repositoryAttributeBean1 = new RepositoryAttributeBean();
		repositoryAttributeBean1.setAttributeId(6);
		repositoryAttributeBean1.setAttributeValueId(602);
		repositoryAttributeBean1.setAttributeName("APPS_USERNAME");
		repositoryAttributeBean1.setAttributeValue("AMHIST");
		repositoryAttributeBean1.setAttributeDataType("C");
		Map<String, RepositoryAttributeBean> destinationRepositoryAttributes = new HashMap <String, RepositoryAttributeBean>();
		destinationRepositoryAttributes.put(repositoryAttributeBean1.getAttributeName(), repositoryAttributeBean1);
		df.setDestinationRepositoryAttributes(destinationRepositoryAttributes);
		
		EntityStepBean esb = new EntityStepBean();
		esb.setEntityTableId(6586);
		esb.setEntityId(982);
		esb.setInterimId(639);
		
		EntityParamBean arg = new EntityParamBean();
		
		arg.setMandatoryFlag("Y");
		arg.setEntityParamId(10840);
		arg.setParamDisplayValue("Yes");
		arg.setParamDataType("Varchar");
		arg.setParamName("P_DELETE");
		arg.setParamValue("Y");
		List<EntityParamBean> epb = new ArrayList<EntityParamBean>();
		epb.add(arg);
		
		cp.executeStep(1905, 13105, df, esb, epb);
	}

}
