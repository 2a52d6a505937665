package com.vallaza.archive.dao;

import com.vallaza.archive.file.impl.AMFileOutputStream;

import java.sql.Connection;

public interface CustomType  {

	/**
	 * The pattern has no separators, so the formatted text can sit inside a file name. The
	 * trailing z appends the time-zone name.
	 */
	public static final String dateFormatForFile = "MMddyyyyHHmmssz";
	
	/**
	 * This is a carriage return plus a line feed, fixed here rather than taken from the platform
	 * line separator.
	 */
	public static final String NEW_LINE_STRING = "\r\n";

	public abstract void setJdbcObject(Object jdbcObject) throws Exception;

	public abstract void setConnection(Connection connection);

	public abstract void setDateFormat(String dateFormat);

	/**
	 * Write the buffer to the buffer stream
	 * 
	 * @param bufferStream
	 * @throws Exception
	 */
	public abstract void writeToStream(AMFileOutputStream bufferStream, String tag, String attributeData, String attributeDataRef1, String attributeDataRef2, String schemaName, String dimensionPrefix) throws Exception;

	/**
	 * Write the buffer to the buffer stream
	 * @param bufferStream
	 * @param tag
	 * @param attributeData
	 * @param attributeDataRef1
	 * @throws Exception
	 */
	public abstract void writeToStream(AMFileOutputStream bufferStream, String tag, String attributeData, String attributeDataRef1) throws Exception;

}
