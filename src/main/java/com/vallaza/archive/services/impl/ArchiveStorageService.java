/*
 * Moves the files a job left in the destination repository's REP_DIRECTORY to a storage server,
 * giving each the job's retention date. execute reads the DEST_REP_ID argument, looks up that
 * directory and the retention date through DAOs chosen by the home platform, and sends each
 * regular file through DataStoreImpl.storeFile. A file is deleted locally once the server returns
 * a non-trivial result. setAMHome must be called before execute, since the DAO lookups read
 * homeBean.
 */
package com.vallaza.archive.services.impl;

import com.vallaza.aop.AMEngineLogAdvice;
import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveUtilsDAO;
import com.vallaza.archive.storage.impl.DataStoreImpl;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.DbDataRepositoryBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.services.Service;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public  class ArchiveStorageService implements Service ,
												InformiaArchiveConstants{
	private static String DEST_REP_PARAM_NAME = "DEST_REP_ID";
	private DbDataRepositoryBean homeBean;
	private DataStoreImpl dataStore ;
	private static Log log = LogFactory.getLog(ArchiveStorageService.class);
	
	

	public DataStoreImpl getDataStore() {
		return dataStore;
	}

	public void setDataStore(DataStoreImpl dataStore) {
		this.dataStore = dataStore;
	}

	@Override
	public void execute(Integer jobId, Integer jobStepId, Map<String, Object> args) throws Exception {
		
		
		// A new store is made on each run, so one given through setDataStore is replaced here.
		dataStore = new DataStoreImpl();
		dataStore.setHomePlatformId(6);
		// DEST_REP_ID must be present and numeric: a missing key throws NullPointerException and
		// text such as "x" throws NumberFormatException.
		int destRepId = Integer.parseInt( args.get(DEST_REP_PARAM_NAME).toString() );
		
		DataRepositoryDAO dataRepDao = (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO",this.homeBean.getPlatformId());
		String strRepDirectory = dataRepDao.getRepositoryAttributeValue("REP_DIRECTORY", destRepId).getAttributeValue();

		ArchiveUtilsDAO archiveUtilsDAO = (ArchiveUtilsDAO)AMBeanFactory.get("archiveUtilsDAO",this.homeBean.getPlatformId());
		Date retentionDate = archiveUtilsDAO.getRetentionDate(jobId);
		
		File repositoryDirectory = new File(strRepDirectory);
		log.debug("Date "+retentionDate+" Time "+retentionDate.getTime());
		
		if(!repositoryDirectory.exists() || !repositoryDirectory.isDirectory()){
			throw new Exception("The ILM repository directory does not point to a valid directory.");
		}
		else
		{
			File[] files = repositoryDirectory.listFiles();
			
			// listFiles returns null when the directory cannot be read, and both that case and an
			// empty directory end the step with an error.
			if(files==null || files.length==0){
				throw new Exception("The ILM repository directory does not contain any files to be stored in the storage server.");
				
			}
			else
			{
				String result="";
				for (File file : files) {
					
					((AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice")).process(jobStepId, file.getName());
				
					try {
						if(!file.isDirectory()){
							result = dataStore.storeFile(destRepId, file.getAbsolutePath(),retentionDate);
							log.info("Response from Storage Server for file : " + result);
							// A null result or one of a single character keeps the file, so it is
							// sent again on a later run.
							if(result!=null && result.length()>1){
								file.delete();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						log.error(this.getClass().getName()+"--- "+e.getMessage());
						// Rethrowing stops the loop: files stored before this one are already
						// deleted, and later ones are left in place.
						throw e;
					}
					
				}
				
			}
			
		}
		
	}

	@Override
	public void setAMHome(DbDataRepositoryBean homeBean) {
		this.homeBean = homeBean;
		
	}
	
	
	

}
