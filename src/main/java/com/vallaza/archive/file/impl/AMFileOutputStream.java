package com.vallaza.archive.file.impl;

import com.vallaza.archive.file.ArchiveOutputStream;
import com.vallaza.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * This class provides the implementation for the ArchiveOutputStream.
 * It provides support for writing to the file system.
 *
 *
 */
public class AMFileOutputStream implements ArchiveOutputStream {
    /**
     * This is 2^30 = 1,073,741,824 bytes, computed in int arithmetic. It fits, but one more factor
     * of 2 would overflow before widening to long.
     */
    private final static long   DEFAULT_MAX_FILE_SIZE   = 1024*1024*1024;
    private final static int    DEFAULT_BUFF_SIZE       = 50*1024;
    private final static String SEP                     = "_";
    private final static String DOT                     = ".";
    private final static String NEW_LINE                = "\n";
    private final static String WINDOWS_NEW_LINE        = "\r\n";
    /**
     * This placeholder inside continue tags is replaced by the next or previous file name.
     */
    private final static String FILENAME_PARAM          = "&FILENAME";

    /**
     * The suffix is appended after the full name, as in /out/orders_2.xml.zip.
     */
    public final static String COMPRESS_FILE_EXTENSION     = ".zip";

    private ZipOutputStream zipOutputStream     = null;
    private BufferedOutputStream buffOutputStream  = null;
    private FileOutputStream fileOutputStream   = null;
    private OutputStream   os                      = null;

    /**
     * currFileSize - keeps a track of current file size in bytes
     */
    private long   currFileSize                   = 0;

    /**
     * fileName - name of the file that is being written with out counter & extension.
     * Note: whenever a file naming is enabled, to get the final fileName use the getFileName()
     */
    private String fileName                       = null;

    /**
     * extension - extension of the file name.
     * Note: whenever a file naming is enabled, to get the final fileName use the getFileName()
     */
    private String extension                      = null;

    /**
     * pathName - directory of the file that is being written.
     */
    private String pathName                       = null;

    /**
     * addFileCountToName - boolean to enable and disable file naming. By default this is enabled.
     */
    private boolean addFileCountToName            = true;

    /**
     * fileCount - Current file number in the sequence.
     */
    private int    fileCount                      = 1;

    /**
     * maxFileSize - Max file size that can be written, before creating the new one.
     */
    private long   maxFileSize                    = DEFAULT_MAX_FILE_SIZE;

    /**
     * buffSize - Buffer size to be used when creating the buffered output stream for writing.
     */
    private int    buffSize                       = DEFAULT_BUFF_SIZE;

    /**
     * buffer - pending text that is written out when the stream is closed.
     */
    private StringBuffer buffer                   = new StringBuffer();

    /**
     * fileContinueTags - start, in-between, continued and end tags (indexes 0 to 3).
     */
    private String[] fileContinueTags             = null;

    /**
     * When set, each file is written as a single zip entry inside its name plus .zip.
     */
    private boolean compress                      = false;

    private boolean open                          = true;

    /**
     * The name is split at its last dot and the part after it becomes the extension, so orders.xml gives
     * fileName orders and extension xml. Count naming starts off, so the given name is used until
     * the first rollover.
     */
    public void initializeOutputStream(File file,String typeOfFile,Map<String,Object> args)
    {
    	pathName = file.getParent();
        String temp = file.getName();
        int dotIndex = temp.lastIndexOf(DOT);
        String token = dotIndex < 0 ? null : temp.substring(dotIndex + 1);
        String fileNameTemp = dotIndex < 0 ? temp : temp.substring(0, dotIndex);
        fileName    = fileNameTemp;
        extension   = token;
        addFileCountToName = false;

        // A null map keeps the defaults. Null values are skipped and keys match ignoring case. A
        // value of the wrong boxed type throws ClassCastException. A preset CURRFILESIZE lets a
        // partial file resume counting toward the limit.
        if(args==null)
        	return;

        Set<String> keys = args.keySet();
        for(String key:keys)
        {
        	if(args.get(key)==null)
        		continue;

        	if("MAXFILESIZE".equalsIgnoreCase(key))
        	{
        		maxFileSize = (Long)args.get(key);
        	}else if("FILECOUNT".equalsIgnoreCase(key))
        	{
        		fileCount	= (Integer)args.get(key);
        	}else if("CURRFILESIZE".equalsIgnoreCase(key))
        	{
        		currFileSize = (Long)args.get(key);
        	}
        }
    }

