/*
 * Declares the contract for archive writers that send output to files or other destinations. A
 * caller sets a writer up through one of the initializeOutputStream overloads or open, passes
 * text, bytes and line breaks through write and writeNewLine, and ends with close, after which
 * isOpen reports whether the writer is still usable. Size, count and new-file accessors let a
 * caller follow the writer as it moves on to numbered files.
 */
package com.vallaza.archive.file;

import com.vallaza.archive.constants.InformiaArchiveConstants;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * This interface declares a set of methods that should be available
 * while writing to the file system or queue or any output destinations.
 *
 *
 */
public interface ArchiveOutputStream extends InformiaArchiveConstants{

	public static final String TABLE = "TABLE";
	public static final String ATTACHMENT = "ATTACHMENT";
	public static final String METADATA_DEFINITION = "METADATA_DEFINITION";
	public static final String BEAN_NAME = "archiveOutputStream";


	 public void initializeOutputStream(File file,String typeOfFile,Map<String,Object> args);
	 public void initializeOutputStream(String fileName,String typeOfFile,Map<String,Object> args);
	 public void initializeOutputStream(Map<String,Object> args);
	 /**
	  * path is the full file path; lMaxFileSize is the byte limit per file and fileCount is the
	  * starting number in the file sequence.
	  */
	 public void open(String path, long lMaxFileSize,int fileCount);
	public void writeNewLine() throws Exception;
	public java.lang.String getPathFileName();
	public java.lang.String getFileName();
	public void setFileName(String name);
	public void write(byte[] b) throws Exception;
	public void write(String line) throws Exception;
	public boolean isOpen();
	public void close() throws java.io.IOException ;
	public java.lang.String getNamespace();
	public java.lang.String getAttachmentTag(String fileName);
	public void setFileContinueTags(String[] continueTags);
	public boolean isCompress();
	public void setCompress(boolean compress);
	public int getFileCount();
	public int getNewFileCreated();
	public void setNewFileCreated(int newFileCreated);
	public long getCurrFileSize();
}
