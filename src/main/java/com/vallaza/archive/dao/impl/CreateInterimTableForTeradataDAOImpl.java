/*
 * Teradata version of the column-type adjustment, which drops any length from integer types so
 * that only the bare type name remains.
 */
package com.vallaza.archive.dao.impl;

import org.apache.log4j.Logger;

public class CreateInterimTableForTeradataDAOImpl extends CreateInterimTableDAOImpl {
	private static Logger log = Logger.getLogger(CreateInterimTableForTeradataDAOImpl.class);

	@Override
	protected String getUpdatedColumnType(String columnType) {
		String updatedColumnType = columnType;
		if (updatedColumnType.toUpperCase().contains("INTEGER") || updatedColumnType.toUpperCase().contains("BYTEINT")) {
			// For example, "INTEGER(10)" becomes "INTEGER" and "BYTEINT (3)" becomes "BYTEINT".
			// The final trim removes the space left before the parenthesis.
			if (updatedColumnType.indexOf("(") != -1) {
				updatedColumnType = updatedColumnType.substring(0, updatedColumnType.indexOf("("));
			}
		}
		log.debug("********** in CreateInterimTableForTeradataDAOImpl ********** updatedColumnType="
				+ updatedColumnType);
		return updatedColumnType.trim();
	}
}
