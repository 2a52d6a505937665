/*
 * Each value is a plain field with a getter and setter, and no method compares the two counts or
 * checks one against the other.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

/**
 * A bean holding the row counts recorded for a job step and meta table.
 */
public class RowCountValidationBean extends DomainImpl {
	
	/**
	 * Package-private int ids; both read 0 until set.
	 */
	int jobStepId;
	
	int metaTableId;
	
	/**
	 * The counts are long, so values above 2,147,483,647, the int limit, fit here, while the ids
	 * are int.
	 */
	long rowCountAtExtract;
	
	long rowCountBeforeDelete;

	public int getJobStepId() {
		return jobStepId;
	}

	public void setJobStepId(int jobStepId) {
		this.jobStepId = jobStepId;
	}

	public int getMetaTableId() {
		return metaTableId;
	}

	public void setMetaTableId(int metaTableId) {
		this.metaTableId = metaTableId;
	}

	public long getRowCountAtExtract() {
		return rowCountAtExtract;
	}

	public void setRowCountAtExtract(long rowCountAtExtract) {
		this.rowCountAtExtract = rowCountAtExtract;
	}

	public long getRowCountBeforeDelete() {
		return rowCountBeforeDelete;
	}

	public void setRowCountBeforeDelete(long rowCountBeforeDelete) {
		this.rowCountBeforeDelete = rowCountBeforeDelete;
	}
}
