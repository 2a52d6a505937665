/*
 * Declares the file side of archiving: writing table rows to archive files and finding, naming or
 * deleting those files. Files are keyed by definition id, directory, restorable table name and
 * sequence. BEAN_NAME is the name the implementation is looked up by.
 */
package com.vallaza.archive.dao;

import com.vallaza.archive.file.ArchiveOutputStream;
import com.vallaza.domain.impl.DefinitionBean;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public interface CopyTableDataToBCPDAO
{
    final String BEAN_NAME = "copyTableDataToBCPDAO";

    public String getTransactionFileName(final String prefix, final int definitionId, final String fileDirectory);

    /**
     * The two delete overloads differ by arity: this one takes the sequence as a String, the next
     * takes an extra source plus an Integer sequence.
     */
    public void delete(final int defnId, final String fileDirectory, final String restorableTableName,
        final String sequence);

    public void delete(final int definitionId, final String fileDirectory, final String restorableTableName,
        final String source, final Integer sequence);

    /**
     * The transTypeSuffix and int sequence narrow which files of a definition's table are listed.
     */
    public List<String> getAllFiles(final int definitionId, final String fileDirectory,
        final String restorableTableName, final String transTypeSuffix, final int sequence);

    public void deleteMetadataFile(final int defnId, final String fileDirectory);

    public String getMetadataFileName(final int definitionId);

    /**
     * Compression is set through a setter rather than per call, unlike the copy methods below,
     * which take no compression argument.
     */
    public void setCompressFile(final boolean compressFile);

    /**
     * This overload writes into a caller-supplied ArchiveOutputStream, so the caller owns that
     * stream.
     */
    public void copyTableDataToXMLFile(final String tableName, final ArchiveOutputStream outputStream,
        final String fileDirectory, final String userName, final String archivedData,
        final long archiveId, final boolean isNewFile, final String fileType, final int scriptType,
        final String tableMode, final int platformId,
        final JdbcTemplate sourceJdbcTemplate, final JdbcTemplate targetJdbcTemplate,
        final DefinitionBean definitionBean) throws Exception;
    
    /**
     * This overload takes no stream; instead it adds moveToDest, an Integer whereClause and a
     * sequenceId. Both overloads receive separate source and target JdbcTemplates.
     */
    public void copyTableDataToXMLFile(final String tableName, final String fileDirectory, final String userName,
        final String archivedData, final long archiveId, final boolean isNewFile,
        final String fileType, final int scriptType, final String tableMode, final int platformId,
        final JdbcTemplate sourceJdbcTemplate,
        final JdbcTemplate targetJdbcTemplate,final boolean moveToDest, final DefinitionBean definitionBean, 
        final Integer whereClause, final int sequenceId) throws Exception;
}
