package com.vallaza.dao.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the console's report DAOs: the home repository template and platform, the report
 * parameters every report gets (reportPath: folder of the report files), and the ReportsManager
 * that writes a report.
 */
public class WebReportsDAOImpl extends AMHomeDAOImpl {

	private Map<String, Object> reportParamMap = new HashMap<String, Object>();

	private ReportsManager reportsManager = new ReportsManager();

	public WebReportsDAOImpl() {
		reportParamMap.put("reportPath", "reports/");
	}

	public Map<String, Object> getReportParamMap() {
		return reportParamMap;
	}

	public ReportsManager getReportsManager() {
		return reportsManager;
	}
}
