/*
 * Checks, for restore runs only, whether any key value staged for restore already exists in the
 * destination history table, and fails the step if one does. executeStep confirms the process is
 * one of three restore kinds and opens templates for the destination apps repository and the
 * source staging repository. It resolves the interim table name and picks a key column and bind
 * type for one of four table names. execSQL reads the distinct staged keys and counts each one in
 * the destination table; a true result makes executeStep throw DuplicateException. Both templates
 * are closed in the finally block.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.JdbcTemplateFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;

public class DeltekRstDuplicatesDAOImpl extends EntityStepDAOImpl implements InformiaArchiveConstants
{
	public void executeStep(int jobId, int jobStepId, DefinitionBean definitionBean, EntityStepBean entityStepBean, List<EntityParamBean> entityParams) throws Exception
	{
		// Only applies to restore processes
		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO",getHomePlatformId());
		String processName = archiveDefnDAO.getProcessName(definitionBean.getId());
		// The match ignores case, so "job_restore" also qualifies; any other name, including null,
		// returns before a template is opened, so there is nothing to close.
		if(!("JOB_RESTORE".equalsIgnoreCase(processName) || "TXN_RESTORE".equalsIgnoreCase(processName) || "FULL_RESTORE".equalsIgnoreCase(processName) ) )
		{
			return; 
		}
		// Declared outside the try so the finally block can close whichever template was acquired
		// before a failure.
		JdbcTemplate destJdbcTemplate = null;
		JdbcTemplate stagingJdbcTemplate = null;
		
		try
		{

			ArchiveMetadataDAOImpl archiveMetadataDAOImpl = (ArchiveMetadataDAOImpl) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
		    int sourceRepId = definitionBean.getSourceRepositoryId(); 
		    int destRepId = definitionBean.getDestinationRepositoryId(); 
		    int destPlatformId = definitionBean.getDestinationPlatformId(); 		  
		    DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO",destPlatformId);
			// Keys are counted through the destination repository's template, while the interim
			// table is read through the source repository's staging template.
			destJdbcTemplate = getJdbcTemplateForApps(destRepId, jobId);
		    stagingJdbcTemplate = getJdbcTemplateForStaging(sourceRepId, jobId);  
		 // Entity table being processed
			int entityTableId = entityStepBean.getEntityTableId();
			int interimId = entityStepBean.getInterimId();
			String interimName = archiveMetadataDAOImpl.getInterimTableName(interimId);
			definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
			String parallelEntityRun = null;
			// PARALLEL_ENTITY_RUN is optional; when it is absent the value stays null, and the
			// next check treats that the same as Y.
			if(definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")!=null)
			parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
			
			// Example: a missing attribute, or a value of "y", appends the job id to the interim
			// name; "N" leaves the name unchanged.
			if ("Y".equalsIgnoreCase(parallelEntityRun) || (parallelEntityRun==null) ){
				interimName = archiveMetadataDAOImpl.appendJobIdtoInterim(jobId, interimName.trim(), null);
			}
		  // Entity Table identified
		    EntityTableBean entityTableBean = archiveMetadataDAOImpl.getEntityTableDetails(entityTableId);
			String tableName = entityTableBean.getName();
			// APPS_USERNAME must be present; it is dereferenced directly and used as the schema
			// for the existence and emptiness checks.
			String destSchemaName = definitionBean.getDestinationRepositoryAttribute("APPS_USERNAME").getAttributeValue();
			
		
		
		
			// Only these four table names are checked, after trimming and ignoring case; any other
			// entity table falls through and the step completes without querying.
			if(tableName.trim().equalsIgnoreCase("VCHR_HDR_HS"))
			{
				// NUMBER makes execSQL bind each staged key as a BigDecimal.
				if(execSQL( dbUtilsDAO, tableName, destSchemaName,destJdbcTemplate,stagingJdbcTemplate,"VCHR_NO",interimName,"NUMBER"))
					throw new DuplicateException("There are duplicates");
			}
			else if(tableName.trim().equalsIgnoreCase("CASH_RECPT_HDR_HS"))
			{
				if(execSQL(dbUtilsDAO, tableName, destSchemaName,destJdbcTemplate,stagingJdbcTemplate,"CASH_RECPT_NO",interimName,"NUMBER"))
					throw new DuplicateException("There are duplicates");
			}
			else if(tableName.trim().equalsIgnoreCase("UNITS_USAGE_HS"))
			{
				// USAGE_DOC_ID is the one string key, so it is bound with setString rather than as
				// a BigDecimal.
				if(execSQL(dbUtilsDAO, tableName, destSchemaName,destJdbcTemplate,stagingJdbcTemplate,"USAGE_DOC_ID",interimName,"VARCHAR"))
					throw new DuplicateException("There are duplicates");
			}
			else if(tableName.trim().equalsIgnoreCase("JE_HDR_HS"))
			{
				if(execSQL(dbUtilsDAO, tableName, destSchemaName,destJdbcTemplate,stagingJdbcTemplate,"JE_NO",interimName,"NUMBER"))
					throw new DuplicateException("There are duplicates");
			}
		}
		finally
    	{
    		// Runs whether or not a DuplicateException or SQL error was thrown; each template is
    		// closed only if it was actually obtained.
    		if( stagingJdbcTemplate != null )
    			JdbcTemplateFactory.closeJdbcTemplate(stagingJdbcTemplate);
    		if( destJdbcTemplate != null )
    			JdbcTemplateFactory.closeJdbcTemplate(destJdbcTemplate);
    	}
	}
	
	/**
	 * Returns true when at least one distinct key in interimName also occurs in tableName. It
	 * returns false at once when the destination table is missing or empty. Otherwise it runs one
	 * count query per staged key on a single reused prepared statement, and it keeps scanning
	 * after the first hit. Table and column names are concatenated into the SQL text; only the key
	 * value is bound.
	 */
	public boolean execSQL(DBUtilsDAO dbUtilsDAO, String tableName, String destSchemaName,JdbcTemplate destJdbcTemplate,JdbcTemplate stagingJdbcTemplate,String TabCol,String interimName,String colType) throws Exception
	{


		boolean Exists=false;
		// Existence and emptiness are checked within destSchemaName, whereas the count query below
		// names the table without a schema.
		if(!dbUtilsDAO.doesTableExist(tableName, destSchemaName, destJdbcTemplate) || dbUtilsDAO.isTableEmpty(tableName, destSchemaName, destJdbcTemplate))
		{
			return Exists;
		}
		
		
		
		
		String qryStage=null;
		String qryTarget=null;
		Connection stageConnection =null;		
		Connection targetConnection =null;		
		PreparedStatement stageStmt =null;		
		PreparedStatement targetStmt =null;		
		ResultSet stageRslt =null;
		ResultSet destRslt =null;
		/*-------------KEY check--------------------*/
		
     	qryStage = "SELECT DISTINCT "+TabCol+" FROM "+interimName;
     			
     	// A single placeholder is executed once per distinct staged key, so 500 distinct keys mean
     	// 500 count queries on the destination.
     	qryTarget = "SELECT COUNT(1) FROM "+tableName+ " WHERE "+TabCol+" = ? ";		
		try
		{					
			// Connections are taken straight from each template's data source and are closed in
			// the finally block, separately from the templates.
			stageConnection = stagingJdbcTemplate.getDataSource().getConnection();
			targetConnection = destJdbcTemplate.getDataSource().getConnection();
			stageStmt = stageConnection.prepareStatement(qryStage);
			targetStmt = targetConnection.prepareStatement(qryTarget);

			stageRslt = stageStmt.executeQuery();
		while(stageRslt.next())
		{
			// colType is matched after trimming and ignoring case; the callers in this class pass
			// only NUMBER or VARCHAR.
			if(colType.trim().equalsIgnoreCase("NUMBER"))
			{
				targetStmt.setBigDecimal(1, stageRslt.getBigDecimal(1));	
			}
			else if(colType.trim().equalsIgnoreCase("VARCHAR"))
			{
				targetStmt.setString(1, stageRslt.getString(1));	
			}
			
			 // Each execution yields one count row; a count above zero sets the flag, and nothing
			 // resets it, so one match anywhere makes the result true.
			 destRslt = targetStmt.executeQuery();
			 while (destRslt.next()){
			  if (destRslt.getInt(1) > 0) {
				  Exists =  true;
			  }
			  }
			 // Clears the bound key before the next staged value is set.
			 targetStmt.clearParameters();
		
		}
		}
		finally
		{
			// Closing happens in reverse order of opening; each close is wrapped separately, so a
			// failure closing one resource does not skip the rest or replace an exception from the
			// try.
			try { if (stageRslt != null) stageRslt.close(); } catch (SQLException e) { }
			try { if (destRslt != null) destRslt.close(); } catch (SQLException e) { }
			try { if (targetStmt != null) targetStmt.close(); } catch (SQLException e) { }
			try { if (stageStmt != null) stageStmt.close(); } catch (SQLException e) { }
			try { if (targetConnection != null) targetConnection.close(); } catch (SQLException e) { }
			try { if (stageConnection != null) stageConnection.close(); } catch (SQLException e) { }
		}
		
		/*-------------KEY check End --------------------*/
		
		return Exists;
		
	}
	
	/**
	 * A non-static inner class, so it is created from within executeStep. The one-argument
	 * constructor keeps the text both as the message and in mistake, while the no-argument form
	 * sets only mistake to "UnKnown".
	 */
	class DuplicateException extends Exception
	{
		private static final long serialVersionUID = 3068293746868074263L;
		String mistake;
		public DuplicateException() {mistake = "UnKnown";}
		public DuplicateException(String err)
		{
			super(err);     // call super class constructor
			mistake = err;  // save message
		}
		/**
		 * Returns the stored text, which for the one-argument constructor equals getMessage().
		 */
		public String getError()
		{
			return mistake;
		}
	}

	
	/**
	 * Runs executeStep once on its own. It loads bean definitions from an XML file into
	 * AMBeanFactory, then builds by hand a definition with one staging and one apps attribute, an
	 * entity step and one parameter. No PARALLEL_ENTITY_RUN attribute is set, so the interim name
	 * gets job id 1688 appended.
	 */
	public static void main(String[] args) throws Exception
	{
		DeltekRstDuplicatesDAOImpl cp = new DeltekRstDuplicatesDAOImpl();
		Resource resource = new FileSystemResource(new File("C:\\Documents and Settings\\testuser\\informia\\archiveForTest.xml"));
		XmlBeanFactory factory = new XmlBeanFactory(resource);
		AMBeanFactory.setBeanFactory(factory);
		DefinitionBean df = new DefinitionBean();
		df.setId(1277);
		df.setProcessId(6);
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
		Map<String, RepositoryAttributeBean> sourceRepositoryAttributesMap = new HashMap<String, RepositoryAttributeBean>();
		sourceRepositoryAttributesMap.put(repositoryAttributeBean.getAttributeName(), repositoryAttributeBean);
		df.setSourceRepositoryAttributes(sourceRepositoryAttributesMap);
		
		RepositoryAttributeBean repositoryAttributeBean1 = new RepositoryAttributeBean();
		repositoryAttributeBean1.setAttributeId(6);
		repositoryAttributeBean1.setAttributeValueId(602);
		repositoryAttributeBean1.setAttributeName("APPS_USERNAME");
		repositoryAttributeBean1.setAttributeValue("AMHIST");
		repositoryAttributeBean1.setAttributeDataType("C");
		Map<String, RepositoryAttributeBean> destinationRepositoryAttributes = new HashMap<String, RepositoryAttributeBean>();
		destinationRepositoryAttributes.put(repositoryAttributeBean1.getAttributeName(), repositoryAttributeBean1);
		df.setDestinationRepositoryAttributes(destinationRepositoryAttributes);

		EntityStepBean esb = new EntityStepBean();
		esb.setEntityTableId(3801397);
		esb.setEntityId(971);
		esb.setInterimId(106);
		
		EntityParamBean arg = new EntityParamBean();
arg.setMandatoryFlag("Y");
arg.setEntityParamId(10673);
arg.setParamDisplayValue("Yes");
arg.setParamDataType("Varchar");
arg.setParamName("P_DELETE");
arg.setParamValue("Y");
		List<EntityParamBean> epb = new ArrayList<EntityParamBean>();
		epb.add(arg);
		
		cp.executeStep(1688, 11444, df, esb, epb);
		
	
	}	
	
	
}
