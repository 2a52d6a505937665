/*
 * Builds the two XML inputs that a MapGen run needs for one job, then runs the mapping generator
 * on them. The control document holds connection and session attributes, mostly read from
 * inputAttr with fixed defaults, plus one source-control block for each entity table. The scope
 * document describes each entity table as a source with its fields and an extraction SELECT, in
 * either a plain variant or a PowerExchange variant. Both documents are built as JAXB object trees
 * through the scope ObjectFactory and marshalled to files in the MapGen directory whose names
 * start with the job id. setInputAttr must be called before any generate method, and getWorkFlows
 * reads the same file names, so it has to run after the control and scope files are written.
 */
package com.vallaza.archive.util;

import com.vallaza.archive.constants.PCIntegrationConstant;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.JobDAO;
import com.vallaza.domain.impl.ColumnBean;
import com.vallaza.domain.impl.DataRepositoryDefBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.JobBean;
import com.vallaza.factory.AMBeanFactory;
import com.informatica.ilm.pdmds.xmlmodel.scope.ObjectFactory;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlAssignmentParameter;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlConnection;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlControlAttribute;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlControlDBD;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlControlGlobal;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlControlSource;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlPdmds;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlPlan;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlProject;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlSource;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlSourceField;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlSourceFieldAttribute;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlSourceGroup;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlSourceMetadataExtension;
import com.informatica.ilm.pdmds.xmlmodel.scope.XmlSourceTableAttribute;
import com.informatica.ilm.tdms.mapgen.executor.MapgenResultSet;
import com.informatica.ilm.tdms.mapgen.executor.MappingGenerator;
import com.informatica.ilm.tdms.mapgen.xml.services.XmlService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/* Generates the control.xml and scope.xml files used by Informatica's MapGen utility
 * to create PowerCenter workflows
 */ 
public class MapGenUtil implements PCIntegrationConstant{

	//its a xml name where essential parameters are set to run
	static final String controlXmlName = "control.xml";
	//xml file where table structure and other scope parameters are set
	static final String scopdeXmlName = "scope.xml";
	
	/**
	 * Shared by every instance; it opens and closes the stream writers that the generate methods
	 * marshal into.
	 */
	static XmlService service=new XmlService();
	protected transient Log log = LogFactory.getLog(getClass());
	/**
	 * Configuration values looked up by key throughout the class. The field stays null until
	 * setInputAttr is called, and every generate method reads from it, so calling one first throws
	 * a NullPointerException.
	 */
	Map<String,String> inputAttr;
	/**
	 * Written into the control document as each table's Column Delimiter attribute.
	 */
	String columnSeparator;
	/**
	 * Appended as a quoted literal after the column list of each scope SQL query, where it lines
	 * up with the extra ROWSP source field.
	 */
	String rowSeparator;

	/**
	 * Prefixes every generated file name and names the plan, so two runs for the same job in one
	 * directory overwrite each other's files.
	 */
	int jobId;
	/**
	 * Resolves the source repository name for the control connection and the platform id used to
	 * fetch the job's creation date.
	 */
	DataRepositoryDAO dataRepDAOObj;
	public static final String SINGLE_QUOTE = "'";
	
	/**
	 * Only stores its arguments; inputAttr is left unset and must be supplied through
	 * setInputAttr.
	 */
	public MapGenUtil(int jobId,String colSeparator,String rowSeparator
			,DataRepositoryDAO dataRepDAOObj){
		this.jobId=jobId;
		this.columnSeparator=colSeparator;
		this.rowSeparator=rowSeparator;
		this.dataRepDAOObj = dataRepDAOObj;
	}
	/**
	  * Store the control information required to automate PC Integration Service
	  */
	public void generateControlXml(String mapgenDir,DefinitionBean definitionBean,Map<String,List<ColumnBean>>
							tableColumnMap,List<EntityTableBean> entityTableBeanList) throws Exception {
		// Writes <jobId>_control.xml under mapgenDir, for example 42_control.xml for job 42. All
		// entity-specific content comes from getUpdatedGlobalControlElement, which needs
		// definitionBean's APPS_USERNAME source attribute, its REP_DIRECTORY destination attribute
		// and a source repository known to dataRepDAOObj.
		log.debug("Starting Generating Control Xml ");
		XMLStreamWriter xmlStreamWriter = service.getXMLStreamWriter(mapgenDir+File.separatorChar 
				+ jobId +"_"+controlXmlName);
		// The writer is opened before the try, so a failure to open it propagates without reaching
		// the finally. Once it is open, the finally closes it even when building or marshalling
		// throws.
		try {
		// A single millisecond timestamp serves as the creation date of the document.
		long time=System.currentTimeMillis();
		com.informatica.ilm.pdmds.xmlmodel.scope.ObjectFactory objFactory=new 
		com.informatica.ilm.pdmds.xmlmodel.scope.ObjectFactory();
		// CONTENTTYPE ArchiveMapGen and the empty checksum are the same in all three generated
		// documents. The version comes from inputAttr's version key and is null when that key is
		// absent.
		XmlPdmds pdmds=objFactory.createXmlPdmds();
		pdmds.setCREATIONDATE(time);
		pdmds.setCONTENTTYPE("ArchiveMapGen");
		pdmds.setCHECKSUM("");
		pdmds.setVERSION(inputAttr.get("version"));
		XmlProject xmlProject = objFactory.createXmlProject();
		xmlProject.setDESCRIPTION(inputAttr.get("informia.pc.foldername"));
		xmlProject.setNAME(inputAttr.get("informia.pc.foldername"));
		//putting in PowerCenter Version instead of archive version
		xmlProject.setVERSION("62");
		xmlProject.setFOLDERNAME(inputAttr.get("informia.pc.foldername"));
		
		XmlControlGlobal globalControl = objFactory.createXmlControlGlobal();
		// Fills globalControl in place with attributes, connections and per-table blocks before it
		// is attached to the project.
		getUpdatedGlobalControlElement(objFactory, globalControl,mapgenDir, definitionBean,
				tableColumnMap,entityTableBeanList);
		pdmds.getPROJECT().add(xmlProject);
		xmlProject.setGLOBALCONTROL(globalControl);
		// A new JAXBContext is built on every call. Marshalling into the supplied XMLStreamWriter
		// writes the XmlPdmds root and its whole tree, and flush pushes the output out before the
		// writer is closed.
		JAXBContext jaxbContext =JAXBContext.newInstance(XmlPdmds.class);
		Marshaller marshaller=jaxbContext.createMarshaller();
		marshaller.marshal(pdmds, xmlStreamWriter );
		xmlStreamWriter.flush();
		} finally {
		service.closeStreamWriter(xmlStreamWriter);
		}
		log.debug("Generated Control Xml ");
	}
	
