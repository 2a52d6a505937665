/*
 * Adapts the shared archive metadata logic to Teradata. Column lists from the parent DAO are
 * rewritten so any type containing NUMBER becomes DECIMAL(10,0). Bulk-mode eligibility is decided
 * by matching the upper-cased column type against a static list filled once in the static block,
 * and only while the inherited bulkExtractionMode flag is on. For bulk extraction, each column
 * becomes a select expression that casts its value to text inside COALESCE(..., ''), so a null
 * value yields an empty string.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.domain.impl.InterimColumnBean;
import com.vallaza.archive.domain.impl.InterimDefaultColumnBean;
import com.vallaza.domain.impl.ColumnBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArchiveMetadataForTeradataDAOImpl extends ArchiveMetadataDAOImpl {

	public static final String CONCAT_OPERATOR = "||";
	
	/**
	 * Public, static and mutable, so it is shared by every instance; after the static block it
	 * also holds all specialTypes entries.
	 */
	public static ArrayList<String> compatibleTypes = new ArrayList<String>();

	/** Containing the list of special SQL datatypes for Teradata. */
	public static ArrayList<String> specialTypes = new ArrayList<String>();

	protected transient Log log = LogFactory.getLog(getClass());
	
	/**
	 * Fixed at 8000 and only exposed through getMaxConcatenatedStringLength.
	 */
	private int maxConCatColumnLength=8000;
	static{
		compatibleTypes.add("VARCHAR");
		compatibleTypes.add("CHAR");
		compatibleTypes.add("CHAR VARYING");
		compatibleTypes.add("LONG VARCHAR");
		compatibleTypes.add("BYTEINT");
		compatibleTypes.add("BIGINT");
		
		specialTypes.add("DATE");
		specialTypes.add("TIMESTAMP");
		specialTypes.add("TIMESTAMP(6) WITH TIME ZONE");
		specialTypes.add("NUMERIC");
		specialTypes.add("INTEGER");
		specialTypes.add("DECIMAL");
		specialTypes.add("SMALLINT");
		// Added last so compatibleTypes ends up with 13 entries: six plain types plus the seven
		// special ones.
		compatibleTypes.addAll(specialTypes);
	}
	
	
	@Override
	public List<InterimDefaultColumnBean> getDefaultColumns(int entityId,int interimId) {
		log.debug("Entered in getDefaultColumns of Teradata implementation");
		List<InterimDefaultColumnBean> interimDefaultColumnBeanList = super.getDefaultColumns(entityId,interimId);
		List<InterimDefaultColumnBean> interimDefaultColumnBeanModifiedList = new ArrayList<InterimDefaultColumnBean>();
		Map<String,String> teradataDataTypes = getTeradataDataTypes();
		for (InterimDefaultColumnBean interimDefaultColumnBean : interimDefaultColumnBeanList) {
			log.debug("In interimDefaultColumns:" +interimDefaultColumnBean.getColumnType());
			// The map has a single key, so HashMap iteration order does not affect which mapping
			// wins.
			for (String key: teradataDataTypes.keySet()) {
				log.debug(interimDefaultColumnBean.getColumnType()+"---"+key);
				// The match is on containment after upper-casing and replaces the whole type, so
				// "number(12,2)" becomes DECIMAL(10,0). Beans are changed in place, so the
				// returned list holds the same objects the parent returned.
				if(interimDefaultColumnBean.getColumnType().toUpperCase().contains(key)){
					interimDefaultColumnBean.setColumnType(teradataDataTypes.get(key));
					break;
				}
			}
			interimDefaultColumnBeanModifiedList.add(interimDefaultColumnBean);
		}
		return interimDefaultColumnBeanModifiedList;
	}
	
	@Override	
	public List<InterimColumnBean> getAllInterimColumns(int interimId) {
		List<InterimColumnBean> interimColumnBeanList = super.getAllInterimColumns(interimId); 
		List<InterimColumnBean> interimColumnBeanModifiedList = new ArrayList<InterimColumnBean>();
		Map<String,String> teradataDataTypes = getTeradataDataTypes();
		for (InterimColumnBean interimColumnBean : interimColumnBeanList) {
			for (String key: teradataDataTypes.keySet()) {
				// Applies the same NUMBER to DECIMAL(10,0) rewrite as getDefaultColumns.
				if(interimColumnBean.getColumnType().toUpperCase().contains(key)){
					interimColumnBean.setColumnType(teradataDataTypes.get(key));
					break;
				}
			}
			interimColumnBeanModifiedList.add(interimColumnBean);
		}
		return interimColumnBeanModifiedList;
	}
	
	/**
	 * Builds a new map on every call.
	 */
	private Map<String,String> getTeradataDataTypes() {
		Map<String,String> teradataDatatypes = new HashMap<String, String>();
	    teradataDatatypes.put("NUMBER", "DECIMAL(10,0)");	
		return teradataDatatypes;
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
	public boolean isBulkModeSupported(ColumnBean column, int destinationPlatformId) {
		// Requires an exact match after upper-casing, so "varchar" qualifies but "DECIMAL(10,0)"
		// does not.
		if (bulkExtractionMode && compatibleTypes.contains(column.getColumnType().toUpperCase()))
			return true;
		else
			return false;
	}
	@Override
	public boolean isBulkModeSupported(String columnDataType) {
		if (bulkExtractionMode && compatibleTypes.contains(columnDataType.toUpperCase()))
			return true;
		else
			return false;
	}

	@Override
	public String getSelectStmtForBulkModeColumn(ColumnBean columnBean) {
		// Uses "A" as the default table alias.
		return getSelectStmtForBulkModeColumn(columnBean, "A");
	}
	@Override
	public boolean isBulkExtractModeEnabled(){
		return bulkExtractionMode;		
	}
	@Override
	public String getSelectStmtForBulkModeColumn(ColumnBean columnBean, String tableAlias) {

		StringBuffer splStmt = new StringBuffer();

		splStmt.append(" COALESCE ( ");

		// Compares the type case-sensitively, unlike isBulkModeSupported. The inner COALESCE turns
		// a null into "0" rather than ''. VARCHAR(11) fits -2147483648.
		if ("INTEGER".equals(columnBean.getColumnType())) {
			
			splStmt.append("CAST( COALESCE ("+"\""+columnBean.getColumnName()+ "\""+",0) AS VARCHAR(11))");
			
		} else if ("SMALLINT".equals(columnBean.getColumnType())) {
			// VARCHAR(6) is wide enough for -32768.
			splStmt.append("CAST("+"\""+columnBean.getColumnName()+ "\""+" AS VARCHAR(6))");
			
		} else if ("DECIMAL".equals(columnBean.getColumnType()) || "NUMERIC".equals(columnBean.getColumnType()) ) {
			// Trims the padded CHAR(40) text and then strips a trailing point, so a value rendered
			// as "5." becomes "5".
			splStmt.append("TRIM(TRAILING '.' FROM (TRIM(CAST("+"\""+columnBean.getColumnName()+ "\""+" AS CHAR(40)))))");
			
		} else if ("DATE".equals(columnBean.getColumnType())) {
				splStmt.append(" CAST(CAST(\"");
				splStmt.append(columnBean.getColumnName());
				// The formatted timestamp is 19 characters and fits VARCHAR(20); '.000' is then
				// appended as fractional seconds.
				splStmt.append("\" AS TIMESTAMP(6) FORMAT 'YYYY-MM-DD-HH.MI.SS') AS VARCHAR(20))||'.000'");
				
		} else {
			if (columnBean.getColumnType().contains("TIMESTAMP")) {
				// The time-zone check must come first because both variants contain "TIMESTAMP".
				if(columnBean.getColumnType().contains("WITH TIME ZONE")){
					splStmt.append("CAST(CAST(\"");
					splStmt.append(columnBean.getColumnName());
					splStmt.append("\" AS TIMESTAMP(6) WITH TIME ZONE ) AS CHAR(32)) ");
				}
				else{
					//applying precision taken from the column's scale. 				
					int precision = columnBean.getScale();				
					splStmt.append("CAST(CAST(\"");
					splStmt.append(columnBean.getColumnName());
					splStmt.append("\" AS TIMESTAMP("+precision+") FORMAT 'YYYY-MM-DD-HH.MI.SS.S("+precision+")') AS CHAR(32))");								
				}
			} else {
				
				// Only this fallback qualifies the column with tableAlias; the cast branches use
				// the bare quoted column name.
				splStmt.append(" \""+tableAlias +"\".\"").append(columnBean.getColumnName()).append("\"");
			}
		}
		// Closes the outer COALESCE opened at the start with '' as its fallback.
		splStmt.append(" , '') ");

		return splStmt.toString();
	}
	
	@Override
	 public int getMaxConcatenatedStringLength(){
		 return maxConCatColumnLength;
	 }

}
