/*
 * Writes a single file straight through a FileOutputStream, with no buffering, no size limit and
 * no rollover to further files. A writer is built in one of two ways: the no-argument constructor
 * followed by initializeOutputStream, which opens pathName/fileName lazily at the first write, or
 * the four-argument constructor, which opens the file in the staging directory at once. The
 * attachment store, domain and dataset read from the arguments are used to build the attachment
 * tag. Most of the remaining interface methods return fixed values.
 */
package com.vallaza.archive.file.impl;

import com.vallaza.archive.file.ArchiveOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to write the files for infa xdb type.
 *
 */
public class InfaXdbOutputStream implements ArchiveOutputStream {
    private final static long DEFAULT_MAX_FILE_SIZE = 1024 * 1024 * 1024;
    private final static int DEFAULT_BUFF_SIZE = 50 * 1024;
    private final static String NEW_LINE = "\n";

    FileOutputStream fs = null;
    String tableName = null;

    public InfaXdbOutputStream() {
    }

    public void initializeOutputStream(File file,String typeOfFile,Map<String,Object> args)
    {
        // A bare file name has no parent, so "." is used, which keeps pathName + separator +
        // fileName a valid relative path at the first write.
        pathName = (file.getParent() != null) ? file.getParent() : ".";
        fileName = file.getName();
        this.tableName = tableName;

        // Each key is copied as its toString() only when the map holds it. The three ATTACHMENT_*
        // values are the ones read later by getAttachmentTag.
        if(args!=null && args.containsKey("ARCHIVE_DATASET"))
        {
        	archiveDataset = args.get("ARCHIVE_DATASET").toString();
        }

        if(args!=null && args.containsKey("ATTACHMENT_DOMAIN"))
        {
        	attachmentdomain = args.get("ATTACHMENT_DOMAIN").toString();
        }

        if(args!=null && args.containsKey("ATTACHMENT_STORE"))
        {
        	attachmentstore = args.get("ATTACHMENT_STORE").toString();
        }

        if(args!=null && args.containsKey("ATTACHMENT_DATASET"))
        {
        	attachmentDataset = args.get("ATTACHMENT_DATASET").toString();
        }

        if(args!=null && args.containsKey("ARCHIVE_DATASET_PATH"))
        {
        	archvieDatasetPath = args.get("ARCHIVE_DATASET_PATH").toString();
        }
    }

    public void initializeOutputStream(String filePathName,String typeOfFile,Map<String,Object> args)
    {
    	initializeOutputStream(new File(filePathName),typeOfFile, args);
    }

    /**
     * Keys match case-insensitively and null values are skipped. The MAXFILESIZE value must be a
     * Long and the BUFFSIZE value an Integer for the casts to succeed.
     */
    public void initializeOutputStream(Map<String,Object> args)
    {
    	Set<String> keys = args.keySet();
    	for(String key:keys)
    	{
    		if(args.get(key)==null)
    			continue;

    		if("MAXFILESIZE".equalsIgnoreCase(key))
    		{
    			maxFileSize = (Long)args.get(key);
    		}else if("PATHNAME".equalsIgnoreCase(key))
    		{
    			pathName    = (String)args.get(key);
    		}else if("FILENAME".equalsIgnoreCase(key))
    		{
    			fileName    = (String)args.get(key);
    		}else if("EXTENSION".equalsIgnoreCase(key))
    		{
    			extension   = (String)args.get(key);
    		}else if("BUFFSIZE".equalsIgnoreCase(key))
    		{
    			buffSize    = (Integer)args.get(key);
    		}
    	}
    }

    String retentionColumn = null;

