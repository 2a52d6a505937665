/*
 * Generates six XQuery definition files for one archive entity and writes each one through an
 * ArchiveOutputStream into the repository's staging directory, logging a job-step entry per file.
 * createMetadataDefinition drives the run: it loads the entity's foreign-key graph with
 * getConstraintMetaData, reads repository attributes, finds the driving table and its primary-key
 * columns, then calls the expand, add-hold, remove-hold, set-retention, remove-retired and
 * check-retired builders in that order. The constraint graph maps a parent table name to child
 * table names to constraint rows, and the two recursive walkers, writeEntityTableXQueries and
 * writeRemoveRetiredXQueries, descend it from the driving table. The builders read the
 * archiveDataset and jobStepId fields that createMetadataDefinition sets, so they expect that
 * method to have started the run on the same instance.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.PushMetadataDefinitionDAO;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.domain.impl.MetaConstraintRowBean;
import com.vallaza.archive.file.ArchiveOutputStream;
import com.vallaza.archive.services.impl.PushMetadataDefinitionServiceImpl;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.JobDAO;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Also implements InformiaArchiveConstants, so that interface's constants can be used here without
 * qualification.
 */
public class PushMetadataDefinitionDAOImpl implements PushMetadataDefinitionDAO,InformiaArchiveConstants {

	/**
	 * These string pieces are instance fields, not static final, and are concatenated into the
	 * generated XQuery text. FOUR, SIX and EIGHT_CHAR_SPACE are built from the fields above them,
	 * and Java allows an initializer to refer only to fields declared earlier, so they must keep
	 * this declaration order.
	 */
	String LT = "<";
	String GT = ">";
	String NEW_LINE = "\n";
	String DATASET_START = "<dataset>";
	String DATASET_END = "</dataset>";
	String TYPE_START = "<type>";
	String TYPE_END = "</type>";
	String TWO_CHAR_SPACE = "  ";
	String FOUR_CHAR_SPACE = TWO_CHAR_SPACE + TWO_CHAR_SPACE;
	String SIX_CHAR_SPACE = FOUR_CHAR_SPACE + TWO_CHAR_SPACE;
	String EIGHT_CHAR_SPACE = SIX_CHAR_SPACE + TWO_CHAR_SPACE;
	String EXPRESSION_TAG_START = "<expression><![CDATA[";
	String EXPRESSION_TAG_END = "]]></expression>";
	/**
	 * $PATH names the XQuery variable that every builder declares from ARCHIVE_DATASET_PATH;
	 * DOC_PATH wraps it as doc($path), the root from which each for and let clause navigates.
	 */
	String $PATH = "$path";
	String EQUALS = "=";
	String SPACE = " ";
	String COLON = ":";
	String DOC_PATH = "doc("+$PATH+")";
	String declareNamespaceDDS="declare namespace dds = ";
	String ddsNamespace = "\"http://www.emc.com/documentum/xml/dds\"";
	String SEMICOLON=";";
	String declareVariable="declare variable ";
	/**
	 * The trailing space carries into the output, giving "declare variable $id  :=
	 * fn:current-dateTime();" and "concat($id ,'-',...)" in add-hold; in both places it is
	 * whitespace only.
	 */
	String $ID = "$id ";
	String $INPUT = "$input";
	String $RESULT = "$result";
	String external =" external";
	String idListIf = "$ids := if($idlist = \"*\") then " + DOC_PATH;
	String FORWARD_SLASH="/";
	String RECORD= "RECORD";
	String SQUARE_BRACKET_OPEN = "[";
	String SQUARE_BRACKET_CLOSE = "]";
	String EQUALS_SPACE = SPACE + EQUALS + SPACE;
	String AT_SYMBOL = "@";
	String CURLY_BRACKET_OPEN = "{";
	String CURLY_BRACKET_CLOSE = "}";
	String ROUND_BRACKET_OPEN = "(";
	String ROUND_BRACKET_CLOSE = ")";
	String IF = "if";
	String ELSE = "else";
	String FOR_LOOP_ELEMENT = "for $elem in " ;
	String FOR = "for" ;
	String $ELEM = "$elem";
	String THEN = "then";
	String RETURN = "return";
	String DDS_HOLDS="dds:holds";
	String DDS_HOLD="dds:hold";
	String DDS_HOLD_TAG_OPEN = "<"+DDS_HOLD+">";
	String DDS_ID_TAG_OPEN = "<"+"dds:id"+">";
	String DDS_NAME_TAG = "<dds:name>{$name}</dds:name>";
	String DDS_USER_TAG = "<dds:user>{$currentuser}</dds:user>";
	String DDS_DATE_TAG = "<dds:date>{$date}</dds:date>";
	String DDS_DESCRIPTION_TAG = "<dds:description>{$description}</dds:description>";
	String DDS_HOLD_TAG_CLOSE = "</"+DDS_HOLD+">";
	String DDS_ID_TAG_CLOSE = "</"+"dds:id"+">";	
	String DDS_NAME_TAG_CLOSE = "</dds:name>";
	String DDS_USER_TAG_CLOSE = "</dds:user>";
	String DDS_DATE_TAG_CLOSE = "</dds:date>";
	String DDS_DESCRIPTION_TAG_CLOSE = "</dds:description>";	
	String XQUERY_END = "</xquery>";
	/**
	 * This is a path expression, not a variable: builders emit "declare variable $date :=
	 * $input/date/text();", so the date always comes from the date child of the external $input
	 * document.
	 */
	String $DATE = "$input/date/text()";
	/**
	 * Iterates each selection/result element of $input; set-retention and add-hold then match the
	 * records whose key columns equal that result's same-named attributes.
	 */
	String FOR_LOOP_RESULT_IN_INPUT = "for $result in $input/selection/result";
	