    public void initializeOutputStream(String filePathName,String typeOfFile,Map<String,Object> args)
    {
    	initializeOutputStream(new File(filePathName),typeOfFile, args);
    }

    /**
     * args must not be null. Count naming keeps its default of on, so fileName is expected to end
     * in _<n>.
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

    public void initializeAMFileOutputStream(File file){
        pathName = file.getParent();
        String temp = file.getName();
        int dotIndex = temp.lastIndexOf(DOT);
        String token = dotIndex < 0 ? null : temp.substring(dotIndex + 1);
        String fileNameTemp = dotIndex < 0 ? temp : temp.substring(0, dotIndex);
        fileName    = fileNameTemp;
        extension   = token;
        addFileCountToName = false;
    }

    public void initializeAMFileOutputStream(String filePathName){
        initializeAMFileOutputStream(new File(filePathName));
    }

    public void initializeAMFileOutputStream(File file, long maxFileSize){
    	initializeAMFileOutputStream(file);
    	this.maxFileSize = maxFileSize;
    }

    public void initializeAMFileOutputStream(String filePathName, long maxFileSize, int fileCount){
    	initializeAMFileOutputStream(new File(filePathName));
    	this.maxFileSize = maxFileSize;
    	this.fileCount = fileCount;
    }

    /**
     * This resets the size count and turns count naming off, but it leaves any held stream alone.
     * A new file is opened on a write only after close() has cleared the streams.
     */
    public void open(String filePathName, long maxFileSize, int fileCount){
    	File file = new File(filePathName);

    	this.maxFileSize = maxFileSize;
    	this.fileCount = fileCount;

        pathName = file.getParent();
        String temp = file.getName();
        int dotIndex = temp.lastIndexOf(DOT);
        String token = dotIndex < 0 ? null : temp.substring(dotIndex + 1);
        String fileNameTemp = dotIndex < 0 ? temp : temp.substring(0, dotIndex);
        fileName    = fileNameTemp;
        extension   = token;
        addFileCountToName = false;
        open = true;
        currFileSize = 0;
    }


    public void initializeAMFileOutputStream(String filePathName, long maxFileSize, int fileCount, long currentFileSize){
    	initializeAMFileOutputStream(new File(filePathName));
    	this.maxFileSize = maxFileSize;
    	this.fileCount = fileCount;
    	this.currFileSize = currentFileSize;
    }

    /**
     * Unlike the File-based overloads, these leave count naming on, so fileName must carry a '_'
     * suffix.
     */
    public void initializeAMFileOutputStream(String pathName, String fileName, String extension){
    	this.pathName = pathName;
    	this.fileName = fileName;
    	this.extension = extension;
    }

    public void initializeAMFileOutputStream(String pathName, String fileName, String extension, long maxFileSize){
    	this.pathName = pathName;
    	this.fileName = fileName;
    	this.extension = extension;
    	this.maxFileSize = maxFileSize;
    }

    public void initializeAMFileOutputStream(String pathName, String fileName, String extension, long maxFileSize, int buffSize){
    	this.pathName = pathName;
    	this.fileName = fileName;
    	this.extension = extension;
    	this.maxFileSize = maxFileSize;
    	this.buffSize = buffSize;
    }

    /**
     * This goes through write(byte[]), so the newline counts toward the size and can itself
     * trigger a rollover.
     */
    public void writeNewLine() throws java.io.IOException {
        write(getNewLineChar());
    }

    private byte[] getNewLineChar(){
        return NEW_LINE.getBytes();
    }

    public static String getNewLineString(){
        return NEW_LINE ;
    }

    private int newLineSize(){
        return getNewLineChar().length;
    }

    /**
     * With pathName /out, fileName orders_1, extension xml, fileCount 2 and count naming on, this
     * gives /out/orders_2.xml. A null pathName leaves a bare name.
     */
    public java.lang.String getPathFileName() {
        String pathFileName = pathName;

        if(pathFileName != null){
            if(!pathFileName.endsWith(File.separator)){
                pathFileName += File.separator;
            }
            pathFileName += (fileName);
        }else
            pathFileName = fileName;

        // In count naming, the text after the last '_' of the file name is replaced by the count,
        // so orders_1 with fileCount 3 becomes orders_3. If the name has no '_', '_' and the count
        // are appended.
        if(addFileCountToName){
            int sepIndex = fileName.lastIndexOf(SEP);
            if(sepIndex >= 0)
                pathFileName = pathFileName.substring(0, pathFileName.length() - fileName.length() + sepIndex);
            pathFileName += SEP + fileCount;
        }

        if(extension != null)
            pathFileName += DOT + extension;

        return pathFileName;
    }

