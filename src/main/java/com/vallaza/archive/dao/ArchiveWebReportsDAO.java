package com.vallaza.archive.dao;

/**
 * Data access object that provides access to the database to manages Reports section details.
 * 
 */
public interface ArchiveWebReportsDAO
{
    /**
     * Bean name of the implementation object as defined in the Spring context configuration file.
     */
    String BEAN_NAME = "archiveWebReportsDao";
    /**
     * Statement label for the third summary report query.
     */
    String VIEW_SUMMARY_REPORT_QUERY3 = "ARCHIVE#VIEW_SUMMARY_PDF_QUERY3#SELECT";

    /**
     * Statement label for the fourth summary report query.
     */
    String VIEW_SUMMARY_REPORT_QUERY4 = "ARCHIVE#VIEW_SUMMARY_PDF_QUERY4#SELECT";

    /**
     * Statement label for the first report header query.
     */
    String VIEW_REPORT_HEADER_QUERY1 = "ARCHIVE#VIEW_PDF_HEADER_QUERY1#SELECT";

    /**
     * Statement label for the second report header query.
     */
    String VIEW_REPORT_HEADER_QUERY2 = "ARCHIVE#VIEW_PDF_HEADER_QUERY2#SELECT";
    /**
     * Statement label for the third detail report query.
     */
    String VIEW_DETAIL_REPORT_QUERY3 = "ARCHIVE#VIEW_DETAIL_PDF_QUERY3#SELECT";
    
    /**
     * Statement label to get the row count build query.
     */
    String ROWCOUNT_BUILD_QUERY_LABEL = "ARCHIVE#ROWCOUNT_BUILD_QUERY#SELECT";
    
    /**
     * Statement label to get the row count simulation query.
     */
    String VIEW_SIMULATION_REPORT_QUERY = "ARCHIVE#ROWCOUNT_SIMLTN_QUERY#SELECT";
    /**
     * Statement label to get the organisation id query stored under an SQL label for a product
     * family version.
     */
    String CR_REPORT_QUERY_ORG_ID = "ARCHIVE#ORG_ID_PROMPT_QUERY#SELECT";

    /**
     * Statement label to get the entity id for a job id.
     */
    String CR_REPORT_QUERY_ENTITY_ID = "ARCHIVE#GET_ENTITY_ID_FOR_JOB_ID#SELECT";

    /**
     * Like CR_REPORT_QUERY_ENTITY_ID, this label looks a value up by job id; here the value is the
     * definition id.
     */
    String GET_DEFID = "ARCHIVE#GET_DEFN_ID_FOR_JOB_ID#SELECT";

    /**
     * Plain value with no # sections, so it is not in the AREA#NAME#ACTION label form used above.
     */
    String COPY_TO_DESTINATION = "COPY_TO_DESTINATION";

    /**
     * Plain value with no # sections, like COPY_TO_DESTINATION.
     */
    String ARCHIVE_CRAWLER = "ARCHIVE_CRAWLER";
    
    String GET_PROGRAM_TYPE = "ARCHIVE#GET_PROGRAM_TYPE#SELECT";
    
    /**
     * Statement label to get the values of the Retention summary report table.
     */
    String GET_RETENTION_SUMMARY_REPORT = "ARCHIVE#RETENTION_SUMMARY_REPORT#SELECT";
    
    /**
     * Statement label to get the table size
     */
    String TABLE_SIZE = "ARCHIVE#TABLE_SIZE#SELECT";
    
    /**
     * Only two sections and no ARCHIVE# area prefix.
     */
    String REPORT_DATA_LIST = "REPORT_DATA#LIST";

    /**
     * The operation word comes first here, the reverse of the ARCHIVE#...#SELECT order used
     * elsewhere.
     */
    String UPDATE_REPORT_DATA = "UPDATE#REPORT#DATA";

    String GET_REPORT_NAME="ARCHIVE#REPORT_NAME#SELECT";
}
