package com.vallaza.archive.dao.impl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Counts the rows a query delivers; subclasses may also handle each row.
 */
public class ArchiveRowCallBackHandler implements RowCallbackHandler{
	
	private long rowCount;

	public final void processRow(ResultSet rs) throws SQLException {
		// The index passed is zero-based, so the first row gets 0; the count then increases by
		// one.
		processRow(rs, rowCount++);
	}

	protected void processRow(ResultSet rs, long rowNum) throws SQLException {
		// do nothing
	}

	/**
	 * Return the total number of rows processed so far.
	 */
	public final long getRowCount() {
		return rowCount;
	}

	/**
	 * Reset the row count.
	 */
	public void reset() {
		// Lets the same handler be reused for another query.
		rowCount = 0;
	}
}