	/**
	 * Writes the same file as generateScopeXml, <jobId>_scope.xml, so whichever of the two runs
	 * last wins. Each entity becomes one source with its own source group, field attributes and
	 * PowerExchange metadata extensions. The source database type must have the three-part form
	 * read by getTypeOfPowerExchangeSource. When the property is missing, the Oracle default has
	 * only one part, and that method throws before the first source is added.
	 */
	public void generateScopeXmlForPowerExchangeSources(String mapgenDir,String schemaName,Map<String,List<ColumnBean>> 
	tableColumnMap,List<EntityTableBean> entityTableBeanList) throws Exception {
		log.debug("Starting Generating Scope Xml for Power Exchange Sources ");
		XMLStreamWriter xmlStreamWriter = service.getXMLStreamWriter(mapgenDir+File.separatorChar+jobId 
				+"_"+scopdeXmlName);
		try {
		long time=System.currentTimeMillis();
		com.informatica.ilm.pdmds.xmlmodel.scope.ObjectFactory objFactory=new com.informatica.ilm.pdmds.xmlmodel.
		scope.ObjectFactory();
		XmlPdmds pdmds=objFactory.createXmlPdmds();
		pdmds.setCREATIONDATE(time);
		pdmds.setCONTENTTYPE("ArchiveMapGen");
		pdmds.setCHECKSUM("");
		pdmds.setVERSION(inputAttr.get("version"));
		XmlProject xmlProject=objFactory.createXmlProject();
		xmlProject.setDESCRIPTION(inputAttr.get("informia.pc.foldername"));
		xmlProject.setNAME(inputAttr.get("informia.pc.foldername"));
		xmlProject.setVERSION(inputAttr.get("version"));
		xmlProject.setFOLDERNAME(inputAttr.get("informia.pc.foldername"));
		pdmds.getPROJECT().add(xmlProject);
		String sourceDbType=inputAttr.get("informia.pc.sourceDatabaseType");
		if(sourceDbType == null)
			sourceDbType="Oracle";
		//to be use for source group order
		int count=1;
		// The source name is the entity name followed by its id string, but columns are looked up
		// in tableColumnMap by the bare name. If that key is missing, the inner loop fails on
		// null.
		for(EntityTableBean entityTableBean : entityTableBeanList){
			String tableName=entityTableBean.getName()+entityTableBean.getIdString();
			XmlSource source=objFactory.createXmlSource();
			source.setNAME(tableName);
			// dbcontrol matches the DBD control name written by getUpdatedGlobalControlElement,
			// which ties each source to its source-control block in the control file.
			source.setDBDNAME("dbcontrol");
			source.setDESCRIPTION(tableName);
			source.setOWNERNAME(schemaName);
			// Database type and subtype both carry the full property value, for example
			// Oracle_IMS_PWX; only its middle part selects the metadata domain further down.
			source.setDATABASETYPE(sourceDbType);
			source.setBUSINESSNAME(tableName);
			source.setDATABASESUBTYPE(sourceDbType);
			source.setCRCVALUE("");
			source.setCOMPONENTVERSION("0");
			source.setVERSIONNUMBER("10g");

			XmlSourceGroup sourceGroup=objFactory.createXmlSourceGroup();
			sourceGroup.setNAME(tableName);
			sourceGroup.setDESCRIPTION(tableName);
			// ORDER is 1-based and follows list order: the first entity gets "1" and the second
			// gets "2".
			sourceGroup.setORDER(count+"");
			sourceGroup.setTYPE("Output");
			source.getSOURCEGROUP().add(sourceGroup);
			
			// Created with new rather than through the factory; only its name and value are set.
			XmlSourceTableAttribute tableAttr=new XmlSourceTableAttribute();
			tableAttr.setNAME("Datetime Format");
			//Its same as added in control.xml as a property
			tableAttr.setVALUE("A  26 YYYY-MM-DD-HH24.MI.SS.US");
			source.getTABLEATTRIBUTE().add(tableAttr);
			StringBuffer sqlQuery=new StringBuffer("SELECT ");
			for(ColumnBean cBean : tableColumnMap.get(entityTableBean.getName())){
				// PWX fields keep the column type in lower case, and each field gets five
				// attributes that link it back to its table. For table name T and column C,
				// base_fld is "T:C", and base_fld_offset repeats the column length.
				XmlSourceField sourcefield=getSourceFieldForPWX(objFactory,cBean.getColumnName(),
												cBean.getColumnType().toLowerCase(),cBean.getLength()+""
												,cBean.getPrecision()+"",cBean.getScale()+"");
				sourcefield.getFIELDATTRIBUTE().add(getSourceFieldAttr(objFactory,"column_name", cBean.getColumnName()));
				sourcefield.getFIELDATTRIBUTE().add(getSourceFieldAttr(objFactory,"base_fld",tableName+":"+cBean.getColumnName()));
				sourcefield.getFIELDATTRIBUTE().add(getSourceFieldAttr(objFactory,"base_fld_offset", cBean.getLength()+""));
				sourcefield.getFIELDATTRIBUTE().add(getSourceFieldAttr(objFactory,"base_rec", tableName));
				sourcefield.getFIELDATTRIBUTE().add(getSourceFieldAttr(objFactory,"base_fld_tpe", cBean.getColumnType().toLowerCase()));
				source.getSOURCEFIELD().add(sourcefield);
				// Each column name is followed by a comma; the comma after the last column is
				// consumed by the row separator literal appended below.
				sqlQuery.append(cBean.getColumnName()+",");
				}
			// The extra ROWSP field matches the quoted row separator selected as the last value,
			// so the fields and the selected values stay aligned one to one.
			source.getSOURCEFIELD().add(getSourceField(objFactory,"ROWSP","varchar","100","100","0"));
			sqlQuery.append("'"+rowSeparator+"'");
			sqlQuery.append(" FROM "+schemaName+"."+entityTableBean.getName());
			// Trace: columns A and B, rowSeparator "|", schema S, entity T and insert statement X
			// give SELECT A,B,'|' FROM S.T WHERE  X. The query uses the bare entity name, not the
			// id-suffixed source name.
			sqlQuery.append(" WHERE  " + entityTableBean.getInsertStmt());
			source.setSQLQUERY(sqlQuery.toString());
			//PowerExchange sources are IMS, Sequential and VSAM
			String powerExType=getTypeOfPowerExchangeSource(sourceDbType);
			source.getMETADATAEXTENSION().add(getSourceMetaExtensions(objFactory,"MAP or Table name","Map Name",
					entityTableBean.getName(),"STRING","128",powerExType));

			
			source.getMETADATAEXTENSION().add(getSourceMetaExtensions(objFactory,"Map or Table Prefix",
					"Schema Name",schemaName,"STRING","128",powerExType));
			
			source.getMETADATAEXTENSION().add(getSourceMetaExtensions(objFactory,"Access Method",
					"Access Method",inputAttr.get("informia.pc.pwx.accessMethod"),"STRING","16",powerExType));
			
			// replaceFirst swaps only the first underscore for the schema between dots: entity
			// ABC_DEF in schema S gives ABC.S.DEF, and a name without an underscore is left
			// unchanged. IMS sources carry this value as a 10-character DBD name extension; every
			// other type carries it as a 128-character File Name extension.
			String fileName=entityTableBean.getName().replaceFirst("_","."+schemaName+".");
			//Adding only required meta extensions for PowerExchange Sources as per type
			if(powerExType != null && powerExType.equalsIgnoreCase("IMS"))
				source.getMETADATAEXTENSION().add(getSourceMetaExtensions(objFactory,"DBD name",
						"DBD name",fileName,"STRING","10",powerExType));
			else
				source.getMETADATAEXTENSION().add(getSourceMetaExtensions(objFactory,"File Name",
						"File Name",fileName,"STRING","128",powerExType));
			xmlProject.getSOURCE().add(source);
			count++;
		}
		// After all sources are added, one plan named Plan_Retire_<jobId> is added, with the same
		// millisecond timestamp, as a string, for its last-updated date.
		XmlPlan plan=objFactory.createXmlPlan();
		plan.setLASTUPDATEDDATE(time+"");
		plan.setDESCRIPTION("Plan_Retire_"+jobId);
		plan.setNAME("Plan_Retire_"+jobId);
		xmlProject.getPLAN().add(plan);
		JAXBContext jaxbContext =JAXBContext.newInstance(XmlPdmds.class);
		Marshaller marshaller=jaxbContext.createMarshaller();
		marshaller.marshal(pdmds, xmlStreamWriter );
		xmlStreamWriter.flush();
		} finally {
		service.closeStreamWriter(xmlStreamWriter);
		}
		log.debug("Generated Scope Xml ");
	}
	
