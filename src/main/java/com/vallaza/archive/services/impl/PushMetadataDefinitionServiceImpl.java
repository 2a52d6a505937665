/*
 * Asks a DAO to create a metadata definition for an entity and a destination repository, then
 * waits for answer tickets and records their outcome in the job step log. execute parses the two
 * ids from the argument map and hands them to parseTicket. parseTicket works out the expected
 * ticket names from the entity's files in the staging directory and polls the outgoing directory
 * for them. Once every expected ticket has been seen, the matching staging and ticket files are
 * deleted, and the method throws if any collected message contains "failed". The poll interval and
 * the overall time limit are static values read from system properties at class load.
 */
package com.vallaza.archive.services.impl;

import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.dao.PushMetadataDefinitionDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.JobDAO;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.util.AMXML;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PushMetadataDefinitionServiceImpl extends ArchiveServiceImpl {
	private static final Log logger = LogFactory.getLog(PushMetadataDefinitionServiceImpl.class);
	public static int xdbServermaxInactiveTime = 0;
	public static int xdbResponseTicketPolingInterval = 0;
	static {
		String maxXDBInactiveTime = System.getProperty("informia.xdbMaxInactiveTimeInMinutes");
		if (maxXDBInactiveTime != null) {
			// Minutes become milliseconds: 30 gives 30 × 60 × 1000 = 1,800,000, which is also the
			// default when the property is absent.
			xdbServermaxInactiveTime = (new Integer(maxXDBInactiveTime)).intValue() * 60 * 1000;
		} else {
			xdbServermaxInactiveTime = 30 * 60 * 1000;
		}

		if (System.getProperty("informia.xdbTicketFilePolingTimeInSeconds") != null) {
			// Seconds become milliseconds: 5 gives 5000, which is also the default.
			xdbResponseTicketPolingInterval = Integer.parseInt(System.getProperty("informia.xdbTicketFilePolingTimeInSeconds").trim()) * 1000;
		} else {
			xdbResponseTicketPolingInterval = 5000;
		}
	}
	@Override
	public void execute(Integer jobId, Integer jobStepId, Map<String, Object> args) throws Exception {
		logger.info("the start of execute");
		PushMetadataDefinitionDAO pushMetadataDefinitionDAO = (PushMetadataDefinitionDAO) AMBeanFactory.get("pushMetadataDefinitionDAO");
		System.out.println(args.get("DESTINATION_REPOSITORY"));
		System.out.println(args.get("ENTITY"));
		// The ids are converted through string concatenation, so a missing key becomes the text
		// "null" and fails with NumberFormatException.
		int entityId = Integer.valueOf(args.get("ENTITY") + "").intValue();
		int destRepId = Integer.valueOf(args.get("DESTINATION_REPOSITORY") + "").intValue();
		// The definition is created first, and parseTicket then blocks until every answer arrives
		// or the time limit passes.
		pushMetadataDefinitionDAO.createMetadataDefinition(entityId, destRepId, jobId, jobStepId);
		parseTicket(jobStepId, entityId, destRepId);

	}

	public void parseTicket(int jobStepId, int entityId, int destRepId) throws Exception {
		JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao");
		ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO");
		DataRepositoryDAO dataRepositoryDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
		String entityName = archiveMetadataDAO.getEntityDetails(entityId).getEntityName();

		AMXML lobjAMXML = null;
		StringBuffer errorMessage = new StringBuffer();
		StringBuffer exception = new StringBuffer();

		long parsingStartTime = Calendar.getInstance().getTimeInMillis();

		// The staging directory holds the request files, and the outgoing directory is where their
		// answer tickets appear.
		String stagingDirectory = dataRepositoryDAO.getRepositoryAttributeValue("REP_DIRECTORY", destRepId).getAttributeValue();
		dataRepositoryDAO.getRepositoryAttributeValue("INCOMING_DIRECTORY", destRepId).getAttributeValue();
		String outgoingDirectory = dataRepositoryDAO.getRepositoryAttributeValue("OUTGOING_DIRECTORY", destRepId).getAttributeValue();

		File[] files = new File(stagingDirectory).listFiles();
		List<String> fileNames = new ArrayList<String>();
		// Each regular file whose name starts with the entity name expects an answer with _done
		// inserted before .xml, so Orders_import_ticket.xml expects Orders_import_ticket_done.xml;
		// replace changes every ".xml" in the name. If no file matches, the list is empty and the
		// first pass returns at once.
		for (File file : files) {
			if (file.isFile() && file.getName().startsWith(entityName)) {
				fileNames.add(file.getName().replace(".xml", "_done.xml"));
			}
		}
		List<String> processedTickets = new ArrayList<String>();
		String strErrorMessage = "";
		String statusMessage = "";
		do {
			for (String fileName : fileNames) {
				if (new File(outgoingDirectory + File.separator + fileName).exists()) {
					processedTickets.add(fileName);
					lobjAMXML = new AMXML(new File(outgoingDirectory + File.separator + fileName));
					// The per-ticket status uses a case-sensitive match on the joined message
					// list, while the final decision lowercases the accumulated text first.
					strErrorMessage = lobjAMXML.getTextNodeValueList("/ticket/result/errors/error/message").toString();
					// The status line names the archive: Orders_import_ticket_done.xml becomes
					// Orders.zip.
					statusMessage = " Status of file " + fileName.replace("_import_ticket_done.xml", ".zip");
					if (strErrorMessage != null && strErrorMessage.contains("failed")) {
						jobDAO.insertJobStepLog(jobStepId, statusMessage + " is error");
					} else {
						jobDAO.insertJobStepLog(jobStepId, statusMessage + " is success");
					}
					errorMessage.append(strErrorMessage);
					exception.append(lobjAMXML.getTextNodeValueList("/ticket/result/errors/error/exception"));
				}
			}
			// Tickets already read are dropped from the pending list so later passes skip them,
			// while processedTickets keeps every one of them for cleanup.
			fileNames.removeAll(processedTickets);
			if (fileNames.size() == 0) {
				File fileToBeDeleted = null;
				File actualTicketFileToBeDeleted = null;
				for (String processedFile : processedTickets) {
					// Cleanup runs only when no ticket is pending; for each processed ticket it
					// deletes both the staging request and the answer ticket.
					fileToBeDeleted = new File(stagingDirectory + File.separator + processedFile.replace("_done.xml", ".xml"));
					actualTicketFileToBeDeleted = new File(outgoingDirectory + File.separator + processedFile);
					if (fileToBeDeleted.exists()) {
						fileToBeDeleted.delete();
					}
					if (actualTicketFileToBeDeleted.exists()) {
						actualTicketFileToBeDeleted.delete();
					}
				}
				if (errorMessage.toString().toLowerCase().contains("failed")) {
					throw new Exception("The following exception occurred: " + errorMessage.toString() + "\n" + exception + ".");
				} else {
					return;
				}
			} else {
				Thread.sleep(xdbResponseTicketPolingInterval);
			}
		} while ((Calendar.getInstance().getTimeInMillis() - parsingStartTime) <= xdbServermaxInactiveTime);
		throw new Exception("The maximum timeout value was exceeded with no response from the xDB server.");
	}
}
