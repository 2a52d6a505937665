/*
 * Moves external attachments for archive jobs, either the single ARCHIVE_JOB_ID in args or the
 * archive jobs found for this schedule job. For each one, it loads the definition and the
 * destination platform. For FAS, LEGACY_FAS and external storage destinations with an add-on URL,
 * it sends an HTTP request and deletes the generated scripts. Otherwise it runs the
 * MOVE_ATTACHMENTS script for that job from the SBL_SERVER folder and then deletes it.
 */
package com.vallaza.archive.services.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.dao.impl.MoveFileDAOImpl;
import com.vallaza.dao.JobDAO;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.factory.AMBeanFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class ManageExternalAttachmentsServiceImpl extends ArchiveServiceImpl {

	private static String ADD_ON_URL = "ADD_ON_URL";
	private static String ARCHIVE_JOB_ID = "ARCHIVE_JOB_ID";
	private static String PROCESS_NAME = "PROCESS_NAME";

	private static String EXTERNAL_STORAGE = "EXTERNAL_STORAGE";
	
	public void execute(Integer jobId, Integer jobStepId, Map<String, Object> args) throws Exception {

		MoveFileDAOImpl moveFileDAO = new MoveFileDAOImpl();

		String osName = System.getProperty("os.name");
		String WINDOWS = "Windows";

		JobDAO jobDAO = (JobDAO)AMBeanFactory.get("jobDao");

		// A URL in args applies to every job; once a definition fills a blank URL, that value is
		// kept for the later jobs in the loop.
		String httpURL = null;
		if(args.get(ADD_ON_URL) != null)
			httpURL = args.get(ADD_ON_URL).toString();

		ArrayList<Integer> lstArchiveJobs = new ArrayList<Integer>();

		if(args.get(ARCHIVE_JOB_ID)!= null)
			lstArchiveJobs.add(Integer.parseInt(args.get(ARCHIVE_JOB_ID).toString()));
		else
			lstArchiveJobs = moveFileDAO.getArchiveJobForSchedule(jobId);


		for (int archiveJobId: lstArchiveJobs) {

			jobDAO.insertJobStepLog(jobStepId," Moving external attachments for the job Id= " +archiveJobId);

			String fileName = "MOVE_ATTACHMENTS_" + archiveJobId +"";
			String shFile = fileName + ".sh";
			String batFile = fileName + ".bat";

			// Without PROCESS_NAME in args, the request reports ARCHIVE_PURGE.
			String processName = null;
			if(args.containsKey(PROCESS_NAME))
				processName = args.get(PROCESS_NAME).toString();
			else 
				processName = "ARCHIVE_PURGE";

			ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO");
			int defnId = archiveDefnDAO.getDefnId(archiveJobId);
			DefinitionBean defnBean = archiveDefnDAO.getDefinitionDetails(defnId);
			defnBean.getDestinationPlatformId();
			PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO");
			PlatformBean platformBean = platformDAO.getPlatformDetails(defnBean.getDestinationPlatformId());
			// For FAS, LEGACY_FAS or EXTERNAL_STORAGE destinations the move is requested over
			// HTTP. After that request and the script cleanup, the loop goes on to the next
			// archive job in the list.
			if("LEGACY_FAS".equals(platformBean.getPlatformName()) || "FAS".equals(platformBean.getPlatformName())
					|| EXTERNAL_STORAGE.equals(platformBean.getPlatformName())) {
				// A FAS-type platform with no URL in args or in the destination repository falls
				// through to the local script path below.
				if(httpURL == null || httpURL.trim().length()==0)
					httpURL = defnBean.getDestinationRepositoryAttribute(ADD_ON_URL).getAttributeValue();
				if(httpURL != null && httpURL.trim().length() > 0) {
					String tempFolder = defnBean.getSourceRepositoryAttribute("SBL_SERVER").getAttributeValue();
					if (osName.indexOf(WINDOWS) != -1) {
						tempFolder = tempFolder.replace("/", File.separator);
					}
					moveFileDAO.sendRequestToJSP(httpURL, processName, archiveJobId + "");
					// Both the .sh and the .bat names are passed for deletion whatever the
					// operating system.
					moveFileDAO.deleteTempFolder(tempFolder + File.separator + shFile, tempFolder + File.separator + batFile);
					continue;
				}
			}

			String tempFolderLocation = defnBean.getSourceRepositoryAttribute("SBL_SERVER").getAttributeValue();
			if (tempFolderLocation != null && tempFolderLocation.trim().length() != 0) {
				String[] command = null;
				int index = 0;
				String fileExt = "";
				// On Windows the command is just the .bat path; elsewhere it is sh followed by the
				// .sh path, with index tracking the next free slot; for example job 55 with folder
				// /tmp/att on Linux runs sh /tmp/att/MOVE_ATTACHMENTS_55.sh.
				if (osName.indexOf(WINDOWS) != -1) {
					tempFolderLocation = tempFolderLocation.replace("/", File.separator);
					// fileName now carries the extension, so the messages below name the actual
					// script file.
					fileName = fileName + ".bat";
					command = new String[1];
				} else {
					command = new String[2];
					command[index++] = "sh";
					fileName = fileName + ".sh";
				}
				if (new File(tempFolderLocation + File.separator + fileName).exists()) {
					command[index++] = tempFolderLocation + File.separator + fileName;
					log.debug("about to execute command " + Arrays.toString(command));
					jobDAO.insertJobStepLog(jobStepId, " Executing the command : " + Arrays.toString(command));
					moveFileDAO.runOSCommand(command);
					moveFileDAO.deleteTempFolder(tempFolderLocation + File.separator + shFile, tempFolderLocation + File.separator + batFile);
				} else {
					// A missing script stops the step only when there is exactly one archive job;
					// with several, it is logged and the loop moves on.
					if(lstArchiveJobs.size() == 1) {
						throw new RuntimeException(fileName + " does not exists,   either there is no attachment to move or already being moved for the job Id= " + archiveJobId);
					} else {
						jobDAO.insertJobStepLog(jobStepId, fileName + " does not exists,   either there is no attachment to move or already being moved for the job Id= " + archiveJobId);
					}
				} 
			} else {
				// A blank or missing SBL_SERVER stops the whole loop, so any remaining archive
				// jobs are not processed.
				throw new RuntimeException(fileName + " Temp Folder Location value is not set in the Source Connection details ");
			}
		}
	}
}