	/*
	 * The type of power exchange source is determined on the basis of source type
	 * specified in the property file of archive, e.g. Oracle_SEQ_PWX, Oracle_IMS_PWX, Oracle_VSAM_PWX.
	 * The part between the two underscores is returned
	 */
	String getTypeOfPowerExchangeSource(String sourceType) throws Exception{
		// Splits on underscores and requires exactly three parts, returning the middle one:
		// Oracle_IMS_PWX gives IMS. Oracle alone, or A_B_C_D, throws, and a null type throws a
		// NullPointerException before the length check.
		String[] splited=sourceType.split("_");
		if(splited.length !=3)
			throw new Exception("Unable to find Power Exchange Type from sourceType specified in property file");
		return splited[1];
	}
	
	/**
	 * Builds one PowerExchange metadata extension in which only the description, name, value, data
	 * type, maximum length and domain vary from call to call. The domain is looked up in
	 * typeToDomainName by exact, case-sensitive key, so any type other than IMS, VSAM or SEQ
	 * leaves it null.
	 */
	public XmlSourceMetadataExtension getSourceMetaExtensions(ObjectFactory objFactory,
			String desc,String name, String value,
			String dataType, String length,String PowerExType){
		XmlSourceMetadataExtension sourceMetaExt=objFactory.createXmlSourceMetadataExtension();
		//subelement for PowerExchange sources
		sourceMetaExt.setCOMPONENTVERSION("2000000"); 
		sourceMetaExt.setISREUSABLE("true");
		sourceMetaExt.setISCLIENTEDITABLE("false");
		sourceMetaExt.setISCLIENTVISIBLE("true");
		sourceMetaExt.setISSHAREREAD("true");
		sourceMetaExt.setISSHAREWRITE("true");
		sourceMetaExt.setDESCRIPTION(desc);
		sourceMetaExt.setMAXLENGTH(length);
		sourceMetaExt.setVALUE(value);
		sourceMetaExt.setDATATYPE(dataType);
		//PWX_METADATA_IMS,PWX_METADATA_VSAM,PWX_METADATA_SEQ for power exchange sources
		sourceMetaExt.setDOMAINNAME(typeToDomainName.get(PowerExType));
		sourceMetaExt.setVENDORNAME("Informatica");
		sourceMetaExt.setNAME(name);
		return sourceMetaExt;
	}
	
