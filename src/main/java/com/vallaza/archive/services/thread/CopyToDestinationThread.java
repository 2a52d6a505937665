package com.vallaza.archive.services.thread;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.InsertIntoDestinationTableDAO;
import com.vallaza.archive.dao.impl.CopyTableDataToXmlFileForOracleDAOImpl;
import com.vallaza.archive.domain.impl.EntityRefTableBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.dao.JobDAO;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.dao.impl.PlatformDAOImpl;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.util.AMXML;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Copies one table, one reference table or a whole interim step to the destination, and reports
 * progress in the thread table and the job step log. run reads the destination platform's name,
 * which picks the platform used to look up the copy DAO. It then chooses the copy call from
 * isReferenceDataThread and entityTableBean. For an EXTERNAL_STORAGE destination it logs that the
 * files were written and calls parseTicket. parseTicket waits for xDB response tickets in the
 * outgoing directory and throws on a failed ticket or a timeout. run turns any throw into status
 * "E" and returns false.
 */
public class CopyToDestinationThread extends ArchiveThread implements
        InformiaArchiveConstants {

    private static final Log logger = LogFactory
            .getLog(CopyTableDataToXmlFileForOracleDAOImpl.class);

    /**
     * Looked up once, when the object is created, with the one-argument factory call. run and
     * parseTicket use this instance, while logToDB makes its own lookup.
     */
    JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao");

    private DefinitionBean definitionBean;

    private EntityTableBean entityTableBean;

    private EntityStepBean entityStepBean;

    private JdbcTemplate jdbcTemplate;

    private EntityRefTableBean entityRefTableBean;

    private boolean isReferenceDataThread = false;// set to true for reference data threads

    public static final String BEAN_NAME = "copyToDestinationThread";

    /**
     * Set only by the static block below and shared by all instances; it bounds the total time
     * parseTicket waits.
     */
    public static int xdbServermaxInactiveTime; // in milliseconds

    /**
     * Also set only in the static block; it is the sleep between scans of the outgoing directory.
     */
    public static int xdbResponseTicketPolingInterval;// in milliseconds
    static {

        // The property is in minutes and becomes milliseconds, e.g. "45" gives 45 * 60 * 1000 =
        // 2,700,000. A value that is not an integer throws NumberFormatException during class
        // initialization, so the class cannot be loaded.
        String maxXDBInactiveTime = System
                .getProperty("informia.xdbMaxInactiveTimeInMinutes");
        if (maxXDBInactiveTime != null) {
            xdbServermaxInactiveTime = new Integer(maxXDBInactiveTime)
                    .intValue() * 60 * 1000;
        } else {
            xdbServermaxInactiveTime = 30 * 60 * 1000; // default 30 minutes
        }
        // The value (seconds) is trimmed before parsing. Without the property, the poll interval is 5000 ms.
        if (System.getProperty("informia.xdbTicketFilePolingTimeInSeconds") != null)
            xdbResponseTicketPolingInterval = Integer.parseInt(System
                    .getProperty("informia.xdbTicketFilePolingTimeInSeconds")
                    .trim()) * 1000;
        else
            xdbResponseTicketPolingInterval = 5 * 1000;
    }

    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public DefinitionBean getDefinitionBean() {
        return definitionBean;
    }

    public void setDefinitionBean(DefinitionBean definitionBean) {
        this.definitionBean = definitionBean;
    }

    public EntityTableBean getEntityTableBean() {
        return entityTableBean;
    }

    public void setEntityTableBean(EntityTableBean entityTableBean) {
        this.entityTableBean = entityTableBean;
    }

    public EntityStepBean getEntityStepBean() {
        return entityStepBean;
    }

    public void setEntityStepBean(EntityStepBean entityStepBean) {
        this.entityStepBean = entityStepBean;
    }

    public boolean run() {
        // Stays null in direct mode; it is only filled for the reference and table cases and is
        // used in log messages.
        String tableName = null;// For Adding Specific Exception debug Message
        try {
            // Roll up the status as 'R' in the thread table
            threadPreProcess();

            // Call the copy table executor
            // look at dest platform
            PlatformDAO platformDAO = (PlatformDAOImpl) AMBeanFactory
                    .get("platformDAO", this.getHomePlatformId());
            // Only the destination platform's name is read from these details, and it decides both
            // the DAO lookup below and whether parseTicket runs.
            PlatformBean platformBean = platformDAO
                    .getPlatformDetails(definitionBean
                            .getDestinationPlatformId());

            String destPlatformName = platformBean.getPlatformName();
            InsertIntoDestinationTableDAO insertToDestinationDAO = null;

            // EXTERNAL_STORAGE uses the destination platform DAO, everything
            // else the source platform DAO
            if ("EXTERNAL_STORAGE".equalsIgnoreCase(destPlatformName)) {
                insertToDestinationDAO = (InsertIntoDestinationTableDAO) AMBeanFactory
                        .get("insertIntoDestinationTableDAO", definitionBean
                                .getDestinationPlatformId());
            } else {
                insertToDestinationDAO = (InsertIntoDestinationTableDAO) AMBeanFactory
                        .get("insertIntoDestinationTableDAO", definitionBean
                                .getSourcePlatformId());
            }
            // Three cases, checked in order. A reference thread copies the reference meta table
            // even when entityTableBean is also set. Otherwise a set entityTableBean copies that
            // table. With neither, the interim tables of the step are copied.
            if (isReferenceDataThread) {
                tableName = entityRefTableBean.getMetaTableName();
                insertToDestinationDAO.copyTableToDestination(getJobId(),
                        getJobStepId(), entityTableBean, entityRefTableBean
                                .getEntityId(), entityRefTableBean
                                .getMetaTableName(), definitionBean,
                        isResumeMode(), isReferenceDataThread(),
                        entityRefTableBean, entityStepBean);
            } else if (entityTableBean != null) {
                tableName = entityTableBean.getName();
                insertToDestinationDAO.copyTableToDestination(getJobId(),
                        getJobStepId(), entityTableBean, entityTableBean
                                .getEntityId(), entityTableBean.getName(),
                        definitionBean,
                        isResumeMode(), isReferenceDataThread(),
                        entityRefTableBean, entityStepBean);
            } else {
                // Direct mode (using interim tables to write to
                // destination)
                insertToDestinationDAO
                        .copyInterimTableToDestination(getJobId(),
                                getJobStepId(), entityStepBean, definitionBean,
                                isResumeMode(), entityTableBean);
            }

            // for external storage, tell the user the files have been
            // written and check on the ticket
            if ("EXTERNAL_STORAGE".equalsIgnoreCase(destPlatformName)) {
                // Written only after the copy call returned without throwing, and before the
                // response tickets are checked.
                jobDAO.insertJobStepLog(this.getJobStepId(),
                        "File(s) for the table " + tableName
                                + " written successfully");
                parseTicket(definitionBean);
            }

            // Roll up the status as 'C' in the thread table
            threadPostProcess();

        } catch (Exception ex) {
            // Runs first, so the thread is marked "E" and the exception is logged before the more
            // specific hint below is added.
            threadErrorProcess(ex);
            //log more specific message on advanced change scenario
            if (ex.getMessage() != null
                    && ex
                            .getMessage()
                            .contains("CANNOT ADD COLUMN TO TABLE; TABLE HAS EDIT PROCEDURE")) {
                // Adds a plain-language hint to the job step log for this one database message.
                // The exception itself was already logged above.
                logToDB(getJobStepId(),
                        "Reorg of the table "
                                + tableName
                                + " in target schema is required to perform this operation. ");
            }
            // Returns false on any failure, including a failed or timed-out ticket check. The
            // success path returns true only after threadPostProcess.
            return false;

        } catch (Error re) {
            threadErrorProcess(new RuntimeException(re.getMessage(), re));
            return false;
        }

        return true;
    }

    /**
     * Writes the message both to the class logger at info level and as a job step log row.
     */
    protected void logToDB(int jobStepId, String message) {
        logger.info(message);
        JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao");
        jobDAO.insertJobStepLog(jobStepId, message);
    }

    public boolean isReferenceDataThread() {
        return isReferenceDataThread;
    }

    public void setReferenceDataThread(boolean isReferenceDataThread) {
        this.isReferenceDataThread = isReferenceDataThread;
    }

    public EntityRefTableBean getEntityRefTableBean() {
        return entityRefTableBean;
    }

    public void setEntityRefTableBean(EntityRefTableBean entityRefTableBean) {
        this.entityRefTableBean = entityRefTableBean;
    }

    /**
     * Does nothing unless the destination STORAGE_TYPE attribute is exactly "EMC_XDB". It collects
     * the staged files that belong to this job and table, then polls the outgoing directory for
     * their "_done" tickets. It returns once every ticket has been seen, or throws on a failure or
     * a timeout. The timeout counts from the start of this call, not from the last ticket found.
     */
    public void parseTicket(DefinitionBean definitionBean) throws Exception {
        long parsingStartTime = Calendar.getInstance().getTimeInMillis();
        AMXML lobjAMXML = null;
        StringBuffer errorMessage = new StringBuffer();
        StringBuffer exception = new StringBuffer();

        RepositoryAttributeBean storageType = definitionBean
                .getDestinationRepositoryAttribute("STORAGE_TYPE");
        if ("EMC_XDB".equals(storageType.getAttributeValue())) {

            String stagingDirectory = definitionBean
                    .getDestinationRepositoryAttribute("REP_DIRECTORY")
                    .getAttributeValue();
            definitionBean
                    .getDestinationRepositoryAttribute(
                            "INCOMING_DIRECTORY")
                    .getAttributeValue();
            String outgoingDirectory = definitionBean
                    .getDestinationRepositoryAttribute(
                            "OUTGOING_DIRECTORY")
                    .getAttributeValue();

            // now get all the file names for this job id
            File[] files = new File(stagingDirectory).listFiles();
            // get the list of the xml files
            List<String> fileNames = new ArrayList<String>();
            // Picks staged files named "<jobId>_<table>_<table id>_...", e.g. job 7 and table ORDERS
            // (id 9101) match "7_ORDERS_9101_1_1_import_ticket.xml" but not the files of
            // ORDERS_ITEMS. The expected ticket name is then "7_ORDERS_9101_1_1_import_ticket_done.xml".
            String tableName = isReferenceDataThread ? entityRefTableBean
                    .getMetaTableName() : (entityTableBean != null ? entityTableBean
                    .getName() : "");
            // Uses the same source as the table name, so a reference thread matches the reference
            // table's id and a direct-mode thread uses "" for both parts.
            String tableId = isReferenceDataThread ? entityRefTableBean
                    .getIdString() : (entityTableBean != null ? entityTableBean
                    .getIdString() : "");
            // Each matching staged name is turned into the ticket name expected in the outgoing
            // directory by replacing ".xml" with "_done.xml".
            for (File file : files) {
                if (file.isFile()
                        && file.getName().startsWith(
                                getJobId() + "_" + tableName + "_" + tableId + "_"))
                    fileNames.add(file.getName().replace(".xml", "_done.xml"));
            }
            List<String> processedTickets = new ArrayList<String>();
            String strErrorMessage = "";
            String statusMessage = "";
            logger.debug("xdb server max incative time is "+ xdbServermaxInactiveTime);
            logger.debug("xdb response ticket poling time is " + xdbResponseTicketPolingInterval);
           
            // poll the outgoing directory for response tickets until all
            // are processed or the inactivity timeout is exceeded
            do {
                // Each pass checks only the tickets not yet seen. Found names go to
                // processedTickets and are taken out of fileNames after the loop, so no ticket is
                // read twice.
                for (String fileName : fileNames) {
                    if (new File(outgoingDirectory + File.separator + fileName)
                            .exists()) {
                        processedTickets.add(fileName);
                        lobjAMXML = new AMXML(new File(outgoingDirectory
                                + File.separator + fileName));
                        // Holds the string form of the message list, and the "failed" checks below
                        // search that string.
                        strErrorMessage = lobjAMXML.getTextNodeValueList(
                                "/ticket/result/errors/error/message").toString();
                        // Names the zip file that goes with the ticket, e.g.
                        // "7_ORDERS_9101_1_1_import_ticket_done.xml" gives " Status of file
                        // 7_ORDERS_9101_1_1.zip".
                        statusMessage = " Status of file "
                                + fileName.replace("_import_ticket_done.xml",
                                        ".zip");
                        // The per-file check is case-sensitive, while the final check after all
                        // tickets arrive ignores case.
                        if (strErrorMessage != null
                                && strErrorMessage.contains("failed")) {
                            jobDAO.insertJobStepLog(this.getJobStepId(),
                                    statusMessage + " is error");
                        } else {
                            jobDAO.insertJobStepLog(this.getJobStepId(),
                                    statusMessage + " is success");
                        }
                        errorMessage.append(strErrorMessage);
                        exception
                                .append(lobjAMXML
                                        .getTextNodeValueList("/ticket/result/errors/error/exception"));
                    }
                }
                fileNames.removeAll(processedTickets);
                // Also true on the first pass when no staged file matched, so the method returns
                // at once and deletes nothing.
                if (fileNames.size() == 0) {
                    File fileToBeDeleted = null;
                    File actualTicketFileToBeDeleted = null;
                    for (String processedFile : processedTickets) {
                        // Maps the ticket name back to the staged file, e.g.
                        // "..._import_ticket_done.xml" becomes "..._import_ticket.xml" in the
                        // staging directory.
                        fileToBeDeleted = new File(stagingDirectory
                                + File.separator
                                + processedFile.replace("_done.xml", ".xml"));
                        actualTicketFileToBeDeleted = new File(outgoingDirectory
                                + File.separator + processedFile);
                        if (fileToBeDeleted.exists())
                            fileToBeDeleted.delete();
                        if (actualTicketFileToBeDeleted.exists())
                            actualTicketFileToBeDeleted.delete();
                    }
                    // Runs only after the staged files and tickets are deleted, so a failed run
                    // still removes its files before throwing the collected messages and
                    // exceptions.
                    if (errorMessage.toString().toLowerCase().contains("failed")) {
                        throw new Exception("The following exception occurred: " 
                                + errorMessage.toString() + "\n" + exception + ".");
                    }
                    return; // the file is processed successfully
                }
                // With the defaults of 5000 ms between scans and a 1,800,000 ms limit, the loop
                // scans about 360 times before giving up.
                Thread.sleep(xdbResponseTicketPolingInterval);

            } while (Calendar.getInstance().getTimeInMillis()
                    - parsingStartTime <= xdbServermaxInactiveTime);
            // Reached only when the elapsed time passes xdbServermaxInactiveTime with tickets
            // still missing. The tickets found so far are left in place.
            logger.error("did not get responce since (milliseconds) ="
                    + (Calendar.getInstance().getTimeInMillis() - parsingStartTime));
            throw new Exception(
                    "The maximum timeout value was exceeded with no response from the xDB server.");
        }
    }
}