    public java.lang.String getFileName() {
        File file = new File(getPathFileName());
        return file.getName();
    }

    public void write(byte[] b) throws java.io.IOException {
        write(null,b);
    }

    public void write(String line) throws IOException {
        write(line,null);
    }

    private void write(String line,byte[] b) throws IOException {

    	if(line == null && b == null)
    		return;

        /********************************* Implementation of Archiving file   Starts ***************************************/

         //  logic to handle the count on the files
    	long lineSize = -1;

    	// Size is counted in bytes of the platform default encoding, the same bytes written below,
    	// not in characters.
    	if(line!=null)
    		lineSize = line.getBytes().length;
    	else
    		lineSize = b.length;

         //  logic to handle the toggle case ( reload of a partial file ). No file size check where the flag is enabled/disabled.
        // getNewFileCreated() == 0 - default value and a file size check is performed
        // getNewFileCreated() == 1 - toggled and so we return false for file size check
        // getNewFileCreated() == 2 - creation of new file


        boolean fileCreateCondition = true;

        // fileCreateCondition true means keep writing to the current file, and false means roll
        // over. With flag 0 a record rolls over only if it would push the file past maxFileSize.
        // With max 100 and current 90, a 10-byte record stays (100) and an 11-byte record rolls
        // over (101). A record is never split, so a record larger than maxFileSize still lands
        // whole in one file.
        if(getNewFileCreated()==0)
       	 fileCreateCondition = currFileSize + lineSize > maxFileSize ? false : true;
        else if(getNewFileCreated()==1)
       	 fileCreateCondition = true;
        else if(getNewFileCreated()==2)
       	 fileCreateCondition = false;

        // Flag 2 forces exactly one rollover. Because it then becomes 1, later writes skip the
        // size check until the caller resets the flag.
        if(getNewFileCreated()==2)
       	 setNewFileCreated(1);


        if(fileCreateCondition){
            // The file is opened lazily in append mode, so a file resumed with a preset
            // currFileSize keeps its earlier content. A zip is rewritten instead, its earlier
            // entry copied into the new one, so it stays one archive.
            if(buffOutputStream == null) {
            	if(isCompress())
            	{
            		File earlier = moveAside(new File(getPathFileName()+COMPRESS_FILE_EXTENSION));
            		fileOutputStream = new FileOutputStream(getPathFileName()+COMPRESS_FILE_EXTENSION);
            		buffOutputStream = new BufferedOutputStream(fileOutputStream, buffSize);
            		zipOutputStream	 = new ZipOutputStream(buffOutputStream);
            		// The entry is named without .zip, so orders_2.xml.zip holds one entry,
            		// orders_2.xml.
            		ZipEntry entry	 = new ZipEntry(getFileName());
            		zipOutputStream.putNextEntry(entry);
            		copyEntry(earlier);
            		os = zipOutputStream;
            	}else
            	{
            		fileOutputStream = new FileOutputStream(getPathFileName(), true);
            		buffOutputStream = new BufferedOutputStream(fileOutputStream, buffSize);
            		os = buffOutputStream;
            	}
                // The start tag is written only when a stream is opened lazily here, never after a
                // rollover. Its bytes are not added to currFileSize.
                if(fileContinueTags!=null && fileContinueTags.length==4 && fileContinueTags[0]!=null){
                	os.write(fileContinueTags[0].getBytes());
                	os.write(getNewLineChar());
                }
            }
        }else{
            // This is captured before fileCount changes, so the continued tag in the new file can
            // name the previous file. nextFileName is read after count naming is switched on.
            String currentFileName = getFileName();
            fileCount++;
            currFileSize = 0;
            addFileCountToName = true;
            String nextFileName = getFileName();

            // If a file is being continued
            if(os!=null && fileContinueTags!=null && fileContinueTags.length==4 && fileContinueTags[1]!=null)
        	{
                // The in-between tag goes into the file being left, before that file is closed,
                // and names the file that follows.
                os.write(getNewLineChar());
                os.write(StringUtil.replaceAll(fileContinueTags[1],FILENAME_PARAM,nextFileName).getBytes());
                os.write(getNewLineChar());
            }

            // This closes without the end tag, which is written only by the public close().
            close(false);
            if(isCompress())
        	{
        		File earlier = moveAside(new File(getPathFileName()+COMPRESS_FILE_EXTENSION));
        		fileOutputStream = new FileOutputStream(getPathFileName()+COMPRESS_FILE_EXTENSION);
        		buffOutputStream = new BufferedOutputStream(fileOutputStream, buffSize);
        		zipOutputStream	 = new ZipOutputStream(buffOutputStream);
        		ZipEntry entry	 = new ZipEntry(getFileName());
        		zipOutputStream.putNextEntry(entry);
        		copyEntry(earlier);
        		os = zipOutputStream;
        	}else
        	{
        		fileOutputStream = new FileOutputStream(getPathFileName(), true);
        		buffOutputStream = new BufferedOutputStream(fileOutputStream, buffSize);
        		os = buffOutputStream;
        	}

            // If a file is being continued
            if(fileContinueTags!=null && fileContinueTags.length==4 && fileContinueTags[2]!=null)
        	{
                os.write(getNewLineChar());
                os.write(StringUtil.replaceAll(fileContinueTags[2],FILENAME_PARAM,currentFileName).getBytes());
                os.write(getNewLineChar());
            }
        }
        /********************************* Implementation of Archiving file   Ends ***************************************/

        currFileSize += lineSize;

        /********************************* Check to write to the out stream   Starts ***************************************/
        if(line!=null)
        	os.write(line.getBytes());
        else
        	os.write(b);

        // Each record is flushed right away, so buffering never spans more than one record.
        os.flush();
        /********************************* Check to write to the out stream   Ends ***************************************/

    }