	/**
	 * Maps the middle part of the source type to its PowerExchange metadata domain. The static
	 * block below fills it once, and any caller can read it.
	 */
	public static final Map<String, String> typeToDomainName = new HashMap<String, String>();


	static {
		typeToDomainName.put("IMS", "PWX_METADATA_IMS");
		typeToDomainName.put("VSAM", "PWX_METADATA_VSAM");
		typeToDomainName.put("SEQ", "PWX_METADATA_SEQ");
	}
	/**
	  * Store the scope information required to generate particular informatica workflows
	  */
	public void generateScopeXml(String mapgenDir,String schemaName,Map<String,List<ColumnBean>> 
								tableColumnMap,List<EntityTableBean> entityTableBeanList) throws Exception {
		// Writes the same <jobId>_scope.xml as the PowerExchange variant, but each entity gets a
		// simpler source: no source group, field attributes or metadata extensions, an empty owner
		// name and upper-case column types. The Oracle default for a missing database type works
		// here because no PowerExchange type is parsed.
		log.debug("Starting Generating Scope Xml ");
		XMLStreamWriter xmlStreamWriter = service.getXMLStreamWriter(mapgenDir+File.separatorChar+jobId 
				+"_"+scopdeXmlName);
		try {
		long time=System.currentTimeMillis();
		com.informatica.ilm.pdmds.xmlmodel.scope.ObjectFactory objFactory=new com.informatica.ilm.pdmds.xmlmodel.
		scope.ObjectFactory();
		XmlPdmds pdmds=objFactory.createXmlPdmds();
		pdmds.setCREATIONDATE(time);
		pdmds.setCONTENTTYPE("ArchiveMapGen");
		pdmds.setCHECKSUM("");
		pdmds.setVERSION(inputAttr.get("version"));
		XmlProject xmlProject=objFactory.createXmlProject();
		xmlProject.setDESCRIPTION(inputAttr.get("informia.pc.foldername"));
		xmlProject.setNAME(inputAttr.get("informia.pc.foldername"));
		xmlProject.setVERSION(inputAttr.get("version"));
		xmlProject.setFOLDERNAME(inputAttr.get("informia.pc.foldername"));
		pdmds.getPROJECT().add(xmlProject);
		String sourceDbType=inputAttr.get("informia.pc.sourceDatabaseType");
		if(sourceDbType==null)
			sourceDbType="Oracle";
		
		for(EntityTableBean entityTableBean : entityTableBeanList){
			String tableName=entityTableBean.getName()+entityTableBean.getIdString();
			XmlSource source=objFactory.createXmlSource();
			source.setNAME(tableName);
			source.setDBDNAME("dbcontrol");
			source.setDESCRIPTION(tableName);
			source.setOWNERNAME("");
			source.setDATABASETYPE(sourceDbType);
			source.setBUSINESSNAME(tableName);
			source.setDATABASESUBTYPE(sourceDbType);
			source.setCRCVALUE("");
			source.setCOMPONENTVERSION("0");
			source.setVERSIONNUMBER("10g");
			// This datetime format matches the fixed format string the control file gives each
			// table and the default of its global DateTime Format String.
			XmlSourceTableAttribute tableAttr=new XmlSourceTableAttribute();
			tableAttr.setNAME("Datetime Format");
			tableAttr.setVALUE("A  26 YYYY-MM-DD-HH24.MI.SS.US");
			source.getTABLEATTRIBUTE().add(tableAttr);
			StringBuffer sqlQuery=new StringBuffer("SELECT ");
			for(ColumnBean cBean : tableColumnMap.get(entityTableBean.getName())){
				// getSourceField copies precision as given, except that a "0" precision takes the
				// length; no integer-type cap applies.
				source.getSOURCEFIELD().add(getSourceField(objFactory,cBean.getColumnName(),
												cBean.getColumnType().toUpperCase(),cBean.getLength()+""
												,cBean.getPrecision()+"",cBean.getScale()+""));
				sqlQuery.append(cBean.getColumnName()+",");
				}
			source.getSOURCEFIELD().add(getSourceField(objFactory,"ROWSP","VARCHAR","100","100","0"));	
			sqlQuery.append("'"+rowSeparator+"'");
			// As in the PowerExchange variant, the query selects every column and then the row
			// separator literal from schema.entity, filtered by the entity's insert statement.
			sqlQuery.append(" FROM "+schemaName+"."+entityTableBean.getName());
			sqlQuery.append(" WHERE  " + entityTableBean.getInsertStmt());
			source.setSQLQUERY(sqlQuery.toString());
			xmlProject.getSOURCE().add(source);
		}
		XmlPlan plan=objFactory.createXmlPlan();
		plan.setLASTUPDATEDDATE(time+"");
		plan.setDESCRIPTION("Plan_Retire_"+jobId);
		plan.setNAME("Plan_Retire_"+jobId);
		xmlProject.getPLAN().add(plan);
		JAXBContext jaxbContext =JAXBContext.newInstance(XmlPdmds.class);
		Marshaller marshaller=jaxbContext.createMarshaller();
		marshaller.marshal(pdmds, xmlStreamWriter );
		xmlStreamWriter.flush();
		} finally {
		service.closeStreamWriter(xmlStreamWriter);
		}
		log.debug("Generated Scope Xml ");
	}
	
