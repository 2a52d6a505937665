/*
 * Declares the contract for building archive reports: a garbage-collection report, row-count
 * reports for staging and application tables taken before and after a step, a job-step report row,
 * and storage of a report file's bytes. Besides the methods it holds string constants in the form
 * area#object#operation, where the operation is SELECT, INSERT, UPDATE or DELETE, and three
 * one-letter report type codes. Interface fields are implicitly public, static and final, so
 * implementations and callers share one value. Most report methods take the same repository id,
 * product family version id, definition and job schedule audit id.
 */
package com.vallaza.archive.dao;

import com.vallaza.domain.impl.DefinitionBean;

public interface ArchiveReportsDAO {
    /**
     * The three type codes S, E and D are distinct strings, so each one selects one kind of GC
     * report.
     */
    String GC_SUMMARY_REPORT_TYPE = "S";
    String GC_SUMMARY_EXCLUDE_NON_EXCEPTIONS_REPORT_TYPE = "E";
    String GC_DETAIL_REPORT_TYPE = "D";
    /**
     * Unlike the other constants this one is an int.
     */
    int PRODUCT_FAMILY_ORACLE = 1;

    String AM_REPORT_INSERT = "AM#REPORT#INSERT";

    String GET_AM_REPORT_ID = "AM#REPORT_ID#SELECT";

    String GET_POLICY_DETAILS = "ARCHIVE#GET_POLICY_DETAILS#SELECT";

    String UPDATE_RETENTION_DATE = "ARCHIVE#UPDATE_RETENTION_DATE#UPDATE";

    String AM_REPORT_DELETE = "AM#REPORT#DELETE";

    String GC_INTERIM_DELETE = "ARCHIVE#GC_INTERIM_SUMMARY#DELETE";

    String GC_INTERIM_ORG_DELETE = "ARCHIVE#GC_INTERIM_ORG_SUMMARY#DELETE";

    String GC_INTERIM_ORG_INTERIM_DELETE = "ARCHIVE#GC_INTERIM_ORG_INTERIM#DELETE";

    String GC_DETAIL_DELETE = "ARCHIVE#GC_INTERIM_DETAIL#DELETE";

    String GC_ROWCOUNT_DELETE = "ARCHIVE#GC_ROWCOUNT_REPORT#DELETE";

    String PRESTEP_ROWCOUNT_DELETE = "ARCHIVE#PRESTEP_ROWCOUNT_REPORT#DELETE";

    String GC_INTERIM_INSERT = "ARCHIVE#GC_INTERIM_SUMMARY#INSERT";

    String GET_GC_REPORT_ID = "ARCHIVE#GC_REPORT_ID#SELECT";

    String GC_INTERIM_ORG_INSERT = "ARCHIVE#GC_INTERIM_ORG_SUMMARY#INSERT";

    String GET_GC_ORG_REPORT_ID = "ARCHIVE#GC_ORG_REPORT_ID#SELECT";

    String GC_INTERIM_ORG_INTERIM_INSERT = "ARCHIVE#GC_INTERIM_ORG_INTERIM#INSERT";

    String GC_DETAIL_INSERT = "ARCHIVE#GC_INTERIM_DETAIL#INSERT";

    String GC_ROWCOUNT_INSERT = "ARCHIVE#GC_ROWCOUNT_REPORT#INSERT";

    String PRESTEP_ROWCOUNT_INSERT = "ARCHIVE#PRESTEP_ROWCOUNT_REPORT#INSERT";

    String POSTSTEP_ROWCOUNT_UPDATE = "ARCHIVE#POSTSTEP_ROWCOUNT_REPORT#UPDATE";

    String TABLE_SIZE = "ARCHIVE#TABLE_SIZE#SELECT";

    String BEAN_NAME = "archiveReportsDAO";

    String INSERT_JOBS_STEP_REPORT_DATA = "ARCHIVE#RETENTION_SUMMARY_REPORT#INSERT";

    /**
     * Returns nothing, so results show only through side effects, and failure comes through the
     * checked Exception.
     */
    void generateGCReport(int repId, int productFamilyVersionId, DefinitionBean definition, int jobSchdAuditId) throws Exception;

    /**
     * All four row-count methods share this signature, with stagingTaskFlag added to the common
     * parameters; the keys pair a pre-step INSERT with a post-step UPDATE.
     */
    void generateStagingTablesPreStepRowCountReport(int repId, int productFamilyVersionId, DefinitionBean definition, int jobSchdAuditId, boolean stagingTaskFlag) throws Exception;

    void generateApplicationTablesPreStepRowCountReport(int repId, int productFamilyVersionId, DefinitionBean definition, int jobSchdAuditId, boolean stagingTaskFlag) throws Exception;

    void generateStagingTablesPostStepRowCountReport(int repId, int productFamilyVersionId, DefinitionBean definition, int jobSchdAuditId, boolean stagingTaskFlag) throws Exception;

    void generateApplicationTablesPostStepRowCountReport(int repId, int productFamilyVersionId, DefinitionBean definition, int jobSchdAuditId, boolean stagingTaskFlag) throws Exception;

    /**
     * reportNumber is passed as a String, while the two ids are ints.
     */
    void insertJobStepReport(int fileVersionId, int strPolicyId, String reportNumber) throws Exception;

    /**
     * Unlike the other methods it declares no checked exception and takes a boxed Integer id, so a
     * caller can pass null.
     */
    void storeFileToHomeDB(Integer devAmReportsFileVerId, String fileName, byte[] fileContentBytes);
}
