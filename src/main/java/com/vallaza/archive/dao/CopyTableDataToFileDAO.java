/*
 * Declares file operations shared by the table-to-file writers: naming sequenced and metadata
 * files, listing and deleting them, and switching compression. It also holds the marker strings
 * that link one split data file to the next, as XML comments or as '#' lines for DAT files.
 */
package com.vallaza.archive.dao;

import java.util.List;

public interface CopyTableDataToFileDAO {

	// Tags that link a data file to its previous and next file
	
	public static final String[] XML_FILE_CONTINUE_TAGS = new String[] {"<!-- [PREVIOUS] START_OF_FILE  -->", 
		"<!-- [NEXT] &FILENAME  -->", 
		"<!-- [PREVIOUS] &FILENAME  -->",
		"<!-- [NEXT] END_OF_FILE  -->"};
	
	/**
	 * Keeps the slot order of XML_FILE_CONTINUE_TAGS, but slots 0 and 3 (the start and end markers
	 * there) are null, so only the two &FILENAME link markers remain.
	 */
	public static final String[] XML_FILE_CONTINUE_TAGS_FILE = new String[] {null, 
		"<!-- [NEXT] &FILENAME  -->", 
		"<!-- [PREVIOUS] &FILENAME  -->",
		null};
	
	/**
	 * DAT form of the same four slots in the same order: previous start, next file, previous file,
	 * next end.
	 */
	public static final String[] DAT_FILE_CONTINUE_TAGS = new String[] {"#[PREVIOUS] START_OF_FILE", 
		"#[NEXT] &FILENAME", 
		"#[PREVIOUS] &FILENAME",
		"#[NEXT] END_OF_FILE"};

	public abstract void delete(int processId, String fileName,
			String schemaName, String extension);

	public abstract String getTransactionFileName(String fileName,
			int fileSequence, String extension);

	public abstract List<String> getAllFiles(int processId, String fileName,
			String schemaName, String extension);

	public abstract void setCompressFile(boolean compressFile);

	public abstract String getMetadataFileName(int processId);

	public abstract void deleteMetadataFile(int processId, String directoryPath);

}
