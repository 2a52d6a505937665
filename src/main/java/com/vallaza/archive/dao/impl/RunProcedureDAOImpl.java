package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.dao.impl.PlatformDAOImpl;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.object.StoredProcedure;

public class RunProcedureDAOImpl extends EntityStepDAOImpl {
        
        /**
         * Placed between the class prefix and the platform name when a platform-specific class
         * name is built.
         */
        private static final String FOR_STR = "For";
        
        public RunProcedureDAOImpl() {
        }
        
        @Override
        public void executeStep(int jobId, int jobStepId, DefinitionBean definitionBean, EntityStepBean entityStepBean, List<EntityParamBean> entityParams) throws Exception {
                String executableName = entityStepBean.getExecutableName();
                // Treating null as empty keeps the startsWith and contains checks below from
                // throwing.
                if (executableName == null) {
                        executableName = "";
                }
                // Both fields are reset from platformDAO on every call, which overwrites any
                // values a caller set earlier.
                PlatformDAOImpl platformDAO = (PlatformDAOImpl)AMBeanFactory.get("platformDAO");
                this.setHomePlatformId(platformDAO.getHomePlatformId());
                this.setAmJdbcTemplate(platformDAO.getAmJdbcTemplate());
                if (executableName.startsWith("java://")) {
                        String javaClassName = StringUtil.replaceAll(executableName, "java://", "");
                        // Naming this class would make the delegate another RunProcedureDAOImpl
                        // that re-enters this branch with the same executable, so the name is
                        // rejected.
                        if (this.getClass().getCanonicalName().equals(javaClassName)) {
                                throw new Exception("The executable name cannot be " + javaClassName + ".");
                        }
                        String platformSpecificJavaClassName = getDAONameForPlatform(javaClassName, definitionBean.getSourcePlatformId());
                        EntityStepDAOImpl runProcedureDAO = null;
                        try {
                                // The platform-specific class is tried first. Only
                                // ClassNotFoundException falls back to the plain name, so other
                                // reflection or cast failures propagate to the caller.
                                runProcedureDAO = (EntityStepDAOImpl)Class.forName(platformSpecificJavaClassName).newInstance();
                        } catch (ClassNotFoundException cfe) {
                                //Ignore and use the default DAO
                                runProcedureDAO = (EntityStepDAOImpl)Class.forName(javaClassName).newInstance();
                        }
                        // The delegate is created by reflection rather than by the factory, so it
                        // receives this instance's template and platform id before executeStep
                        // runs.
                        runProcedureDAO.setAmJdbcTemplate(this.getAmJdbcTemplate());
                        runProcedureDAO.setHomePlatformId(this.getHomePlatformId());
                        runProcedureDAO.executeStep(jobId, jobStepId, definitionBean, entityStepBean, entityParams);
                } else {
                        int sourcePlatformId = definitionBean.getSourcePlatformId();
                        ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO", this.getHomePlatformId());
                        String packageName = executableName;
                        // Only the text before the first dot is the package name; 'stg_pkg.run'
                        // becomes 'STG_PKG' after upper-casing and is used to look up the metadata
                        // statements.
                        if (packageName.contains(".")) {
                                packageName = packageName.substring(0, packageName.indexOf("."));
                        }
                        packageName = packageName.toUpperCase();
                        List<String> procedures = archiveMetadataDAO.getMetadataApi(packageName, sourcePlatformId);
                        // If the source platform has no statements, those stored for platform id 1
                        // are used instead.
                        if (procedures.size() == 0) {
                                procedures = archiveMetadataDAO.getMetadataApi(packageName, 1);
                        }
                        JdbcTemplate sourceJdbcTemplate = null;
                        // Chooses how the staging template is obtained here and how the outer
                        // finally gives it back: closeJdbcTemplate for default-only entities,
                        // releaseJdbcTemplate otherwise.
                        boolean hasOnlyDefaultSteps = archiveMetadataDAO.hasOnlyDefaultSteps(entityStepBean.getEntityId());
                        boolean dbLinkCreated = false;
                        try {
                                if (hasOnlyDefaultSteps) {
                                        sourceJdbcTemplate = this.getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
                                } else {
                                        sourceJdbcTemplate = this.getPersistedJdbcTemplateForStaging(jobId, definitionBean.getSourceRepositoryId());
                                }
                                // Each metadata statement runs on the source, in list order,
                                // before the procedure call.
                                for (String procedure : procedures) {
                                        sourceJdbcTemplate.execute(procedure);
                                }
                                RepositoryAttributeBean bean = definitionBean.getSourceRepositoryAttribute("DBLINK_TO_HOME");
                                String dbLinkToHome = bean.getAttributeValue();
                                String srcPlatformName = platformDAO.getPlatformDetails(definitionBean.getSourcePlatformId()).getPlatformName();
                                String homePlatformName = platformDAO.getPlatformDetails(this.getHomePlatformId()).getPlatformName();
                                // A link is created only when the DBLINK_TO_HOME attribute is null
                                // or empty and the two platform names match ignoring case. If the
                                // attribute is empty and the names differ, the step fails before
                                // any procedure call.
                                if (dbLinkToHome == null || "".equals(dbLinkToHome)) {
                                        if (srcPlatformName.equalsIgnoreCase(homePlatformName)) {
                                                //See if we can create a database link
                                                createDbLinkToHome(definitionBean.getSourceRepositoryId(), jobId, jobStepId);
                                                // The flag is set right after creation so that the
                                                // finally block drops the link if any later step
                                                // fails.
                                                dbLinkCreated = true;
                                        } else {
                                                throw new Exception("A database link cannot be established if the platform name between the source and ILM repository platforms is different.");
                                        }
                                }
                                // This link name becomes the procedure's second argument.
                                String homeDbLink = getDbLinkToAMHome(definitionBean.getSourceRepositoryId(), jobId, jobStepId);
                                Connection conn = sourceJdbcTemplate.getDataSource().getConnection();
                                // For example, executable 'STG_PKG.RUN' builds '{call
                                // STG_PKG.RUN(?,?)}'.
                                String sql = "{call " + executableName + "(?,?)}";
                                logMessage(jobStepId, "Calling staging api " + sql);
                                CallableStatement cstmt = null;
                                try {
                                        //Parameter 1 is the job id, parameter 2 the link to home
                                        cstmt = conn.prepareCall(sql);
                                        cstmt.setInt(1, jobId);
                                        cstmt.setString(2, homeDbLink);
                                        cstmt.execute();
                                        conn.commit();
                                } catch (SQLException e) {
                                        // The procedure's work is rolled back before rethrowing,
                                        // and the outer finally blocks still drop a created link
                                        // and give back the template.
                                        conn.rollback();
                                        throw e;
                                } finally {
                                        if (cstmt != null) {
                                                cstmt.close();
                                        }
                                }
                                // The flag is cleared before the normal-path drop so the finally
                                // block does not drop the link a second time.
                                dbLinkCreated = false;
                                dropDbLinkToHome(definitionBean.getSourceRepositoryId(), jobId, jobStepId);
                        } finally {
                                try {
                                        // The flag is true only when a failure happened between
                                        // creating the link and the normal-path drop. The inner
                                        // finally gives back the template even if this drop
                                        // throws.
                                        if (dbLinkCreated) {
                                                dropDbLinkToHome(definitionBean.getSourceRepositoryId(), jobId, jobStepId);
                                        }
                                } finally {
                                        if (hasOnlyDefaultSteps) {
                                                this.closeJdbcTemplate(sourceJdbcTemplate, definitionBean.getSourceRepositoryId(), jobId);
                                        } else {
                                                releaseJdbcTemplate(sourceJdbcTemplate);
                                        }
                                }
                        }
                }
        }