	/**
	 * Runs MappingGenerator with mapgenDir as both input and output directory on this job's scope
	 * and control files, so both must already exist there. It returns the workflow names reported
	 * by the result set, and the final true flag is passed through unchanged.
	 */
	public Set<String> getWorkFlows(String mapgenDir) throws Exception{
		MappingGenerator generator = new MappingGenerator();
		MapgenResultSet mapGenRs = generator.create(mapgenDir, mapgenDir,  jobId +"_"+scopdeXmlName
				, jobId +"_"+controlXmlName, true);
		Set<String> workFlowSet = mapGenRs.getGeneratedWorkflows();
		return workFlowSet;
	}
	public Map<String, String> getInputAttr() {
		return inputAttr;
	}
	/**
	 * Must be called before any generate method. The map is kept by reference, so later changes
	 * the caller makes to it are seen here.
	 */
	public void setInputAttr(Map<String, String> inputAttr) {
		this.inputAttr = inputAttr;
	}
	
	/**
	 * Pairs a name and a value into an assignment parameter, with no checks on either.
	 */
	public XmlAssignmentParameter getControlXmlAssignmentParameter(ObjectFactory objFactory
					,String name, String value){
		XmlAssignmentParameter assignmentParameter=objFactory.createXmlAssignmentParameter();
		assignmentParameter.setNAME(name);
		assignmentParameter.setVALUE(value);
		return assignmentParameter;
	}
	
	/**
	 * A precision of "0" is replaced by the length, then precision and scale are parsed as
	 * integers, so non-numeric text throws NumberFormatException. For NUM8, NUM16, NUM32 and NUM64
	 * types with scale 0, precision is capped at 19: num64 with precision 25 becomes 19, while
	 * precision 0 and length 8 keeps 8. The type is stored in the caller's case; the upper-case
	 * copy is used only for the check.
	 */
	public XmlSourceField getSourceFieldForPWX(ObjectFactory objectFactory,String name,String type,
			String length,String precision,String scale){
		XmlSourceField sourcefield = objectFactory.createXmlSourceField();
		//in case, precision in not correctly specified but length is specified, then length becomes precision also
		if(precision != null && precision.trim().equalsIgnoreCase("0"))
			precision=length;
		int precInt=Integer.parseInt(precision);
		int scaleInt=Integer.parseInt(scale);
		//max precision of integer types without scale is restricted to 19
		String datatype=type.toUpperCase();
		if(datatype != null && (datatype.startsWith("NUM8")
						|| datatype.startsWith("NUM16")
						|| datatype.startsWith("NUM32")
						|| datatype.startsWith("NUM64"))
			&& scaleInt == 0 && precInt > 19)
			precInt=19;
		sourcefield.setNAME(name);
		sourcefield.setDESCRIPTION(name);
		sourcefield.setBUSINESSNAME(name);
		sourcefield.setDATATYPE(type);
		sourcefield.setLENGTH(length);
		sourcefield.setSCALE(scale);
		sourcefield.setPRECISION(precInt+"");
		// Physical length and physical offset both take the length value.
		sourcefield.setPHYSICALLENGTH(length);
		sourcefield.setPHYSICALOFFSET(length);
		sourcefield.setHIDDEN("NO");
		sourcefield.setNULLABLE("YES");
		sourcefield.setLEVEL("0");
		return sourcefield;
	}
	/**
	 * Works like getSourceFieldForPWX but without parsing: precision and scale stay strings, so no
	 * cap is applied and non-numeric values pass through. For the ROWSP field, length 100 and
	 * precision 100 stay as given.
	 */
	public XmlSourceField getSourceField(ObjectFactory objectFactory,String name,String type,
			String length,String precision,String scale){
		XmlSourceField sourcefield = objectFactory.createXmlSourceField();
		//in case, precision in not correctly specified but length is specified, then length becomes precision also
		if(precision != null && precision.trim().equalsIgnoreCase("0"))
			precision=length;
		sourcefield.setNAME(name);
		sourcefield.setDESCRIPTION(name);
		sourcefield.setBUSINESSNAME(name);
		sourcefield.setDATATYPE(type);
		sourcefield.setLENGTH(length);
		sourcefield.setSCALE(scale);
		sourcefield.setPRECISION(precision+"");
		sourcefield.setPHYSICALLENGTH(length);
		sourcefield.setPHYSICALOFFSET(length);
		sourcefield.setHIDDEN("NO");
		sourcefield.setNULLABLE("YES");
		sourcefield.setLEVEL("0");
		return sourcefield;
	}
	//Source Field Attribute has just name and value in it
	public XmlSourceFieldAttribute getSourceFieldAttr(ObjectFactory objectFactory,String name,String value){
		XmlSourceFieldAttribute sourceFieldAttr = objectFactory.createXmlSourceFieldAttribute();
		sourceFieldAttr.setNAME(name);
		sourceFieldAttr.setVALUE(value);
		return sourceFieldAttr;
	}
	