	/**
	 * A public static, mutable field that serves as the XQuery boolean connective between
	 * predicate terms; assigning it changes every predicate generated afterwards, in every
	 * instance.
	 */
	public static String and = "and";
	/**
	 * The logger is registered under PushMetadataDefinitionServiceImpl, so messages from this
	 * class appear under the service class's log category.
	 */
	private static final Log logger = LogFactory.getLog(PushMetadataDefinitionServiceImpl.class);
	/**
	 * Passed to AMBeanFactory.get for the DAO lookups that take a platform; the output stream and
	 * job DAO lookups use the single-argument form and ignore it.
	 */
	public int homePlatformId = 1;
	private AMJdbcTemplate amJdbcTemplate;
	/**
	 * archiveDataset and jobStepId hold per-run state. createMetadataDefinition sets both
	 * (creteXQueryDefinition sets archiveDataset again), and every builder reads them for the
	 * dataset tag and the job-step log. Overlapping calls on one instance share these values.
	 */
	String archiveDataset;
	int jobStepId;
	
	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}
	
	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}

	public int getHomePlatformId() {
		return homePlatformId;
	}

	public void setHomePlatformId(int homePlatformId) {
		this.homePlatformId = homePlatformId;
	}
	
	public String getArchiveDataset() {
		return archiveDataset;
	}

	public void setArchiveDataset(String archiveDataset) {
		this.archiveDataset = archiveDataset;
	}
	
	/**
	 * Returns the default-namespace attribute with a leading space. Builders also add SPACE before
	 * it, so the root tag reads "<xquery  xmlns=...", which XML accepts.
	 */
	public String getNamespace(){
		return SPACE+"xmlns=\"http://www.emc.com/documentum/xml/dds\"";
	}
	
	/**
	 * Any failure, including a null constraint map, is printed and rethrown wrapped in
	 * RuntimeException. Builders that already finished have written and closed their own streams
	 * by then, so only the remaining builders are skipped.
	 */
	@Override
	public void createMetadataDefinition(int entityId, int repId,Integer jobId, Integer jobStepId) throws Exception {
		
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO", homePlatformId);
		// Unboxing happens before the try, so a null jobStepId throws NullPointerException without
		// being wrapped and before any file is produced.
		this.jobStepId = jobStepId;
		
		 Map<String, Map<String, ArrayList<MetaConstraintRowBean>>> constraintsMap = null;
		 String drivingTableName =null;
		try {
			
			// false selects the query over the entity's own tables. Null comes back for a blank or
			// non-numeric id, a failed connection or table count, or a query that returns no rows.
			constraintsMap = getConstraintMetaData(entityId + "", false, repId);
			
			if (constraintsMap == null) {
				 throw new Exception("Missing constraint.");
			}
			
			DataRepositoryDAO dataRepositoryDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", homePlatformId);
			String entityName = archiveMetadataDAO.getEntityDetails(entityId).getEntityName();
			// Setting the field here is what the hold, retention and retired builders rely on for
			// their dataset tag.
			archiveDataset = dataRepositoryDAO.getRepositoryAttributeValue("ARCHIVE_DATASET", repId).getAttributeValue();
			ArchiveOutputStream archiveOutputStream = (ArchiveOutputStream) AMBeanFactory.get("infaXdbOutputStream");
			// repAttrs is handed to every builder, which reads REP_DIRECTORY and
			// ARCHIVE_DATASET_PATH from it and forwards the whole map to initializeOutputStream.
			Map<String,Object> repAttrs = new HashMap<String,Object>();
			repAttrs.put("ARCHIVE_DATASET", dataRepositoryDAO.getRepositoryAttributeValue("ARCHIVE_DATASET", repId).getAttributeValue());
			repAttrs.put("ATTACHMENT_DOMAIN", dataRepositoryDAO.getRepositoryAttributeValue("ATTACHMENT_DOMAIN", repId).getAttributeValue());
			repAttrs.put("ATTACHMENT_STORE", dataRepositoryDAO.getRepositoryAttributeValue("ATTACHMENT_STORE", repId).getAttributeValue());
			repAttrs.put("ATTACHMENT_DATASET", dataRepositoryDAO.getRepositoryAttributeValue("ATTACHMENT_DATASET", repId).getAttributeValue());
			repAttrs.put("ARCHIVE_DATASET_PATH", dataRepositoryDAO.getRepositoryAttributeValue("ARCHIVE_DATASET_PATH", repId).getAttributeValue());
			repAttrs.put("REP_DIRECTORY", dataRepositoryDAO.getRepositoryAttributeValue("REP_DIRECTORY", repId).getAttributeValue());
			repAttrs.put("INCOMING_DIRECTORY", dataRepositoryDAO.getRepositoryAttributeValue("INCOMING_DIRECTORY", repId).getAttributeValue());
			repAttrs.put("OUTGOING_DIRECTORY", dataRepositoryDAO.getRepositoryAttributeValue("OUTGOING_DIRECTORY", repId).getAttributeValue());
			// This second put replaces the raw path stored above with the path in single quotes
			// followed by a semicolon, so a path P becomes 'P'; and builders can append it right
			// after ":=" to complete a declare variable line. REP_DIRECTORY is also put twice,
			// with the same value.
			repAttrs.put("ARCHIVE_DATASET_PATH", "'"+dataRepositoryDAO.getRepositoryAttributeValue("ARCHIVE_DATASET_PATH", repId).getAttributeValue()+"';");
			repAttrs.put("REP_DIRECTORY", dataRepositoryDAO.getRepositoryAttributeValue("REP_DIRECTORY", repId).getAttributeValue());
			
			// The driving table id is kept as a string in the entity details and parsed here; a
			// non-numeric value throws NumberFormatException, which the catch wraps.
			int drivingTableId = Integer.parseInt(archiveMetadataDAO.getEntityDetails(entityId).getDrivingTableId());
			List<EntityTableBean> entityTables = archiveMetadataDAO.getEntityTables(entityId);
			// Scans the entity's tables for the one whose meta table id matches. If none matches,
			// drivingTableName stays null and the first builder fails with NullPointerException
			// when it lowercases the name.
			for(EntityTableBean etb:entityTables){
				if(etb.getMetaTableId()==drivingTableId) {
					drivingTableName = etb.getName();
					break;
				}
			}
			
			// The primary-key list supplies the match predicate for set-retention and add-hold,
			// the suffix of the hold id, and the external variables of the expand query; its order
			// fixes the order of terms in each of them.
			List<String> drivingTablePrimaryKeyColumns = archiveMetadataDAO.getPrimaryKeyColumns(drivingTableId);
			
			// The six builders run in sequence; an exception in one stops the rest, so their files
			// are not written.
			creteXQueryDefinition(constraintsMap,drivingTableName,drivingTablePrimaryKeyColumns,repId,entityId,repAttrs);
			
			createAddHold(constraintsMap,drivingTableName,drivingTablePrimaryKeyColumns,repId,entityId,repAttrs);
			
			createRemoveHold(constraintsMap,drivingTableName,drivingTablePrimaryKeyColumns,repId,entityId,repAttrs);
			
			createSetRetention(constraintsMap,drivingTableName,drivingTablePrimaryKeyColumns,repId,entityId,repAttrs);
			
			createRemoveRetired(constraintsMap,drivingTableName,drivingTablePrimaryKeyColumns,repId,entityId,repAttrs);
			
			createCheckRetired(constraintsMap,drivingTableName,drivingTablePrimaryKeyColumns,repId,entityId,repAttrs);
					
		}catch (Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);	
		}
		
	}
	
	
	/**
	 * Writes <entity>_set-retention.xml into REP_DIRECTORY. The expression reads $date from
	 * $input, then for each $input/selection/result finds the records of tableName whose key
	 * columns equal the result's attributes. It either replaces the date inside an existing
	 * dds:retention or appends a new dds:retention holding that date as the record's last child.
	 */
	public void createSetRetention(Map<String, Map<String, ArrayList<MetaConstraintRowBean>>> constraintsMap,
			String tableName,List<String> drivingTablePrimaryKeyColumns,int repId,int entityId,Map<String, Object> repAttrs) throws Exception {
		
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", homePlatformId);
		String entityName = archiveMetadataDAO.getEntityDetails(entityId).getEntityName();
		// Concatenating with "" turns a missing REP_DIRECTORY into the text null instead of
		// throwing.
		String stagingDirectory = repAttrs.get("REP_DIRECTORY")+"";
		ArchiveOutputStream archiveOutputStream = (ArchiveOutputStream) AMBeanFactory.get("infaXdbOutputStream");
		String nameTag = "<name>set-retention</name>";
		StringBuffer xQuery =  new StringBuffer(LT+"xquery"+SPACE+getNamespace()+GT);
		xQuery.append(NEW_LINE );
		xQuery.append(TWO_CHAR_SPACE+nameTag);
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+DATASET_START+archiveDataset+DATASET_END );
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+TYPE_START+tableName.toLowerCase()+TYPE_END);
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+EXPRESSION_TAG_START);
		xQuery.append(NEW_LINE + FOUR_CHAR_SPACE + declareNamespaceDDS + ddsNamespace + SEMICOLON);
		xQuery.append(NEW_LINE + SIX_CHAR_SPACE + declareVariable + $INPUT + external+SEMICOLON);
		xQuery.append(NEW_LINE + SIX_CHAR_SPACE + declareVariable + "$date := " + $DATE+SEMICOLON);
		// The value must already be in the quoted, semicolon-terminated form that
		// createMetadataDefinition puts into repAttrs; this line adds no semicolon of its own.
		xQuery.append(NEW_LINE + SIX_CHAR_SPACE + declareVariable + $PATH+SPACE+COLON+EQUALS+repAttrs.get("ARCHIVE_DATASET_PATH"));
		xQuery.append(NEW_LINE + SIX_CHAR_SPACE + FOR_LOOP_RESULT_IN_INPUT);
		xQuery.append(NEW_LINE + SIX_CHAR_SPACE + FOR_LOOP_ELEMENT +"");
		xQuery.append(DOC_PATH + FORWARD_SLASH + tableName + FORWARD_SLASH + RECORD + SQUARE_BRACKET_OPEN);
		// The counter puts "and" only before the second and later columns. For keys ORDER_ID and
		// REGION the predicate becomes [ORDER_ID = $result/@ORDER_ID and REGION =
		// $result/@REGION].
		int pkColumnCounter =1;
		for (String pkColumn : drivingTablePrimaryKeyColumns) {
			if(pkColumnCounter>1) {
				xQuery.append(SPACE + and + SPACE);
			}
			xQuery.append(pkColumn + EQUALS_SPACE + $RESULT + FORWARD_SLASH + AT_SYMBOL + pkColumn);
			pkColumnCounter++;
		}
		xQuery.append(SQUARE_BRACKET_CLOSE);
		xQuery.append(NEW_LINE+SIX_CHAR_SPACE+RETURN);
		// The if tests whether $elem already has a dds:retention child, so a rerun with a new date
		// updates that one element instead of adding a second.
		xQuery.append(NEW_LINE+EIGHT_CHAR_SPACE+IF+ROUND_BRACKET_OPEN+$ELEM+SQUARE_BRACKET_OPEN+"dds:retention"+SQUARE_BRACKET_CLOSE+ROUND_BRACKET_CLOSE+SPACE+THEN+ROUND_BRACKET_OPEN);
		xQuery.append(NEW_LINE+EIGHT_CHAR_SPACE+TWO_CHAR_SPACE+"replace node $elem/dds:retention/dds:date with "+DDS_DATE_TAG);
		xQuery.append(NEW_LINE+EIGHT_CHAR_SPACE+TWO_CHAR_SPACE+ROUND_BRACKET_CLOSE+ELSE+ROUND_BRACKET_OPEN);
		xQuery.append(NEW_LINE+EIGHT_CHAR_SPACE+TWO_CHAR_SPACE+"insert node <dds:retention>"+DDS_DATE_TAG+"</dds:retention> as last into $elem");
		xQuery.append(NEW_LINE+EIGHT_CHAR_SPACE+TWO_CHAR_SPACE+ROUND_BRACKET_CLOSE);
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+EXPRESSION_TAG_END);
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+XQUERY_END);
		// The job-step log is written only after a successful write; the finally closes the stream
		// on every path, including when initializeOutputStream throws.
		try {
			archiveOutputStream.initializeOutputStream(new File(stagingDirectory+File.separator+entityName+"_set-retention.xml") ,"METADATA_DEFINITION" ,repAttrs);
			archiveOutputStream.write(xQuery.toString());	
			JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao");
			jobDAO.insertJobStepLog(jobStepId, "File " + entityName + "_set-retention created Successfully");
		}finally {
			archiveOutputStream.close();
		}
	}
	
	/**
	 * Writes <entity>_check-retired.xml. The expression selects driving records whose retention
	 * date is at or before $date and that carry no dds:hold, binds each descendant table's
	 * matching records with let clauses, and returns the driving record together with them.
	 * createRemoveRetired builds the same query; only the name, the file and the return clause
	 * differ.
	 */
	public void createCheckRetired(Map<String, Map<String, ArrayList<MetaConstraintRowBean>>> constraintsMap,
			String tableName,List<String> drivingTablePrimaryKeyColumns,int repId,int entityId,Map<String, Object> repAttrs) throws Exception {
		
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", homePlatformId);
		String entityName = archiveMetadataDAO.getEntityDetails(entityId).getEntityName();
		String stagingDirectory = repAttrs.get("REP_DIRECTORY")+"";
		ArchiveOutputStream archiveOutputStream = (ArchiveOutputStream) AMBeanFactory.get("infaXdbOutputStream");
		String nameTag = "<name>check-retired</name>";
		StringBuffer xQuery =  new StringBuffer(LT+"xquery"+SPACE+getNamespace()+GT);
		StringBuffer forLoopDeclaration = new StringBuffer("");
		xQuery.append(NEW_LINE);
		xQuery.append(TWO_CHAR_SPACE+nameTag);
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+DATASET_START+archiveDataset+DATASET_END );
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+TYPE_START+tableName.toLowerCase()+TYPE_END);
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+EXPRESSION_TAG_START);
		xQuery.append(NEW_LINE + FOUR_CHAR_SPACE + declareNamespaceDDS + ddsNamespace + SEMICOLON);
		xQuery.append(NEW_LINE + SIX_CHAR_SPACE + declareVariable + $PATH+SPACE+COLON+EQUALS+repAttrs.get("ARCHIVE_DATASET_PATH"));
		xQuery.append(NEW_LINE + SIX_CHAR_SPACE + declareVariable + $INPUT + external+SEMICOLON);
		xQuery.append(NEW_LINE + FOUR_CHAR_SPACE + declareVariable + " $date := " +$DATE+SEMICOLON);
		xQuery.append(NEW_LINE+SIX_CHAR_SPACE+FOR_LOOP_ELEMENT+ "");
		// A record with no dds:retention makes the date comparison false and is never selected, so
		// a record becomes eligible only after set-retention has given it a date. A dds:holds
		// wrapper with no dds:hold left counts as no hold.
		xQuery.append(DOC_PATH+FORWARD_SLASH+tableName+FORWARD_SLASH+RECORD+SQUARE_BRACKET_OPEN+"dds:retention/dds:date <= $date and empty(dds:holds/dds:hold)]");
		// The return clause has its own buffer because writeRemoveRetiredXQueries appends " |
		// $child" to it for every child table while it fills forLoopDeclaration. For driving
		// ORDERS with child ORDER_LINES the result is "return $elem | $order_lines".
		StringBuffer returnStatementForCheckRetired = new StringBuffer();
		returnStatementForCheckRetired.append(NEW_LINE+SIX_CHAR_SPACE+RETURN+SPACE+$ELEM);
		writeRemoveRetiredXQueries(forLoopDeclaration,xQuery, tableName, constraintsMap,tableName,returnStatementForCheckRetired);
		// The let clauses must come after the for clause and before return, because they refer to
		// $elem and to one another.
		xQuery.append(forLoopDeclaration);
		xQuery.append(returnStatementForCheckRetired);
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+EXPRESSION_TAG_END);
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+XQUERY_END);
		try {
			archiveOutputStream.initializeOutputStream(new File(stagingDirectory+File.separator+entityName+"_check-retired.xml") ,"METADATA_DEFINITION" ,repAttrs);
			archiveOutputStream.write(xQuery.toString());	
			JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao");
			jobDAO.insertJobStepLog(jobStepId, "File " + entityName + "_check-retired created Successfully");
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			archiveOutputStream.close();
		}
	}
	
	/**
	 * Same selection as createCheckRetired, but the return clause deletes the matched driving
	 * record and, through the appended union, every descendant record bound by the let clauses,
	 * for example "return delete node $elem | $order_lines".
	 */
	public void createRemoveRetired(Map<String, Map<String, ArrayList<MetaConstraintRowBean>>> constraintsMap,
			String tableName,List<String> drivingTablePrimaryKeyColumns,int repId,int entityId,Map<String, Object> repAttrs) throws Exception {
		
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", homePlatformId);
		String entityName = archiveMetadataDAO.getEntityDetails(entityId).getEntityName();
		
		String stagingDirectory = repAttrs.get("REP_DIRECTORY")+"";
		ArchiveOutputStream archiveOutputStream = (ArchiveOutputStream) AMBeanFactory.get("infaXdbOutputStream");
		
		String nameTag = "<name>remove-retired</name>";
		StringBuffer xQuery =  new StringBuffer(LT+"xquery"+SPACE+getNamespace()+GT);
		StringBuffer forLoopDeclaration = new StringBuffer("");
		xQuery.append(NEW_LINE );
		xQuery.append(TWO_CHAR_SPACE+nameTag);
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+DATASET_START+archiveDataset+DATASET_END );
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+TYPE_START+tableName.toLowerCase()+TYPE_END);
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+EXPRESSION_TAG_START);
		xQuery.append(NEW_LINE + FOUR_CHAR_SPACE + declareNamespaceDDS + ddsNamespace + SEMICOLON);
		xQuery.append(NEW_LINE + SIX_CHAR_SPACE + declareVariable + $PATH+SPACE+COLON+EQUALS+repAttrs.get("ARCHIVE_DATASET_PATH"));
		xQuery.append(NEW_LINE + SIX_CHAR_SPACE + declareVariable + $INPUT + external+SEMICOLON);
		xQuery.append(NEW_LINE + FOUR_CHAR_SPACE + declareVariable + "$date := " +$DATE+SEMICOLON);
		xQuery.append(NEW_LINE+SIX_CHAR_SPACE+FOR_LOOP_ELEMENT+ "");
		xQuery.append(DOC_PATH+FORWARD_SLASH+tableName+FORWARD_SLASH+RECORD+SQUARE_BRACKET_OPEN+"dds:retention/dds:date <= $date and empty(dds:holds/dds:hold)]");
		StringBuffer returnStatementForRemoveRetired = new StringBuffer();
		returnStatementForRemoveRetired.append(NEW_LINE+SIX_CHAR_SPACE+"return delete node"+SPACE+$ELEM);
		writeRemoveRetiredXQueries(forLoopDeclaration,xQuery, tableName, constraintsMap,tableName,returnStatementForRemoveRetired);
		xQuery.append(forLoopDeclaration);
		xQuery.append(returnStatementForRemoveRetired);
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+EXPRESSION_TAG_END);
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+XQUERY_END);
		try {
			archiveOutputStream.initializeOutputStream(new File(stagingDirectory+File.separator+entityName+"_remove-retired.xml") ,"METADATA_DEFINITION" ,repAttrs);
			archiveOutputStream.write(xQuery.toString());	
			JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao");
			jobDAO.insertJobStepLog(jobStepId, "File " + entityName + "_remove-retired created Successfully");
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			archiveOutputStream.close();
		}
	}

	/**
	 * Walks the constraint graph depth-first from tableName and appends, for each constraint row,
	 * one let clause that binds the child table's records whose foreign-key columns equal the
	 * parent's columns. The parent is $elem when it is the driving table, and otherwise the
	 * parent's own let variable, which is always emitted before the child's because the recursive
	 * call follows the append. When returnStatemen is non-null it collects the union of all child
	 * variables.
	 */
	public void writeRemoveRetiredXQueries(StringBuffer forLoopDeclaration,StringBuffer xQuery,
			String tableName,Map<String, Map<String, ArrayList<MetaConstraintRowBean>>> constraintsMap, String drivingTableName,StringBuffer returnStatemen) {	
		Map<String, ArrayList<MetaConstraintRowBean>> innerMap =null;
		// A table with no entry in constraintsMap has no child tables to add.
		innerMap = constraintsMap.get(tableName);
		if(innerMap == null){
			return;
		}
		List<MetaConstraintRowBean> constraintList = null;
		String parentForLoopName =null;
		// The inner map is a HashMap, so sibling tables come out in no fixed order, while each
		// child's descendants always follow directly after it.
		for (String innerKey : innerMap.keySet()) {	
			String[] metaColumnNames = null;
			String[] rMetaColumnNames = null;
			constraintList = innerMap.get(innerKey);
			String metaColumnName = null;
			String rMetaColumnName= null;
			String rMetaTableName=null;
			String metaTableName=null;
			for (MetaConstraintRowBean mcb : constraintList) {			
				metaColumnName = mcb.getConcatConsCols();
				rMetaColumnName = mcb.getRConcatCols();
				rMetaTableName = mcb.getRTableName();
				metaTableName = mcb.getMetaTableName();	
				// The comparison is case-sensitive, so the parent name in the constraint row must
				// match the driving table name exactly to bind to $elem.
				if(drivingTableName.equals(rMetaTableName)){
					parentForLoopName = $ELEM;
				}else{
					// A non-driving parent is referenced through the let variable named after it
					// in lower case, e.g. $order_lines for ORDER_LINES.
					parentForLoopName = "$"+rMetaTableName.toLowerCase();
				}
				if(returnStatemen!=null){
					returnStatemen.append(" | $"+metaTableName.toLowerCase());
				}			
				forLoopDeclaration.append(NEW_LINE + EIGHT_CHAR_SPACE);
				// Example: child ORDER_LINES with CONCAT_CONS_COLS ORDER_ID and R_CONCAT_COLS
				// ORDER_ID under the driving table yields "let $order_lines :=
				// doc($path)/ORDER_LINES/RECORD[ORDER_ID = $elem/ORDER_ID]".
				forLoopDeclaration.append("let $" + metaTableName.toLowerCase() + SPACE + COLON + EQUALS + SPACE + DOC_PATH + FORWARD_SLASH
							+ mcb.getMetaTableName().toUpperCase() + FORWARD_SLASH + RECORD + SQUARE_BRACKET_OPEN);				
				// A null column list leaves the predicate brackets with nothing between them.
				if (metaColumnName != null) {
					if (metaColumnName.contains("#")) {
						// Composite keys are '#'-separated and the loop steps by two, so only
						// positions 0, 2, 4 and so on are paired: A#B#C against X#Y#Z emits A =
						// parent/X and C = parent/Z. rMetaColumnName must split into at least as
						// many parts as the child list, or the indexing throws.
						metaColumnNames = metaColumnName.split("#");
						rMetaColumnNames = rMetaColumnName.split("#");
						for (int counter = 0; counter < metaColumnNames.length;) {
							if (counter > 0) {
								forLoopDeclaration.append(SPACE + and + SPACE);
							}
							forLoopDeclaration.append(metaColumnNames[counter] + EQUALS_SPACE +  parentForLoopName+ FORWARD_SLASH
									+ rMetaColumnNames[counter]);
							counter += 2;
						}
					} else {
						forLoopDeclaration.append(metaColumnName + EQUALS_SPACE + parentForLoopName + FORWARD_SLASH + rMetaColumnName);
					}
				}
				forLoopDeclaration.append(SQUARE_BRACKET_CLOSE);
				// The descent continues only when the child is itself a parent key, so leaf tables
				// end it. The call passes the bean's child name, which equals innerKey because
				// rows are grouped by child name.
				if(constraintsMap.containsKey(innerKey)){
					writeRemoveRetiredXQueries(forLoopDeclaration,xQuery,metaTableName,constraintsMap,drivingTableName,returnStatemen);
				}
			}		
		}
	}
	
	public void createRemoveHold(Map<String, Map<String, ArrayList<MetaConstraintRowBean>>> constraintsMap,
			String tableName,List<String> drivingTablePrimaryKeyColumns,int repId,int entityId,Map<String, Object> repAttrs) throws Exception {
		
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", homePlatformId);
		String entityName = archiveMetadataDAO.getEntityDetails(entityId).getEntityName();
		
		String DECLARE_VARIABLE_HOLD_ID = "declare variable $holdid := $input/selection/result/@holdid;";
		String $HOLD_ID = "$holdid";
		String DDS_COLON_ID="dds:id";
		String DELETE_NODE = "delete node";
		
		String stagingDirectory = repAttrs.get("REP_DIRECTORY")+"";
		ArchiveOutputStream archiveOutputStream = (ArchiveOutputStream) AMBeanFactory.get("infaXdbOutputStream");
		String nameTag = "<name>remove-hold</name>";
		StringBuffer xQuery =  new StringBuffer(LT+"xquery"+SPACE+getNamespace()+GT);
		xQuery.append(NEW_LINE );
		xQuery.append(TWO_CHAR_SPACE+nameTag);
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+DATASET_START+archiveDataset+DATASET_END );
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+TYPE_START+tableName.toLowerCase()+TYPE_END);
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+EXPRESSION_TAG_START);
		xQuery.append(NEW_LINE + FOUR_CHAR_SPACE + declareNamespaceDDS + ddsNamespace + SEMICOLON);
		xQuery.append(NEW_LINE + SIX_CHAR_SPACE + declareVariable + $PATH+SPACE+COLON+EQUALS+repAttrs.get("ARCHIVE_DATASET_PATH"));
		xQuery.append(NEW_LINE + SIX_CHAR_SPACE + declareVariable + $INPUT + external+SEMICOLON);
		xQuery.append(NEW_LINE+SIX_CHAR_SPACE+DECLARE_VARIABLE_HOLD_ID);
		xQuery.append(NEW_LINE + SIX_CHAR_SPACE+FOR_LOOP_ELEMENT+SPACE+DOC_PATH+FORWARD_SLASH+tableName+FORWARD_SLASH+RECORD+FORWARD_SLASH+DDS_HOLDS+FORWARD_SLASH+DDS_HOLD+SQUARE_BRACKET_OPEN+DDS_COLON_ID+EQUALS+$HOLD_ID+SQUARE_BRACKET_CLOSE);
		xQuery.append(NEW_LINE+EIGHT_CHAR_SPACE+RETURN+SPACE+DELETE_NODE+SPACE+$ELEM);
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+EXPRESSION_TAG_END);
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+XQUERY_END);
		try {
			archiveOutputStream.initializeOutputStream(new File(stagingDirectory+File.separator+entityName+"_remove-hold.xml") ,"METADATA_DEFINITION" ,repAttrs);
			archiveOutputStream.write(xQuery.toString());
			JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao");
			jobDAO.insertJobStepLog(jobStepId, "File " + entityName + "_remove-hold created Successfully");
		}finally {
			archiveOutputStream.close();
		}
	}
	
	/**
	 * Writes <entity>_add-hold.xml. For each $input/selection/result it finds the records with
	 * matching keys, as createSetRetention does, and inserts a dds:hold holding an id, the
	 * external $currentuser, and the name, date and description read from $input. If the record
	 * already has dds:holds the hold is appended inside it; otherwise a new dds:holds that wraps
	 * the hold is appended to the record.
	 */
	public void createAddHold(Map<String, Map<String, ArrayList<MetaConstraintRowBean>>> constraintsMap,
			String tableName,List<String> drivingTablePrimaryKeyColumns,int repId,int entityId,Map<String, Object> repAttrs) throws Exception {
		
		ArchiveOutputStream archiveOutputStream = (ArchiveOutputStream) AMBeanFactory.get("infaXdbOutputStream");
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", homePlatformId);
		String entityName = archiveMetadataDAO.getEntityDetails(entityId).getEntityName();
		String nameTag = "<name>add-hold</name>";
		String stagingDirectory = repAttrs.get("REP_DIRECTORY")+"";
		// $id is the evaluation time. Joined with the record's key values it becomes the hold's
		// dds:id, the value that remove-hold compares against @holdid.
		String FN_CURRENT_DATETIME = "fn:current-dateTime()";
		String $HOLDID = "$holdid ";
		String $CURRENTUSER = "$currentuser ";
		String $NAME="$name := $input/name/text()";
		String $DESCRIPTION = "$description := $input/description/text()";
		String INSERT_NODE="insert node";
		String AS_LAST_INTO = "as last into ";
		String SINGLE_QUOTE ="'";
		String HYPHEN="-";
		
		String ddsUserTag = "NEW_LINE+ SIX_CHAR_SPACE<dds:user>{$currentuser}</dds:user>";
		
		String ddsNameTag = "NEW_LINE+ SIX_CHAR_SPACE<dds:name>{$name}</dds:name>";
		
		String ddsDateTag = "NEW_LINE+ SIX_CHAR_SPACE<dds:date>{$date}</dds:date>";
		
		String ddsDescriptionTag = "NEW_LINE+ SIX_CHAR_SPACE<dds:description>{$description}</dds:description>";
				
		StringBuffer xQuery =  new StringBuffer(LT+"xquery"+SPACE+getNamespace()+GT);
		StringBuffer ddsholdTag = new StringBuffer();
		xQuery.append(NEW_LINE );
		xQuery.append(TWO_CHAR_SPACE+nameTag);
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+DATASET_START+archiveDataset+DATASET_END );
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+TYPE_START+tableName.toLowerCase()+TYPE_END);
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+EXPRESSION_TAG_START);
		xQuery.append(NEW_LINE+FOUR_CHAR_SPACE+declareNamespaceDDS+ddsNamespace+SEMICOLON);
		xQuery.append(NEW_LINE+FOUR_CHAR_SPACE+declareVariable+$INPUT+external+SEMICOLON);
		xQuery.append(NEW_LINE+FOUR_CHAR_SPACE+declareVariable+$CURRENTUSER+external+SEMICOLON);
		xQuery.append(NEW_LINE+FOUR_CHAR_SPACE+declareVariable+$ID+" := "+FN_CURRENT_DATETIME+SEMICOLON);
		xQuery.append(NEW_LINE+FOUR_CHAR_SPACE+declareVariable+$NAME+SEMICOLON);
		xQuery.append(NEW_LINE + FOUR_CHAR_SPACE + declareVariable + "$date := " +$DATE+SEMICOLON);
		xQuery.append(NEW_LINE+FOUR_CHAR_SPACE+declareVariable+$DESCRIPTION+SEMICOLON);
		xQuery.append(NEW_LINE+FOUR_CHAR_SPACE+declareVariable+$PATH+SPACE+COLON+EQUALS+repAttrs.get("ARCHIVE_DATASET_PATH"));
		xQuery.append(NEW_LINE+FOUR_CHAR_SPACE+FOR_LOOP_RESULT_IN_INPUT);
		xQuery.append(NEW_LINE+SIX_CHAR_SPACE+FOR_LOOP_ELEMENT+ "");
		xQuery.append(DOC_PATH+FORWARD_SLASH+tableName+FORWARD_SLASH+RECORD+SQUARE_BRACKET_OPEN);
		int pkColumnCounter =1;
		for(String pkColumn: drivingTablePrimaryKeyColumns) {
			if(pkColumnCounter>1) {
				xQuery.append(SPACE+and+SPACE);	
			}
			xQuery.append(pkColumn+EQUALS_SPACE+$RESULT+FORWARD_SLASH+AT_SYMBOL+pkColumn);
			pkColumnCounter++;
		}
		xQuery.append(SQUARE_BRACKET_CLOSE);
		xQuery.append(NEW_LINE+SIX_CHAR_SPACE+RETURN);
		// The then branch is taken when $elem already has a dds:holds child, so repeated holds
		// share one wrapper.
		xQuery.append(NEW_LINE+EIGHT_CHAR_SPACE+IF+ROUND_BRACKET_OPEN+$ELEM+SQUARE_BRACKET_OPEN+DDS_HOLDS+SQUARE_BRACKET_CLOSE+ROUND_BRACKET_CLOSE+SPACE+THEN+ROUND_BRACKET_OPEN);
		xQuery.append(NEW_LINE+FOUR_CHAR_SPACE+SIX_CHAR_SPACE+INSERT_NODE+SPACE);
		
		// The hold element is built once in ddsholdTag and appended to both branches, so the
		// existing-wrapper and new-wrapper cases insert identical content.
		ddsholdTag.append(DDS_HOLD_TAG_OPEN);
		ddsholdTag.append(NEW_LINE+SIX_CHAR_SPACE+SIX_CHAR_SPACE+DDS_ID_TAG_OPEN+CURLY_BRACKET_OPEN+"concat"+ROUND_BRACKET_OPEN+$ID);
		// Each key column adds a hyphen and its value to the id: with keys ORDER_ID and REGION the
		// tag holds {concat($id ,'-',$elem/ORDER_ID,'-',$elem/REGION)}, which gives the current
		// date-time, a hyphen, the order id, a hyphen and the region.
		for (String pkColumn : drivingTablePrimaryKeyColumns) {
			ddsholdTag.append("," +SINGLE_QUOTE+HYPHEN+SINGLE_QUOTE+","+
					 $ELEM +FORWARD_SLASH+pkColumn );
		}
		ddsholdTag.append(ROUND_BRACKET_CLOSE+CURLY_BRACKET_CLOSE+DDS_ID_TAG_CLOSE) ;
		ddsholdTag.append(NEW_LINE+SIX_CHAR_SPACE+SIX_CHAR_SPACE+DDS_USER_TAG);
		ddsholdTag.append(NEW_LINE+SIX_CHAR_SPACE+SIX_CHAR_SPACE+DDS_NAME_TAG);
		ddsholdTag.append(NEW_LINE+SIX_CHAR_SPACE+SIX_CHAR_SPACE+DDS_DATE_TAG);
		ddsholdTag.append(NEW_LINE+SIX_CHAR_SPACE+SIX_CHAR_SPACE+DDS_DESCRIPTION_TAG);
		ddsholdTag.append(NEW_LINE+FOUR_CHAR_SPACE+SIX_CHAR_SPACE+DDS_HOLD_TAG_CLOSE);
		xQuery.append(ddsholdTag);
		xQuery.append(NEW_LINE+EIGHT_CHAR_SPACE+AS_LAST_INTO+$ELEM+FORWARD_SLASH+DDS_HOLDS);
		xQuery.append(NEW_LINE+EIGHT_CHAR_SPACE+ROUND_BRACKET_CLOSE+SPACE+ELSE+ROUND_BRACKET_OPEN);
		xQuery.append(NEW_LINE+FOUR_CHAR_SPACE+SIX_CHAR_SPACE+INSERT_NODE+SPACE+LT+DDS_HOLDS+GT);
		xQuery.append(NEW_LINE+SIX_CHAR_SPACE+SIX_CHAR_SPACE+ddsholdTag);
		xQuery.append(NEW_LINE+EIGHT_CHAR_SPACE+LT+FORWARD_SLASH+DDS_HOLDS+GT);
		xQuery.append(NEW_LINE+SIX_CHAR_SPACE+AS_LAST_INTO+$ELEM);
		xQuery.append(NEW_LINE+FOUR_CHAR_SPACE+ROUND_BRACKET_CLOSE);
		
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+EXPRESSION_TAG_END);
		xQuery.append(NEW_LINE+TWO_CHAR_SPACE+XQUERY_END);
		try {
			archiveOutputStream.initializeOutputStream(new File(stagingDirectory+File.separator+entityName+"_add-hold.xml"),"METADATA_DEFINITION" ,repAttrs );
			archiveOutputStream.write(xQuery.toString());
			JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao");
			jobDAO.insertJobStepLog(jobStepId, "File " + entityName + "_add-hold created Successfully");
		}finally {
			archiveOutputStream.close();
		}
	}
	
	/**
	 * Writes <entity>_expand.xml, the query that expands a driving record into its related
	 * records. writeEntityTableXQueries fills the header, type list, declaration and metadata
	 * buffers, and this method then writes them out. It reads the repository attributes itself
	 * rather than from repAttrs and resets the archiveDataset field.
	 */
	public void creteXQueryDefinition(Map<String, Map<String, ArrayList<MetaConstraintRowBean>>> constraintsMap, 
			String tableName, List<String> drivingTablePrimaryKeyColumns, int repId,int entityId,Map<String, Object> repAttrs) throws Exception {
		
		String declareVariable = "declare variable " ;
		String asExternal = " as xs:string external;";
		StringBuffer externalVariableDeclaration = new StringBuffer();
		String childVariableName = null;
		String metaColumnName = null;
		String rMetaColumnName= null;
		String[] metaColumnNames = null;
		String[] rMetaColumnNames = null;
		String primaryKeyColumn=null;
		// The opening tag is left unclosed; writeEntityTableXQueries adds the namespace and ">"
		// when it handles the driving table.
		StringBuffer xQuery = new StringBuffer("<xquery ");
		StringBuffer type = new StringBuffer();
		Set<String> typeSet = new HashSet<String>();
		StringBuffer metadata = new StringBuffer("<metadata>");
		StringBuffer declaration = new StringBuffer();
		StringBuffer externalDeclaration = new StringBuffer();
		String META_DATA_TAG_END = "</metadata>";
		String NAME_TAG_START = "<name>";
		String NAME_TAG_END = "</name>";
		String VARIABLENAME_START = "<variablename>"; 
		String VARIABLENAME_END = "</variablename>";
		String path  = null;
		String EXPAND = "expand";
		String stagingDirectory= null;
		
		DataRepositoryDAO dataRepositoryDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", homePlatformId);
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", homePlatformId);
		String entityName = archiveMetadataDAO.getEntityDetails(entityId).getEntityName();
		
		archiveDataset = dataRepositoryDAO.getRepositoryAttributeValue("ARCHIVE_DATASET", repId).getAttributeValue();
		stagingDirectory = dataRepositoryDAO.getRepositoryAttributeValue("REP_DIRECTORY", repId).getAttributeValue();
		String drivingTablePrimaryKeyColumn = null;
		for (String pk : drivingTablePrimaryKeyColumns) {
			drivingTablePrimaryKeyColumn = pk;
			break;
		}
		ArchiveOutputStream archiveOutputStream = (ArchiveOutputStream) AMBeanFactory.get("infaXdbOutputStream");
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("ARCHIVE_DATASET", dataRepositoryDAO.getRepositoryAttributeValue("ARCHIVE_DATASET", repId).getAttributeValue());
		args.put("ATTACHMENT_DOMAIN", dataRepositoryDAO.getRepositoryAttributeValue("ATTACHMENT_DOMAIN", repId).getAttributeValue());
		args.put("ATTACHMENT_STORE", dataRepositoryDAO.getRepositoryAttributeValue("ATTACHMENT_STORE", repId).getAttributeValue());
		args.put("ATTACHMENT_DATASET", dataRepositoryDAO.getRepositoryAttributeValue("ATTACHMENT_DATASET", repId).getAttributeValue());
		args.put("ARCHIVE_DATASET_PATH", dataRepositoryDAO.getRepositoryAttributeValue("ARCHIVE_DATASET_PATH", repId).getAttributeValue());
		args.put("INCOMING_DIRECTORY", dataRepositoryDAO.getRepositoryAttributeValue("INCOMING_DIRECTORY", repId).getAttributeValue());
		args.put("OUTGOING_DIRECTORY", dataRepositoryDAO.getRepositoryAttributeValue("OUTGOING_DIRECTORY", repId).getAttributeValue());
		args.put("REP_DIRECTORY", dataRepositoryDAO.getRepositoryAttributeValue("REP_DIRECTORY", repId).getAttributeValue());
		path  = dataRepositoryDAO.getRepositoryAttributeValue("ARCHIVE_DATASET_PATH", repId).getAttributeValue();
		// The quotes and semicolon make the value usable directly after ":=" in the $path
		// declaration; the args map above keeps the raw path.
		path = "'"+path+"';";
		
		try {
		// The stream is opened before any text is built. The finally closes it even if building or
		// writing throws, but the job-step log after the try is then skipped.
		archiveOutputStream.initializeOutputStream(new File(stagingDirectory+File.separator+entityName+"_expand.xml") ,"METADATA_DEFINITION" ,args);
		Map<String, ArrayList<MetaConstraintRowBean>> innerMap =null;
		Set<String> keys = constraintsMap.keySet();
		List<MetaConstraintRowBean> constraintList = null;
		boolean isDrivingTable= true;
		Map<String,String> docPath = new HashMap<String,String>();
		// isDrivingTable true makes this first call emit the driving table's block.
		// externalDeclaration is passed both as the path-declaration buffer and as the declaration
		// buffer, so the $path line and all variable declarations collect in it in the order they
		// are emitted.
		writeEntityTableXQueries(metadata, type, xQuery,externalVariableDeclaration,tableName,constraintsMap,isDrivingTable,
							drivingTablePrimaryKeyColumns,archiveOutputStream,externalDeclaration,path,
							typeSet, externalDeclaration,docPath, tableName);
		
		metadata.append(NEW_LINE + META_DATA_TAG_END);
		
		// By now type reads like "<type>orders,order_lines", and it is closed here.
		type.append(TYPE_END);
		xQuery.append(NEW_LINE+type);
		xQuery.append(externalVariableDeclaration);
		xQuery.append(NEW_LINE + EXPRESSION_TAG_START + NEW_LINE + externalDeclaration);
		xQuery.append(NEW_LINE + declaration);
		// The file order is the header with name, dataset and type, then the CDATA expression
		// start followed by the declarations, then the metadata blocks, and last the expression
		// and xquery end tags.
		archiveOutputStream.write( xQuery.toString());
		archiveOutputStream.write(NEW_LINE+metadata.toString());
		archiveOutputStream.write(NEW_LINE + EXPRESSION_TAG_END + NEW_LINE + XQUERY_END);
		} finally {
		archiveOutputStream.close();
		}
		logger.debug("file created successfully");
		JobDAO jobDAO = (JobDAO)AMBeanFactory.get("jobDao");
		 jobDAO.insertJobStepLog(jobStepId,"File "+entityName+"_expand created Successfully");

	}
	
	/**
	 * Recursively emits one metadata block per table: the driving table first, only when
	 * isDrivingTable is true, then one block for each constraint row's child, descending into
	 * children that are themselves parents. docPath maps each table to its
	 * doc($path)/TABLE/RECORD[...] expression, so that descendants can derive key variables from a
	 * parent's expression. typeSet remembers the variable names already declared, and every buffer
	 * parameter is appended to across all recursion levels.
	 */
	public void writeEntityTableXQueries(StringBuffer metadata,StringBuffer type,StringBuffer xQuery,
			StringBuffer externalVariableDeclaration,String tableName,Map<String, Map<String, ArrayList<MetaConstraintRowBean>>> constraintsMap,
			boolean isDrivingTable,List<String> drivingTablePrimaryKeyColumns, ArchiveOutputStream archiveOutputStream,
			StringBuffer externalDeclaration,String path,Set<String> typeSet,
			StringBuffer declaration, Map<String, String> docPath,String drivingTableName){
		
		Map<String, ArrayList<MetaConstraintRowBean>> innerMap =null;
		innerMap = constraintsMap.get(tableName);
		List<MetaConstraintRowBean> constraintList = null;
		String NAME_TAG_START = "<name>";
		String NAME_TAG_END = "</name>";
		String EXPAND = "expand";
		String declareVariable = "declare variable ";
		StringBuffer metaDataDeclaration = new StringBuffer();
		//writing meta data for driving table
		if(isDrivingTable){
			int counter =1;
			// For driving ORDERS with key ORDER_ID the block is <orders>, {,
			// doc($path)/ORDERS/RECORD[ORDER_ID = $orders_order_id], }, </orders>, each on its own
			// indented line.
			metadata.append(NEW_LINE+TWO_CHAR_SPACE+LT + tableName.toLowerCase() + GT+NEW_LINE+FOUR_CHAR_SPACE+CURLY_BRACKET_OPEN+NEW_LINE);
			metadata.append(SIX_CHAR_SPACE);
			metaDataDeclaration.append(DOC_PATH+FORWARD_SLASH+ tableName.toUpperCase()+FORWARD_SLASH+RECORD+SQUARE_BRACKET_OPEN);
			xQuery.append(getNamespace()+GT);
			xQuery.append(NEW_LINE+NAME_TAG_START+EXPAND+NAME_TAG_END);
			xQuery.append(NEW_LINE+DATASET_START+getArchiveDataset()+DATASET_END);
			type.append(TYPE_START+tableName.toLowerCase());
			externalDeclaration.append(NEW_LINE+declareVariable+$PATH+SPACE+COLON+EQUALS + path);
			for(String column: drivingTablePrimaryKeyColumns){
				if(counter>1){
					metaDataDeclaration.append(SPACE+and+SPACE);
					externalDeclaration.append("\n");
					
				}
				metaDataDeclaration.append(column+EQUALS_SPACE+"$"+tableName.toLowerCase()+"_"+column.toLowerCase());
				// Each key column becomes an external variable named in upper case, e.g.
				// $ORDER_ID, which whoever runs the query supplies, plus a lower-case alias
				// $orders_order_id bound to it, which the predicates use.
				declaration.append(NEW_LINE + declareVariable + "$" + column.toUpperCase() + " external;");
				declaration.append(NEW_LINE + declareVariable + "$" + tableName.toLowerCase()+"_"+column.toLowerCase() + SPACE + COLON + EQUALS + SPACE + "$" + column.toUpperCase() +";");
				typeSet.add(column.toLowerCase());
				counter++;
			}
			metaDataDeclaration.append(SQUARE_BRACKET_CLOSE);
			// The driving table is keyed by tableName as given and children by innerKey; a child's
			// R_TABLE_NAME must match these keys exactly for docPath.get to find the parent's
			// expression.
			docPath.put(tableName, metaDataDeclaration.toString());
			metadata.append(metaDataDeclaration);
			metadata.append(NEW_LINE+FOUR_CHAR_SPACE+CURLY_BRACKET_CLOSE+NEW_LINE+TWO_CHAR_SPACE+LT+FORWARD_SLASH+
					tableName.toLowerCase() + GT);
		}
		// A table that is no table's parent ends the recursion here, after its own block was
		// written when it is the driving table.
		if(innerMap == null){
			return;
		}
		for (String innerKey : innerMap.keySet()) {
			// This buffer is reset once per child table and again for each constraint row below.
			metaDataDeclaration = new StringBuffer();
			String[] metaColumnNames = null;
			String[] rMetaColumnNames = null;
			constraintList = innerMap.get(innerKey);
			String metaColumnName = null;
			String rMetaColumnName= null;
			String rMetaTableName=null;
			for (MetaConstraintRowBean mcb : constraintList) {
				metaDataDeclaration = new StringBuffer();
				metaColumnName = mcb.getConcatConsCols();
				rMetaColumnName = mcb.getRConcatCols();
				rMetaTableName = mcb.getRTableName();
				// type gains one entry per constraint row, in traversal order.
				type.append(","+mcb.getMetaTableName().toLowerCase());
				metadata.append(NEW_LINE+TWO_CHAR_SPACE+LT + mcb.getMetaTableName().toLowerCase() + GT+NEW_LINE+FOUR_CHAR_SPACE+CURLY_BRACKET_OPEN+NEW_LINE);
				metadata.append(SIX_CHAR_SPACE);
				metaDataDeclaration.append(DOC_PATH+FORWARD_SLASH+ mcb.getMetaTableName().toUpperCase()+FORWARD_SLASH+RECORD+SQUARE_BRACKET_OPEN);
				// The single-column branch below writes only the predicate and declares nothing.
				// When the parent is the driving table, the name it uses is the alias declared in
				// the driving block.
				if (metaColumnName != null) {
					if (metaColumnName.contains("#")) {
						metaColumnNames = metaColumnName.split("#");
						rMetaColumnNames = rMetaColumnName.split("#");
						for (int counter = 0; counter < metaColumnNames.length;) {
							// typeSet.add runs first and always records the parent variable name,
							// even when the parent is the driving table. A declaration is emitted
							// only the first time that variable name is seen and only for
							// non-driving parents, because driving-table variables come from line 619.
							if(typeSet.add("$" + rMetaTableName.toLowerCase() + "_" + rMetaColumnNames[counter].toLowerCase()) && !rMetaTableName.equalsIgnoreCase(drivingTableName)){
								// The derived variable navigates from the parent's stored
								// expression to the column. For parent ORDER_LINES stored as
								// doc($path)/ORDER_LINES/RECORD[ORDER_ID = $orders_order_id] and
								// column LINE_NO, it declares $order_lines_line_no :=
								// doc($path)/ORDER_LINES/RECORD[ORDER_ID =
								// $orders_order_id]/LINE_NO;.
								declaration.append(NEW_LINE + declareVariable + "$" + rMetaTableName.toLowerCase() + "_" +rMetaColumnNames[counter].toLowerCase() + SPACE + COLON + EQUALS + SPACE + docPath.get(rMetaTableName) + FORWARD_SLASH + rMetaColumnNames[counter] + ";");
							}
							if (counter > 0) {
								metaDataDeclaration.append(SPACE + and + SPACE);
							}
							metaDataDeclaration.append(metaColumnNames[counter] + EQUALS_SPACE + "$" + 
							rMetaTableName.toLowerCase() +"_"+ rMetaColumnNames[counter].toLowerCase());
							counter += 2;
						}
					} else {
						metaDataDeclaration.append(metaColumnName + EQUALS_SPACE + "$" + 
							rMetaTableName.toLowerCase()+"_"+rMetaColumnName.toLowerCase());
					}
				}
				metaDataDeclaration.append(SQUARE_BRACKET_CLOSE);
				// Stored before the recursive call so that this child's own children can look up
				// its expression.
				docPath .put(innerKey,metaDataDeclaration.toString());
				metadata.append(metaDataDeclaration);
				metadata.append(NEW_LINE+FOUR_CHAR_SPACE+CURLY_BRACKET_CLOSE+NEW_LINE+TWO_CHAR_SPACE+LT+FORWARD_SLASH+
						mcb.getMetaTableName().toLowerCase() + GT);
				// The recursive call passes isDrivingTable false, so the driving block is written
				// exactly once.
				if(constraintsMap.containsKey(innerKey)){
					writeEntityTableXQueries(metadata,type,xQuery,externalVariableDeclaration,innerKey,constraintsMap,false,
							drivingTablePrimaryKeyColumns,archiveOutputStream,externalDeclaration,path,typeSet,declaration,docPath,drivingTableName);
				}
			}
			
		}				
		
	}
	
	
	/**
	 * Reads the constraints that link the entity's tables and groups them as parent table name to
	 * child table name to rows. Returns null for a blank or non-numeric id, when no connection is
	 * available, when the table count fails, or when the query returns no rows; other query errors
	 * are rethrown. forRefTables chooses between the entity's own tables and its reference tables.
	 */
	public Map<String, Map<String, ArrayList<MetaConstraintRowBean>>> 
	getConstraintMetaData(String entityId, boolean forRefTables, int repID) throws Exception {
		
		// Always true, so the catch below always rethrows.
		boolean strictExceptionHandling = true;
		
		if(entityId==null || entityId.trim().length()==0){
			logger.debug("Entity ID is null. Fatal error.");
			return null;
		}else{
			// entityId is concatenated into the SQL below, so only numeric ids are accepted
			if(!entityId.trim().matches("-?\\d+")){
				logger.debug("Entity ID is not numeric.");
				return null;
			}
			int numberOfEntityTables = 0;
			boolean isSingleTableEntity = false;
				
			Connection conn = null;
			// The connection is taken from the DataSource rather than through the template, so
			// this method owns it and closes it on every exit after it is opened; the validation
			// failures above return before it is opened.
			JdbcTemplate jdbcTemplate = amJdbcTemplate;
			try {
				conn = jdbcTemplate.getDataSource().getConnection();
			} catch (Exception e1) {
				e1.printStackTrace();
				return null;
			}
			
			// The count decides which constraint query runs; a count of exactly one switches
			// queryHome to the single-table form.
			String entityTableCountQueryHome = "SELECT COUNT(*) FROM XA_ENTITY_TABLES WHERE ENTITY_ID = " + entityId;
			Statement stmt = null;
			ResultSet rs = null;
			
			try {
				stmt = conn.createStatement();
				logger.debug("Executing  Home " + entityTableCountQueryHome);
				rs = stmt.executeQuery(entityTableCountQueryHome); 
				if(rs.next()){
					numberOfEntityTables=rs.getInt(1);
				}
			} catch(Exception e){
				logger.error("Error getting entity table count for entity id " + entityId);
				// Closes the connection here because this path returns before the final cleanup;
				// the finally still closes the statement and result set.
				closeAll(jdbcTemplate, conn, null, null);
				return null;
			}finally {
				closeAll(null,rs, stmt);
			}
			
			 if(numberOfEntityTables==1){
				 isSingleTableEntity = true;
			 }
			 
			 
			// Selects referential ('R') constraints whose child is an entity table and that are
			// listed for the entity, excluding those where child and parent names match and those
			// whose parent is one of the entity's reference tables. The order by child meta table
			// id fixes the insertion order of parent keys in the outer map.
			String queryHome = 
			" SELECT * FROM AM_META_CONSTRAINTS WHERE META_CONSTRAINT_TYPE='R' " + 
			"\tAND META_TABLE_NAME NOT LIKE R_TABLE_NAME " + 
			"\tAND R_TABLE_NAME NOT IN (SELECT A.META_TABLE_NAME FROM AM_META_TABLES A, XA_ENTITY_REF_TABLES B WHERE " + 
			"\t\t\t                            A.META_TABLE_ID = B.META_TABLE_ID " + 
			"\t\t\t                            AND B.ENTITY_ID="+entityId+" ) " +
			"\tAND META_TABLE_NAME IN (SELECT A.META_TABLE_NAME FROM AM_META_TABLES A, XA_ENTITY_TABLES B WHERE " + 
			"\t\t\t                            A.META_TABLE_ID = B.META_TABLE_ID " + 
			"\t\t\t                            AND B.ENTITY_ID="+entityId+" ) " +
			"   AND META_TABLE_ID IN (SELECT META_TABLE_ID FROM XA_ENTITY_TABLES WHERE ENTITY_ID="+entityId+")  " +
			"\tAND META_CONSTRAINT_ID IN (SELECT META_CONSTRAINT_ID FROM XA_ENTITY_CONSTRAINTS WHERE ENTITY_ID="+entityId+") " + 
			"order by meta_table_id" ;
			
			// Constraints whose child is a reference table of the entity, combined with those
			// whose parent is one; both halves are limited to the entity's listed constraints, and
			// UNION removes duplicate rows.
			String refQueryHome = 
			"SELECT * FROM AM_META_CONSTRAINTS WHERE META_CONSTRAINT_TYPE='R' " + 
			"\tAND META_TABLE_NAME NOT LIKE R_TABLE_NAME " + 
			"\tAND META_TABLE_NAME IN " + 
			" (SELECT A.META_TABLE_NAME FROM AM_META_TABLES A, XA_ENTITY_REF_TABLES B WHERE " + 
			"   A.META_TABLE_ID = B.META_TABLE_ID " + 
			"  AND B.ENTITY_ID="+entityId+" ) " +
			"  AND META_TABLE_ID IN (SELECT META_TABLE_ID FROM XA_ENTITY_REF_TABLES WHERE ENTITY_ID="+entityId+") " +
			" AND META_CONSTRAINT_ID IN (SELECT META_CONSTRAINT_ID FROM XA_ENTITY_CONSTRAINTS WHERE ENTITY_ID="+entityId+") " +
			" UNION " +
			" SELECT * FROM AM_META_CONSTRAINTS WHERE META_CONSTRAINT_TYPE='R' " + 
			"\tAND META_TABLE_NAME NOT LIKE R_TABLE_NAME " + 
			"\tAND R_TABLE_NAME IN " + 
			" (SELECT A.META_TABLE_NAME FROM AM_META_TABLES A, XA_ENTITY_REF_TABLES B WHERE " + 
			" A.META_TABLE_ID = B.META_TABLE_ID" + 
			" AND B.ENTITY_ID="+entityId+" )" +
			"  AND META_CONSTRAINT_ID IN (SELECT META_CONSTRAINT_ID FROM XA_ENTITY_CONSTRAINTS WHERE ENTITY_ID="+
			entityId+")  " ;

			// For a single-table entity this query drops the 'R' type filter and the parent
			// exclusions and returns every listed constraint on that table. It replaces only
			// queryHome, so the reference-table query is unaffected.
			if(isSingleTableEntity){
				queryHome = " SELECT * FROM AM_META_CONSTRAINTS WHERE  META_TABLE_NAME IN " + 
				"(SELECT A.META_TABLE_NAME FROM AM_META_TABLES A, XA_ENTITY_TABLES B WHERE " + 
				"\tA.META_TABLE_ID = B.META_TABLE_ID  AND B.ENTITY_ID="+entityId+" ) " +
				"   AND META_TABLE_ID IN (SELECT META_TABLE_ID FROM XA_ENTITY_TABLES WHERE ENTITY_ID="+entityId+") " +
				"\tAND META_CONSTRAINT_ID IN (SELECT META_CONSTRAINT_ID FROM XA_ENTITY_CONSTRAINTS WHERE ENTITY_ID="+
				entityId+") " ;
			}			
			Map allConstraintsMap=null;

		    try {
				stmt = conn.createStatement();
				
				if(!forRefTables){
					logger.debug("Executing  Home " + queryHome);
					rs = stmt.executeQuery(queryHome); 
				}else {
					logger.debug("Executing  Home " + refQueryHome);
					rs = stmt.executeQuery(refQueryHome);	
				}
				
				if(rs!=null && rs.next()){
					// LinkedHashMap keeps parents in first-seen order; the inner maps created
					// below are HashMaps.
					allConstraintsMap = new LinkedHashMap();
					do{
						String parentTableName = rs.getString("R_TABLE_NAME");
						String childTableName = rs.getString("META_TABLE_NAME");
						String rMetaConstraintId = rs.getString("R_META_CONSTRAINT_ID");
						String metaConstraintId = rs.getString("META_CONSTRAINT_ID");
						String rConcatCols = rs.getString("R_CONCAT_CONS_COLS");
						String concatConsCols = rs.getString("CONCAT_CONS_COLS");
						
						MetaConstraintRowBean constrBean = new MetaConstraintRowBean();
						
						constrBean.setMetaTableId(rs.getString("META_TABLE_ID"));
						constrBean.setRTableName(parentTableName);
						constrBean.setMetaTableName(childTableName);
						constrBean.setMetaConstraint_Id(metaConstraintId);
						constrBean.setRMetaConstraintId(rMetaConstraintId);
						constrBean.setRConcatCols(rConcatCols);
						constrBean.setConcatConsCols(concatConsCols);
						
						//Add to map
						Map existingMap = new HashMap();
						// The cast holds because only this loop creates inner maps, and it always
						// creates them as HashMap.
						existingMap = (HashMap) allConstraintsMap.get(parentTableName);
						
						if(existingMap!=null){
							List existingList = (ArrayList) existingMap.get(childTableName);
							// Rows with the same parent and child, such as two constraints from
							// ORDER_LINES to ORDERS, collect in one list; the first row for a new
							// child or a new parent creates that list.
							if(existingList!=null && existingList.size()!=0){
								//entry found in list - need to add bean to corresponding list
								((ArrayList) existingMap.get(childTableName)).add(constrBean);
							}else{
								//entry not found in list
								existingList = new ArrayList();
								existingList.add(constrBean);
								existingMap.put(childTableName, existingList);
							}

						}else{
							//ENTRY NOT FOUND IN EXISTING MAP - create now.
							
							List constrList = new ArrayList();
							constrList.add(constrBean);
							Map constrMap = new HashMap();
							constrMap.put(childTableName, constrList);
							allConstraintsMap.put(parentTableName, constrMap);
						}								
					}while(rs.next());					
					// Returning inside the try still runs the finally, which closes the statement
					// and connection; closing the already closed result set again is a no-op under
					// JDBC.
					rs.close();			
					return allConstraintsMap;
				}else{
					logger.debug("Empty Resultset");
				}				
			} catch(Exception e){
				logger.error(e.getMessage());
				e.printStackTrace();
				if(strictExceptionHandling){
					throw e;
				}
				
			}finally {
				closeAll(jdbcTemplate,conn,rs, stmt);
			}			
			// Reached only when the result set held no rows.
			return null;
		}
		
	}
	
	/**
	 * Closes in dependency order: result set, then statement, then connection. Errors are printed
	 * rather than thrown, so cleanup never replaces an exception the caller is already handling.
	 */
	public void closeAll(Connection conn,ResultSet rs,Statement stmt){	
		 try { 
			if (rs != null) {
		         rs.close();
		         rs =null;
			 }			 
		     if (stmt != null) {
	        		 stmt.close();
	    	         stmt =null;
	    	 }
		     if (conn != null) {
		         conn.close();
		         conn =null;
		         logger.debug("Connection Closed Successfully!");
		     }
		 } catch (Exception e){
				e.printStackTrace();
		}
	}
	
	/**
	 * Same order and error handling as the three-argument overload; the four-argument calls in
	 * getConstraintMetaData resolve to this static version.
	 */
	public static void closeAll(JdbcTemplate jdbcTemplate,Connection conn,ResultSet rs,Statement stmt){	
		 try { 
			if (rs != null) {
		         rs.close();
		         rs =null;
			 }			 
		     if (stmt != null) {
	        		 stmt.close();
	    	         stmt =null;
	    	 }
		     if (conn != null) {
		         conn.close();
		         conn =null;
		         logger.debug("Connection Closed Successfully!");
		     }
		 } catch (Exception e){
				e.printStackTrace();
		}
	}
}
