/*
 * Reads restore and archive job data for the web layer through amJdbcTemplate: job lists, job
 * definition and entity names, job parameters, entities, process ids and interim table names. Most
 * methods pass a query key string, the home platform id and any bound values to amJdbcTemplate,
 * then turn each row into a bean with an anonymous RowMapper. getCycleForName instead builds its
 * SQL text inline and appends optional filters. getEntityDetails runs its query on the platform
 * that owns the given repository, which it finds through the dataRepositoryDAO bean. Both setters
 * must be called before any query method, since every query uses amJdbcTemplate and all but
 * getCycleForName read homePlatformId.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.RestoreWebDAO;
import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.RestoreCycleBean;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

public class RestoreWebDAOImpl implements RestoreWebDAO {
    /**
     * Start-date pattern for getCycleDetails: two-digit day, abbreviated month name and four-digit
     * year, joined by hyphens. The month text follows the default locale because the formatter is
     * built without one.
     */
    final String DATE_FORMAT="dd-MMM-yyyy";

    private AMJdbcTemplate amJdbcTemplate;
    /**
     * Passed with each query key and used for bean lookups; it stays zero until setHomePlatformId
     * is called.
     */
    private int homePlatformId;

    public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
        this.amJdbcTemplate = amJdbcTemplate;
    }

    public AMJdbcTemplate getAmJdbcTemplate() {
        return amJdbcTemplate;
    }

    public void setHomePlatformId(int platformId) {
        this.homePlatformId=platformId;
    }

    public int getHomePlatformId() {
        return homePlatformId;
    }

    @Override
    public List<RestoreCycleBean> getCycleDetails() {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe
            // and must not be shared across concurrent calls.
            SimpleDateFormat sdfObjDate = new SimpleDateFormat();
            sdfObjDate.applyPattern(DATE_FORMAT);
            List<RestoreCycleBean> restoreCycleLst=
                (ArrayList<RestoreCycleBean>)amJdbcTemplate.query("ARCHIVE#RESTORE_CYCLE_DETAILS#SELECT",
                                                                  this.homePlatformId,
                                                                  new RowMapper(){
                        // Reads columns 1, 2, 3 and 5 of each row; column 4 is never read.
                        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                            RestoreCycleBean restoreCycleBeanObj=new RestoreCycleBean();
                            restoreCycleBeanObj.setJobId(rs.getInt(1));
                            restoreCycleBeanObj.setJobName(rs.getString(2));
                            // The null check leaves startDate unset for rows with no date, because
                            // formatting a null Date would throw.
                            if(rs.getString(3)!=null) {
                                restoreCycleBeanObj.setStartDate(sdfObjDate.format(rs.getDate(3)));
                            }
                            // The constant is compared first, so a null type does not throw. Any
                            // value other than FILE_ARCHIVE_RESTORE, in any letter case and
                            // including null, is labelled Archive.
                            if("FILE_ARCHIVE_RESTORE".equalsIgnoreCase(rs.getString(5))) {
                                restoreCycleBeanObj.setJobType("Restore");
                            }else {
                                restoreCycleBeanObj.setJobType("Archive");
                            }
                            return restoreCycleBeanObj;
                        }});
            return restoreCycleLst;
    }

    @Override
    public List<RestoreCycleBean> getCycleForName(String jobFilterName, int jobId) {
            // Selects jobs with STATUS_CODE 'C' whose steps have a DEFINITION_ID program parameter
            // under the listed product and process ids. TO_CHAR formats the start date in SQL, so
            // the row mapper only reads text.
            String sqlQuery="SELECT JOB_ID, JOB_NAME, TO_CHAR(START_DATE,'DD-MON-YYYY') FROM AM_JOBS WHERE JOB_ID IN "+
                        "(SELECT DISTINCT AJS.JOB_ID FROM AM_JOB_STEPS AJS, AM_JOB_STEP_PARAMS AJSP, "+
                        "AM_PROGRAM_PARAMS APP, AM_PROCESS AP, AM_PROCESS_STEPS APS WHERE "+
                        "AJSP.JOB_STEP_ID = AJS.JOB_STEP_ID AND AJSP.PROGRAM_PARAM_ID = APP.PROGRAM_PARAM_ID AND "+
                        "APP.PARAM_NAME = 'DEFINITION_ID' AND APS.PROGRAM_ID = APP.PROGRAM_ID AND "+
                        "AP.PROCESS_ID = APS.PROCESS_ID AND AP.PRODUCT_ID = 3 AND AP.PROCESS_ID in (1,2,3)) "+
                        "AND STATUS_CODE = 'C' ";

                 Object[] jobs=new Object[2];
             
                 List<RestoreCycleBean> cycleBeanLst;
                 List<Object> params = new ArrayList<Object>();
             
                // A null or empty filter adds no name condition. Otherwise the filter becomes a
                // prefix match: 'ARC' is bound as 'ARC%'. This is the only branch that adds a
                // bound value to params.
                if(jobFilterName !=null && !"".equals(jobFilterName)) {
                    String strJobName = jobFilterName + "%";
                    sqlQuery =sqlQuery + " AND JOB_NAME LIKE ?";
                    params.add(strJobName);
                   
                }
                // Zero means no id filter. A nonzero id is written into the SQL text, so params
                // holds at most the name pattern and is empty when no name filter is given.
                if(jobId != 0) {
                    String strJobId = new Integer(jobId).toString();
                    sqlQuery = sqlQuery + " AND JOB_Id=" + strJobId;
                   
                }

                // This overload takes the SQL text and an array of bound values, unlike the
                // key-and-platform calls elsewhere in this class.
                cycleBeanLst=amJdbcTemplate.query(sqlQuery, params.toArray(), new RowMapper(){
                        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                            RestoreCycleBean restoreCycleBeanObj=new RestoreCycleBean();
                            restoreCycleBeanObj.setJobId(rs.getInt(1));
                            restoreCycleBeanObj.setJobName(rs.getString(2));
                            if(rs.getString(3)!=null) {
                                restoreCycleBeanObj.setStartDate(rs.getString(3));
                            }
                            return restoreCycleBeanObj;
                        }});

            return cycleBeanLst;
    }

    @Override
    public String getCycleDefName(int jobId) {
        // Binds jobId as the only parameter and reads a single String column.
        String cycleDefName =amJdbcTemplate.queryForObject("ARCHIVE#RESTORE_CYCLE_DEF_NAME#SELECT",
                                           this.homePlatformId,new Object[] {new Integer(jobId)},String.class);
        return cycleDefName;
    }

    @Override
    public String getCycleEntityName(int jobId) {
        String cycleEntityName =amJdbcTemplate.queryForObject("ARCHIVE#RESTORE_CYCLE_ENTITY_NAME#SELECT",
                                           this.homePlatformId,new Object[] {new Integer(jobId)},String.class);
        return cycleEntityName;
    }

    @Override
    public List<EntityParamBean> getCycleParameters(int jobId) {
        // The empty list created here is replaced by the query result.
        List<EntityParamBean> entityParamList=new ArrayList<EntityParamBean>();
        entityParamList=amJdbcTemplate.query("ARCHIVE#RESTORE_CYCLE_ENTITY_PARAM#SELECT",
                                             this.homePlatformId,new Object[] {new Integer(jobId)},
                                             new RowMapper(){
                        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                            EntityParamBean entityParamBeanObj=new EntityParamBean();
                            entityParamBeanObj.setPrompt(rs.getString(1));
                            entityParamBeanObj.setParamValue(rs.getString(2));

                            return entityParamBeanObj;
                        }});
       
        return entityParamList;
    }

    @Override
    public List<EntityBean> getEntityDetails(int repId) {
        // The bean is fetched under the home platform, but the query runs against the platform
        // that owns repository repId, and repId is also its only bound value.
        DataRepositoryDAO dataRepDAO =
            (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", this.homePlatformId);
       
        List<EntityBean> entityLst=
            (ArrayList<EntityBean>)amJdbcTemplate.query("ARCHIVE#RESTORE_TRANS_ENITY_NAME#SELECT",
                                                        dataRepDAO.getPlatformIdOfRepository(repId),
                                                        new Object[] {repId},
                                                        new RowMapper(){
                        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                            EntityBean entityBeanObj=new EntityBean();
                            entityBeanObj.setEntityName(rs.getString(1));
                            entityBeanObj.setEntityId(rs.getInt(2));
                            return entityBeanObj;
                        }});
        return entityLst;
    }

    @Override
    public List<EntityBean> getEntityForName(String entityName) {
       
        List<EntityBean> entityLst=
            (ArrayList<EntityBean>)amJdbcTemplate.query("ARCHIVE#RESTORE_FIND_ENTITY#SELECT",
                                                        this.homePlatformId,
                                                        new Object[] {entityName+"%"},
                                                        new RowMapper(){
                        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                            EntityBean entityBeanObj=new EntityBean();
                            entityBeanObj.setEntityName(rs.getString(1));
                            entityBeanObj.setEntityId(rs.getInt(2));
                            return entityBeanObj;
                        }});
        return entityLst;
    }

    @Override
    public int getProcessId(String processName) {
        // Returns the numeric id found for the given process name.
        int processId =amJdbcTemplate.queryForInt("ARCHIVE#RESTORE_PROCESS_ID#SELECT",
                                               this.homePlatformId,new Object[] {processName});
        return processId;
    }

    @Override
    public String getInterimTableName(int interimId) {
        // Binds interimId as the only parameter and reads the table name as a String.
        String interimTableName =amJdbcTemplate.queryForObject("ARCHIVE#RESTORE_INTERIM_TABLE_NAME#SELECT",
                                           this.homePlatformId,new Object[] {new Integer(interimId)},String.class);
        return interimTableName;
    }
}