    /**
     * A zip already at this name (a resumed file, or one written before close()) is renamed to
     * name.part and returned, so that its entry can be copied into the new zip; null when there is none.
     */
    private File moveAside(File zip) {
        File earlier = new File(zip.getPath() + ".part");
        return zip.length() > 0 && zip.renameTo(earlier) ? earlier : null;
    }

    /**
     * Copies the entry of the zip moved aside into the entry just opened, then deletes it.
     */
    private void copyEntry(File earlier) throws IOException {
        if(earlier == null)
            return;
        ZipInputStream in = new ZipInputStream(new FileInputStream(earlier));
        try {
            byte[] b = new byte[buffSize];
            if(in.getNextEntry() != null)
                for(int n; (n = in.read(b)) > 0;)
                    zipOutputStream.write(b, 0, n);
        } finally {
            in.close();
        }
        earlier.delete();
    }

    public java.lang.String getAttachmentTag(java.lang.String fileName) {
        return null;
    }

    public java.lang.String getNamespace() {
        return null;
    }

    /**
     * Pending buffer text is written first, and the end tag follows only when addTag is set.
     * Streams close outermost first, so the zip data is finished before the file closes.
     * References are nulled so the next write opens a file again.
     */
    private void close(boolean addTag) throws java.io.IOException {
    	if(os!=null)
        {
    		if(buffer.toString().getBytes().length > 0){
                os.write(buffer.toString().getBytes());
            }

    		if(addTag && fileContinueTags!=null && fileContinueTags.length==4 && fileContinueTags[3]!=null){
            	os.write(getNewLineChar());
            	os.write(fileContinueTags[3].getBytes());
            }

    		os.flush();
        }

        if(zipOutputStream!=null)
        	zipOutputStream.close();

        if(buffOutputStream!=null)
        	buffOutputStream.close();

        if(fileOutputStream!=null)
        	fileOutputStream.close();

        if(addTag)
            open = false;

        zipOutputStream 	= null;
        buffOutputStream 	= null;
        fileOutputStream 	= null;
        os 					= null;
    }

    public boolean isOpen(){
    	return open;
    }

    public void close() throws java.io.IOException {
    	close(true);
    }

    public void setFileContinueTags(String[] fileContinueTags){
        this.fileContinueTags = fileContinueTags;
    }

	public boolean isCompress() {
		return compress;
	}

	public void setCompress(boolean compress) {
		this.compress = compress;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileName(String fileName) {
	}

	private int newFileCreated = 0;

	public int getNewFileCreated() {
		return newFileCreated;
	}

	public void setNewFileCreated(int newFileCreated) {
		this.newFileCreated = newFileCreated;
	}

	/**
	 * This counts record bytes only, so bytes from continue tags are excluded.
	 */
	public long getCurrFileSize() {
		return currFileSize;
	}

}