    /**
     * Only the existence of the directory is checked before the file is opened. Opening truncates
     * any existing file of that name, and an open failure is rethrown as a RuntimeException.
     */
    public InfaXdbOutputStream(String stagingDirectory, String fileName,
        String tableName, String retentionColumnName) {
        File dir = new File(stagingDirectory);

        if (!dir.exists()) {
            throw new RuntimeException("The staging Directory does not exists");
        }

        File f = new File(stagingDirectory, fileName);

        try {
            fs = new FileOutputStream(f);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        this.tableName = tableName;
        this.retentionColumn = retentionColumnName;
    }

    public void writeNewLine() throws Exception {
        write(getNewLineChar());
    }

    private byte[] getNewLineChar() {
        return NEW_LINE.getBytes();
    }

    public static String getNewLineString() {
        return NEW_LINE;
    }

    private int newLineSize() {
        return getNewLineChar().length;
    }

    public void write(byte[] b) throws Exception {
        if (fs == null) {
            // The first write opens pathName/fileName, truncating any existing file; later writes
            // reuse the same stream. Every write is flushed immediately.
            fs = new FileOutputStream(pathName + File.separator + fileName);
        }

        fs.write(b);
        fs.flush();
    }

    public void write(String line) throws Exception {
        // Null and empty strings are skipped before the file is opened, so a writer that is only
        // given empty lines creates no file.
        if ((line != null) && (line.length() != 0)) {
            if (fs == null) {
                fs = new FileOutputStream(pathName + File.separator + fileName);
            }

            fs.write(line.getBytes());
            fs.flush();
        }
    }

    /**
     * open is set to false whether or not a file was ever opened.
     */
    public void close() throws IOException {
        if (fs != null) {
            fs.flush();
            fs.close();
        }
        open = false;
    }

    /**
     * This writer keeps no size or count, so these accessors return 0 and it never moves on to a
     * new file.
     */
    public long getCurrFileSize() {
        return 0;
    }

    public int getFileCount() {
        return 0;
    }

    public String getAttachmentTag(String fileName) {
        StringBuffer tag = new StringBuffer("\n    <dds:attachments>\n");
        tag.append("      <dds:attachment>\n");
        tag.append("        <dds:name>" + fileName + "</dds:name>\n");
        tag.append("        <dds:uri>dds://STORE=" + attachmentstore + ";" +
            "DOMAIN=" + attachmentdomain + ";" +
            "DATASET=" + attachmentDataset + "/" + fileName + "</dds:uri>\n");
        tag.append("      </dds:attachment>\n    </dds:attachments>");

        return tag.toString();
    }

    /**
     * Declares the dds prefix used by the elements that getAttachmentTag builds.
     */
    public String getNamespace() {
        return " xmlns:dds=\"http://www/emc.com/documentum/xml/dds\"";
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String name) {
        this.fileName = name;
    }

    public int getNewFileCreated() {
        return 0;
    }

    /**
     * Returns null, unlike getFileName. The compress, continue-tag and new-file setters below
     * ignore their arguments.
     */
    public String getPathFileName() {
        return null;
    }

    public void setFileContinueTags(String[] continueTags) {
    }

    public boolean isCompress() {
        return false;
    }

    public void setCompress(boolean compress) {
    }

    public void setNewFileCreated(int newFileCreated) {
    }

    private long currFileSize = 0;

    /**
     * fileName - name of the file that is being written.
     */
    private String fileName = null;

    /**
     * extension - extension of the file name.
     */
    private String extension = null;

    /**
     * pathName - directory of the file that is being written.
     */
    private String pathName = null;

    /**
     * addFileCountToName - boolean to enable and disable file naming. By default this is enabled.
     */
    private boolean addFileCountToName = true;

    /**
     * fileCount - Current file number in the sequence.
     */
    private int fileCount = 1;

    /**
     * maxFileSize - Max file size that can be written, before creating the new one.
     */
    private long maxFileSize = DEFAULT_MAX_FILE_SIZE;

    /**
     * buffSize - Buffer size to be used when creating the buffered output stream for writing.
     */
    private int buffSize = DEFAULT_BUFF_SIZE;

    private StringBuffer buffer = new StringBuffer();

    private String[] fileContinueTags = null;

    private boolean compress = false;

    private boolean open = true;

	private String archiveDataset;

	private String attachmentstore;

	private String attachmentdomain;

	private String attachmentDataset;

	private String archvieDatasetPath;

    public boolean isOpen() {
        return open;
    }

    /**
     * Only marks the writer as open again. The path, size and count are ignored, so later writes
     * still use the path set at initialization.
     */
    public void open(String filePathName, long maxFileSize, int fileCount) {
        open = true;
    }


}
