/*
 * Extends the file-copy DAO contract with one export of a table's rows to a delimiter-separated
 * file.
 */
package com.vallaza.archive.dao;

import com.vallaza.domain.impl.DefinitionBean;

import org.springframework.jdbc.core.JdbcTemplate;

public interface CopyTableDataToDelimiterFileDAO extends CopyTableDataToFileDAO
{
    public static final String BEAN_NAME = "copyTableDataToDelimiterFileDAO";

    /**
     * The filter arrives twice, as a String whereClause and an Integer whereCondition, alongside a
     * delimiter, a separator and two JdbcTemplates.
     */
    public void copyTableDataToFile(final String fileDirectoryLocation, final String deleteFile,
        final String tableName, final String whereClause, final String delimiter, final String fileType,
        final boolean logReportFlag, final String seprator, final int sequeneId, final String orderByClause,
        final int platformId, final long userId, final boolean isNewFile, final JdbcTemplate jdbcTemplate,
        final JdbcTemplate m_jdbcTemplate, final Integer whereCondition, final DefinitionBean definitionBean)
            throws Exception;

}
