/*
 * Stand-in for the data visualization service (com.informatica.services). Not the real product: it only answers
 * whether visualization is installed (setting visualization.installed=Y) and where its temporary files go
 * (setting visualization.tempLocation, default <java.io.tmpdir>/visualization; the folder is created).
 */
package com.informatica.services;

import java.io.File;

public class DataVisualizationService {

	private static final DataVisualizationService instance = new DataVisualizationService();

	private DataVisualizationService() {
	}

	public static DataVisualizationService getInstance() {
		return instance;
	}

	public boolean isVisualizationInstalled() {
		return "Y".equalsIgnoreCase(System.getProperty("visualization.installed", "N").trim());
	}

	/** The temporary folder (created when missing), without a trailing separator. */
	public static String getTempLocation() {
		String location = System.getProperty("visualization.tempLocation");
		if (location == null || location.trim().length() == 0) {
			location = System.getProperty("java.io.tmpdir") + File.separator + "visualization";
		}
		File dir = new File(location.trim());
		dir.mkdirs();
		return dir.getPath();
	}
}
