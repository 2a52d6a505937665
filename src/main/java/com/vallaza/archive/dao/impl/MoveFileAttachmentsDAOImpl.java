package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveDefnDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This class moves the attachment files that should be purged.  Supports the move synchronously or asynchronously.
 *
 */
public class MoveFileAttachmentsDAOImpl extends MoveFileDAOImpl {

	// Use to indicate what type of operation to perform on the attachment record
	private static final int ARCHIVE_ONLY_CYCLE = 1;			// Archive Only - Copy file from production to the archive repository
	private static final int ARCHIVE_PURGE_CYCLE = 2;			// Archive, then Purge - Move file from production to archive repository
	private static final int PURGE_ONLY_CYCLE = 3;				// Purge Only - Delete file
	private static final int TXN_RESTORE_CYCLE = 4;				// Transactional Restore - Move file from archive to production
	private static final int JOB_RESTORE_CYCLE = 5;				// Job-level Restore - Move file from archive to production
	private static final int FULL_RESTORE_CYCLE = 6;			// Full Restore - Move file from archive to production
	private static final int RESTORE_CYCLE = 7;					// Restore - Move file from archive to production

	/**
	 * When unset, scripts are created relative to the working directory, because a File with a
	 * null parent uses the child name alone.
	 */
	protected static String tempDirectory = null;		// Temp directory that is used to temporarily write OS commands to file
	protected static boolean moveSynchronously = true;	// Flag to indicate if attachment files should be moved asynchronously or not.
	protected static int defaultBatchSize = 1000;		// Default number of attachments to move per batch
	protected static boolean isUnixOS = true;			// Flag indicating if the O/S is Unix-based or not

	static {

		// Get our temp directory
		tempDirectory = System.getProperty("informia.TempDirectory");
		// A blank value counts as unset. A missing or unwritable directory makes class
		// initialization fail.
		if (tempDirectory != null && tempDirectory.trim().length() > 0) {
			File directory = new File(tempDirectory);
			if (!directory.exists()) {
				throw new NullPointerException("The directory " + tempDirectory + " does not exist.");
			} else if (!directory.canWrite()) {
				throw new NullPointerException("Directory " + tempDirectory + " exists; but does not have write access");
			}
		} else {
			tempDirectory = null;
		}

		// Is moved synchronously?
		String moveSynchronouslyProperty = System.getProperty("informia.MoveAttachmentsSynchronously");
		if (moveSynchronouslyProperty != null) {
			// Any value other than "true", in any case, selects asynchronous mode.
			moveSynchronously = new Boolean(moveSynchronouslyProperty);
		}

		// Default batch size
		String defaultBatchSizeProperty = System.getProperty("informia.AttachmentBatchSize");
		if (defaultBatchSizeProperty != null) {
			// A non-numeric value makes class initialization fail with a NumberFormatException.
			defaultBatchSize = new Integer(defaultBatchSizeProperty);
		}

		// Get O/S name
		String osName = System.getProperty("os.name");
		// Any os.name containing "Windows" selects Windows commands; every other system gets sh
		// commands.
		if (osName.indexOf("Windows") != -1) {
			isUnixOS = false;
		}
	}

