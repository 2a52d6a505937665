/*
 * Exports index-column metadata for one product family version as a CSV and saves it as a job-step
 * report in the home database. execute reads the version id and name from args and builds a temp
 * file path from the job's definition id. It then has the index-columns DAO produce the CSV bytes,
 * adds a report entry, and stores the bytes under the same report name. setAMHome records the home
 * platform id.
 */
package com.vallaza.archive.services.impl;

import com.vallaza.archive.dao.IndexColumnsDAO;
import com.vallaza.archive.dao.impl.ArchiveReportsDAOImpl;
import com.vallaza.archive.dao.impl.IndexColumnsDAOImpl;
import com.vallaza.dao.JobDAO;
import com.vallaza.domain.impl.DbDataRepositoryBean;
import com.vallaza.domain.impl.JobBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.services.Service;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @purpose this service is used to export the index columns.
 */
public class ExportIndexColumnsSeviceImpl implements Service {

	/**
	 * Stays 1 until setAMHome copies the home bean's platform id; execute does not read it.
	 */
	private int homePlatformId = 1;
	/** Log. */
	private static final Log logger = LogFactory.getLog(ExportIndexColumnsSeviceImpl.class);
	
	@Override
	public void execute(Integer jobId, Integer jobStepId, Map<String, Object> args)	throws Exception {
		try{
			logger.info("-----------Export Of Index Columns Start----------");
			// A missing key yields null; a value of another type throws ClassCastException, which
			// the catch below replaces.
			Integer productFamilyVersionId = (Integer)args.get("ProductFamilyVersionId");
			String productFamilyVersionName=(String) args.get("ProductFamilyVersionName");
	        JobDAO jobDAO = (JobDAO)AMBeanFactory.get("jobDao");
	        JobBean jobBean = jobDAO.getJobDetails(jobId);
		    final int definitionId = jobBean.getDefinitionId();
		    // For definition 42 this gives mainPath + "tmp" + separator + "42.csv"; mainPath is
		    // joined as-is, so its own trailing separator decides the directory.
		    File exportFile = new File(AMBeanFactory.mainPath+"tmp"+File.separator+definitionId+".csv");
	        jobDAO.insertJobStepLog(jobStepId, "Validating and updating the imported file start");
			if (logger.isDebugEnabled()) logger.debug("********Inserting Index Columns CSV File Start**********");
			jobDAO.insertJobStepLog(jobStepId, "Generating index columns metadata");
			if (logger.isDebugEnabled()) 
				logger.debug("********Inserting Index Columns CSV File End**********");
			// Get the handle to the Reports data access object.
			ArchiveReportsDAOImpl  archiveReportsDAOImpl = (ArchiveReportsDAOImpl)AMBeanFactory.get("archiveReportsDAO");
			IndexColumnsDAO indexColumnsDAO = (IndexColumnsDAOImpl)AMBeanFactory.get("indexColumnsDAO");
			
			  //generate the index columns CSV and store it in home db
			byte[] csvByteArray = indexColumnsDAO.generateExportColumnsMetaData(productFamilyVersionId,productFamilyVersionName,exportFile);
			// The report entry is inserted before its bytes are stored, and both calls use the
			// name "Index Columns".
			archiveReportsDAOImpl.insertJobStepReport(jobId, jobStepId, "Index Columns");
			archiveReportsDAOImpl.storeFileToHomeDB(jobStepId, "Index Columns", csvByteArray);
			if (logger.isDebugEnabled()) logger.debug("********Index Columns CSV File Saved**********");
			jobDAO.insertJobStepLog(jobStepId, "Saved index columns metadata");
			logger.info("-----------Export Of Index Columns End----------");
		}catch (Exception e) {
			// Any failure is printed here, then rethrown as a new exception that does not carry
			// the original as its cause.
			e.printStackTrace();
			throw new Exception("Error While Export of index columns end");
		}

	}
	@Override
	public void setAMHome(DbDataRepositoryBean homeBean) {
		setHomePlatformId(homeBean.getPlatformId());
	}

    public void setHomePlatformId(int homePlatformId) 
    {
        this.homePlatformId = homePlatformId;
    }
    
    public int getHomePlatformId() 
    {
        return homePlatformId;
    }
}
