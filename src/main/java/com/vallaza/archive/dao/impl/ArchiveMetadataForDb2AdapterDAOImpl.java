/*
 * Supplies DB2 rules for bulk extraction: which column types qualify, the concatenation operator,
 * and SQL expressions that render each column as text. In those expressions a null value is
 * replaced by the inherited FAS_NULL_REPRESNTATION marker. Both isBulkModeSupported overloads
 * require the inherited bulkExtractionMode flag and an exact, upper-cased match in
 * compatibleTypes. getSelectStmtForBulkModeColumn picks a template by column type, and its
 * one-argument form uses the alias A. The static type lists are filled once when the class loads
 * and are shared by every instance.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.domain.impl.ColumnBean;

import java.util.ArrayList;
import java.util.List;

public class ArchiveMetadataForDb2AdapterDAOImpl extends
		ArchiveMetadataDAOImpl {

	public static final String CONCAT_OPERATOR = "||";
	/**
	 * Holds eleven entries after the static block: NVARCHAR and NCHAR plus every special type. The
	 * list is public and mutable, and getbulkModeCompatibleColList returns this same list.
	 */
	public static ArrayList<String> compatibleTypes = new ArrayList<String>();
	/**
	 * Nine types, copied into compatibleTypes at the end of the static block.
	 */
	public static ArrayList<String> specialTypes = new ArrayList<String>();
	static {
		specialTypes.add("VARCHAR");
		specialTypes.add("CHAR");
		compatibleTypes.add("NVARCHAR");
		compatibleTypes.add("NCHAR");
		specialTypes.add("DATE");
		specialTypes.add("INTEGER");
		specialTypes.add("DECIMAL");
		specialTypes.add("SMALLINT");
		specialTypes.add("TIMESTAMP");
		specialTypes.add("TIMESTMP");
		specialTypes.add("NUMERIC");
		compatibleTypes.addAll(specialTypes);
	}

	@Override
	public String convertFromWhereClasueToUpperCase(String fromWhere,int pfvId) {

		// The whole string is upper-cased, quoted literals included, whatever pfvId is.
		return fromWhere.toUpperCase();

	}

	@Override
	public String getConcatOperator() {
		return CONCAT_OPERATOR;
	}

	@Override
	public List<String> getbulkModeCompatibleColList() {
		return compatibleTypes;
	}

	@Override
	public boolean isBulkModeSupported(ColumnBean colInfoBean,
			int homePlatformId) {
		// Matching is exact after upper-casing, so varchar qualifies but a type carrying a length
		// such as VARCHAR(20) does not; when bulkExtractionMode is false, every type is rejected.
		if (bulkExtractionMode
				&& compatibleTypes.contains(colInfoBean.getColumnType()
						.toUpperCase())) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isBulkModeSupported(String columnDataType)
	{
		if (bulkExtractionMode
				&& compatibleTypes.contains(columnDataType
						.toUpperCase())) {
			return true;
		}
		return false;
	}

	@Override
	public String getSelectStmtForBulkModeColumn(
			ColumnBean column) {
		return getSelectStmtForBulkModeColumn(column, "A");

	}

	@Override
	public boolean isBulkExtractModeEnabled() {

		return bulkExtractionMode;
	}

	@Override
	public String getSelectStmtForBulkModeColumn(
			ColumnBean column, String tabAlias) {
		StringBuffer splStmt = new StringBuffer();

		// TIME keeps characters 1-2, 4-5 and 7-8 of CHAR(col) and joins them with dots. For a null
		// column the first two parts coalesce to empty and the last to the marker, so the
		// expression yields only the marker.
		if ("TIME".equals(column.getColumnType())) {
			splStmt.append("coalesce(");
			splStmt.append("SUBSTR(CHAR(");
			splStmt.append(tabAlias);
			splStmt.append(".\"");
			splStmt.append(column.getColumnName());
			splStmt.append("\"");
			splStmt.append("),1,2)||'.','')");
			splStmt.append(CONCAT_OPERATOR);
			splStmt.append("coalesce(");
			splStmt.append("SUBSTR(CHAR(");
			splStmt.append(tabAlias);
			splStmt.append(".\"");
			splStmt.append(column.getColumnName());
			splStmt.append("\"");
			splStmt.append("),4,2)||'.','')");
			splStmt.append(CONCAT_OPERATOR);
			splStmt.append("coalesce(");
			splStmt.append("SUBSTR(CHAR(");
			splStmt.append(tabAlias);
			splStmt.append(".\"");
			splStmt.append(column.getColumnName());
			splStmt.append("\"");
			splStmt.append("),7,2),'" + FAS_NULL_REPRESNTATION
					+ "')");
		} else if ("DATE".equals(column.getColumnType())) {
			// DATE becomes a timestamp-shaped string by appending a zero time part, and a null
			// date gives the marker alone.
			splStmt.append("coalesce(CHAR(");
			splStmt.append(tabAlias);
			splStmt.append(".\"");
			splStmt.append(column.getColumnName());
			splStmt.append("\"");
			splStmt.append(")"
					+ CONCAT_OPERATOR
					+ "'-00.00.00.000','"
					+ FAS_NULL_REPRESNTATION + "')");
		} else if (column.getColumnType().contains("TIMESTAMP")
				|| column.getColumnType().contains("TIMESTMP")) {

			// Timestamps are rebuilt from characters 1-10, 12-13, 15-16 and 18-19 of CHAR(col),
			// separated by '-', '.' and '.', and the result is trimmed on both sides. Both
			// TIMESTAMP and TIMESTMP reach this branch because the test uses contains.
			splStmt.append("ltrim(rtrim");
			splStmt.append("(coalesce(");
			splStmt.append("SUBSTR(CHAR(");
			splStmt.append(tabAlias);
			splStmt.append(".\"");
			splStmt.append(column.getColumnName());
			splStmt.append("\"");
			splStmt.append("),1,10)||'-','')");
			splStmt.append(CONCAT_OPERATOR);
			splStmt.append("coalesce(");
			splStmt.append("SUBSTR(CHAR(");
			splStmt.append(tabAlias);
			splStmt.append(".\"");
			splStmt.append(column.getColumnName());
			splStmt.append("\"");
			splStmt.append("),12,2)||'.','')");
			splStmt.append(CONCAT_OPERATOR);
			splStmt.append("coalesce(");
			splStmt.append("SUBSTR(CHAR(");
			splStmt.append(tabAlias);
			splStmt.append(".\"");
			splStmt.append(column.getColumnName());
			splStmt.append("\"");
			splStmt.append("),15,2)||'.','')");
			splStmt.append(CONCAT_OPERATOR);
			splStmt.append("coalesce(");
			splStmt.append("SUBSTR(CHAR(");
			splStmt.append(tabAlias);
			splStmt.append(".\"");
			splStmt.append(column.getColumnName());
			splStmt.append("\"");

			/*
			 * The '.' after the seconds and the fractional part are only
			 * appended when the column has a scale.
			 */
			if (column.getScale() > 0) {
				// With a scale, the seconds part carries the trailing dot and supplies the marker,
				// so a null column still ends up as the marker while the fraction part adds
				// nothing.
				splStmt.append("),18,2)||'.','" + FAS_NULL_REPRESNTATION
						+ "')");
			} else {
				splStmt.append("),18,2),'" + FAS_NULL_REPRESNTATION + "')");
			}

			if (column.getScale() > 0) {
				splStmt.append(CONCAT_OPERATOR);
				splStmt.append("coalesce(");
				splStmt.append("SUBSTR(CHAR(");
				splStmt.append(tabAlias);
				splStmt.append(".\"");
				splStmt.append(column.getColumnName());
				splStmt.append("\"");

				// The fraction length equals the scale, so scale 3 reads SUBSTR(CHAR(col),21,3).
				splStmt.append("),21," + column.getScale() + "),'')");
			}
			// Closes the rtrim and ltrim calls opened at the start of this branch.
			splStmt.append("))");
		} else if (column.getColumnType().contains("DECIMAL")
				|| column.getColumnType().contains("INTEGER")
				|| column.getColumnType().contains("NUMERIC")
				|| column.getColumnType().contains("SMALLINT")) {
			// Numbers are converted with char and a null becomes the marker. strip then removes
			// trailing dots before the outer trims, so a rendering that ends in a dot loses it.
			splStmt.append("ltrim(rtrim(strip(COALESCE(char(");
			splStmt.append(tabAlias);
			splStmt.append(".\"");
			splStmt.append(column.getColumnName());
			splStmt.append("\"");
			splStmt.append("),'" + FAS_NULL_REPRESNTATION
					+ "'),TRAILING,'.')))");
		} else {
			// Other types, character ones included, are coalesced directly; only in this branch is
			// the alias quoted.
			splStmt.append("COALESCE(");
			splStmt
					.append(" \"" + tabAlias + "\".\"")
					.append(column.getColumnName()).append("\"");
			splStmt.append(",'" + FAS_NULL_REPRESNTATION + "')");
		}

		return splStmt.toString();
	}

}