	/**
	 * Builds a script of copy, move or delete commands for the purgeable attachments of the
	 * interim table. Depending on moveSynchronously, it then runs the script or only saves it.
	 */
	@Override
	public void executeStep(
		int jobId,
		int jobStepId,
		DefinitionBean definitionBean,
		EntityStepBean entityStepBean,
		List<EntityParamBean> entityParams
	) throws Exception {

		DataRepositoryDAO dataRepDAOObj = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
		ArchiveMetadataDAOImpl archiveMetadataDAOImpl = (ArchiveMetadataDAOImpl) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
		ArchiveDefnDAO archiveDefnDAO = (ArchiveDefnDAO) AMBeanFactory.get("archiveDefnDAO", getHomePlatformId());

		// Get process name
		String processName = archiveDefnDAO.getProcessName(definitionBean.getId());
		// If the process name matches none of the cases below, jobType stays 0. Every switch then
		// falls to default and the script is written empty.
		int jobType = 0;

		// Restore job?
		if ("TXN_RESTORE".equals(processName) || "JOB_RESTORE".equals(processName) || "FULL_RESTORE".equalsIgnoreCase(processName)) {
			// All three restore kinds share RESTORE_CYCLE. The first two names are matched with
			// exact case.
			jobType = RESTORE_CYCLE;
		}

		// Archive-only?
		else if ("ARCHIVE_ONLY".equalsIgnoreCase(processName)) {
			jobType = ARCHIVE_ONLY_CYCLE;
		}

		// Archive and purge?
		else if ("ARCHIVE_PURGE".equalsIgnoreCase(processName)) {
			jobType = ARCHIVE_PURGE_CYCLE;
		}

		// Purge only?
		else if ("PURGE_ONLY".equalsIgnoreCase(processName)) {
			jobType = PURGE_ONLY_CYCLE;
		}

		// Start of Move Attachments step
		String interimName = archiveMetadataDAOImpl.getInterimTableName(entityStepBean.getInterimId()) + "_" + jobId;
		logToDB(jobStepId, "Moving " + interimName + " attachments");

		// Get source directory attribute
		RepositoryAttributeBean refAttrBean = dataRepDAOObj.getRepositoryAttributeValue("SBL_FROM", definitionBean.getSourceRepositoryId());
		String sourceDir = refAttrBean.getAttributeValue();

		if (sourceDir == null || sourceDir.length() == 0) {
			throw new Exception("Error encountered.  The source file location is not set.");
		}

		// Get target directory attribute
		refAttrBean = dataRepDAOObj.getRepositoryAttributeValue("SBL_TO", definitionBean.getSourceRepositoryId());
		String destDir = refAttrBean.getAttributeValue();

		if (destDir == null || destDir.length() == 0) {
			throw new Exception("Error encountered.  The target file location is not set.");
		}

		// Remove trailing slashes/backslashes
		if (sourceDir != null && (sourceDir.trim().endsWith("\\") || sourceDir.trim().endsWith("/"))) {
			// Only one trailing separator is removed, so "/prod/att/" becomes "/prod/att" and each
			// file path keeps its own separator after the swapped prefix.
			sourceDir = sourceDir.substring(0, sourceDir.trim().length() - 1);
		} if (destDir != null && (destDir.trim().endsWith("\\") || destDir.trim().endsWith("/"))) {
			destDir = destDir.substring(0, destDir.trim().length() - 1);
		}

		// Fix paths
		sourceDir = fixPath(sourceDir);
		destDir = fixPath(destDir);

		logToDB(jobStepId, "Source File Location: " + sourceDir);
		logToDB(jobStepId, "Destinatim File Location: " + destDir);
		
		// Read the attachment list that is assigned to the interim table.  Pull the attachments
		// names from the PURGEABLE_FLAG transactions
		String stagingSchema = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
		List<String> fileNames = getAttachmentList(jobId, jobStepId, processName, definitionBean, entityStepBean, stagingSchema, interimName);
		boolean resumeMode = false;

		// Get the filename that will be used to execute the operation on the list of files.
		File file = getScriptFile(interimName);

		// A leftover script is deleted only after a fully successful move, so finding one marks a
		// rerun for the same interim table and job.
		if (file.exists()) {
			resumeMode = true;
		}

		// Move the attachments synchronously?
		if (moveSynchronously) {
			// The script is always rewritten from the current list before running, so a rerun uses
			// freshly queried names.
			saveScript(jobId, jobStepId, jobType, fileNames, sourceDir, destDir, file);

			// Move everything using one script?
			boolean moveAll = true;

			if (moveAll) {
				if (moveFiles(jobId, jobStepId, jobType, fileNames, sourceDir, destDir, file) == 0) {
					file.delete();
				} else {
					// In a rerun, some commands may repeat moves that already happened and report
					// errors, so the failure is only logged instead of stopping the job.
					if (!resumeMode) {
						throw new Exception("Error moving " + interimName + " attachments");
					} else {
						log.error("Error moving " + interimName + " attachments");
						logToDB(jobStepId, "Error moving " + interimName + " attachments");
					}
				}
			}

			// Move the files in batches
			else {
				if (moveFiles(jobId, jobStepId, jobType, fileNames, sourceDir, destDir, interimName, defaultBatchSize) == 0) {
					file.delete();
				} else {
					if (resumeMode) {
						throw new Exception("An error occurred while moving the " + interimName + " attachments.");
					} else {
						log.error("Error moving " + interimName + " attachments");
						logToDB(jobStepId, "Error moving " + interimName + " attachments");
					}
				}
			}
		}

		// Move the attachments asynchronously: only the script is saved here
		else {
			// The script is saved but not run here. Because it is not deleted, a later run of this
			// step with the same job id treats it as a rerun.
			saveScript(jobId, jobStepId, jobType, fileNames, sourceDir, destDir, file);
		}
	}

