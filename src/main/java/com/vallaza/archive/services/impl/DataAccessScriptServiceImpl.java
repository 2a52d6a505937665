package com.vallaza.archive.services.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.DataAccessScriptDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.DbDataRepositoryBean;
import com.vallaza.exception.AMException;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.services.Service;

import java.io.File;
import java.util.Map;

/**
 * This is the service for the creating the seamless access
 * between source and target databases.
 */
public class DataAccessScriptServiceImpl implements Service, InformiaArchiveConstants {

    /**
     * Assigned by setAMHome. execute reads its platform id, so setAMHome must run before execute.
     */
    private DbDataRepositoryBean homeBean;
    private static final String SRC_REP_PARAM_NAME = "SRC_REP_ID";
    private static final String DEST_REP_PARAM_NAME = "DEST_REP_ID";
    private static final String COMBINED_USER_PARAM_NAME = "COMBINED_USERNAME";
    private static final String USER_LOCATION = "WHERE_IS_USER";
    private static final String QUERY_USER_PARAM_NAME = "QUERY_USERNAME";
    private static final String DB_LINK_PARAM_NAME = "DBLINK";
    private static final String GENERATE_SCRIPT = "GENERATE_SCRIPT";
    private static final String SCRIPT_LOCATION = "SCRIPT_LOCATION";
    public static final String SOURCE = "S";
    public static final String SCRIPT_NAME = "SEAMLESS_ACCESS_";
    public static final String DOT_SQL = ".SQL";

    /**
     *   Executes the service.
     *   @param jobId The job id.
     *   @param jobStepId The job step id.
     *   @param args The arguments of the service.
     *   @throws Exception Any kind of exception.
     */
    @SuppressWarnings("unchecked")
    public void execute(Integer jobId, Integer jobStepId, Map<String, Object> args) throws Exception {

        // Source, destination and DBLINK are all required. A missing key fails with
        // NullPointerException before any DAO call.
        int sourceRepId = Integer.parseInt(args.get(SRC_REP_PARAM_NAME).toString());
        int targetRepId = Integer.parseInt(args.get(DEST_REP_PARAM_NAME).toString());
        String dbLink = args.get(DB_LINK_PARAM_NAME).toString();

        // get the platform id for the source repo
        DataRepositoryDAO dataRepDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", homeBean.getPlatformId());
        int sourcePlatformId = dataRepDAO.getPlatformIdOfRepository(sourceRepId);

        // get the platform name for the source repo.
        PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO");
        // The platform name is used only to decide whether script generation is allowed below.
        String platformName = platformDAO.getPlatformDetails(sourcePlatformId).getPlatformName();

        // check if we need to write SQL scripts to a file
        boolean generateScript = false;
        String scriptLocation = null;
        // Only "Y", in any case, turns generation on. A non-String value fails the cast with
        // ClassCastException.
        if ((args.containsKey(GENERATE_SCRIPT))
            && ("Y".equalsIgnoreCase((String) args.get(GENERATE_SCRIPT)))) {

            // we need to generate script and make sure that
            // 1. platform name contains DB2
            // 2. Get the script location

            // 1
            if (!platformName.contains("DB2")) {
                // The contains check is case-sensitive, so only platform names with upper-case
                // "DB2" pass.
                throw new Exception("Script generation is not currently supported for "
                                    + "platforms other than IBM DB2 z/OS.");
            }

            // 2
            if (( !args.containsKey(SCRIPT_LOCATION))
                || (args.get(SCRIPT_LOCATION) == null)
                || "".equals(((String) args.get(SCRIPT_LOCATION)).trim())) {
                // A blank location counts as missing because it is trimmed before the comparison.
                throw new AMException("A script location is mandatory when Generate "
                                      + "Script is set to Yes.");
            }

            scriptLocation = ((String) args.get(SCRIPT_LOCATION)).trim();
            // Either slash counts as already terminated, so paths written in either style are left
            // as entered.
            if (( !scriptLocation.endsWith("\\"))
                && ( !scriptLocation.endsWith("/"))) {
                scriptLocation = scriptLocation + File.separator;
            }
            // For example, location "/scripts" and job 42 give "/scripts/SEAMLESS_ACCESS_42.SQL"
            // on Unix. Both DAO calls below receive this same path.
            scriptLocation = scriptLocation + SCRIPT_NAME + jobId + DOT_SQL;
            generateScript = true;
        }

        // check if the data access step needs to create combined views
        if ( (args.containsKey(COMBINED_USER_PARAM_NAME))
        	 && (args.get(COMBINED_USER_PARAM_NAME) != null)
             && (((String) args.get(COMBINED_USER_PARAM_NAME)).trim().length() > 0)) {
        	
            // this step will create the combined views.
            boolean createCombinedViews = true;

            String dataAccessUserName = args.get(COMBINED_USER_PARAM_NAME).toString();
            // WHERE_IS_USER is required whenever a user name is given. Only "S", in any case, sets
            // createViewsInSource; any other value leaves it false.
            String dataAccessLocation = args.get(USER_LOCATION).toString();

            DataAccessScriptDAO dataAccessDAO = (DataAccessScriptDAO)
            		AMBeanFactory.get("dataAccessScriptDAO", sourcePlatformId);

            boolean createViewsInSource = false;
            if (dataAccessLocation.equalsIgnoreCase(SOURCE)) {
                createViewsInSource = true;
            }

            // Combined views are created before query views. An exception here ends the step, so
            // query views are not attempted. If neither user is given, the step does nothing and
            // raises no error.
            dataAccessDAO.execute(jobId, jobStepId, sourceRepId, targetRepId,
                                  createViewsInSource, createCombinedViews,
                                  dataAccessUserName, dbLink, generateScript,
                                  scriptLocation);
        }

        // check if the data access step needs to create query views
        if ( (args.containsKey(QUERY_USER_PARAM_NAME))
                && (args.get(QUERY_USER_PARAM_NAME) != null)
                && (((String) args.get(QUERY_USER_PARAM_NAME)).trim().length() > 0)) {
        	
            // this step will create the query views.
            boolean createCombinedViews = false;

            String dataAccessUserName = args.get(QUERY_USER_PARAM_NAME).toString();
            String dataAccessLocation = args.get(USER_LOCATION).toString();

            DataAccessScriptDAO dataAccessDAO = (DataAccessScriptDAO)
            	AMBeanFactory.get("dataAccessScriptDAO", sourcePlatformId);

            boolean createViewsInSource = false;
            if (dataAccessLocation.equalsIgnoreCase(SOURCE)) {
                createViewsInSource = true;
            }

            // Query views use the same repositories, link and script path as the combined views,
            // with only the flag and user name differing.
            dataAccessDAO.execute(jobId, jobStepId, sourceRepId, targetRepId,
                    createViewsInSource, createCombinedViews,
                    dataAccessUserName, dbLink, generateScript,
                    scriptLocation);
        }
	}

    /**
     *   Sets the AM home data repository.
     *   @param homeBean The AM home data repository.
     */
    public void setAMHome(DbDataRepositoryBean homeBean) {

        this.homeBean = homeBean;
    }
}
