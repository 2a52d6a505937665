/*
 * Runs an index-columns import job step. It refuses to start while any other import job is neither
 * completed nor terminated, then validates the file given in args and updates the index column
 * metadata for a product family version. It logs progress to the job step log, and any failure is
 * printed and rethrown as a new Exception carrying only the message.
 */
package com.vallaza.archive.services.impl;

import com.vallaza.archive.dao.IndexColumnsDAO;
import com.vallaza.archive.dao.impl.IndexColumnsDAOImpl;
import com.vallaza.dao.JobDAO;
import com.vallaza.domain.impl.DbDataRepositoryBean;
import com.vallaza.domain.impl.JobBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.services.Service;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImportIndexColumnsSeviceImpl implements Service {

	/**
	 * Defaults to platform 1 until setAMHome supplies the home repository's platform.
	 */
	private int homePlatformId = 1;
	private static final Log logger = LogFactory.getLog(ImportIndexColumnsSeviceImpl.class);
	
	@Override
	public void execute(Integer jobId, Integer jobStepId, Map<String, Object> args) throws Exception {
		
		try {
			logger.info("-----------Import Of Index Columns Start----------");
			JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao",getHomePlatformId());
			List<JobBean> jobsList = jobDAO.getJobsOtherThanCompletedAndTerminated(Integer.parseInt("3048"));
			// With only this job unfinished the list has one entry and passes; otherwise the other
			// job ids are joined and the trailing separator is cut, so other jobs 7 and 9 give the
			// text 7, 9.
			if(jobsList.size() > 1) {
				String jobInformation = "";
				for (JobBean jobBean : jobsList) {
					if(jobBean.getJobId() != jobId.intValue())
					jobInformation = jobInformation + jobBean.getJobId() + ", ";
				}
				if(!jobInformation.equals("")) {
					jobInformation = jobInformation.substring(0, jobInformation.lastIndexOf(", "));
					throw new Exception("Already scheduled import job(s) " + jobInformation +" are either in Running or Error status, you can only run one import job at a time");
				}
			}
			
			// ProductFamilyVersionId must be an Integer, because a missing value fails at intValue
			// below.
			Integer productFamilyVersionId = (Integer) args.get("ProductFamilyVersionId");
			String importFileAbsolutePath = (String)args.get("IndexImportFileAbsolutePath");
			IndexColumnsDAO indexColumnsDAO = (IndexColumnsDAOImpl) AMBeanFactory.get("indexColumnsDAO");
			JobBean jobBean = jobDAO.getJobDetails(jobId);
			int definitionId = jobBean.getDefinitionId();
			// The working file is named after the definition under the tmp folder of the main
			// path; for example definition 42 gives tmp/42.csv.
			File importFile = new File(AMBeanFactory.mainPath + "tmp" + File.separator + definitionId + ".csv");
			jobDAO.insertJobStepLog(jobStepId,"Validating and updating the imported file start");
			indexColumnsDAO.validateImportFileAndUpdateIndexColumns(productFamilyVersionId.intValue(), importFileAbsolutePath, importFile);
			jobDAO.insertJobStepLog(jobStepId,"Saved index columns metadata");
			logger.info("-----------Import Of Index Columns End----------");
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
		
	}
	@Override
	public void setAMHome(DbDataRepositoryBean homeBean) {
		this.setHomePlatformId(homeBean.getPlatformId());
	}

	
	public void setHomePlatformId(int homePlatformId) {
		this.homePlatformId = homePlatformId;
	}

	public int getHomePlatformId() {
		return homePlatformId;
	}

}
