/*
 * Writes one data file as a single-entry zip archive and, on close, an XML import ticket that
 * tells a dds import where the zip's content belongs. A caller sets the names, type and
 * directories through initializeOutputStream. The first non-empty write calls openFs, which opens
 * the zip in the incoming directory, gives the file a .zip name and names its one entry. Every
 * write then goes straight into that entry and is flushed. close finishes the zip, picks the
 * ticket's location and unzip flag from typeOfFile, writes the ticket, and writes a placeholder
 * copy into the staging directory when one is set.
 */
package com.vallaza.archive.file.impl;

import com.vallaza.archive.dao.impl.CopyTableDataToXmlFileForOracleDAOImpl;
import com.vallaza.archive.file.ArchiveOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InfaXdbZipOutputStream implements ArchiveOutputStream {

	private static final Log logger = LogFactory.getLog(CopyTableDataToXmlFileForOracleDAOImpl.class);

	/**
	 * 2^30 bytes (1 GiB); only the starting value of maxFileSize.
	 */
	private static final long DEFAULT_MAX_FILE_SIZE = 1073741824L;

	/**
	 * 50 * 1024 = 51200; only the starting value of buffSize.
	 */
	private static final int DEFAULT_BUFF_SIZE = 50 * 1024;

	private static final String NEW_LINE = "\n";

	/**
	 * A null fs means no zip is open yet. openFs keys on it to open lazily, and close resets it.
	 */
	FileOutputStream fs = null;

	ZipOutputStream zos = null;

	String tableName = null;

	/**
	 * Counts only the uncompressed bytes passed to write(String), and restarts at 0 when openFs
	 * opens a zip.
	 */
	private long currFileSize = 0;

	/**
	 * openFs rewrites this to the .zip name; actualFileName keeps the name as it was before.
	 */
	private String fileName = null;

	private String extension = null;

	private String pathName = null;

	private boolean addFileCountToName = true;

	private int fileCount = 1;

	private long maxFileSize = DEFAULT_MAX_FILE_SIZE;

	private int buffSize = DEFAULT_BUFF_SIZE;

	private StringBuffer buffer = new StringBuffer();

	private String[] fileContinueTags = null;

	private boolean compress = false;

	/**
	 * Starts true and is cleared only by close, so isOpen reports true before any write has opened
	 * the zip.
	 */
	private boolean open = true;

	private String archiveDataset;
	
	/**
	 * The attachment store, domain and dataset are placed into the dds URIs that getAttachmentTag
	 * and close build.
	 */
	private String attachmentstore;

	private String attachmentdomain;

	private String attachmentDataset;

	private String archvieDatasetPath;
	
	private String typeOfFile;


	private String actualFileName;

	/**
	 * openFs writes both the zip and its ticket here.
	 */
	private String incomingDirectory;

	private String outgoingDirectory;
	
	/**
	 * Read from the REP_DIRECTORY argument; close writes the placeholder ticket here when it is
	 * set.
	 */
	private String stagingDirectory;



	/**
	 * Stays null until openFs or the four-argument constructor sets it; close writes no ticket
	 * while it is null.
	 */
	File ticketFile = null;



	/**
	 * Swaps every non-overlapping match, scanning left to right, and returns the input unchanged
	 * when there is no match.
	 */
	public static String replaceAll(String str, String oldText, String newText) {
		if (str.indexOf(oldText) == -1) {
			return str;
		} else {
			StringBuffer newStringBuffer = new StringBuffer();
			String tempString;
			// Each pass cuts the text just past the first match, so for ("a.xml.xml", ".xml",
			// ".zip") the buffer grows "a.zip" and then "a.zip.zip".
			for (tempString = new String(str); tempString.indexOf(oldText) != -1; tempString = tempString
					.substring(tempString.indexOf(oldText) + oldText.length())) {
				newStringBuffer.append(tempString.substring(0, tempString.indexOf(oldText)));
				newStringBuffer.append(newText);
			}
			// Keeps the text after the last match, such as "" in the example above.
			newStringBuffer.append(tempString);
			return newStringBuffer.toString();
		}
	}

	public InfaXdbZipOutputStream() {

	}

	/**
	 * Each setting is optional and args may be null. Only keys that are present overwrite a field,
	 * so a second call keeps values the first call set.
	 */
	@Override
	public void initializeOutputStream(File fsF, String typeOfFile, Map<String, Object> args) {
		pathName = fsF.getParent();
		fileName = fsF.getName();
		actualFileName = fileName;
		tableName = tableName;
		this.typeOfFile = typeOfFile;
		if(args!=null && args.containsKey("ARCHIVE_DATASET") ){
			archiveDataset = args.get("ARCHIVE_DATASET").toString();
		}
		
		if(args!=null && args.containsKey("ATTACHMENT_DOMAIN") ){
			attachmentdomain = args.get("ATTACHMENT_DOMAIN").toString();
		}
		
		if(args!=null && args.containsKey("ATTACHMENT_STORE") ){
			attachmentstore = args.get("ATTACHMENT_STORE").toString();
		}
		
		if(args!=null && args.containsKey("ATTACHMENT_DATASET") ){
			attachmentDataset = args.get("ATTACHMENT_DATASET").toString();
		}
		
		if(args!=null && args.containsKey("ARCHIVE_DATASET_PATH") ){
			archvieDatasetPath = args.get("ARCHIVE_DATASET_PATH").toString();
		}
		
		if(args!=null && args.containsKey("INCOMING_DIRECTORY") ){
			incomingDirectory = args.get("INCOMING_DIRECTORY").toString();
		}
		
		if(args!=null && args.containsKey("OUTGOING_DIRECTORY") ){
			outgoingDirectory = args.get("OUTGOING_DIRECTORY").toString();
		}
		
		if(args!=null && args.containsKey("REP_DIRECTORY") ){
			stagingDirectory = args.get("REP_DIRECTORY").toString();
		}
		
	}

	@Override
	public void initializeOutputStream(String filePathName, String typeOfFile, Map<String, Object> args) {
		this.initializeOutputStream(new File(filePathName), typeOfFile, args);
	}

	/**
	 * Keys match without regard to case, and a key with a null value is skipped. A value of the
	 * wrong type (for example an Integer under MAXFILESIZE) makes the cast throw
	 * ClassCastException.
	 */
	@Override
	public void initializeOutputStream(Map<String, Object> args) {
		Set<String> keys = args.keySet();

		for (String key : keys) {

			if (args.get(key) == null) {
				continue;
			} else if ("MAXFILESIZE".equalsIgnoreCase(key)) {
				maxFileSize = (Long) args.get(key);
			} else if ("PATHNAME".equalsIgnoreCase(key)) {
				pathName = (String) args.get(key);
			} else if ("FILENAME".equalsIgnoreCase(key)) {
				fileName = (String) args.get(key);
			} else if ("EXTENSION".equalsIgnoreCase(key)) {
				extension = (String) args.get(key);
			} else if ("BUFFSIZE".equalsIgnoreCase(key)) {
				buffSize = (Integer) args.get(key);
			}
		}
	}

	/**
	 * One formatter is shared by every instance, which is why close formats under synchronized
	 * (sdf).
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat();
	String retentionColumn = null;
	static {
		
		System.out.println("$$$$$$$$ this is my class");

		// Gives upload times such as day-month-year, then " - ", then 24-hour time with seconds.
		sdf.applyPattern("dd-MM-yyyy - HH:mm:ss");
	}

	/**
	 * Opens the zip and its entry at once in the staging directory, so openFs later finds fs set
	 * and does nothing. The stream is a table's (typeOfFile TABLE): the entry takes the file name
	 * and the ticket the data location. Ticket name drops ".zip": "x.zip" becomes "x_import_ticket.xml".
	 */
	public InfaXdbZipOutputStream(String stagingDirectory, String fileName, String tableName, String retentionColumnName) {
		
		File dir = new File(stagingDirectory);
		if(!dir.exists()) {
			throw new RuntimeException("The staging Directory does not exists");
		}

		this.fileName = fileName;
		actualFileName = fileName;
		typeOfFile = "TABLE";

		File fsF = new File(stagingDirectory, this.fileName);
		ticketFile = new File(stagingDirectory,  replaceAll(this.fileName, ".zip", "") + "_import_ticket"
				+ ".xml");
		try {
			fs = new FileOutputStream(fsF);
			zos = new ZipOutputStream(fs);
			String entryT = "";
			System.out.println("$$$$$$$$$$ type of file " + typeOfFile);
			if ("TABLE".equals(typeOfFile)) {
				
			
				entryT = actualFileName;
			}else if ("ATTACHMENT".equals(typeOfFile)) {
				entryT = actualFileName;
				
			}else if ("METADATA_DEFINITION".equals(typeOfFile)) {
				entryT = actualFileName;
			} 
			ZipEntry entry = new ZipEntry(entryT);
			zos.putNextEntry(entry);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		this.tableName = tableName;
		retentionColumn = retentionColumnName;
	}

	@Override
	public void writeNewLine() throws Exception {
		write(getNewLineChar());
	}

	/**
	 * Encodes with the platform default charset.
	 */
	private byte[] getNewLineChar() {
		return NEW_LINE.getBytes();
	}

	public static String getNewLineString() {
		return NEW_LINE;
	}

	private int newLineSize() {
		return getNewLineChar().length;
	}

	/**
	 * Opens the zip if needed. These bytes are not added to currFileSize.
	 */
	@Override
	public void write(byte[] b) throws Exception {

		openFs();

		zos.write(b);
		zos.flush();
	}

	/**
	 * Does nothing while fs is set, so the renaming and entry naming below happen only once per
	 * opened zip.
	 */
	public void openFs() throws Exception {
		if (fs == null) {
			currFileSize = 0;
			actualFileName = fileName;
			// The name becomes the zip name: "ORDERS.xml" gives "ORDERS.zip", and the same goes
			// for ".ATT" and ".att".
			fileName = replaceAll(fileName, ".xml", ".zip");
			fileName = replaceAll(fileName, ".ATT", ".zip");
			fileName = replaceAll(fileName, ".att", ".zip");
			fs = new FileOutputStream(incomingDirectory + File.separator + fileName);
			open = true;
			zos = new ZipOutputStream(fs);

			// The ticket is named after the zip name: "ORDERS.zip" gives
			// "ORDERS_import_ticket.xml" in the incoming directory.
			ticketFile = new File(incomingDirectory,  replaceAll(fileName, ".zip", "") + "_import_ticket"
					+ ".xml");

			String entryT = "";
			System.out.println("$$$$$$$$$$ type of file " + typeOfFile);
			
			if ("TABLE".equals(typeOfFile)) {
				
			
				entryT = actualFileName;
			}else if ("ATTACHMENT".equals(typeOfFile)) {
				entryT = actualFileName;
				
			}else if ("METADATA_DEFINITION".equals(typeOfFile)) {
				// The text after the last "_": "ORDERS_md.xml" gives "md.xml". With no "_",
				// lastIndexOf is -1, the substring starts at 0 and the whole name is used.
				entryT = actualFileName.substring(actualFileName.lastIndexOf("_")+1);
			} 
			
			ZipEntry entry = new ZipEntry(entryT);
			
		
			zos.putNextEntry(entry);
		}
	}

	@Override
	public void write(String line) throws Exception {
		// A null or empty line is ignored, so it neither opens a zip nor changes the size.
		if (line == null || line.length() == 0) {

		} else {
			openFs();
			currFileSize = currFileSize + line.getBytes().length;

			zos.write(line.getBytes());
			zos.flush();
		}
	}

	@Override
	public void close() throws IOException {
		logger.info("Generated File "+fileName);
		// Closing zos writes the zip's central directory.
		if (zos != null) {
			zos.flush();
			zos.close();
		}

		if (fs != null) {
			fs.flush();
			fs.close();
			fs = null;

		}
		// Only attachments are marked as not needing unzip. A type outside the three below leaves
		// the location empty.
		String unzipRequired = "true";
		String uri = "";
		
		 if ("ATTACHMENT".equals(typeOfFile)) {
			unzipRequired = "false";
			uri = "dds://DOMAIN="+attachmentdomain+";DATASET="+attachmentDataset+"/";
			
		
		}else if ("TABLE".equals(typeOfFile)) {
			uri = "dds://DOMAIN=data;DATASET="+archiveDataset+"/";
			
		}else if ("METADATA_DEFINITION".equals(typeOfFile)) {
			// The location uses the name with its last "_" suffix removed: "ORDERS_md.xml" gives
			// "ORDERS". A name without "_" is used whole.
			uri = "dds://DOMAIN=resource/xqueries/"+ (actualFileName.lastIndexOf("_") == -1 ? actualFileName : replaceAll(actualFileName, actualFileName.substring(actualFileName.lastIndexOf("_")), ""))+"/";
			}

		// No write opened a zip and the four-argument constructor was not used, so there is no
		// ticket to write.
		if (ticketFile == null) {
			open = false;
			return;
		}

		FileOutputStream fsTicket = new FileOutputStream(ticketFile);

		StringBuffer buff = new StringBuffer();
		buff.append(
				"<ticket xmlns=\"http://www.emc.com/documentum/xml/dds\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation='ticket.xsd'>");
		buff.append("\n");
		String uploadTime;
		synchronized (sdf) {
			uploadTime = sdf.format(Calendar.getInstance().getTime());
		}
		buff.append(" <uploadtime>").append(uploadTime)
				.append("</uploadtime>");
		buff.append("\n");
		buff.append(" <task>");
		buff.append("\n");
		buff.append("  <import>");
		buff.append("\n");
		buff.append("     <location>").append(uri).append("</location>");
		buff.append("\n");
		buff.append("     <unzip>").append(unzipRequired).append("</unzip>");
		buff.append("\n");
		// The zip name (fileName after openFs), not actualFileName.
		buff.append("     <systemid>").append(fileName).append("</systemid>");
		buff.append("\n");
		buff.append("  </import>");
		buff.append("\n");
		buff.append(" </task>");
		buff.append("\n");
		buff.append("</ticket>");
		fsTicket.write(buff.toString().getBytes());
		fsTicket.flush();
		fsTicket.close();
		
		
		// The staging copy holds placeholder text only, under the same ticket file name. A stream
		// built on the staging directory itself (four-argument constructor) has its ticket there
		// already and gets none.
		if (stagingDirectory != null) {
		fsTicket = new FileOutputStream(stagingDirectory+File.separator+ticketFile.getName());
		fsTicket.write(("This is a dummy ticket").getBytes());
		fsTicket.flush();
		fsTicket.close();
		}
		
		open = false;
	}

	@Override
	public long getCurrFileSize() {
		return currFileSize;
	}

	/**
	 * Always 0, whatever fileCount holds.
	 */
	@Override
	public int getFileCount() {
		return 0;
	}

	@Override
	public String getAttachmentTag(String fileName) {
		StringBuffer tag = new StringBuffer("\n    <dds:attachments>\n");
		tag.append("      <dds:attachment>\n");
		tag.append("        <dds:name>" + fileName + "</dds:name>\n");
		tag.append("        <dds:uri>dds://STORE="+attachmentstore+";DOMAIN="+attachmentdomain+";DATASET="+attachmentDataset+"/" + fileName.replace(".ATT", ".zip") + "</dds:uri>\n");
		tag.append("      </dds:attachment>\n    </dds:attachments>");
		return tag.toString();
	}

	@Override
	public String getNamespace() {
		return " xmlns:dds=\"http://www.emc.com/documentum/xml/dds\"";
	}

	@Override
	public String getFileName() {
		return actualFileName;
	}

	@Override
	public int getNewFileCreated() {
		return 0;
	}

	@Override
	public String getPathFileName() {
		return null;
	}

	@Override
	public boolean isCompress() {
		return false;
	}

	@Override
	public boolean isOpen() {

		return open;
	}

	@Override
	public void open(String filePathName, long maxFileSize, int fileCount) {
		open = true;

	}

	@Override
	public void setCompress(boolean compress) {
	}

	@Override
	public void setFileContinueTags(String[] fileContinueTags) {
	}

	@Override
	public void setNewFileCreated(int newFileCreated) {
	}

	@Override
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

}
