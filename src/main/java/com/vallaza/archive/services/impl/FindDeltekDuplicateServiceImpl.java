/*
 * Finds rows duplicated between a source and a destination repository, table by table, for every
 * metadata table of the source's product family version. The comparison runs through a named DB
 * link. execute reads the job arguments and takes both DAOs from the bean factory under the home
 * platform id. It writes each table's duplicate rows as fixed-width text to a log file under the
 * logs directory, stores the collected error text in the job step log, and then sends one mail.
 * The DAO fields are set only in execute, so getSubjectAndMailBody and notify need execute to have
 * run first. If any table has duplicates, the mail carries a count table and the log attached, and
 * the file is deleted once it is sent; otherwise the mail states that no duplicates were found.
 */
package com.vallaza.archive.services.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.FindDeltekDuplicateDAO;
import com.vallaza.archive.domain.impl.DeltekBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.archive.file.impl.AMFileOutputStream;
import com.vallaza.dao.JobDAO;
import com.vallaza.domain.impl.DbDataRepositoryBean;
import com.vallaza.domain.impl.JobBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.schedule.impl.AMScheduleHandlerImpl;
import com.vallaza.services.EmailService;
import com.vallaza.services.Service;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FindDeltekDuplicateServiceImpl implements Service,
		InformiaArchiveConstants {

	private static final Log logger = LogFactory
			.getLog(FindDeltekDuplicateServiceImpl.class);

	/**
	 * getFileName replaces only &jobId and &currentDate, so the "_&part" suffix stays in the name
	 * it returns.
	 */
	private static final String FILE_NAME_FORMAT = "&jobId_&currentDate_&part";

	/**
	 * CRLF separates lines in the log file, while HTML_NEW_LINE separates lines in the mail body.
	 */
	public final static String NEW_LINE = "\r\n";

	public final static String HTML_NEW_LINE = "<br>";
	
	private static final String TAB_CHAR = "    ";
	

	/**
	 * These are keys of the execute argument map. The source, destination, email-to and DB link
	 * values are required, since a missing one fails on toString; EMAIL_CC is the only optional
	 * one.
	 */
	private static String DEST_REP_PARAM_NAME = "DEST_REP_ID";

	private static String SRC_REP_PARAM_NAME = "SRC_REP_ID";

	private static String EMAIL_TO_PARAM_NAME = "EMAIL_TO";

	private static String EMAIL_CC_PARAM_NAME = "EMAIL_CC";

	private static String DB_LINK_PARAM_NAME = "DB_LINK";
	
	/**
	 * These are column headers for the mail table, and getMaxStringLength makes each column at
	 * least as wide as its header.
	 */
	private static String ENTITY_NAME = "Entity Name";
	
	private static String META_TABLE_NAME ="Meta Table Name";
	
	private static String COUNT = "Count";
	
	/**
	 * This is a relative path, so the log directory is resolved against the process working
	 * directory.
	 */
	private static String LOGS_DIR = "logs";
	
	private static String FILE_EXT = "log";
	
	private static String FORWARD_SLASH = "/";
	
	private static String AT_CHAR = "@";
	
	/**
	 * It is appended to the sender address in the attachment mail path only when that address has
	 * no "@".
	 */
	private static String AT_DEFAULT_MAIL_DOMAIN = "@examplecorp.example";

	private static String BASIC_SUBJECT = "@istrJobName,Job Id:";

	private static String BASIC_MAIL_BODY_FIRST = "THIS IS AN EXAMPLECORP AUTO NOTIFICATION ALERT ***  <br>"
			+ "Job Details <br>" + "==================  <br>"
			+ "Job Id: @istrScheduleJobId  <br>"
			+ "Job Name: @istrJobName  <br>" + "<br>";

	private static String BASIC_MAIL_BODY_LAST = "";
	
	private static String BASIC_MAIL_BODY_MIDDLE_NO_DUP = "<br> There are no duplicate records ";
	
	private static String BASIC_MAIL_BODY_MIDDLE_WITH_DUP = "<br> The following tables have duplicate records in Archive...<br>";

	FindDeltekDuplicateDAO findDeltekDuplicateDAO;

	JobDAO jobDAO;

	/**
	 * It is the platform used for the DAO lookups in execute. It defaults to 1, and setAMHome
	 * replaces it with the home repository's platform.
	 */
	private int homePlatformId = 1;

	public void setHomePlatformId(int homePlatformId) {
		this.homePlatformId = homePlatformId;
	}

	public int getHomePlatformId() {
		return homePlatformId;
	}

	public void setAMHome(DbDataRepositoryBean homeBean) {
		setHomePlatformId(homeBean.getPlatformId());
	}

	public void execute(Integer jobId, Integer jobStepId,
			Map<String, Object> args) throws Exception {

		logger.info("the start of execute");

		// A non-numeric value throws NumberFormatException before any DAO or file work starts.
		int srcRepId = Integer.parseInt(args.get(SRC_REP_PARAM_NAME)
				.toString());
		logger.info("src rep id-->" + srcRepId);

		int destRepId = Integer.parseInt(args.get(DEST_REP_PARAM_NAME)
				.toString());
		logger.info("dest rep id-->" + destRepId);

		String emailTo = args.get(EMAIL_TO_PARAM_NAME).toString();
		logger.info("email to-->" + emailTo);

		String emailCc = null;
		String dbLinkName = args.get(DB_LINK_PARAM_NAME).toString();
		
		logger.info("dbLinkName-->"+dbLinkName);
		
		if (args.get(EMAIL_CC_PARAM_NAME) != null) {
			emailCc = args.get(EMAIL_CC_PARAM_NAME).toString();
		}
		logger.info("emailCc-->"+emailCc);

		findDeltekDuplicateDAO = (FindDeltekDuplicateDAO) AMBeanFactory
				.get("findDeltekDuplicateDAO", getHomePlatformId());

		jobDAO = (JobDAO) AMBeanFactory.get("jobDao", getHomePlatformId());

		// The product family version decides both the list of entity tables and the columns that
		// are compared for each table.
		int pfvId = findDeltekDuplicateDAO.getProductFamilyVersion(srcRepId);
		
		String srcSchema = null;

		String destSchema = null;

		srcSchema = findDeltekDuplicateDAO.getSchemaName(srcRepId);
		
		destSchema = findDeltekDuplicateDAO.getSchemaName(destRepId);

		logger.info("the source schema name -->" + srcSchema);
		logger.info("the destination schema name -->" + destSchema);

		List<EntityTableBean> entTableBeans = findDeltekDuplicateDAO
				.getEntities(pfvId);

		int size = 0;
		if (entTableBeans != null) {
			size = entTableBeans.size();
		}
		logger.info("the size of entTableBeans list-->" + size);
		logger.info("--------------------");

		// This holds only the current table's rows; getDuplicatedRecords replaces it on every
		// pass.
		List<DeltekBean> deltekList = null;
		List<EntityTableBean> mailBodyList = new ArrayList<EntityTableBean>();
		
		// For job 42 this gives "42_<yyyyMMdd>_&part"; the stream adds the "log" extension.
		String fileNamesave = getFileName(jobId);
		String location = LOGS_DIR;
		
		createDirectory(location);
		
		AMFileOutputStream amout = (AMFileOutputStream)AMBeanFactory.get("aMFileOutputStream");
		
		Map<String, Object> outputStreamMap = new HashMap<String,Object>();
		
		outputStreamMap.put("PATHNAME", location);
		outputStreamMap.put("FILENAME", fileNamesave);
		outputStreamMap.put("EXTENSION", FILE_EXT);
		
		// The stream is opened before the loop, so it has to be closed both in the catch and after
		// the loop. fileName, as the stream reports it, is what later gets attached and deleted.
		amout.initializeOutputStream(outputStreamMap);
		
		String fileName = amout.getFileName();
		
		// One shared buffer goes to every DAO call and is written to the step log once, after all
		// tables are done.
		StringBuffer errorMessage = new StringBuffer();

		
		for (int i = 0; i < size; i++) {
			// It is reset for each table; the value kept on the bean is what appears in the mail's
			// Count column, not deltekList.size().
			int dupRecordsCount = 0;
			
			try {
				
				// Passing the same column list to both calls keeps the count query and the row
				// query on the same columns.
				List<String> colsList = findDeltekDuplicateDAO.getColumns(entTableBeans.get(i).getMetaTableName(), pfvId);
				
				dupRecordsCount = findDeltekDuplicateDAO.getDuplicatedRecordsCount(entTableBeans.get(i), srcSchema,
						destSchema, dbLinkName, srcRepId, destRepId, jobId,  errorMessage, colsList);
				
				deltekList = findDeltekDuplicateDAO.getDuplicatedRecords(
						entTableBeans.get(i), srcSchema, destSchema,
						dbLinkName, srcRepId, destRepId, jobId, errorMessage, colsList);
			} catch (Exception e) {
				// A failure on any table closes the stream and ends the run here, and the step log
				// and mail below are not reached.
				amout.close();
				throw e;
			}
			
			// A blank line is written for every table, including tables without duplicates.
			amout.write(NEW_LINE);
			if (deltekList != null && deltekList.size() > 0) {
				amout.write("-----table name:"+entTableBeans.get(i).getMetaTableName()+"---------"+ NEW_LINE);
				amout.write(NEW_LINE);
				// The header row comes only from the first bean's metadata list. The data rows
				// build up in dataWrite and go out in one write after the inner loop. Each cell is
				// padded to 30 characters but never cut, so "ID" becomes 30 characters and a
				// 35-character value stays 35.
				String metadataWrite = "",dataWrite ="";
				for(int j = 0; j < deltekList.size(); j++){
					if(j == 0){
						for(int mdl = 0; mdl < deltekList.get(j).getMetaDataList().size(); mdl++ ){
							metadataWrite += getEffectiveString(deltekList.get(j).getMetaDataList().get(mdl), 30);
						}
						metadataWrite += NEW_LINE;
						amout.write( metadataWrite);
					}
		
					for(int dl = 0; dl < deltekList.get(j).getDataList().size(); dl++ ){
						dataWrite += getEffectiveString(deltekList.get(j).getDataList().get(dl), 30);
					}
				
					dataWrite += NEW_LINE;
				}
				
				amout.write(dataWrite); 
				
				// Only tables with at least one duplicate row reach mailBodyList, and that list
				// decides which sendMail is used.
				entTableBeans.get(i).setEntityTableCount(dupRecordsCount);
				
				mailBodyList.add(entTableBeans.get(i));

			}
			
		}
		// The step log is written even when the buffer is empty.
		jobDAO.insertJobStepLog(jobStepId, errorMessage.toString());
		
		amout.close();
		
		if(deltekList == null){
			 deltekList = new ArrayList<DeltekBean>();
		}
		
		String subjectAndMailBodyFirst [] = getSubjectAndMailBody(jobId);
		if(mailBodyList != null && mailBodyList.size() > 0){
			sendMail(subjectAndMailBodyFirst, emailTo, emailCc, mailBodyList, location, fileName);
		}else{
			sendMail(subjectAndMailBodyFirst, emailTo, emailCc);
		}
	}
	
	/**
	 * mkdir creates only the last path level. A failure is only logged, and execution continues.
	 */
	private void createDirectory(String location){
		
		File directory = new File(location);

		// if the directory does not exist, create it
		if (!directory.exists()) {
			logger.info("Specified directory does not exist,so creating...");

			boolean success = directory.mkdir();
			if (!success) {
				logger.info("Directory creation failed");
			}
		}else{
			logger.info("directory already exists");
		}

	}
	
	/**
	 * Returns the subject and the first part of the body. The job bean and its name must be
	 * non-null, because String.replace throws on a null replacement.
	 */
	private String [] getSubjectAndMailBody(Integer jobId){
		
		JobBean jb = findDeltekDuplicateDAO.getJobInfo(jobId);
		String[] subAndMailBody = new String[2];
		String subject = BASIC_SUBJECT + jobId;
		String mailBodyFirst = BASIC_MAIL_BODY_FIRST;
		mailBodyFirst = mailBodyFirst.replaceAll("@istrScheduleJobId",jobId +"");
		mailBodyFirst = mailBodyFirst.replace("@istrJobName", jb.getName());
		mailBodyFirst = mailBodyFirst.replaceAll("@istrDescription", jb.getDescription());
		subject = subject.replace("@istrJobName", jb.getName());
		
		subAndMailBody[0] = subject;
		subAndMailBody[1] = mailBodyFirst;
		return subAndMailBody;
	}
	
	/**
	 * Calendar.MONTH is zero-based, hence the +1. Month and day are zero-padded, so 5 March gives
	 * the stamp yyyy0305.
	 */
	private String getFileName(Integer jobId){

		Calendar cal = Calendar.getInstance();

		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int date = cal.get(Calendar.DATE);

		String dateStamp = "" + year;
		dateStamp += (month < 10) ? ("0" + month) : ("" + month);
		dateStamp += (date < 10) ? ("0" + date) : ("" + date);

		String fileName = FILE_NAME_FORMAT;
		fileName = fileName.replaceAll("&jobId", "" + jobId);
		fileName = fileName.replaceAll("&currentDate", dateStamp);
				
		return fileName;
	}
	
	/**
	 * Used when nothing is duplicated. Exceptions from notify are printed, not rethrown, so
	 * execute still finishes normally.
	 */
	private void sendMail(String [] subjectAndMailBodyFirst, String emailTo, String emailCc){
		
		String mailBodyLast = BASIC_MAIL_BODY_LAST;
		String mailBodyMiddle = BASIC_MAIL_BODY_MIDDLE_NO_DUP;
		String subject = subjectAndMailBodyFirst[0];
		String mailBodyFirst = subjectAndMailBodyFirst[1];

		String mailBody = mailBodyFirst + mailBodyMiddle + mailBodyLast;

		try {
			notify(subject, mailBody, emailTo, emailCc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Each entity name and table name is padded to the longest value in its column or to its
	 * header, whichever is wider, and every cell is then padded again to 40 characters. With
	 * entities "AP" and "PAYABLES", the header "Entity Name" sets the width to 11.
	 */
	private void sendMail(String [] subjectAndMailBodyFirst, String emailTo, String emailCc,
			List<EntityTableBean> mailBodyList, String location, String fileName){
		
		List<String> entityList = new ArrayList<String>();
		int m = 0;
		for(EntityTableBean etb:mailBodyList){
			entityList.add(mailBodyList.get(m).getEntityName());
			m++;
		}
		
		List<String> tableList = new ArrayList<String>();
		int n = 0;
		for(EntityTableBean etb:mailBodyList){
			tableList.add(mailBodyList.get(n).getMetaTableName());
			n++;
		}
		
		int maxEntityNameLength = getMaxStringLength(entityList, ENTITY_NAME);
		int maxtableNameLength = getMaxStringLength(tableList, META_TABLE_NAME);
	
		String effectiveEntityHead = getEffectiveString(ENTITY_NAME, maxEntityNameLength);
		String effectiveTableHead = getEffectiveString(META_TABLE_NAME, maxtableNameLength);
		
		
		String mailBodyLast = BASIC_MAIL_BODY_LAST;
		String body  = "";
		
		body = body + BASIC_MAIL_BODY_MIDDLE_WITH_DUP   + HTML_NEW_LINE;
		
		body = body + getEffectiveString(effectiveEntityHead, 40) + getEffectiveString(effectiveTableHead, 40) + getEffectiveString(COUNT, 40) + HTML_NEW_LINE + HTML_NEW_LINE;
	
		for(int i= 0 ; i< mailBodyList.size();i++){
			
			String effectiveEntityName = getEffectiveString(mailBodyList.get(i).getEntityName(), maxEntityNameLength);
			String effectiveTableName = getEffectiveString(mailBodyList.get(i).getMetaTableName(), maxtableNameLength);
			
			body = body + getEffectiveString(effectiveEntityName, 40) + getEffectiveString(effectiveTableName, 40) + getEffectiveString(""+mailBodyList.get(i).getEntityTableCount(), 40) + HTML_NEW_LINE ;
		}
		
		String subject = subjectAndMailBodyFirst[0];
		String mailBodyFirst = subjectAndMailBodyFirst[1];
		
		String mailBody = mailBodyFirst + body +mailBodyLast;

		try {
			notify(subject, mailBody, emailTo, emailCc, location, fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Right-pads with spaces up to maxLength and never truncates; for example ("Count", 8) gives
	 * "Count" followed by 3 spaces. str must be non-null.
	 */
	private String getEffectiveString(String str, int maxLength){
		String returnStr = str;
		int initiallength = str.length();
		if(initiallength < maxLength){
			for(int i = initiallength; i < maxLength ; i++){
				returnStr += " ";
			}
			return returnStr;
		}
		return str;
	}
	
	/**
	 * Returns the longest length among the list values and the header, so an empty list gives the
	 * header's length. For example, ["AP","PAYABLES"] with "Entity Name" gives 11.
	 */
	private int getMaxStringLength(List<String> List, String str){
		int maxEntityNameLength = 0 ;
		for(int i = 0 ; i< List.size();i++){
			int temp = List.get(i).length();
			if(temp > maxEntityNameLength){
				maxEntityNameLength = temp;
			}
		}
		
		if(str.length() > maxEntityNameLength){
			maxEntityNameLength = str.length();
		}
		return maxEntityNameLength;
	}
	

	/**
	 * The mail server comes from the DAO and the sender from the schedule handler. The log file is
	 * deleted only after notifyWithAttachment returns, so a failed send leaves the file in place.
	 * Errors inside the try are printed, not rethrown.
	 */
	private void notify(String subject, String body, String to, String cc, String location, String fileName )
			throws Exception {
		
		String host = findDeltekDuplicateDAO.getMailServer();

		AMScheduleHandlerImpl amScheduleHandlerImpl = (AMScheduleHandlerImpl) AMBeanFactory
				.get("amScheduleHandler");

		EmailService emailService = (EmailService) AMBeanFactory
				.get("amEmailEngine");

		String from2 = amScheduleHandlerImpl.getNotifyEmailFrom();

		String from3 = from2;

		if (from2.indexOf(AT_CHAR) == -1) {
			from3 = from2 + AT_DEFAULT_MAIL_DOMAIN;
		}

		try {
			 emailService.notifyWithAttachment(host, subject, body, from3,
					to, cc, location, fileName);
			
			// dilFile and file name the same path built two ways: one is checked for existence and
			// the other is deleted.
			File dilFile = new File(location + FORWARD_SLASH + fileName);
			File dilFile2 = new File(location);

			File file = new File(dilFile2, fileName);

			if (dilFile.exists()) {
				logger.info("the file named " + dilFile.toString() + "exists...and is being deleted....");
				file.delete();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the attachment overload, this one rethrows, and the caller sendMail prints the error.
	 */
	private void notify(String subject, String body, String to, String cc)
			throws Exception {

		try {
			String host = findDeltekDuplicateDAO.getMailServer();

			AMScheduleHandlerImpl amScheduleHandlerImpl = (AMScheduleHandlerImpl) AMBeanFactory
					.get("amScheduleHandler");

			EmailService emailService = (EmailService) AMBeanFactory
					.get("amEmailEngine");

			String fromTemp = amScheduleHandlerImpl.getNotifyEmailFrom();
			String from = fromTemp;
			// This path adds its own literal domain instead of AT_DEFAULT_MAIL_DOMAIN.
			if (fromTemp.indexOf('@') == -1) {
				from = fromTemp + "@othercorp.example";
			}
			emailService.notify(host, subject, body, from, to, cc);
		} catch (Exception e) {
			throw e;
		}

	}
}
