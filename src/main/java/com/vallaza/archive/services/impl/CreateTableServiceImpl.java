/*
 * Reads a mandatory source repository id and an optional destination repository id and output
 * location from the argument map. It looks up the source repository's platform id and passes it
 * with the bean name when fetching a CreateTableDAO, then delegates table creation to it. If both
 * optional arguments are non-blank, a single five-argument call covers them. Otherwise only the
 * output-location call or only the destination call runs. If neither is supplied, no DAO call is
 * made. setAMHome ignores the home repository bean.
 */
package com.vallaza.archive.services.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.CreateTableDAO;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.DbDataRepositoryBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.services.Service;

import java.io.File;
import java.util.Map;

/**
 * This is the service class for creating the tables.
 */
public class CreateTableServiceImpl implements Service, InformiaArchiveConstants {

    private static final String SRC_REP_ID_PARAM = "SRC_REP_ID";
    private static final String DEST_REP_ID_PARAM = "DEST_REP_ID";
    private static final String OUTPUT_LOCATION_PARAM = "OUTPUT_LOCATION";

    /**
     * This method is overridden from Service.
     * @param jobId The job id,
     * @param jobStepId The job step id,
     * @param args The arguments of the service.
     * @throws Exception Any exception that may be thrown in the service class.
     */
    @SuppressWarnings("unchecked")
    public void  execute(Integer jobId, Integer jobStepId, Map<String, Object> args) throws Exception {

        // A missing SRC_REP_ID makes toString throw NullPointerException, and a non-numeric value
        // makes parseInt throw NumberFormatException, both before any DAO is fetched.
        int srcRepoId = Integer.parseInt(args.get(SRC_REP_ID_PARAM).toString());

        DataRepositoryDAO repDAO = (DataRepositoryDAO)  AMBeanFactory.get("dataRepositoryDAO");

        // This platform id is passed with the bean name in each of the three CreateTableDAO
        // lookups below.
        int sourcePlatformId = repDAO.getPlatformIdOfRepository(srcRepoId);

        // Blank means absent, null or only whitespace. This combined check must come first,
        // because each later branch tests only one argument and would otherwise take the case
        // where both are set.
        if ( (args.containsKey(DEST_REP_ID_PARAM))
              && (args.get(DEST_REP_ID_PARAM) != null)
              && (args.get(DEST_REP_ID_PARAM).toString().trim().length() > 0)
              && (args.containsKey(OUTPUT_LOCATION_PARAM))
              && (args.get(OUTPUT_LOCATION_PARAM) != null)
              && (args.get(OUTPUT_LOCATION_PARAM).toString().trim().length() > 0)) {

            // The value is parsed untrimmed, so " 5" passes the trimmed-length check above but
            // makes parseInt throw NumberFormatException.
            int destRepoId = Integer.parseInt(args.get(DEST_REP_ID_PARAM).toString());
            String outputLocation = args.get(OUTPUT_LOCATION_PARAM).toString();

            // On a Unix-like system "/tmp/out" becomes "/tmp/out/", while "/tmp/out/" is left as
            // it is.
            if (!outputLocation.endsWith(File.separator)) {
                outputLocation = outputLocation + File.separator;
            }

            CreateTableDAO createTableDAO = (CreateTableDAO) AMBeanFactory.get("createTableDAO", sourcePlatformId);

            createTableDAO.execute(jobId.intValue(), jobStepId.intValue(), srcRepoId, destRepoId, outputLocation);

        } else if ( (args.containsKey(OUTPUT_LOCATION_PARAM))
                    && (args.get(OUTPUT_LOCATION_PARAM) != null)
                    && (args.get(OUTPUT_LOCATION_PARAM).toString().trim().length() > 0)) {

            String outputLocation = args.get(OUTPUT_LOCATION_PARAM).toString();

            if (!outputLocation.endsWith(File.separator)) {
                outputLocation = outputLocation + File.separator;
            }

            CreateTableDAO createTableDAO = (CreateTableDAO) AMBeanFactory.get("createTableDAO", sourcePlatformId);

            createTableDAO.execute(jobId.intValue(), jobStepId.intValue(), srcRepoId, outputLocation);

        } else if ( (args.containsKey(DEST_REP_ID_PARAM))
                    && (args.get(DEST_REP_ID_PARAM) != null)
                    && (args.get(DEST_REP_ID_PARAM).toString().trim().length() > 0)) {

            int destRepoId = Integer.parseInt(args.get(DEST_REP_ID_PARAM).toString());

            CreateTableDAO createTableDAO = (CreateTableDAO) AMBeanFactory.get("createTableDAO", sourcePlatformId);

            createTableDAO.execute(jobId.intValue(), jobStepId.intValue(), srcRepoId, destRepoId);
        }
    }

    /**
     * This method is overridden from Service.
     * @param homeBean The DbDataRepositoryBean object.
     */
    public void setAMHome(DbDataRepositoryBean homeBean) {

    }
}
