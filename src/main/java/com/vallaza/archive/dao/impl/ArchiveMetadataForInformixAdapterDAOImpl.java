/*
 * Informix overrides of two metadata operations: reading one entity table row into an
 * EntityTableBean, and inserting a column into the repository column table. The read rewrites the
 * stored delete condition into a full target with schema, table and WHERE. The insert binds
 * twenty-four values with an explicit SQL type for each, after normalising the column type and
 * DECIMAL scale. Both run keyed statements through amJdbcTemplate with homePlatformId.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.springframework.jdbc.core.RowMapper;

public class ArchiveMetadataForInformixAdapterDAOImpl extends ArchiveMetadataDAOImpl {

	@Override
	public EntityTableBean getEntityTableDetails(int entityTableId) {
		// The entity table id is the only bound parameter; the mapper copies the ids, names,
		// stored statements and the insert and delete order values.
		EntityTableBean entityTableBean = (EntityTableBean) amJdbcTemplate.queryForObject(
				"ARCHIVE#ENTITY_TABLE_FOR_ENTITY_TABLE_ID#SELECT", homePlatformId, new Object[] { new Integer(
						entityTableId) }, new RowMapper() {
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				EntityTableBean entityTableBean = new EntityTableBean();
				entityTableBean.setEntityId(rs.getInt("ENTITY_ID"));
				entityTableBean.setId(rs.getInt("ENTITY_TABLE_ID"));
				entityTableBean.setName(rs.getString("META_TABLE_NAME"));
				entityTableBean.setDesc(rs.getString("META_TABLE_DESC"));
				entityTableBean.setSchema(rs.getString("META_SCHEMA_NAME"));
				entityTableBean.setMetaTableId(rs.getInt("META_TABLE_ID"));
				String selectSourceStmt = rs.getString("SELECT_COUNT_STMT");
				entityTableBean.setSelectSourceStmt(selectSourceStmt);
				String insertStmt = rs.getString("INSERT_ARCHIVE_STMT");
				entityTableBean.setInsertStmt(insertStmt);
				String deleteSourceStmt = rs.getString("DELETE_APPS_STMT");
				// Prefix the stored condition with the quoted table name and a WHERE
				deleteSourceStmt = rs.getString("META_SCHEMA_NAME") + "." + StringUtil.surroundWithQuotes(rs.getString("META_TABLE_NAME")) + " /*,*/"
						+ " WHERE " + deleteSourceStmt;
				System.out.println("Informix: delete stmt after change " + deleteSourceStmt);
				entityTableBean.setDeleteSourceStmt(deleteSourceStmt);
				entityTableBean.setInsertOrder(rs.getInt("INSERT_ORDER"));
				entityTableBean.setDeleteOrder(rs.getInt("DELETE_ORDER"));

				return entityTableBean;
			}
		});
		return entityTableBean;
	}
	
	/**
	 * Inserts the column into the repository table columns.
	 * 
	 * @param colBean the column
	 * @param repId the repository id
	 * @param metaTableId the meta table id
	 * @param pfvId the platform version id
	 * @param order the column order
	 * @param missyTName the meta table name
	 * @throws Exception
	 */
	@Override
	public void insertIntoAMRepTableColumns(ColumnBean colBean, int repId,
			int metaTableId, int pfvId, int order,String missyTName) throws Exception {
		// Any failure is printed and rethrown, so callers see an exception from this
		// insert.
		try {
			// Values and SQL types line up position by position, twenty-four of each. The column
			// name fills both name slots, most flag slots are N, and the type string is trimmed
			// unless it is null. A DECIMAL reported with scale 255 is stored with scale 0, any
			// other scale is stored as given, and nullable becomes Y or N.
			amJdbcTemplate
					.update("ARCHIVE#REP_TABLE_COLUMNS#INSERT",
							homePlatformId,
							new Object[] {
									new Integer(repId),
									new Integer(metaTableId),
									new Integer(pfvId),
									colBean.getColumnName(),
									colBean.getColumnName(),
									new Integer(order), "N",
									missyTName,
									null,
									colBean.getColumnType() == null ? colBean.getColumnType() : colBean.getColumnType().trim(),
									colBean.getLength(),
									null,
									"DECIMAL".equalsIgnoreCase(colBean.getColumnType()) && colBean.getScale()==255?0:colBean.getScale(), colBean.isNullable() ? "Y" : "N",
									null, "N", null, "N", "N", "N", "N",
									"N", null, null },
							new int[] { Types.INTEGER, Types.INTEGER,
									Types.INTEGER, Types.VARCHAR,
									Types.VARCHAR, Types.INTEGER, Types.VARCHAR,
									Types.VARCHAR, Types.INTEGER, Types.VARCHAR,
									Types.INTEGER, Types.INTEGER, Types.INTEGER,
									Types.VARCHAR, Types.INTEGER,
									Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
									Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
									Types.VARCHAR, Types.VARCHAR, Types.INTEGER });
		} catch (Exception ex) {

			ex.printStackTrace();
			throw ex;
		}
	}

}