	/**
	 * Return list of attachment names that have a purgeable_flag = 'Y'.
	 * @param jobId
	 * @param jobStepId
	 * @param processName
	 * @param definitionBean
	 * @param entityStepBean
	 * @param stagingSchemaName
	 * @param interimTableName
	 * @return
	 * @throws Exception
	 */
	protected List<String> getAttachmentList(
		int jobId,
		int jobStepId,
		String processName,
		DefinitionBean definitionBean,
		EntityStepBean entityStepBean,
		String stagingSchemaName,
		String interimTableName
	) throws Exception {

		// Connect to the staging repository
		JdbcTemplate jdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(), jobId);
		List<String> fileNames = null;

		try {

			// Query all attachments that have a purgeable_flag = 'Y'
			String sql = "SELECT ATTACHMENT_NAME FROM " + stagingSchemaName + "." + interimTableName + " WHERE PURGEABLE_FLAG = 'Y'";
			// An empty result gives an empty list and so an empty script.
			fileNames = jdbcTemplate.queryForList(sql, String.class);

		} finally {
			// The staging connection is released even if the query fails.
			closeJdbcTemplate(jdbcTemplate, definitionBean.getSourceRepositoryId(), jobId);
		}
		return fileNames;
	}

	/**
	 * Move attachment file while job runs.  Runs a command file that executes each line of the
	 * saved script.
	 *
	 * @param jobId					Job identifier
	 * @param jobStepId				Job step identifier
	 * @param jobType 				Type of job to run
	 * @param fileNames 			List of filenames that should be processed
	 * @param sourceDir				Source move from directory
	 * @param destDir				Destination move to directory
	 * @param file 					File containing commands that should be executed
	 * @return						0, if successful; non-zero number otherwise
	 */
	protected int moveFiles(int jobId, int jobStepId, int jobType, List<String> fileNames, String sourceDir, String destDir, File file) throws Exception {
		int exitCode = 0;
		File commandFile = null;

		// The command file sits next to the script file
		if (isUnixOS) {
			// Example: "/tmp/attachments_t_12.sh" becomes "/tmp/attachments_t_12_exec.sh". The
			// regex replaces every ".sh" in the path.
			commandFile = new File(file.getAbsolutePath().replaceAll("\\.sh", "_exec.sh"));
		} else {
			commandFile = new File(file.getAbsolutePath().replaceAll("\\.bat", "_exec.bat"));
		}

		// Build the command file - unix
		if (isUnixOS) {
			// Runtime.exec does not start a shell, so sh is named explicitly.
			String command = "#!/bin/sh\nsh " + quote(file.getAbsolutePath());

			// Save the command file
			writeToFile(commandFile.getAbsolutePath(), command, false);

			// Run the executable
			logToDB(jobStepId, "Executing \"" + commandFile.getAbsolutePath() + "\"");
			exitCode = runOSCommand(jobStepId, new String[] {"sh", commandFile.getAbsolutePath()}, false);
		}

		// Build the command file - Windows
		else {
			// FOR /F runs each line of the script as a command. %%i is doubled because it sits in
			// a batch file, and "tokens=*" keeps the whole line. With usebackq the quoted script
			// path, which may hold spaces, names the file to read.
			String command = "FOR /F \"usebackq tokens=* delims= \" %%i in (" + quote(file.getAbsolutePath()) + ") do %%i";

			// Save the command file
			writeToFile(commandFile.getAbsolutePath(), command, false);

			// Run the executable
			logToDB(jobStepId, "Executing \"" + commandFile.getAbsolutePath() + "\"");
			exitCode = runOSCommand(jobStepId, new String[] {commandFile.getAbsolutePath()}, false);
		}

		// Delete the command file
		commandFile.delete();
		return exitCode;
	}

	/**
	 * Move attachment files while job runs.  This method moves the files in batches, using small command scripts that
	 * are temporarily saved to disk, and then run in the calling thread.
	 *
	 * @param jobId					Job identifier
	 * @param jobStepId				Job step identifier
	 * @param jobType 				Type of job to run
	 * @param fileNames 			List of filenames that should be processed
	 * @param sourceDir 			Source move from directory
	 * @param destDir 				Destination move to directory
	 * @param uniqueFileIdentifier	Identifier used to build unique file name for staging the move operations
	 * @param batchSize				Number of files to copy using the o/s command at one time.
	 * @return						0, if successful; non-zero number otherwise
	 * @throws						Exception if an error occurs
	 */
	protected int moveFiles(int jobId, int jobStepId, int jobType, List<String> fileNames, String sourceDir, String destDir, String uniqueFileIdentifier, int batchSize) throws Exception {
		int exitCode = 0;
		// This is the same path getScriptFile returns, so a batch run overwrites the saved script
		// and the finally block deletes it.
		String uniqueFileName = "attachments_" + uniqueFileIdentifier.toLowerCase() + (isUnixOS ? ".sh" : ".bat");
		File file  = new File(tempDirectory, uniqueFileName);
		StringBuffer buf = new StringBuffer();

		try {

			// Move the files in batches
			int i=0;

			for(String fileName : fileNames) {
				i++;

				// Build the command
				if (isUnixOS) {

					switch (jobType) {

						// Archive only
						case ARCHIVE_ONLY_CYCLE :
							// The target is the listed path with sourceDir swapped for destDir. -p
							// keeps the file mode and times.
							buf.append("cp -p " + quote(fixPath(fileName)) + " " + quote(replacePath(fileName, sourceDir, destDir)) + "\n");
							break;

							// Archive purge
						case ARCHIVE_PURGE_CYCLE :
							buf.append("mv " + quote(fixPath(fileName)) + " " + quote(replacePath(fileName, sourceDir, destDir)) + "\n");
							break;

							// Purge only
						case PURGE_ONLY_CYCLE :
							buf.append("rm " + quote(fixPath(fileName)) + "\n");
							break;

							// Restore
						case RESTORE_CYCLE :
							// For restore the directories swap roles: the listed name is the
							// target, and the source is that name with destDir replaced by
							// sourceDir.
							buf.append("mv " + quote(replacePath(fileName, destDir, sourceDir)) + " " + quote(fixPath(fileName)) + "\n");
							break;

						default:
							break;
					}
				} else {
					switch (jobType) {

						// Archive only
						case ARCHIVE_ONLY_CYCLE :
							buf.append("copy /Y " + quote(fixPath(fileName)) + " " + quote(replacePath(fileName, sourceDir, destDir)) + "\n");
							break;
							
							// Archive purge
						case ARCHIVE_PURGE_CYCLE :
							buf.append("move /Y " + quote(fixPath(fileName)) + " " + quote(replacePath(fileName, sourceDir, destDir)) + "\n");
							break;
							
							// Purge only
						case PURGE_ONLY_CYCLE :
							buf.append("del /F /Q " + quote(fixPath(fileName)) + "\n");
							break;

							// Restore
						case RESTORE_CYCLE :
							buf.append("move /Y " + quote(replacePath(fileName, destDir, sourceDir)) + " " + quote(fixPath(fileName)) + "\n");
							break;

						default:
						break;
					}
				}

				// Execute the command
				if (i % batchSize == 0) {

					// Save the array to the file
					writeToFile(file.getAbsolutePath(), buf.toString(), false);

					// Run the executable
					logToDB(jobStepId, "Executing " + file.getAbsolutePath() + " to process " + i + " file(s)");

					if (isUnixOS) {
						// Batch results are added, so with non-negative exit codes the total is 0
						// only if every batch returned 0.
						exitCode = exitCode + runOSCommand(jobStepId, new String[] {"sh", file.getAbsolutePath()}, false);
					} else {
						exitCode = exitCode + runOSCommand(jobStepId, new String[] {"cmd", "/c", file.getAbsolutePath()}, false);
					}

					// Reset the buffer
					buf = new StringBuffer();
					i=0;
				} 
			}

			// Execute remaining files
			if (i > 0) {

				// Save the array to the file
				writeToFile(file.getAbsolutePath(), buf.toString(), false);

				// Run the executable
				logToDB(jobStepId, "Executing " + file.getAbsolutePath() + " to process " + i + " file(s)");

				if (isUnixOS) {
					exitCode = exitCode + runOSCommand(jobStepId, new String[] {"sh", file.getAbsolutePath()}, false);
				} else {
					exitCode = exitCode + runOSCommand(jobStepId, new String[] {"cmd", "/c", file.getAbsolutePath()}, false);
				}
			}

		} catch (Exception e) {
			throw e;
		}

		finally {
			if (file.exists()) {
				file.delete();
			}
		}
		return exitCode;
	}

	/**
	 * Return script filename
	 * @param uniqueFileIdentifier
	 * @return
	 */
	protected File getScriptFile(String uniqueFileIdentifier) {
		String fileName = "attachments_" + uniqueFileIdentifier.toLowerCase() + (isUnixOS ? ".sh" : ".bat");
		return new File(tempDirectory, fileName);
	}

	/**
	 * Save the file move instructions to the script file
	 * @param file					File to write instructions to
	 * @param sourceDir 			Source directory
	 * @param destDir 				Destination directory
	 * @return						The script file
	 */
	protected File saveScript(int jobId, int jobStepId, int jobType, List<String> fileNames, String sourceDir, String destDir, File file) throws Exception {
		logToDB(jobStepId, "Saving move attachment script to " + file.getAbsolutePath());
		java.io.FileWriter writer = null;

		try {
			// Opening without append truncates a script left by an earlier run.
			writer = new java.io.FileWriter(file, false);

			// Create unix command file
			if (isUnixOS){
				for(String fileName : fileNames) {

					switch (jobType) {

					// Archive only
					case ARCHIVE_ONLY_CYCLE :
							writer.write("cp -p " + quote(fixPath(fileName)) + " " + quote(replacePath(fileName, sourceDir, destDir)) + "\n");
							break;

					// Archive purge
					case ARCHIVE_PURGE_CYCLE :
							writer.write("mv " + quote(fixPath(fileName)) + " " + quote(replacePath(fileName, sourceDir, destDir)) + "\n");
							break;

					// Purge only
					case PURGE_ONLY_CYCLE :
							writer.write("rm " + quote(fixPath(fileName)) + "\n");
							break;

					// Restore
					case RESTORE_CYCLE :
							writer.write("mv " + quote(replacePath(fileName, destDir, sourceDir)) + " " + quote(fixPath(fileName)) + "\n");
							break;
					default:
						break;
					}
				}
			}

			// Create Windows command file
			else {
				for(String fileName : fileNames) {

					switch (jobType) {

					// Archive only
					case ARCHIVE_ONLY_CYCLE :
							writer.write("copy /Y " + quote(fixPath(fileName)) + " " + quote(replacePath(fileName, sourceDir, destDir)) + "\n");
							break;

					// Archive purge
					case ARCHIVE_PURGE_CYCLE :
							writer.write("move /Y " + quote(fixPath(fileName)) + " " + quote(replacePath(fileName, sourceDir, destDir)) + "\n");
							break;

					// Purge only
					case PURGE_ONLY_CYCLE :
							writer.write("del /F /Q " + quote(fixPath(fileName)) + "\n");
							break;

					// Restore
					case RESTORE_CYCLE :
							writer.write("move /Y " +  quote(replacePath(fileName, destDir, sourceDir)) + " " + quote(fixPath(fileName)) + "\n");
							break;
					default:
						break;
				}
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// The writer is null when opening the file failed.
			if (writer != null) {
				writer.close();
			}
		}
		return file;
	}

	/**
	 * Quote a path so that it is passed to the O/S command as a single argument.
	 * @param value					File path
	 * @return						Quoted path
	 */
	private String quote(String value) {

		// Unix
		if (isUnixOS) {
			// Inside single quotes sh takes every character literally. An embedded quote is
			// closed, escaped and reopened. Example: it's becomes 'it'\''s'.
			return "'" + value.replace("'", "'\\''") + "'";
		}

		// Windows
		if (value.indexOf('"') != -1 || value.indexOf('\n') != -1 || value.indexOf('\r') != -1) {
			throw new IllegalArgumentException("Invalid file name: " + value);
		}
		return "\"" + value + "\"";
	}

	 /**
	  * Fix path name.  O/S specific.
	  * @param fileName		File path
	  * @return				Fixed up path
	  */
	private String fixPath(String fileName) {

		// Unix
		if (isUnixOS) {
			return fileName.replace('\\', '/');
		}

		// Windows
		return fileName.replace('/', '\\');
	}

	/**
	 * Replace path.  Create a new name that reflects replacing the source directory from the target
	 * @param filePath				File path name
	 * @param sourceDir				Source directory
	 * @param destDir				Target directory
	 * @return						Path with new source/destination values
	 */
	private String replacePath(String filePath, String sourceDir, String destDir) {

		// Unix
		if (isUnixOS) {
			// Both directories are taken literally, and only the first occurrence of sourceDir
			// anywhere in the path is replaced. Example: "/prod/att/a.pdf" with "/prod/att" and
			// "/arch/att" becomes "/arch/att/a.pdf".
			return fixPath(filePath).replaceFirst(Pattern.quote(sourceDir), Matcher.quoteReplacement(destDir));
		}

		// Windows
		return fixPath(filePath).replaceFirst(Pattern.quote(sourceDir), Matcher.quoteReplacement(destDir));
	}

	/**
	 * Run operating system command.  This will block until the command completes.  Writes the error output
	 * to the job log.
	 * @param jobStepId				Job step id
	 * @param command 				Command to execute and its arguments
	 * @param raiseExceptionOnError	If true, throws an exception on error.
	 * @throws						Exception thrown if an error occurs
	 * @return						0, on success
	 */
	protected int runOSCommand(int jobStepId, String[] command, boolean raiseExceptionOnError) throws Exception {
		log.info("Executing OS command \"" + String.join(" ", command) + "\"");
		String line = null;

		// Execute the command
		Process ps = Runtime.getRuntime().exec(command);
		// Standard output (copy and move print a line per file) is read and dropped on its own
		// thread, so a full pipe cannot stop the command while the error output is read here.
		final InputStream out = ps.getInputStream();
		new Thread() {
			public void run() {
				try {
					byte[] bytes = new byte[4096];
					while (out.read(bytes) != -1) {
					}
				} catch (IOException e) {
				}
			}
		}.start();
		BufferedReader br = new BufferedReader(new InputStreamReader(ps.getErrorStream()));
		StringBuffer buf = new StringBuffer();
		int maxErrorsInJobLog = 100;
		int i=0;

		// Read the results
		while ((line = br.readLine()) != null) {
			i++;
			buf.append(line + "\n");

			// Log only so many error messages
			if (i <= maxErrorsInJobLog) {
				logToDB(jobStepId, "[OS Error] " + line);
			} else if (i == maxErrorsInJobLog+1) {
				// The job log keeps the first 100 error lines and one notice; later lines go only
				// to the file log.
				logToDB(jobStepId, "[OS Error] more errors ... see vallaza.log");
				log.error(line);
			} else {
				log.error(line);
			}
		}

		// Any error output counts as a failure
		int exitCode = ps.waitFor();
		// Any output on standard error turns a zero exit code into 1, so warnings also count as
		// failure.
		if (exitCode == 0 && buf.length()>0) {
			exitCode = 1;
		}
		if (exitCode != 0) {
			logToDB(jobStepId, "[OS Error] \"" + String.join(" ", command) + "\" finished with errors.");

			if (raiseExceptionOnError) {
				throw new Exception("[OS Error] " + String.join(" ", command));
			} else {
				return exitCode;
			}
		}
		return exitCode;
	}

	/**
	 * Write contents to file on server.
	 * @param fileName				File name to save
	 * @param str					String information
	 * @param append				Truncate or append to file
	 */
	protected void writeToFile(String fileName, String str, boolean append) throws Exception {
		// Opened before the try, so a failed open has nothing to close.
		FileWriter writer = new FileWriter(fileName, append);

		try {
			writer.write(str);
			writer.flush();
		} catch (Exception e) {
			log.error("Error writing to " + fileName.toString() + ": " + e.getMessage());
			throw e;
		} finally {
			writer.close();
		}
	}
}
