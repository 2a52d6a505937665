/*
 * Keeps a process-wide cache of JDBC templates, keyed by job, repository and account kind
 * (staging, admin, apps), and manages database links and job-step logging for the archive DAOs
 * that extend it. JdbcTemplateFactory builds the templates. Session tracing is switched on when
 * the repository's ENABLE_DB_TRACE attribute is "Y", and switched off again before a template is
 * closed. The templates live in a static map that is reached only through one synchronized method.
 * Database link names come from the DBLINK_TO_PROD or DBLINK_TO_HOME repository attributes, or,
 * when those are blank, from names built out of the job and step ids. The create and drop methods
 * act only in the blank case, so both must see the same attribute value.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.aop.AMEngineLogAdvice;
import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.JobDAO;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.jdbc.JdbcTemplateFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public abstract class AbstractArchiveEngineDAOImpl implements InformiaArchiveConstants {

  /**
   * The four mode strings are compared with equals in manageJdbcTemplateList; any other mode
   * string makes that method change nothing and return null.
   */
  private static final String ADD               = "ADD";
  private static final String REMOVE            = "REMOVE";
  private static final String REMOVE_ALL        = "REMOVE_ALL";
  private static final String GET               = "GET";
  private static final String SEP               = "$";
  private static final String STRING            = "";
  /**
   * Query key passed to AMJdbcTemplate.queryForInt in getDblinkName to read the source repository
   * id of a job.
   */
  private static final String GET_SRC_REP_ID_FOR_JOB = "ARCHIVE#JOB_HANDLER#JOB_SRC_REP_ID#SELECT";
  /**
   * Static, so the cache is shared by every instance and subclass; it is read and written only
   * inside the synchronized manageJdbcTemplateList, which keeps the HashMap consistent across
   * threads.
   */
  private static HashMap<String,JdbcTemplate> jdbcTemplateLst = new HashMap<String,JdbcTemplate>();
  private HashMap<String, String> xecutableParams = new HashMap<String, String>();
  private AMJdbcTemplate amJdbcTemplate;
  /**
   * Defaults to 1 until setHomePlatformId is called; the static getDblinkName overload looks up
   * the home platform itself rather than reading this field.
   */
  private int homePlatformId = 1;

  public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
    this.amJdbcTemplate = amJdbcTemplate;
  }

  public AMJdbcTemplate getAmJdbcTemplate() {
    return amJdbcTemplate;
  }

  public void setHomePlatformId(int homePlatformId) {
    this.homePlatformId = homePlatformId;
  }

  public int getHomePlatformId() {
    return homePlatformId;
  }

  public HashMap<String, String> getXecutableParams() {
    return xecutableParams;
  }

  public void setXecutableParams(HashMap<String, String> xecutableParams) {
    this.xecutableParams = xecutableParams;
  }

  // Cache of job templates keyed by "jobId$repId$type"; mode selects add, remove, remove all for a job, or get.
  private static synchronized JdbcTemplate manageJdbcTemplateList(
      int jobId,
      int repId,
      JdbcTemplate jdbcTemplate,
      String type,
      String mode) {
    // Example: jobId 12, repId 3 and type "STAGING_USERNAME" give "12$3$STAGING_USERNAME". The "$"
    // written here and the one in the REMOVE_ALL prefix below must stay the same for that mode to
    // find keys.
    String key = STRING + jobId+"$"+repId+"$"+type;
    if (ADD.equals(mode)) {
      jdbcTemplateLst.put(key, jdbcTemplate);
    } else if (REMOVE.equals(mode)) {
      JdbcTemplate jdbcTemplateForJob = jdbcTemplateLst.get(key);
      // The entry is removed in finally, so an exception from the factory close still drops the
      // key before it propagates to the caller.
      try{
        closeJdbcTemplate(jdbcTemplateForJob,repId,jobId);
      } finally {
        jdbcTemplateLst.remove(key);
      }
    } else if (REMOVE_ALL.equals(mode)) {
      // Matching keys are collected first and removed in a second loop, since removing from the
      // HashMap while iterating its key set would throw ConcurrentModificationException.
      Set<String> keys = jdbcTemplateLst.keySet();
      List<String> clearKeys = new ArrayList<String>();
      for(String jobKey : keys) {
        // The "$" after the job id keeps the match exact: for jobId 12 the prefix "12$" matches
        // "12$3$ADMIN_USERNAME" but not "123$3$ADMIN_USERNAME".
        if(jobKey.startsWith(STRING+jobId+"$")) {
          clearKeys.add(jobKey);
        }
      }
      for(String clearKey:clearKeys) {
        JdbcTemplate jdbcTemplateForJob = jdbcTemplateLst.get(clearKey);
        try{
          // repId here is the -1 passed by clearAllJdbcTemplate, so disableTrace skips its
          // attribute check and only the factory close runs for these templates.
          closeJdbcTemplate(jdbcTemplateForJob,repId,jobId);
        } finally {
          jdbcTemplateLst.remove(clearKey);
        }
      }
    } else if (GET.equals(mode)) {
      JdbcTemplate jdbcTemplateForJob = jdbcTemplateLst.get(key);
      return jdbcTemplateForJob;
    }
    return null;
  }

  /**
   * Stores under type "STAGING_USERNAME"; put replaces any template already held for the same job,
   * repository and type.
   */
  public static void persistJdbcTemplateForStaging(int jobId, int repId, JdbcTemplate jdbcTemplate) {
    manageJdbcTemplateList(jobId, repId, jdbcTemplate, "STAGING_USERNAME", ADD);
  }
  
  public static void persistJdbcTemplateForAdmin(int jobId, int repId, JdbcTemplate jdbcTemplate) {
    manageJdbcTemplateList(jobId, repId, jdbcTemplate, "ADMIN_USERNAME", ADD);
  }

  public static void persistJdbcTemplateForApps(int jobId, int repId, JdbcTemplate jdbcTemplate) {
    manageJdbcTemplateList(jobId, repId, jdbcTemplate, "APPS_USERNAME", ADD);
  }
  
  /**
   * Tracing is turned off on the template's connection before the factory closes it; a null
   * template is ignored, which lets the REMOVE paths pass an absent cache entry straight through.
   */
  public static void closeJdbcTemplate(JdbcTemplate jdbcTemplate, int repId, int jobId) {
    if (jdbcTemplate != null) {
      disableTrace(repId, jdbcTemplate);
      JdbcTemplateFactory.closeJdbcTemplate(jdbcTemplate);
    }
  }

   public static void closeJdbcTemplate(JdbcTemplate sourceJdbcTemplate,
                                       JdbcTemplate targetJdbcTemplate,
                                       int sourceRepId,
                                       int targetRepId,
                                       int jobId) {
    closeJdbcTemplate(sourceJdbcTemplate,sourceRepId,jobId);
    closeJdbcTemplate(targetJdbcTemplate,targetRepId,jobId);
   }

  /**
   * Unlike closeJdbcTemplate, release hands the template to the factory without turning tracing
   * off.
   */
  public static void releaseJdbcTemplate(JdbcTemplate jdbcTemplate) {
    JdbcTemplateFactory.releaseJdbcTemplate(jdbcTemplate);
  }

   public static void releaseJdbcTemplate(JdbcTemplate sourceJdbcTemplate,
                                       JdbcTemplate targetJdbcTemplate
                                       ) {
    releaseJdbcTemplate(sourceJdbcTemplate);
    releaseJdbcTemplate(targetJdbcTemplate);
   }
  
  /**
   * Reuses the cached template only if its data source returns a non-null, open connection;
   * otherwise it builds a fresh traced one and caches it under the same key. The argument order
   * flips here: the cache takes (jobId, repId) while getJdbcTemplateForStaging takes (repId,
   * jobId).
   */
  public static JdbcTemplate getPersistedJdbcTemplateForStaging(int jobId, int repId) throws Exception {
    JdbcTemplate jdbcTemplateForJob = manageJdbcTemplateList(jobId, repId, null, "STAGING_USERNAME", GET);
    if(jdbcTemplateForJob == null 
          || jdbcTemplateForJob.getDataSource().getConnection() == null
          || jdbcTemplateForJob.getDataSource().getConnection().isClosed()) {
      jdbcTemplateForJob = getJdbcTemplateForStaging(repId,jobId);
      persistJdbcTemplateForStaging(jobId, repId, jdbcTemplateForJob);
    }
    return jdbcTemplateForJob;
  }

  /**
   * Same reuse-or-rebuild rule as the staging variant, cached under "ADMIN_USERNAME".
   */
  public static JdbcTemplate getPersistedJdbcTemplateForAdmin(int jobId, int repId) throws Exception {
    JdbcTemplate jdbcTemplateForJob = manageJdbcTemplateList(jobId, repId, null, "ADMIN_USERNAME", GET);
    if(jdbcTemplateForJob == null 
          || jdbcTemplateForJob.getDataSource().getConnection() == null
          || jdbcTemplateForJob.getDataSource().getConnection().isClosed()) {
      jdbcTemplateForJob = getJdbcTemplateForAdmin(repId,jobId);
      persistJdbcTemplateForAdmin(jobId, repId, jdbcTemplateForJob);
    }
    return jdbcTemplateForJob;
  }
  
  /**
   * Same reuse-or-rebuild rule as the staging variant, cached under "APPS_USERNAME".
   */
  public static JdbcTemplate getPersistedJdbcTemplateForApps(int jobId, int repId) throws Exception {
    JdbcTemplate jdbcTemplateForJob = manageJdbcTemplateList(jobId, repId, null, "APPS_USERNAME", GET);
    if(jdbcTemplateForJob == null
          || jdbcTemplateForJob.getDataSource().getConnection() == null
          || jdbcTemplateForJob.getDataSource().getConnection().isClosed()) {
      jdbcTemplateForJob = getJdbcTemplateForApps(repId,jobId);
      persistJdbcTemplateForApps(jobId,repId,jdbcTemplateForJob);
    }
    return jdbcTemplateForJob;
  }
  
  
  /**
   * Closes and evicts every cached template whose key starts with this job id, across all
   * repositories and account kinds; REMOVE_ALL matches on the job prefix alone, so the repository
   * and type arguments play no part in it.
   */
  public static void clearAllJdbcTemplate(int jobId) throws Exception {
    manageJdbcTemplateList(jobId,-1,null,"",REMOVE_ALL);
  }
  
  /**
   * A repId of -1 skips the lookup entirely. Any exception, from a bean lookup, the attribute read
   * or the DBUtilsDAO call, is printed and swallowed so the close that follows still runs.
   */
  private static void disableTrace(int repId,JdbcTemplate jdbcTemplate) {
    DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
    try {
      if(repId != -1 ) {
        String[] traceAttr = getEnableTraceAttribute(repId,jdbcTemplate);
        String enableTrace = traceAttr[0];
        if ("Y".equals(enableTrace)) {
          DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO",repDAO.getPlatformIdOfRepository(repId));
          dbUtilsDAO.disableTrace(jdbcTemplate.getDataSource().getConnection());
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Returns {ENABLE_DB_TRACE, DB_TRACE_LEVEL}, each defaulting to the empty string when absent;
   * the loop does not stop early, so a later duplicate attribute overrides an earlier one.
   */
  private static String[] getEnableTraceAttribute(int repId,JdbcTemplate jdbcTemplate) throws Exception {
    String enableTrace = STRING;
    String dbTraceLevel = STRING;
    DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
    List<RepositoryAttributeBean> repAttributes = repDAO.getRepositoryAttributes(repId);
    for(RepositoryAttributeBean repAttr : repAttributes) {
      if("ENABLE_DB_TRACE".equals(repAttr.getAttributeName())) {
        enableTrace = repAttr.getAttributeValue();
      } else if("DB_TRACE_LEVEL".equals(repAttr.getAttributeName())) {
        dbTraceLevel = repAttr.getAttributeValue();
      }
    }
    return new String[] {enableTrace,dbTraceLevel};
  }
  
  /**
   * Trace is enabled only for the exact value "Y". A null, empty or blank DB_TRACE_LEVEL falls
   * back to "4", and the identifier is the job id plus an underscore, e.g. "12_" for job 12.
   * Exceptions are printed and swallowed, so the caller still gets its template, untraced.
   */
  private static void setTrace(int repId,JdbcTemplate jdbcTemplate,int jobId) {
    DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
    try {
      String[] traceAttr = getEnableTraceAttribute(repId,jdbcTemplate);
      String enableTrace = traceAttr[0];
      if ("Y".equals(enableTrace)) {
        DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO",repDAO.getPlatformIdOfRepository(repId));
        String traceLevel = traceAttr[1];
        if(traceLevel == null || traceLevel.trim().length() == 0 ) {
          traceLevel="4";
        }
        String identifier = STRING+jobId+"_";
        dbUtilsDAO.enableTrace(jdbcTemplate.getDataSource().getConnection(),traceLevel,identifier);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Each getJdbcTemplateFor method asks the factory for a new template and then applies setTrace;
   * because setTrace catches Exception, a checked failure here can come only from the factory
   * call.
   */
  public static JdbcTemplate getJdbcTemplateForStaging(int repId,int jobId) throws Exception {
    JdbcTemplate jdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForStaging(repId, 
                                                                               1, 
                                                                               false);
    setTrace(repId,jdbcTemplate,jobId);
    return jdbcTemplate;
  }
  
  public static JdbcTemplate getJdbcTemplateForAdmin(int repId,int jobId) throws Exception {
    JdbcTemplate jdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForAdmin(repId, 
                                                                               1, 
                                                                               false);
    setTrace(repId,jdbcTemplate,jobId);
    return jdbcTemplate;
  }
  
  public static JdbcTemplate getJdbcTemplateForApps(int repId,int jobId) throws Exception {
    JdbcTemplate jdbcTemplate = JdbcTemplateFactory.getJdbcTemplateForApps(repId, 
                                                                           1, 
                                                                           false);
    setTrace(repId,jdbcTemplate,jobId);
    return jdbcTemplate;
  }
  
  /**
   * Returns the first DBLINK_TO_PROD value; a missing, empty or whitespace-only value becomes
   * null, which callers take as the cue to use a job-specific generated name.
   */
  private static String getDbLinkToProd(int repId) throws Exception {
    String dbLinkToProd = null;
    DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
    List<RepositoryAttributeBean> repAttributes = repDAO.getRepositoryAttributes(repId);
    for(RepositoryAttributeBean repAttr : repAttributes) {
      if("DBLINK_TO_PROD".equals(repAttr.getAttributeName())) {
        dbLinkToProd = repAttr.getAttributeValue();
        break;
      }
    }
    if(dbLinkToProd != null && dbLinkToProd.trim().length() > 0) {
      return dbLinkToProd;
    }
    return null;
  }
  
  /**
   * Same rule as getDbLinkToProd, for the DBLINK_TO_HOME attribute.
   */
  private static String getDbLinkToHome(int repId) throws Exception {
    String dbLinkToHome = null;
    DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
    List<RepositoryAttributeBean> repAttributes = repDAO.getRepositoryAttributes(repId);
    for(RepositoryAttributeBean repAttr : repAttributes) {
      if("DBLINK_TO_HOME".equals(repAttr.getAttributeName())) {
        dbLinkToHome = repAttr.getAttributeValue();
        break;
      }
    }
    if(dbLinkToHome != null && dbLinkToHome.trim().length() > 0) {
      return dbLinkToHome;
    }
    return null;
  }
  
  /**
   * Example: with no DBLINK_TO_HOME on the repository, jobId 12 and jobStepId 5 give
   * "AMHOME_12_5".
   */
  public static String getDbLinkToAMHome(int repId,int jobId,int jobStepId) throws Exception{
    String dbLinkToHome = getDbLinkToHome(repId);
    if(dbLinkToHome == null) {
      return getNewDbLinkToAMHome(repId,jobId,jobStepId);
    } else {
      return dbLinkToHome;
    }
  }
  
  /**
   * The name depends only on the job and step ids, so every repository asked about within the same
   * step gets the same generated name.
   */
  protected static String getNewDbLinkToAMHome(int repId,int jobId,int jobStepId) throws Exception {
    return "AMHOME_"+jobId+"_"+jobStepId;
  }
  
  /**
   * Creates a link from the source repository to repository id 0 only when DBLINK_TO_HOME is
   * blank; the logged message names either the new link or the configured one.
   */
  public static void createDbLinkToHome(int sourceRepId,int jobId,int jobStepId) throws Exception {
    String dbLinkToHome = getDbLinkToHome(sourceRepId);
    String message = STRING;
    if(dbLinkToHome == null) {
      JdbcTemplateFactory.createDbLink(sourceRepId, 0, 
                                       getNewDbLinkToAMHome(sourceRepId,jobId,jobStepId));
      message = "Created dblink " + getNewDbLinkToAMHome(sourceRepId,jobId,jobStepId);
    } else {
      message = "Using dblink " + dbLinkToHome;
    }
    AMEngineLogAdvice amEngineLogAdvice =
      (AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice");
    amEngineLogAdvice.message(jobStepId, message);
  }
  
  public static void dropDbLinkToHome(int sourceRepId,int jobId,int jobStepId) throws Exception {
    String dbLinkToHome = getDbLinkToHome(sourceRepId);
    // Drops only a link this class would have generated; a configured DBLINK_TO_HOME link is left
    // in place. getDbLinkToAMHome returns the generated name here because the attribute is blank.
    if(dbLinkToHome == null) {
      JdbcTemplateFactory.dropDbLink(sourceRepId,getDbLinkToAMHome(sourceRepId,jobId,jobStepId));
      AMEngineLogAdvice amEngineLogAdvice =
        (AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice");
      amEngineLogAdvice.message(jobStepId, "Dropped dblink " + getNewDbLinkToAMHome(sourceRepId,jobId,jobStepId));
    }
  }
  
  /**
   * Same pattern as createDbLinkToHome, but against refRepId and the DBLINK_TO_PROD attribute,
   * with generated names like "ARCHIVEJOB_12_5".
   */
  public static void createDbLink(int sourceRepId,int refRepId,int jobId,int jobStepId) throws Exception {
    String dbLinkToProd = getDbLinkToProd(sourceRepId);
    String message = STRING;
    if(dbLinkToProd == null) {
      JdbcTemplateFactory.createDbLink(sourceRepId, refRepId, getNewDblinkName(jobId,jobStepId));
      message = "Created dblink " + getNewDblinkName(jobId,jobStepId);
    } else {
      message = "Using dblink " + dbLinkToProd;
    }
    AMEngineLogAdvice amEngineLogAdvice =
      (AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice");
    amEngineLogAdvice.message(jobStepId, message);
  }
  
  /**
   * Only the generated name is ever dropped, so a link named by DBLINK_TO_PROD survives;
   * createDbLink and this method agree on the name only if the attribute has not changed between
   * them.
   */
  public static void dropDbLink(int sourceRepId,int jobId,int jobStepId) throws Exception {
    String dbLinkToProd = getDbLinkToProd(sourceRepId);
    if(dbLinkToProd == null) {
      JdbcTemplateFactory.dropDbLink(sourceRepId,getNewDblinkName(jobId,jobStepId));
      AMEngineLogAdvice amEngineLogAdvice =
        (AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice");
      amEngineLogAdvice.message(jobStepId, "Dropped dblink " + getNewDblinkName(jobId,jobStepId));
    }
  }
  
  public static String getNewDblinkName(int jobId,int jobStepId) {
    return "ARCHIVEJOB_"+jobId+"_"+jobStepId;
  }
  
  /**
   * Both ids being zero throws at once. Otherwise the job's source repository id is read through
   * queryForInt on the platform of repository 0, and the three-argument overload chooses the name.
   */
  protected static String getDblinkName(int jobId,int jobStepId) throws Exception {
    if(jobId == 0 && jobStepId == 0) {
      throw new Exception("Wrong getDbLinkName called: use jobId, jobStepId, sourceRepId");
    }
    AMJdbcTemplate amJdbcTemplate = (AMJdbcTemplate)AMBeanFactory.get(AMJdbcTemplate.BEAN_NAME);
    DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
    int homePlatformId = repDAO.getPlatformIdOfRepository(0);
    int sourceRepId = amJdbcTemplate.queryForInt(GET_SRC_REP_ID_FOR_JOB, homePlatformId,
                                               new Object[] {Integer.valueOf(jobId)});
    return getDblinkName(sourceRepId,jobId,jobStepId);
  }
  
  /**
   * A configured DBLINK_TO_PROD takes precedence; otherwise the generated
   * "ARCHIVEJOB_jobId_jobStepId" name is returned.
   */
  public static String getDblinkName(int sourceRepId,int jobId,int jobStepId) throws Exception {
    String dbLinkToProd = getDbLinkToProd(sourceRepId);
    if(dbLinkToProd == null) {
      return getNewDblinkName(jobId,jobStepId);
    } else {
      return dbLinkToProd;
    }
  }
  
  /**
   * The log helpers here and below each fetch the "amEngineLogAdvice" bean on every call and
   * forward the step id, text and any row count to the matching method on it.
   */
  protected void logMessage(int jobStepId, String message) {
      AMEngineLogAdvice amEngineLogAdvice =
        (AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice");
      amEngineLogAdvice.message(jobStepId, message);
    }
  
  protected void logTableWorking(int jobStepId, String message) {
    AMEngineLogAdvice amEngineLogAdvice =
      (AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice");
    amEngineLogAdvice.process(jobStepId, message);
  }

  protected void logTableInserted(int jobStepId, String message, long numRows) {
    AMEngineLogAdvice amEngineLogAdvice =
      (AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice");
    amEngineLogAdvice.insertedRows(jobStepId, message, numRows);
  }
  
  protected void logTableUpdated(int jobStepId, String message, int numRows) {
    AMEngineLogAdvice amEngineLogAdvice = (AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice");
      amEngineLogAdvice.updatedRows(jobStepId, message, numRows);
  }

  protected void logTableDeleted(int jobStepId, String message, long numRows) {
    AMEngineLogAdvice amEngineLogAdvice =
      (AMEngineLogAdvice) AMBeanFactory.get("amEngineLogAdvice");
    amEngineLogAdvice.deletedRows(jobStepId, message, numRows);
  }
  
  
  /**
   * The logger is created for getClass(), so it is named after the runtime subclass; transient
   * keeps it out of Java serialization.
   */
  protected transient Log log = LogFactory.getLog(getClass());
  private JobDAO jobDao;

  /**
   * Looked up from the bean factory on first use and kept in the instance after that; the check
   * and assignment are not synchronized.
   */
  protected JobDAO getJobDao() {
      if (jobDao == null)
        jobDao = (JobDAO) AMBeanFactory.get("jobDao");
      return jobDao;
    }
  /**
   * The message goes to the commons log at info level first, then to JobDAO.insertJobStepLog under
   * the given step key.
   */
  protected void logToDB(int jobStepKey, String message) {
      log.info(message);
      getJobDao().insertJobStepLog(jobStepKey, message);
    }


}
