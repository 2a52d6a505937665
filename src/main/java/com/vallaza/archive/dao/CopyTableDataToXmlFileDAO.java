package com.vallaza.archive.dao;

import com.vallaza.archive.file.ArchiveOutputStream;
import com.vallaza.domain.impl.DefinitionBean;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Define the DAO bean to be used to copy tables to an XML file.
 * This DAO will be used to handle the "Business Logic" in creating
 * the XML file.
 *
 */
public interface CopyTableDataToXmlFileDAO extends CopyTableDataToFileDAO {

	/**
	 * The two copyTableDataToXMLFile overloads limit a file differently. One takes maxFileSize and
	 * creates its own file. The other takes maxRows and writes to an ArchiveOutputStream supplied
	 * by the caller. Only the first takes compress and cycleId. createBundledXmlFile and
	 * closeBundledXmlFile take the same four arguments (directory, maxRows, processId, fileType),
	 * so a bundled file opened with one is finished with the other using matching values. The XML
	 * and DAT continue-tag arrays are inherited from CopyTableDataToFileDAO.
	 */
	public static final String BEAN_NAME = "copyTableDataToXmlFileDAO";

	/**
	 * Copies table data to a file.  
	 * The file is created in the directory provided.  The file is named 
	 * using the file name parameter.
	 * 
	 * 
	 * @param tableName is the name of the table to copy
	 * @param directory is the directory to create the file in
	 * @param fileName is the name of the file
	 * @param schemaName is the schema name of the application
	 * @param maxFileSize is the maximum size of a physical file
	 * @param incrementFileName indicates if additional copies of the file 
	 * should be named sequentially OR should append to the originating file
	 * @param parserWhereClause is a fully qualified "where" clause
	 * @param processId is the "transaction id" of the stored procedure to 
	 * associate the data with
	 * @param fileType is the type of file to create
	 * @param defnId is the definition identifier
	 * @param sourceTemplate is the JDBC Template from where the table will be copies 
	 * @param targetTemplate is the JDBC Template from where the table will 
	 *  be copied to (used for creating the temp table)
	 *  @param compress indicates if the file should be compressed or not
	 *  @param definition contains the definition for the cycle
	 *  @param cycleId is the cycle identifier
	 *  @throws if an error occurs in the processing
	 */
	public abstract void copyTableDataToXMLFile(String tableName,
			String directory, String fileName, String schemaName,
			long maxFileSize, boolean incrementFileName,
			String parserWhereClause, int processId, String fileType, int defnId,
			JdbcTemplate sourceTemplate, JdbcTemplate targetTemplate, boolean compress, 
			DefinitionBean definition, Integer cycleId) throws Exception;
	
	/**
	 * Copies the contents of table directly to a file using the input stream provided.
	 * 
	 * @param tableName is the name of the table to copy
	 * @param outputStream is the output stream to write to file to
	 * @param directory is the physical directory name where the file is written
	 * @param fileName is the name of the file to be written
	 * @param schemaName is the product name from the enums
	 * @param maxRows is the maximum number of rows allowed in a physical XML file
	 * @param incrementalFileName indicates if sequental files should be created
	 * 		  or subsequent writes should be appended to the original file.  In
	 * 		  either case this is an indication that the current date should be
	 * 		  appended to the file name
	 * @param parserWhereClause is a fully qualified "where" clause
	 * @param processId is the Archive unique identifier
	 * @param fileType is the type of file being created from the FileType interface
	 * @param platformDefinitionId is the definition identifier
	 * @param sourcePlastorm is the JDBC Template from where the table will be copies 
	 * @param targetPlastorm is the JDBC Template from where the table will 
	 *  be copied to (used for creating the temp table)
	 * @param definition contains the definition for the cycle
	 */
	public abstract void copyTableDataToXMLFile(String tableName,
			ArchiveOutputStream outputStream, String directory, String fileName, 
			String schemaName, long maxRows, boolean incrementalFileName, 
    		String parserWhereClause, int processId, String fileType, int platformDefinitionId,
    		JdbcTemplate sourcePlastorm, JdbcTemplate targetPlastorm, DefinitionBean definition) throws Exception;
	
	/**
	 * This will create the file and initialize the outputstream preparing it to accept data.
	 * @param directory is the physical directory name where the file is written
	 * @param maxRows is the maximum number of rows allowed in a physical file
	 * @param processId is the Archive unique identifier
	 * @param fileType is the type of file being created from the FileType interface
	 */
	public abstract String createBundledXmlFile(String directory,
			long maxRows, int processId, String fileType) throws Exception;
	
	/**
	 * This will add the proper footer information to the outputstream and then close it.  
	 * @param directory is the physical directory name where the file is written
	 * @param maxRows is the maximum number of rows allowed in a physical file
	 * @param processId is the Archive unique identifier
	 * @param fileType is the type of file being created from the FileType interface
	 */
	public abstract void closeBundledXmlFile(String directory, 
				long maxRows, int processId, String fileType) throws Exception;
	
	/**
	 * @param  fileType is the name of the file type: XML or DAT or MDX...
	 */
	public abstract void setFileType(String fileType);
	
	/**
	 * This holds the key text NO_ROWS_PER_XMLFILE, which equals the constant's own name. It is not
	 * a row count, so it must not be parsed as a number.
	 */
	public static final String NO_ROWS_PER_XMLFILE = "NO_ROWS_PER_XMLFILE";

}
