/*
 * Oracle rules for bulk extraction and for the case handling of FROM/WHERE text. A column
 * qualifies for bulk mode only when the inherited bulkExtractionMode flag is on and its
 * upper-cased type exactly matches an entry in compatibleTypes. The static block fills
 * compatibleTypes once for all instances. getSelectStmtForBulkModeColumn returns an expression
 * that renders a column as text, choosing the format by column type and substituting the inherited
 * FAS_NULL_REPRESNTATION marker for null. Its one-argument form uses the alias A.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.domain.impl.ColumnBean;

import java.util.ArrayList;
import java.util.List;

public class ArchiveMetadataForOracleDAOImpl extends ArchiveMetadataDAOImpl {

  public static final String CONCAT_OPERATOR = "||";

  /**
   * Nine base types plus all thirteen special types added at the end of the static block.
   */
  public static ArrayList<String> compatibleTypes = new ArrayList<String>();
  public static ArrayList<String> specialTypes = new ArrayList<String>();
  static {
    compatibleTypes.add("NUMBER");
    compatibleTypes.add("INTEGER");
    compatibleTypes.add("VARCHAR");
    compatibleTypes.add("VARCHAR2");
    compatibleTypes.add("CHAR");
    compatibleTypes.add("NVARCHAR2");
    compatibleTypes.add("NCHAR");
    compatibleTypes.add("DECIMAL");
    compatibleTypes.add("TIMESTAMP(0)");
    specialTypes.add("DATE");
    specialTypes.add("TIMESTAMP(3)");
    specialTypes.add("TIMESTAMP(6)");
    specialTypes.add("TIMESTAMP(6) WITH TIME ZONE");
    specialTypes.add("TIMESTAMP(9) WITH TIME ZONE");
    specialTypes.add("TIMESTAMP(9)");
    specialTypes.add("TIMESTAMP(0)");
    specialTypes.add("TIMESTAMP(1)");
    specialTypes.add("TIMESTAMP(2)");
    specialTypes.add("TIMESTAMP(4)");
    specialTypes.add("TIMESTAMP(5)");
    specialTypes.add("TIMESTAMP(7)");
    specialTypes.add("TIMESTAMP(8)");
    compatibleTypes.addAll(specialTypes);
  }

  @Override
  public String convertFromWhereClasueToUpperCase(String fromWhere, int originId) {
    // Upper-cases only for a non-negative originId other than 100: 5 gives upper case, while 100
    // or -1 leave the text as passed.
    if (originId != 100 && originId >= 0) {
      return fromWhere.toUpperCase();
    }
    return fromWhere;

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
  public boolean isBulkModeSupported(ColumnBean colInfoBean, int platformid) {
    // The match is exact after upper-casing, so timestamp(6) qualifies but TIMESTAMP(6) WITH LOCAL
    // TIME ZONE does not, since it is absent from the list.
    if (bulkExtractionMode && compatibleTypes.contains(colInfoBean.getColumnType().toUpperCase())) {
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
  public String getSelectStmtForBulkModeColumn(ColumnBean column) {
    return getSelectStmtForBulkModeColumn(column, "A");

  }

  @Override
  public boolean isBulkExtractModeEnabled() {

    return bulkExtractionMode;
  }

  @Override
  public String getSelectStmtForBulkModeColumn(ColumnBean column, String tabAlias) {
    StringBuffer splStmt = new StringBuffer();

    // DATE must match exactly, while the later branches test with contains. A date renders as
    // yyyy-mm-dd-HH24.MI.SS plus '.000', and the DECODE against null yields the marker for null
    // dates.
    if ("DATE".equals(column.getColumnType())) {
        splStmt.append("DECODE ( "+tabAlias+".\"");
        splStmt.append(column.getColumnName());
        splStmt.append("\",null,'"+FAS_NULL_REPRESNTATION+"',");
        
        splStmt.append("TO_CHAR ("+tabAlias+".\"");
        splStmt.append(column.getColumnName());
        splStmt.append("\",'yyyy-mm-dd-HH24.MI.SS')"+CONCAT_OPERATOR+"'.000')");
    } else if (column.getColumnType().contains("TIMESTAMP")) {
        splStmt.append("DECODE ( "+tabAlias+".\"");
        splStmt.append(column.getColumnName());
        splStmt.append("\",null,'"+FAS_NULL_REPRESNTATION+"',");
        
        splStmt.append("TO_CHAR (" + tabAlias + ".\"");
        splStmt.append(column.getColumnName());
        splStmt.append("\"");
        // Zoned timestamps get fractional seconds and the TZH.TZM offset; a LOCAL TIME ZONE type
        // is excluded here and falls to the scale test.
        if ((column.getColumnType().contains("WITH TIME ZONE")) 
		        && !(column.getColumnType().contains("LOCAL TIME ZONE"))) {
			      splStmt.append(",'yyyy-mm-dd-HH24.MI.SS.FF TZH.TZM'))");
		} else{
			// A scale above zero adds .FF, as for TIMESTAMP(3) with scale 3, while scale 0 stops
			// at seconds.
			if(column.getScale()>0){
				splStmt.append(",'yyyy-mm-dd-HH24.MI.SS.FF'))");
			}else{
				splStmt.append(",'yyyy-mm-dd-HH24.MI.SS'))");
			}
		}
	}else if(column.getColumnType().contains("NCHAR")||column.getColumnType().contains("NVARCHAR2")) {

      // National character columns use an n'' literal for the null marker, so both CASE results
      // are national strings.
      splStmt.append("CASE WHEN ");
      splStmt.append(" \""+tabAlias+"\".\"").append(column.getColumnName()).append("\"");
      splStmt.append(" IS NULL then n'"+FAS_NULL_REPRESNTATION+"' ELSE ");
      splStmt.append("  \""+tabAlias+"\".\"").append(column.getColumnName()).append("\"");
      splStmt.append(" END");
    } else if (column.getColumnType().contains("XMLTYPE")) {

      // XMLTYPE values are read through getCLOBValue(), with the same national null literal.
      splStmt.append("CASE WHEN ");
      splStmt.append(" \""+tabAlias+"\".\"").append(column.getColumnName()).append("\"");
      splStmt.append(" IS NULL then n'"+FAS_NULL_REPRESNTATION+"' ELSE ");
      splStmt.append("  \""+tabAlias+"\".\"").append(column.getColumnName()).append("\".getCLOBValue() ");
      splStmt.append(" END");
    }
      
    else {
      // Any other type, numbers included, is tested for null and otherwise concatenated with an
      // empty string. The alias is quoted in these CASE branches but not in the DATE and TIMESTAMP
      // ones.
      splStmt.append(" CASE WHEN");
      
      splStmt.append("  \""+tabAlias+"\".\"").append(column.getColumnName()).append("\"");
      splStmt.append(" IS NULL then '"+FAS_NULL_REPRESNTATION+"' ELSE ");
      /**
       * Converting to string using || ''
       */
      splStmt.append("  \""+tabAlias+"\".\"").append(column.getColumnName()).append("\"||''");
      splStmt.append(" END");
    }

    return splStmt.toString();
  }

}
