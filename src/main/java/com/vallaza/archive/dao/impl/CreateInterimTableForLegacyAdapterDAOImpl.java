/*
 * Handles the interim-table step for a legacy adapter, where the interim table must already exist
 * in the staging schema. The metadata and DB utility DAOs are looked up from AMBeanFactory by the
 * source platform id, and a staging JdbcTemplate is taken for the job. An existing table is purged
 * and reused. A missing table causes a CREATE TABLE statement to be assembled from the default
 * columns and then the interim columns, and the step fails with an exception whose message carries
 * that statement. The staging template is closed on every path.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.InterimColumnBean;
import com.vallaza.archive.domain.impl.InterimDefaultColumnBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.factory.AMBeanFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;

public class CreateInterimTableForLegacyAdapterDAOImpl extends CreateInterimTableDAOImpl {
	
	public JdbcTemplate getHomeJdbcTemplate() {
		return homeJdbcTemplate;
	}
	public void setHomeJdbcTemplate(JdbcTemplate homeJdbcTemplate) {
		this.homeJdbcTemplate = homeJdbcTemplate;
	}
	
	private static Logger log = Logger.getLogger(CreateInterimTableForLegacyAdapterDAOImpl.class);
	
	@Override
	public void executeStep(int jobId, int jobStepId, DefinitionBean definitionBean, EntityStepBean entityStepBean, List<EntityParamBean> entityParams) throws Exception {
	
		// The interim id selects both the interim table's name and its column lists, and the
		// platform id selects which DAO implementations are returned.
		int interimId = entityStepBean.getInterimId();
		int sourcePlatformId = definitionBean.getSourcePlatformId();
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", sourcePlatformId);
		String interimTableName = archiveMetadataDAO.getInterimTableName(interimId);
		DBUtilsDAO dbUtilsDAO = (DBUtilsDAO)AMBeanFactory.get("dbUtilsDAO",sourcePlatformId);
		String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
		// The template is obtained before the try so that the finally block closes it on every
		// later path, including the deliberate throw.
		JdbcTemplate sourceJdbcTemplate = getPersistedJdbcTemplateForStaging(jobId, definitionBean.getSourceRepositoryId());
		try {
		
		boolean interimTableExists = dbUtilsDAO.doesTableExist(interimTableName, stagingSchemaName, sourceJdbcTemplate); 
	    // When the table exists, its rows are purged and no DDL is built.
	    if(interimTableExists){
	    	dbUtilsDAO.purgeTable(interimTableName, stagingSchemaName, sourceJdbcTemplate);
	    }else{
	    	
	    	int entityId = entityStepBean.getEntityId();
			List<InterimDefaultColumnBean> interimDefaultColumns = archiveMetadataDAO.getDefaultColumns(entityId, interimId);
			List<InterimColumnBean> interimColumns = archiveMetadataDAO.getInterimColumns(interimId);
			definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
			
			// The statement is only assembled for the error message and is never executed here.
			StringBuffer createStatement = new StringBuffer();
			createStatement.append("CREATE TABLE ");
			createStatement.append(interimTableName);
			createStatement.append("(");
			InterimDefaultColumnBean interimDefaultColumnBean = null;
			
			boolean defaultColumnsExist = false;
			// Holds the default column names so that interim columns with the same name are left
			// out below.
			ArrayList<String> tableCols = new ArrayList<String>();
			
			// The first default column is written without a leading comma and each later one is
			// prefixed by one. For example, defaults A NUMBER and B DATE on table T give "CREATE
			// TABLE T(A NUMBER,B DATE".
			if(interimDefaultColumns != null && interimDefaultColumns.size() > 0){
				int i = 0;
				interimDefaultColumnBean = interimDefaultColumns.get(i);
				createStatement.append(interimDefaultColumnBean.getColumnName());
				createStatement.append(" ");
				createStatement.append(interimDefaultColumnBean.getColumnType());
				tableCols.add(interimDefaultColumnBean.getColumnName());
				for (i = 1; i < interimDefaultColumns.size(); i++) {
					createStatement.append(",");
					interimDefaultColumnBean = interimDefaultColumns.get(i);
					createStatement.append(interimDefaultColumnBean.getColumnName());
					tableCols.add(interimDefaultColumnBean.getColumnName());
					createStatement.append(" ");
					createStatement.append(interimDefaultColumnBean.getColumnType());
				}
				// Tells the interim loop whether its first written column needs a separating
				// comma.
				defaultColumnsExist = true;
			}
			if(interimColumns != null && interimColumns.size() > 0){
				int i = 0;
				InterimColumnBean interimColumnBean = null;
				// The first interim column actually written gets a comma only if default columns
				// were written, followed by a space. For example, default A NUMBER with interim
				// columns A and C VARCHAR2(10) skips A and yields "(A NUMBER, C VARCHAR2(10))".
				boolean addedInterimColumn = false;
				for (i = 0; i < interimColumns.size(); i++) {
					interimColumnBean = interimColumns.get(i);
					// Matching uses exact, case-sensitive String equality on the column name.
					if(tableCols.contains(interimColumnBean.getColumnName())){
						log.debug("Skipping column: "+interimColumnBean.getColumnName());
						continue;
					}else{
						if(addedInterimColumn){
							createStatement.append(",");
						}else{
							if(defaultColumnsExist){
								createStatement.append(",");
							}
							addedInterimColumn = true;
							createStatement.append(" ");
						}
						createStatement.append(interimColumnBean.getColumnName());
						createStatement.append(" ");
						createStatement.append(interimColumnBean.getColumnType());
					}
				}
			}
			// With no default and no interim columns, the result is "CREATE TABLE T()".
			createStatement.append(")");
			
			
	    	String errorMessage = "ERROR! Table "+
							interimTableName+
							"   does not exist and create table script for the table is :"+
							createStatement.toString();
	    	throw new Exception(errorMessage); 
	    }
		} finally {
			// Runs whether the purge succeeds, fails, or the missing-table exception is thrown.
			closeJdbcTemplate(sourceJdbcTemplate, definitionBean.getSourceRepositoryId(), jobId);
		}
	}
	
	public JdbcTemplate homeJdbcTemplate;
	
	/**
	 * Reads a Spring XML bean factory from a file and installs it in AMBeanFactory so that bean
	 * lookups resolve outside a container.
	 */
	public static void main(String[] args) {
		String xmlLoc = "D:\\Apache-5.5.25\\apache-tomcat-5.5.25\\webapps\\informia-archive\\WEB-INF\\archiveTest.xml";
		
		Resource resource = new FileSystemResource(new File(xmlLoc));
		XmlBeanFactory factory = new XmlBeanFactory(resource);
		AMBeanFactory.setBeanFactory(factory);
		
		CreateInterimTableForLegacyAdapterDAOImpl createInterimTableForLegacyAdapterDAOImpl = new CreateInterimTableForLegacyAdapterDAOImpl();
		
		DefinitionBean defBean = new DefinitionBean();
		defBean.setSourcePlatformId(20);
		
		
		
	}

}
