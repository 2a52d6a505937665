package com.vallaza.archive.services.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.CreateIndexDAO;
import com.vallaza.domain.impl.DbDataRepositoryBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.services.Service;

import java.io.File;
import java.util.Map;

/**
 * This is the service class for creating the index
 */
public class CreateIndexServiceImpl implements InformiaArchiveConstants, Service {

    /**
     * SRC_REP_ID is required: a missing key throws NullPointerException and a non-numeric value
     * throws NumberFormatException, before any index work starts.
     */
    private static final String SRC_REP_ID_PARAM = "SRC_REP_ID";
    private static final String DEST_REP_ID_PARAM = "DEST_REP_ID";
    private static final String OUTPUT_LOCATION_PARAM = "OUTPUT_LOCATION";

    /**
     * This method is overridden from Service.
     * @param jobId The job id.
     * @param jobStepId The job step id.
     * @param args The arguments of the service.
     * @throws Exception Any exception that may be thrown in the service class.
     */
    @SuppressWarnings("unchecked")
    public void execute(Integer jobId, Integer jobStepId, Map<String, Object> args) throws Exception {

        int srcRepoId = Integer.parseInt(args.get(SRC_REP_ID_PARAM).toString());

        // Destination and output location are handled independently. When both are given, the DAO
        // runs twice: first against the destination repository, then writing to the location. When
        // neither is given, nothing happens and no error is raised.
        if ( (args.containsKey(DEST_REP_ID_PARAM))
              && (args.get(DEST_REP_ID_PARAM) != null)
              && (args.get(DEST_REP_ID_PARAM).toString().trim().length() > 0)) {

            int destRepoId = Integer.parseInt(args.get(DEST_REP_ID_PARAM).toString());

            CreateIndexDAO createIndexDAO = (CreateIndexDAO) AMBeanFactory.get("createIndexDAO");

            createIndexDAO.execute(jobId.intValue(), jobStepId.intValue(), srcRepoId, destRepoId);
        }

        if ( (args.containsKey(OUTPUT_LOCATION_PARAM))
              && (args.get(OUTPUT_LOCATION_PARAM) != null)
              && (args.get(OUTPUT_LOCATION_PARAM).toString().trim().length() > 0)) {

            String outputLocation = args.get(OUTPUT_LOCATION_PARAM).toString();

            // A trailing separator is ensured so the DAO gets a directory path, e.g. "/out"
            // becomes "/out/" on Unix.
            if (!outputLocation.endsWith(File.separator)) {
                outputLocation = outputLocation + File.separator;
            }
            CreateIndexDAO createIndexDAO = (CreateIndexDAO) AMBeanFactory.get("createIndexDAO");
            createIndexDAO.execute(jobId.intValue(), jobStepId.intValue(), srcRepoId, outputLocation);
        }
    }

    /**
     * This method is overridden from Service.
     * @param homeBean The DbDataRepositoryBean object.
     */
    public void setAMHome(DbDataRepositoryBean homeBean) {

    }
}
