/*
 * Netezza override of the repository column insert, which binds twenty-four values with one
 * matching SQL type each. Unlike the Informix version, it adjusts the scale of TIMESTAMP columns
 * instead of DECIMAL columns.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.domain.impl.ColumnBean;

import java.sql.Types;

public class ArchiveMetadataForNetezzaAdapterDAOImpl extends ArchiveMetadataDAOImpl {

	@Override
	public void insertIntoAMRepTableColumns(ColumnBean colBean, int repId, int metaTableId, int pfvId, int order,
			String missyTName) throws Exception {
		// Any failure is printed and then rethrown to the caller.
		try {
			System.out.println("Entering netezza archivemetadataDAO");
			// The column name fills both name slots, the type is trimmed unless it is null,
			// nullable maps to Y or N, and the remaining flag slots are fixed N or null.
			amJdbcTemplate.update("ARCHIVE#REP_TABLE_COLUMNS#INSERT",
					homePlatformId,
					new Object[] {
							new Integer(repId),
							new Integer(metaTableId),
							new Integer(pfvId), colBean.getColumnName(), colBean.getColumnName(),
							new Integer(order), "N", missyTName, null,
							colBean.getColumnType() == null ? colBean.getColumnType() : colBean.getColumnType().trim(),
							colBean.getLength(), null,
							// TIMESTAMP columns are always recorded with a scale of 6
							"TIMESTAMP".equalsIgnoreCase(colBean.getColumnType()) ? 6
									: colBean.getScale(),
							colBean.isNullable() ? "Y" : "N", null, "N", null, "N", "N", "N", "N", "N", null, null },
					new int[] { Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR,
							Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.INTEGER,
							Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.VARCHAR,
							Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
							Types.INTEGER });
		} catch (Exception ex) {

			ex.printStackTrace();
			throw ex;
		}
	}
  

}