	 /* Form the Control.XML element in case of PowerCenter Flow. These are meant to be set
	  * dynamically and these vary for each entity
	  */
		void getUpdatedGlobalControlElement(ObjectFactory objFactory,XmlControlGlobal globalControl
				,String mapGenDir,DefinitionBean definitionBean,Map<String,List<ColumnBean>> tableColumnMap
				,List<EntityTableBean> entityTableBeanList){
			
			// Appends attributes in a fixed order. Connection and repository settings are written
			// only when their key is present; from Treat source rows as onward, each session
			// setting is always written and falls back to a fixed default. For example, a missing
			// informia.pc.tablesperworkflow yields Tables Per Workflow 20. Only null is tested, so
			// a key with an empty value is still written.
			if(inputAttr.get("DomainName") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory,"Domain Name",
												inputAttr.get("DomainName"),false));
			}
			if(inputAttr.get("DomainHost") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory,"Domain Host",
												inputAttr.get("DomainHost"),false));
			}
			
			if(inputAttr.get("DomainPort") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory,"Domain Port",
												inputAttr.get("DomainPort"),false));
			}
			
			if(inputAttr.get("PCRSName") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory,"PC Repository Name",
												inputAttr.get("PCRSName"),false));
			}
			
			if(inputAttr.get("informia.pc.codepage") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory,"PC Repository Codepage",
												inputAttr.get("informia.pc.codepage"),false));
			}
			
			if(inputAttr.get("UserName") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory,"PC Repository User Name",
												inputAttr.get("UserName"),false));
			}
			
			if(inputAttr.get("Password") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory,"PC Repository Password",
												inputAttr.get("Password"),false));
			}
			
			if(inputAttr.get("UserNameSpace") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory,"Security Domain",
												inputAttr.get("UserNameSpace"),false));
			}
			
			if(inputAttr.get("informia.pc.repdbtype") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"PC Repository Database Type"
										,inputAttr.get("informia.pc.repdbtype"),false));
			}
			
			if(inputAttr.get("PCISName") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"PC Integration Service"
										,inputAttr.get("PCISName"),false));
			}
			
			if(inputAttr.get("informia.pc.foldername") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"PC Folder"
										,inputAttr.get("informia.pc.foldername"),false));
			}
			
			//PowerCenter version
			if(inputAttr.get("version") != null){
				// The input value only decides whether PC Version appears; the value written is
				// always 9.5.
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"PC Version"
										,"9.5",false));
			}
			
			// INFA_HOME supplies both the server path and the client path attribute.
			if(inputAttr.get("INFA_HOME") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"Infa Server Path"
										,inputAttr.get("INFA_HOME"),false));
			}
			
			if(inputAttr.get("INFA_HOME") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"Infa Client Path"
										,inputAttr.get("INFA_HOME"),false));
			}
			
			// Both cache directories point at the MapGen directory itself, and both are always
			// written.
			globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
					,"PMREP Cache Dir"
					,mapGenDir,false));
			
			globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
					,"Cache Directory"
					,mapGenDir,false));
			
			if(inputAttr.get("informia.pc.treatsourcerowas") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"Treat source rows as"
										,inputAttr.get("informia.pc.treatsourcerowas"),false));
			}else{
				//By Default Insert should be the value according to PWC Integration Service
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
						,"Treat source rows as"
						,"Insert",false));
			}
			
			//tables per workflow
			if(inputAttr.get("informia.pc.tablesperworkflow") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"Tables Per Workflow"
										,inputAttr.get("informia.pc.tablesperworkflow"),false));
			}else{
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
						,"Tables Per Workflow"
						,"20",false));
			}
			
			//informia.pc.recoverystrategy
			if(inputAttr.get("informia.pc.recoverystrategy") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"Recovery Strategy"
										,inputAttr.get("informia.pc.recoverystrategy"),false));
			}else{
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
						,"Recovery Strategy"
						,"Restart task",false));
			}
			
			//informia.pc.committype
			if(inputAttr.get("informia.pc.committype") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"Commit Type"
										,inputAttr.get("informia.pc.committype"),false));
			}else{
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
						,"Commit Type"
						,"Target",false));
			}
			
			//Truncate Trgt Tables 
			if(inputAttr.get("informia.pc.truncatetargettables") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"Truncate Trgt Tables"
										,inputAttr.get("informia.pc.truncatetargettables"),false));
			}else{
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
						,"Truncate Trgt Tables"
						,"True",false));
			}
			
			//Use RowID
			if(inputAttr.get("informia.pc.userowid") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"Use RowID"
										,inputAttr.get("informia.pc.userowid"),false));
			}else{
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
						,"Use RowID"
						,"False",false));
			}
			
			//UpdateStrategy
			if(inputAttr.get("informia.pc.updatestrategy") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"Update Strategy"
										,inputAttr.get("informia.pc.updatestrategy"),false));
			}else{
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
						,"Update Strategy"
						,"Update as Update",false));
			}
			
			//Disable Constraints
			if(inputAttr.get("informia.pc.disableconstraints") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"Disable Constraints"
										,inputAttr.get("informia.pc.disableconstraints"),false));
			}else{
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
						,"Disable Constraints"
						,"False",false));
			}
			
			//DateTime Format String
			if(inputAttr.get("informia.pc.datatimeformatstring") != null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"DateTime Format String"
										,inputAttr.get("informia.pc.datatimeformatstring"),false));
			}else{
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
						,"DateTime Format String"
						,"A  26 YYYY-MM-DD-HH24.MI.SS.US",false));
			}
			
			//Commit Interval
			if(inputAttr.get("informia.pc.commitinterval")!=null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"Commit Interval"
										,inputAttr.get("informia.pc.commitinterval"),false));
			}else{
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
						,"Commit Interval"
						,"10000",false));
			}
			
			//Inplace Batch Update
			if(inputAttr.get("informia.pc.inplacebatchupdate")!=null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"Inplace Batch Update"
										,inputAttr.get("informia.pc.inplacebatchupdate"),false));
			}else{
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
						,"Inplace Batch Update"
						,"False",false));
			}
			
			//Rollback Transactions on Errors
			if(inputAttr.get("informia.pc.rollbacktransactions")!=null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"Rollback Transactions on Errors"
										,inputAttr.get("informia.pc.rollbacktransactions"),false));
			}else{
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
						,"Rollback Transactions on Errors"
						,"True",false));
			}
			
			//Enable high precision
			if(inputAttr.get("informia.pc.enablehighprecision")!=null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"Enable high precision"
										,inputAttr.get("informia.pc.enablehighprecision"),false));
			}else{
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
						,"Enable high precision"
						,"True",false));
			}
			
			//Drop and Create indexes
			if(inputAttr.get("informia.pc.dropandcreateindexes")!=null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"Drop and Create indexes"
										,inputAttr.get("informia.pc.dropandcreateindexes"),false));
			}else{
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
						,"Drop and Create indexes"
						,"False",false));
			}
			
			//SQL Join Type
			if(inputAttr.get("informia.pc.sqljointype")!=null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"SQL Join Type"
										,inputAttr.get("informia.pc.sqljointype"),false));
			}else{
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
						,"SQL Join Type"
						,"EXISTS",false));
			}
			
			//Stop on errors
			if(inputAttr.get("informia.pc.stoponerrors")!=null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"Stop on errors"
										,inputAttr.get("informia.pc.stoponerrors"),false));
			}else{
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
						,"Stop on errors"
						,"0",false));
			}
			
			//Enable HA Recovery
			if(inputAttr.get("informia.pc.enableHArecovery")!=null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"Enable HA Recovery"
										,inputAttr.get("informia.pc.enableHArecovery"),false));
			}else{
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
						,"Enable HA Recovery"
						,"False",false));
			}
			
			//Suspend On Error
			if(inputAttr.get("informia.pc.suspendonerros")!=null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"Suspend On Error"
										,inputAttr.get("informia.pc.suspendonerros"),false));
			}else{
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
						,"Suspend On Error"
						,"False",false));
			}
			
			//Target Load Type
			if(inputAttr.get("informia.pc.targetloadtype")!=null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"Target Load Type"
										,inputAttr.get("informia.pc.targetloadtype"),false));
			}else{
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
						,"Target Load Type"
						,"Normal",false));
			}
			
			//Locale Code
			if(inputAttr.get("informia.pc.localecode")!=null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"Locale Code"
										,inputAttr.get("informia.pc.localecode"),false));
			}else{
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
						,"Locale Code"
						,"en_US",false));
			}
			
			//Masking Type
			if(inputAttr.get("informia.pc.maskingtype")!=null){
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
										,"Masking Type"
										,inputAttr.get("informia.pc.maskingtype"),false));
			}else{
				globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
						,"Masking Type"
						,"Instream",false));
			}
			//APPS_USERNAME 
			globalControl.getATTRIBUTE().add(getAttributeElement(objFactory
					,"Source Owner Name"
					,definitionBean.getSourceRepositoryAttribute("APPS_USERNAME").getAttributeValue(),false));
			
			
			//setting source db element
			String sourceDbType=inputAttr.get("informia.pc.sourceDatabaseType");
			// The source connection takes its type from the same property as the scope sources,
			// defaulting to Oracle. The target is always a flat file whose value is the
			// destination REP_DIRECTORY attribute.
			if(sourceDbType == null)
				sourceDbType="Oracle";
			XmlConnection source = objFactory.createXmlConnection();
			source.setDATABASESUBTYPE(sourceDbType);
			source.setDATABASETYPE(sourceDbType);
			// The definition's source repository id is resolved through the DAO, and the
			// repository name becomes the connection value.
			DataRepositoryDefBean sourceRepBean=dataRepDAOObj.getRepositoryDetails(definitionBean.getSourceRepositoryId());
			source.setVALUE(sourceRepBean.getRepositoryName());
			source.setTYPE("Name");
			source.setCONTEXT("Source");
			//setting destination db element
			XmlConnection target = objFactory.createXmlConnection();
			target.setDATABASESUBTYPE("Flat File");
			target.setDATABASETYPE("Flat File");
			target.setVALUE(definitionBean.getDestinationRepositoryAttribute("REP_DIRECTORY").getAttributeValue());
			target.setTYPE("Name");
			target.setCONTEXT("Target");
			
			// The same two connection objects are added here and to every source-control block
			// below, so any change made to them shows up everywhere they are referenced.
			globalControl.getCONNECTION().add(source);
			globalControl.getCONNECTION().add(target);
			
			XmlControlDBD dbControl = objFactory.createXmlControlDBD();
			// The name dbcontrol must match the DBDNAME given to each scope source.
			dbControl.setNAME("dbcontrol");
			
			// Adds one source-control block per entity, named exactly like the matching scope
			// source, the entity name plus its id string. Its row separator is a fixed newline,
			// independent of the rowSeparator field, while the column delimiter is the
			// columnSeparator field.
			for(EntityTableBean entityTableBean : entityTableBeanList){
				String tableName=entityTableBean.getName()+entityTableBean.getIdString();
				XmlControlSource sourceControl=objFactory.createXmlControlSource();
				sourceControl.setNAME(tableName);
				dbControl.getSOURCECONTROL().add(sourceControl);
				
				//Row Separater
				sourceControl.getATTRIBUTE().add(getAttributeElement(objFactory,"Row Separator","\n",false));
				//datetime format
				sourceControl.getATTRIBUTE().add(getAttributeElement(objFactory,"Datetime format string"
																								,"A  26 YYYY-MM-DD-HH24.MI.SS.US",false));
				//Column Delimiter
				sourceControl.getATTRIBUTE().add(getAttributeElement(objFactory,"Column Delimiter",columnSeparator,false));
				//Truncate Target Table
				sourceControl.getATTRIBUTE().add(getAttributeElement(objFactory,"Truncate Trgt Tables","True",false));
				// Target file names take the form
				// <jobId>_<idString>_<metaTableId>__<yyyyMMdd>.bcp, with two underscores before
				// the date. getCurrentTimeStampString looks the job up again for every entity.
				String fileName = jobId +"_"+entityTableBean.getIdString()+"_"+entityTableBean.getMetaTableId()+"_"+"_"+
				getCurrentTimeStampString(jobId)+".bcp";
				sourceControl.getATTRIBUTE().add(getAttributeElement(objFactory,"Target Connection File Name",
						fileName,false));
				//Target Load Tape
				sourceControl.getATTRIBUTE().add(getAttributeElement(objFactory,"Target Load Type","Normal",false));
				//Setting connection
					sourceControl.getCONNECTION().add(source);
					sourceControl.getCONNECTION().add(target);
			}
			globalControl.getDBDCONTROL().add(dbControl);
		}
		
		/**
		 * Fetches a JobDAO from the bean factory for the platform of repository id 0, reads the
		 * job's creation date and formats it as yyyyMMdd, eight digits with no separators. The
		 * jobId parameter shadows the field of the same name.
		 */
		public String getCurrentTimeStampString(int jobId){
			JobDAO jobDAO = (JobDAO)AMBeanFactory.get("jobDao",dataRepDAOObj.getPlatformIdOfRepository(0));
			JobBean jobBean=jobDAO.getJobDetails(jobId);
			Date date=jobBean.getCreationDate();
			// SimpleDateFormat uses the default locale and time zone, so the day written follows
			// the server's time zone.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
			simpleDateFormat.applyPattern("yyyyMMdd");
			String dateString = simpleDateFormat.format(date);
			return dateString;
		}
		
		/**
		 * Wraps a name and a value as a control attribute, with the flag written as the string
		 * "true" or "false". Every call in this class passes false.
		 */
		static XmlControlAttribute getAttributeElement(ObjectFactory objFactory,String name,
				String value,boolean isEncrypted){
			XmlControlAttribute controlAtt=objFactory.createXmlControlAttribute();
			if(isEncrypted)
				controlAtt.setISENCRYPTED("true");
			else
				controlAtt.setISENCRYPTED("false");
			controlAtt.setNAME(name);
			controlAtt.setVALUE(value);
			return controlAtt;
	}
		

}
