/*
 * Pairs a report type code with its meaning; both are plain strings set and read through getters
 * and setters, with no check on either value.
 */
package com.vallaza.domain.impl;

/**
 * A lookup code and its meaning (report types).
 */
public class LookupBean extends DomainImpl {

	private String reportTypeCode;
	private String reportMeaning;

	public String getReportTypeCode() {
		return reportTypeCode;
	}

	public void setReportTypeCode(String reportTypeCode) {
		this.reportTypeCode = reportTypeCode;
	}

	public String getReportMeaning() {
		return reportMeaning;
	}

	public void setReportMeaning(String reportMeaning) {
		this.reportMeaning = reportMeaning;
	}

}
