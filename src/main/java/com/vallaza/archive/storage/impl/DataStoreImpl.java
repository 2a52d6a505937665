/*
 * storeFile checks the source, resolves the store folder through getStoreDirectory, copies the
 * file over any earlier copy of the same name and writes a properties file beside it with name,
 * size, stored date and retention date. getStoreDirectory reads the repository attributes through
 * the dataRepositoryDAO bean of the home platform. getAttribute turns blank values into null and
 * read failures into IllegalStateException. Only the last part of the source path is kept, so two
 * sources with the same file name stored for one repository overwrite each other.
 */
package com.vallaza.archive.storage.impl;

import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Storage of archive files with a retention date. A file is copied into the store folder of the
 * destination repository: ARCHIVE_DATASET_PATH (or, without it, &lt;am.data.dir&gt;/storage/rep_&lt;id&gt;),
 * in the sub-folder ARCHIVE_DATASET when that is set. Beside each stored file,
 * &lt;name&gt;.retention records its retention date.
 */
public class DataStoreImpl {

	private static final Log log = LogFactory.getLog(DataStoreImpl.class);

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Platform whose dataRepositoryDAO holds the repository attributes; it stays 1 unless
	 * setHomePlatformId changes it.
	 */
	private int homePlatformId = 1;

	public int getHomePlatformId() {
		return homePlatformId;
	}

	public void setHomePlatformId(int homePlatformId) {
		this.homePlatformId = homePlatformId;
	}

	/**
	 * Stores the file and returns the path of the stored copy.
	 */
	public String storeFile(int destRepId, String filePath, Date retentionDate) throws Exception {
		File source = new File(filePath);
		if (!source.isFile()) {
			throw new Exception("The file " + filePath + " does not exist.");
		}
		File store = getStoreDirectory(destRepId);
		// mkdirs returns false for a folder that already exists, so it is called only when the
		// folder is missing.
		if (!store.isDirectory() && !store.mkdirs()) {
			throw new Exception("The storage folder " + store.getAbsolutePath() + " cannot be created.");
		}
		File target = new File(store, source.getName());
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);

		Properties retention = new Properties();
		retention.setProperty("file", target.getName());
		retention.setProperty("size", String.valueOf(target.length()));
		retention.setProperty("storedDate", new SimpleDateFormat(DATE_FORMAT).format(new Date()));
		// A null retention date is written as an empty value, so the .retention file always has
		// all four keys.
		retention.setProperty("retentionDate",
				retentionDate == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(retentionDate));
		OutputStream out = new FileOutputStream(new File(store, source.getName() + ".retention"));
		try {
			retention.store(out, "Retention of " + target.getName());
		} finally {
			out.close();
		}
		log.info("Stored " + filePath + " as " + target.getAbsolutePath() + " until " + retentionDate);
		return target.getAbsolutePath();
	}

	private File getStoreDirectory(int destRepId) {
		DataRepositoryDAO dataRepositoryDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO",
				homePlatformId);
		String path = getAttribute(dataRepositoryDAO, "ARCHIVE_DATASET_PATH", destRepId);
		// Example: repository 7 with no ARCHIVE_DATASET_PATH and am.data.dir unset gives
		// data/storage/rep_7, relative to the working directory.
		File base = path != null ? new File(path)
				: new File(new File(System.getProperty("am.data.dir", "data"), "storage"), "rep_" + destRepId);
		String dataset = getAttribute(dataRepositoryDAO, "ARCHIVE_DATASET", destRepId);
		return dataset != null ? new File(base, dataset) : base;
	}

	private static String getAttribute(DataRepositoryDAO dataRepositoryDAO, String name, int repId) {
		try {
			RepositoryAttributeBean attribute = dataRepositoryDAO.getRepositoryAttributeValue(name, repId);
			// Blank or whitespace-only values count as unset, and set values are trimmed, so "
			// /arch " gives "/arch".
			if (attribute != null && attribute.getAttributeValue() != null
					&& attribute.getAttributeValue().trim().length() > 0) {
				return attribute.getAttributeValue().trim();
			}
		} catch (Exception e) {
			throw new IllegalStateException("The attribute " + name + " of repository " + repId
					+ " cannot be read.", e);
		}
		return null;
	}
}