        private class RunMetadataProcedure extends StoredProcedure {
	
                public RunMetadataProcedure(JdbcTemplate jdbcTemplate,String name) {
                        super(jdbcTemplate,name);
                        declareParameter(new SqlParameter("p_job_id", Types.INTEGER));
                        compile();
                }
	
                public void execute(int jobId) {
                        Map inParams = new HashMap(1);
                        inParams.put("p_job_id", new Integer(jobId));
                        execute(inParams);
                }
        }
        
        /**
         * Inserts FOR_STR and the class-style platform name before the DAOImpl suffix:
         * 'a.b.RunStepDAOImpl' on platform 'MY_DB' becomes 'a.b.RunStepForMyDbDAOImpl'.
         * serviceName must contain DAOImpl, because indexOf otherwise returns -1 and substring
         * throws. The first occurrence of the suffix splits the name.
         */
        private String getDAONameForPlatform(String serviceName, int platformId) {
                PlatformDAO platformDAO = (PlatformDAO)AMBeanFactory.get("platformDAO");
                String suffix = "DAOImpl";
                int i = serviceName.indexOf(suffix);
                String prefix = serviceName.substring(0,i);
                String platformName = platformDAO.getPlatformDetails(platformId).getPlatformName();
                platformName = getPlatformNameForClass(platformName);
                String finalName = prefix + FOR_STR + platformName + suffix;
                return finalName;
        }
        
        /**
         * Converts an underscore-separated name to camel case. Underscores are dropped, the first
         * character and each character after an underscore are upper-cased, and the rest are
         * lower-cased, so 'MY_DB' becomes 'MyDb'. Repeated underscores add nothing, and a null
         * name gives an empty string.
         */
        private static String getPlatformNameForClass(String platformName) {
                if (platformName == null) {
                        return "";
                }
                StringBuffer pName = new StringBuffer();
                boolean addAsUpperCase = true;
                for (int i=0; i < platformName.length(); i++) {
                        char temp = platformName.charAt(i);
                        if (temp == '_') {
                                addAsUpperCase = true;
                                continue;
                        } else {
                                if (addAsUpperCase) {
                                        pName.append(String.valueOf(temp).toUpperCase());
                                        addAsUpperCase = false;
                                } else {
                                        pName.append(String.valueOf(temp).toLowerCase());
                                }
                        }
                }
                return pName.toString();
        }
        
        /**
         * Manual check: on a bare instance, gets the staging template for source repository 1 and
         * job 1, then creates a test package through it.
         */
        public static void main (String[] args) throws Exception {
                // Run a quick test
                RunProcedureDAOImpl runProcedureDAOImpl = new RunProcedureDAOImpl();
                JdbcTemplate sourceJdbcTemplate = runProcedureDAOImpl.getJdbcTemplateForStaging(1,1);
                sourceJdbcTemplate.execute("create or replace package rg_test_pkg2 as procedure test(p_job_id in number); end rg_test_pkg2;");
        }
}
