/*
 * Writes the rows of an Oracle table into XML or BCP archive files, and can split one table's copy
 * across several worker threads. handleType writes one column value at a time; it takes over
 * Oracle binary, LONG, array, ROWID and DATE columns and passes every other type to the inherited
 * writer. copyTableDataToXMLFile either hands the whole table to the inherited single-pass copy,
 * or counts the rows in a staging or temp table and builds one worker per window of VALLAZA_ROWNUM
 * values. Each worker runs its windowed select through copyTableDataToXMLFileFromThread on a fresh
 * DAO instance with its own staging connection. After the workers are queued, each one's
 * completion flag is checked, and any failure is rethrown.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.file.ArchiveOutputStream;
import com.vallaza.archive.services.thread.CopyToDestinationThread;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.PlatformDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.PlatformBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.services.thread.AMThread;
import com.vallaza.services.thread.AMThreadQueueManager;
import com.sun.corba.se.impl.ior.ByteBuffer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;
import oracle.sql.Datum;
import oracle.sql.RAW;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

import sun.misc.BASE64Encoder;

/**
 * 
 * This DAO overrides the default implementation for copying to flat file
 * for Oracle to unload the data with multiple threads.
 *
 */
public class CopyTableDataToXmlFileForOracleDAOImpl extends
        CopyTableDataToXmlFileDAOImpl {
	private static final Log logger = LogFactory.getLog(CopyTableDataToXmlFileForOracleDAOImpl.class);
	private AMJdbcTemplate amJdbcTemplate;
	/**
	 * Platform id passed to AMBeanFactory when this DAO looks up the other DAOs it uses; it starts
	 * at 1 unless the setter changes it.
	 */
	private int homePlatformId = 1;
	public HashMap<String,String> tempTableMap = new HashMap<String, String>();
    // used to encode java byte arrays to characters
    BASE64Encoder base64 = new BASE64Encoder(); 

    /** Set to true if the flat file postfix is to be appended to the table name when looking up the CTD thread */
    private static boolean postfixFlatFileThreadNames = true;

    /** The postfix appended to the table name of a flat file thread */
    private static String flatFileThreadNamePostfix = "$FLAT_FILE";

    static {
        // Read once when the class loads, so changing the system property later has no effect on a
        // running JVM.
        String propertyValue = System.getProperty("informia.postfixFlatFileThreadNames");
        if(propertyValue != null){
            // Boolean parsing of the string is true only for "true" in any letter case, so any
            // other value set on the property turns the postfix off.
            postfixFlatFileThreadNames = new Boolean(propertyValue);
        }
    }

	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}

	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}

    /**
     * Chooses the output format, then writes one column of the current row according to its JDBC
     * type. Large values go into the main archive stream or, when useSeparateFileForLargeDataTypes
     * is set, into a separate large-object file, and only that file's name is written into the
     * main stream. In XML the value is wrapped in CDATA inside an element, and the column suffix
     * is written after it. columnPrefix and columnSuffix are local copies, so the changes made for
     * arrays and dates do not reach the caller.
     */
    @Override
    protected void handleType(String pathName, String tableName,
            ResultSet sourceDataResultSet, String columnName, int columnType,
            int columnIndex, String columnPrefix, String columnseparator,
            String columnSuffix, String structSeparatorStart,
            String structSeparatorEnd, ArchiveOutputStream amFileOutputStream,
            int jobId, long maxFileSize,
            boolean useSeparateFileForLargeDataTypes, boolean valueAsElement,
            DefinitionBean definitionBean, Integer retentionSchedule,
            List<String> primaryKeyColumns,
            boolean isBulkExtractModeEnabled, int concatenatedColumnCout, JdbcTemplate sourceJdbcTemplate)
            throws Exception {

        SimpleDateFormat simpleDateFormatForDB = new SimpleDateFormat();
        simpleDateFormatForDB.applyPattern("yyyy-MM-dd-HH.mm.ss.SSS");

        ArchiveOutputStream outputStream = null;
        String largeObjectFileName = null;
        String refFileNameTemp = null;
		boolean useYYYYMMDDHHmmDateFormat = false;

        String cDataStringStart = new String("<![CDATA[");
        String cDataStringEnd = new String("]]>");

        long columnSeparatorLength = new Integer(columnPrefix != null ? columnPrefix.length() : 0).longValue()
                + new Integer(columnSuffix != null ? columnSuffix.length() : 0).longValue();
		String outputFileFormat;
		
		// The inherited fileType field overrides the destination setting: "metadata" forces plain
		// XML and "EMC_XDB" forces XDB_XML. Only other values read OUTPUT_FILE_FORMAT from the
		// destination repository attributes.
		if ("metadata".equalsIgnoreCase(fileType)) {
			outputFileFormat = "XML";
		} else if ("EMC_XDB".equalsIgnoreCase(fileType)) {
			outputFileFormat = "XDB_XML";
		} else {
			outputFileFormat = definitionBean.getDestinationRepositoryAttribute("OUTPUT_FILE_FORMAT")
					.getAttributeValue();
		}

		switch (columnType) {

			// ROWID and other types are written as VARCHAR
			case Types.ROWID:
			case Types.OTHER: {
				// The type is passed on as VARCHAR so the inherited writer reads the value as
				// text.
				super.handleType(pathName, tableName, sourceDataResultSet,
						columnName, Types.VARCHAR, columnIndex, columnPrefix,
						columnseparator, columnSuffix, structSeparatorStart,
						structSeparatorEnd, amFileOutputStream, jobId,
						maxFileSize, useSeparateFileForLargeDataTypes, valueAsElement, definitionBean, retentionSchedule,
						primaryKeyColumns, isBulkExtractModeEnabled, concatenatedColumnCout, sourceJdbcTemplate);
				break;
			}

			// Binary LONG data is Base64-encoded, so raw bytes never reach the text stream. In XML
			// the element looks like P"PHOTO" DOCUMENT="INTERNAL"><![CDATA[...]]> followed by the
			// suffix, where P is the column prefix and PHOTO the column name.
			case Types.LONGVARBINARY: {

			if (sourceDataResultSet != null) {

			InputStream inputStream;
			// A SQL NULL gives a null stream, which is handled below as an empty value.
			inputStream = sourceDataResultSet.getBinaryStream(columnIndex);

			if (inputStream != null) {

				if ("XML".equalsIgnoreCase(outputFileFormat)) {
					writeSeparatorsForLargeObject(amFileOutputStream,
							columnPrefix, columnName);

					if (useSeparateFileForLargeDataTypes) {


						// EXTERNAL completes the DOCUMENT attribute that
						// writeSeparatorsForLargeObject left open. The encoded data then goes into
						// a new large-object file with its own CDATA markers.
						amFileOutputStream.write("EXTERNAL");
						amFileOutputStream.write("\">");

						outputStream = createOutputStreamForLargeColumn(
								pathName, tableName, jobId, maxFileSize,
								"XML", definitionBean, null);
						outputStream.write(cDataStringStart);

						logger
								.debug("Before encoding inputStream data for XML file useSeparateFileForLargeDataTypes");
						// The data is Base64-encoded in blocks whose size is a multiple of 3, so
						// the blocks join into one continuous encoding.
						writeBase64(outputStream, inputStream);

						outputStream.write(cDataStringEnd);
						// The main file holds only the large-object file's name, written before
						// that file is closed.
						amFileOutputStream.write(getOnlyFileName(
								outputStream, outputFileFormat));
						outputStream.close();


					} else {
						// INTERNAL keeps the encoded bytes inline in the main stream, between
						// CDATA markers.
						amFileOutputStream.write("INTERNAL");
						amFileOutputStream.write("\">");

						amFileOutputStream.write(cDataStringStart.toString());
						logger
								.debug("Before encoding inputStream data for XML file not useSeparateFileForLargeDataTypes");
						writeBase64(amFileOutputStream, inputStream);

						amFileOutputStream.write(cDataStringEnd.toString());
					}
				} else if (!useSeparateFileForLargeDataTypes) {
					// BCP output without separate files writes the Base64 text straight into the
					// row, with no element or CDATA markup.
					logger.debug("Before encoding inputStream data for BCP file not useSeparateFileForLargeDataTypes");
					writeBase64(amFileOutputStream, inputStream);
				} else {
					// BCP with separate files writes the encoded data to its own file and puts the
					// file name in the row.
					outputStream = createOutputStreamForLargeColumn(pathName,
							tableName, jobId, maxFileSize, "BCP", definitionBean, null);
					writeBase64(outputStream, inputStream);
					amFileOutputStream.write(getOnlyFileName(outputStream,
							outputFileFormat));

					outputStream.close();
				}
			} else if ("XML".equalsIgnoreCase(outputFileFormat)) {
				// A null binary value in XML still produces an element, with an empty CDATA
				// section, so the column is present in every row.
				writeSeparators(amFileOutputStream, columnPrefix, columnName);
				amFileOutputStream.write(cDataStringStart.toString());
				amFileOutputStream.write(cDataStringEnd.toString());
			}
			}
				// The suffix is written for XML whether or not a value was found, so it closes
				// whichever element form was written above.
				if ("XML".equalsIgnoreCase(outputFileFormat)) {
					amFileOutputStream.write(columnSuffix.getBytes());
				}
				break;
			}

			case Types.VARBINARY: {
				if (sourceDataResultSet != null) {
					// The cast needs an Oracle JDBC result set, because the value is read as an
					// oracle.sql.RAW rather than through the generic byte accessors.
					OracleResultSet oraRS = (OracleResultSet) sourceDataResultSet;
					RAW rawData = oraRS.getRAW(columnIndex);
					boolean isAsciiString = false;
					InputStream inputStream = null;
					if (rawData != null) {
						// checkForASCII reads the bytes of one stream from the RAW, and a second
						// stream is taken from it for the actual copy. The flag chosen here
						// decides between the per-byte copy and the whole-buffer copy below.
						if (checkForASCII(rawData.binaryStreamValue())) {
							inputStream = rawData.binaryStreamValue();
						} else {
							inputStream = rawData.asciiStreamValue();
							isAsciiString = true;
						}
					}

					int chars = 0;
					if (inputStream != null) {
						if ("XML".equalsIgnoreCase(outputFileFormat)) {
							writeSeparatorsForLargeObject(amFileOutputStream,
									columnPrefix, columnName);

							if (useSeparateFileForLargeDataTypes) {
								amFileOutputStream.write("EXTERNAL");
								amFileOutputStream.write("\">");

								outputStream = createOutputStreamForLargeColumn(
										pathName, tableName, jobId, maxFileSize,
										"XML", definitionBean, null);
								outputStream.write(cDataStringStart);

								logger
										.debug("Before encoding inputStream data for XML file useSeparateFileForLargeDataTypes");
								if (isAsciiString) {
									// The buffer is sized from available(), and a single read
									// fills it, so the whole value has to be available at once
									// from the RAW stream.
									int size = inputStream.available();
									char[] theChars = new char[size];
									byte[] bytes = new byte[size];
									inputStream.read(bytes, 0, size);
									int i = 0;
									while (i < size) {
										// Masking with 0xff maps each byte to the char with the
										// same unsigned value, for example byte -23 (0xE9) becomes
										// char 233 rather than a negative number.
										theChars[i] = (char) (bytes[i++] & 0xff);
									}
									outputStream.write(new String(theChars).getBytes());
								} else {
									// Each byte is turned into a one-byte String before writing,
									// so it is decoded with the platform's default charset on the
									// way out.
									while ((chars = inputStream.read()) != -1) {
										outputStream.write(new String(new byte[] { new Integer(chars)
												.byteValue() }));
									}
								}

								outputStream.write(cDataStringEnd);
								amFileOutputStream.write(getOnlyFileName(
										outputStream, outputFileFormat));
								outputStream.close();
							} else {
								amFileOutputStream.write("INTERNAL");
								amFileOutputStream.write("\">");

								amFileOutputStream.write(cDataStringStart.toString());
								logger
										.debug("Before encoding inputStream data for XML file not useSeparateFileForLargeDataTypes");
								if (isAsciiString) {
									int size = inputStream.available();
									char[] theChars = new char[size];
									byte[] bytes = new byte[size];
									inputStream.read(bytes, 0, size);
									int i = 0;
									while (i < size) {
										theChars[i] = (char) (bytes[i++] & 0xff);
									}
									amFileOutputStream.write(new String(theChars));
								} else {
									while ((chars = inputStream.read()) != -1) {
										amFileOutputStream.write(new String(new byte[] { new Integer(chars)
												.byteValue() }));
									}
								}

								amFileOutputStream.write(cDataStringEnd.toString());
							}
						} else if (useSeparateFileForLargeDataTypes) {
							// With BCP and separate files, the bytes are copied unchanged into the
							// large-object file, with no Base64 or charset conversion.
							outputStream = createOutputStreamForLargeColumn(pathName,
									tableName, jobId, maxFileSize, "BCP", definitionBean, null);
							while ((chars = inputStream.read()) != -1) {
								outputStream.write(new byte[] { new Integer(chars).byteValue() });
							}
							amFileOutputStream.write(getOnlyFileName(outputStream,
									outputFileFormat));
							outputStream.close();
						} else {
							logger.debug("Before encoding inputStream data for BCP file not useSeparateFileForLargeDataTypes");
							if (isAsciiString) {
								int size = inputStream.available();
								char[] theChars = new char[size];
								byte[] bytes = new byte[size];
								inputStream.read(bytes, 0, size);
								int i = 0;
								while (i < size) {
									theChars[i] = (char) (bytes[i++] & 0xff);
								}
								amFileOutputStream.write(new String(theChars));
							} else {
								// Bytes are collected in a growing buffer and trimmed so toArray
								// returns exactly the bytes read. They are then decoded once as a
								// String with the platform's default charset.
								ByteBuffer bb = new ByteBuffer();
								while ((chars = inputStream.read()) != -1) {
									bb.append(new Integer(chars).byteValue());
								}
								bb.trimToSize();
								amFileOutputStream.write(new String(bb.toArray()));
							}
						}
					} else if ("XML".equalsIgnoreCase(outputFileFormat)) {
						// A null RAW in XML writes an element with an empty CDATA section, as for
						// the other large types.
						writeSeparators(amFileOutputStream, columnPrefix, columnName);
						amFileOutputStream.write(cDataStringStart.toString());
						amFileOutputStream.write(cDataStringEnd.toString());
					}
				}
				if ("XML".equalsIgnoreCase(outputFileFormat)) {
					amFileOutputStream.write(columnSuffix.getBytes());
				}
				break;
			}

			case Types.ARRAY: {

				// A SQL NULL array gives null here and falls through to the LONGVARCHAR case below
				// instead of taking this branch.
				ARRAY array = (ARRAY) sourceDataResultSet.getArray(columnIndex);
				if (array != null) {
					int arrayType = array.getBaseType();
					Datum[] arrayObjects = array.getOracleArray();
					// Row n of the array's result set holds element n in its second column.
					ResultSet arrayElements = array.getResultSet();
					boolean firstElement = true;
					String elementPrefixBase = columnPrefix;
					String elementSuffixBase = columnSuffix;
					// The Datum array only sets the number of iterations. Each element is read
					// from the array's result set, which is advanced once per element so its row
					// stays in step with the loop.
					for (Datum arrayObject : arrayObjects) {
						arrayElements.next();

						ArchiveOutputStream outputStreamForLargeObj = null;
						// The prefix and suffix are rebuilt from the column's originals for every
						// element, so markup added for one element does not pile up on the next.
						columnPrefix = elementPrefixBase;
						columnSuffix = elementSuffixBase;

						if ("XML".equalsIgnoreCase(outputFileFormat)) {
							// In XML, each element's prefix carries the column name in quotes, for
							// example P becomes P"TAGS".
							columnPrefix = columnPrefix + "\"" + columnName + "\"";
						}
						switch (arrayType) {
							case Types.LONGVARBINARY:
							case Types.VARBINARY:
							case Types.LONGVARCHAR:
							case Types.BLOB:
							case Types.CLOB: {
								// Large element types get extra markup before the value markup
								// below is added. The other element types take the default branch
								// and keep the prefix as it is.
								if (useSeparateFileForLargeDataTypes) {
									if ("XDB_XML".equalsIgnoreCase(outputFileFormat)) {

										// For XDB output, the element's prefix is replaced with
										// the attachment tag built from the large-object file
										// name, the suffix is emptied, and a separate file is
										// opened for the element's data.
										columnPrefix = amFileOutputStream.getAttachmentTag(getLargeObjFileName(tableName, jobId, fileType, null ));
										columnSuffix = "";
										outputStreamForLargeObj = createOutputStreamForLargeColumn(pathName, tableName,
												jobId, maxFileSize,
												"XML", definitionBean, null);

									} else if ("XML".equalsIgnoreCase(outputFileFormat)) {
										// For XML with separate files, the element's DOCUMENT
										// attribute says EXTERNAL and a separate XML file receives
										// its data.
										columnPrefix = columnPrefix + " DOCUMENT=\"EXTERNAL\">";

										outputStreamForLargeObj = createOutputStreamForLargeColumn(
												pathName, tableName, jobId,
												maxFileSize, "XML", definitionBean, null);
									} else {
										outputStreamForLargeObj = createOutputStreamForLargeColumn(
												pathName, tableName, jobId,
												maxFileSize, "BCP", definitionBean, null);

									}
								} else {
									// write the CDATA tags only for the current column
									if ("XML".equalsIgnoreCase(outputFileFormat)) {
										// Inline large elements in XML get the CDATA opening in
										// the prefix and the closing in the suffix, so the
										// inherited writer only has to write the raw value between
										// them.
										columnPrefix = columnPrefix + " DOCUMENT=\"INTERNAL\"><![CDATA[ ";
										columnSuffix = " ]]>" + columnSuffix;
									}
								}
								break;
							}
							default: {
								break;
							}
						}

						// For XML Pre and Post separator to create Element in array and its data

						if ("XML".equalsIgnoreCase(outputFileFormat)) {
							// The element or attribute markup runs after the large-type markup, so
							// its text comes after that markup in the prefix. In attribute form,
							// the suffix is replaced with a closing quote and bracket.
							if (valueAsElement) {
								columnPrefix = columnPrefix + ">";
							} else {
								columnPrefix = columnPrefix + " VALUE\"";
								columnSuffix = "\">";
							}
						}

						if ("XDB_XML".equalsIgnoreCase(outputFileFormat)) {
							// Switching the inherited format to EMC_XDB makes the inherited
							// element writer produce XDB markup for these elements.
							super.setOutPutFileFormat("EMC_XDB");
						}

						// Column 2 is passed as the index because the array's result set has the
						// element value in its second column. The stream opened for a large
						// element, or null, is passed with it.
						super.handleType(arrayElements,
								arrayType, 2, columnPrefix,
								columnseparator, columnSuffix,
								structSeparatorStart, structSeparatorEnd,
								amFileOutputStream, outputStreamForLargeObj, tableName,
								pathName, jobId, columnName, retentionSchedule, isBulkExtractModeEnabled, concatenatedColumnCout,
								sourceJdbcTemplate);
					}

					break;
				}
				// a null array falls through to the LONGVARCHAR handling
			}

			// LONG character data is read through a buffered reader and copied as text, in XML
			// inside CDATA and in BCP straight into the row or a separate file.
			case Types.LONGVARCHAR: {
				if (sourceDataResultSet != null) {
                    BufferedReader reader = null;
                    // The character stream is requested once and read through the reader.
                    Reader characterStream = sourceDataResultSet.getCharacterStream(columnIndex);
                    if(characterStream != null) {
					    reader = new BufferedReader(characterStream);

					int countNo = 0;
					// Text is copied in chunks of up to 1024 chars, so a LONG value of any length
					// never has to fit in memory at once.
					char[] charBytes = new char[1024];
		            if(reader != null)
		            {
							if ("XML".equalsIgnoreCase(outputFileFormat)) {

								writeSeparatorsForLargeObject(amFileOutputStream,
										columnPrefix, columnName);

								if (useSeparateFileForLargeDataTypes) {


                                    amFileOutputStream.write("EXTERNAL");
								amFileOutputStream.write("\">");

                                    outputStream = createOutputStreamForLargeColumn(
												pathName, tableName, jobId, maxFileSize,"XML",
												definitionBean, null);

                                    outputStream.write(cDataStringStart);

									// Each chunk is turned into bytes with the platform's default
									// charset before it goes into the large-object file.
									while ((countNo = reader.read(charBytes)) > 0) {
                                        outputStream.write(new String(charBytes, 0,
                                                countNo).getBytes());
                                    }


									outputStream.write(cDataStringEnd);

                                    amFileOutputStream.write(getOnlyFileName(
                                            outputStream, outputFileFormat));
                                    outputStream.close();
								} else {

                                    amFileOutputStream.write("INTERNAL");
								amFileOutputStream.write("\">");

                                    amFileOutputStream.write(cDataStringStart);
									
									while ((countNo = reader.read(charBytes)) > 0) {
                                        amFileOutputStream.write(new String(charBytes,
                                                0, countNo));
                                    }

                                    amFileOutputStream.write(cDataStringEnd);
								}
							} else if (!useSeparateFileForLargeDataTypes) {

								while ((countNo = reader.read(charBytes)) > 0) {
                                    String rstring = new String(charBytes, 0, countNo);
                                    amFileOutputStream.write(rstring);
                                }
							} else {
                                outputStream = createOutputStreamForLargeColumn(pathName,
                                        tableName, jobId, maxFileSize,"BCP", definitionBean, null);

                                while ((countNo = reader.read(charBytes)) > 0) {
                                    outputStream.write(new String(charBytes, 0,
                                            countNo).getBytes());
								}

                                amFileOutputStream.write(getOnlyFileName(
                                        outputStream, outputFileFormat));
                                outputStream.close();
							}
						}
		            }
					else if ("XML".equalsIgnoreCase(outputFileFormat)) {
						writeSeparators(amFileOutputStream, columnPrefix,
								columnName);

						amFileOutputStream.write(cDataStringStart.toString());
						amFileOutputStream.write(cDataStringEnd.toString());
					}
                }
				// As for the binary types, the XML suffix is written whether or not a value was
				// found.
				if ("XML".equalsIgnoreCase(outputFileFormat)) {
					amFileOutputStream.write(columnSuffix);
				}
				break;

			}
		case Types.DATE: {


					// This test uses the inherited outPutFileFormat field, not the local
					// outputFileFormat. The short XDB date pattern is chosen only for EMC_XDB
					// output with a retention schedule.
					if("EMC_XDB".equals(outPutFileFormat)) {
						if (retentionSchedule != null) {
							useYYYYMMDDHHmmDateFormat = true;
						}
					}
					if (("EMC_XDB").equals(outPutFileFormat)) {
						// For EMC_XDB, the prefix is written only when the value is non-null and
						// not blank once trimmed, so an empty date gets no opening markup from
						// this branch.
						if ((sourceDataResultSet.getObject(columnIndex) != null)  &&  
		    		 ((sourceDataResultSet.getObject(columnIndex).toString().trim().length()) != 0)
		    		 && (Types.BLOB != columnType)) {
							amFileOutputStream.write(columnPrefix);
					}

					} else if ("XML".equalsIgnoreCase(outputFileFormat)) {
						// For XML, the prefix and suffix are extended so that the date sits inside
						// CDATA, for example P"HIRED"><![CDATA[ value ]]>S.
						columnPrefix = columnPrefix + "\"" + columnName + "\"" +
						">" +
					"<![CDATA[" + " ";
						columnSuffix = " ]]>" + columnSuffix;

			}

					  // The date is read as a Timestamp, so the time of day is kept for the
					  // formatter.
					  Timestamp timeStamp = sourceDataResultSet.getTimestamp(columnIndex);
		    		  
					if(timeStamp != null){
						if ( retentionSchedule != null){
						    // A retention schedule shifts the written date forward by that many
						    // months through addMonthsToTimestamp, so the archived value is the
						    // date plus the retention period, not the stored date.
						    timeStamp = addMonthsToTimestamp(timeStamp, retentionSchedule);
						}
					// The XDB format writes only the formatted date, because the prefix was
					// already written above. XML writes prefix, date and suffix in one call. Any
					// other format writes only the date.
					if(useYYYYMMDDHHmmDateFormat)
						{
						amFileOutputStream.write(getColumnDateFormatForXdb().format(
						    		   			timeStamp).
					 		   				toString());
					}
					else if ("XML".equalsIgnoreCase(outputFileFormat)) {
						amFileOutputStream.write(columnPrefix + getColumnDateFormat().format(
					    		   			timeStamp).
					 		   				toString() + columnSuffix);
				}
					else {

				    amFileOutputStream.write(getColumnDateFormat().format(
				    		   			timeStamp).
			 		   				toString());
						}

			}
			break;
			}

		// Every type not listed above is written by the inherited handleType with the arguments
		// unchanged.
		default: {
            	// all data types not handled above
				super.handleType(pathName, tableName, sourceDataResultSet,
						columnName, columnType, columnIndex, columnPrefix,
						columnseparator, columnSuffix, structSeparatorStart,
						structSeparatorEnd, amFileOutputStream, jobId,
						maxFileSize, useSeparateFileForLargeDataTypes,valueAsElement, definitionBean, retentionSchedule, 
						primaryKeyColumns, isBulkExtractModeEnabled, concatenatedColumnCout, sourceJdbcTemplate);
				break;
			}
		}
	}

	/**
	 * Writes an element start with the column name in quotes, for example prefix P and name ID
	 * give P"ID">. A null prefix is skipped, so only "ID"> is written.
	 */
	public void writeSeparators(ArchiveOutputStream amFileOutputStream,
			String columnSeparatorStart, String columnName) throws Exception {

		// write element start tag
		if (columnSeparatorStart != null) {
            amFileOutputStream.write(columnSeparatorStart.concat("\"").getBytes());
        }
		amFileOutputStream.write(columnName.getBytes());
		amFileOutputStream.write("\">".getBytes());

	}

	/**
	 * Writes the start of a large-object element and leaves the DOCUMENT attribute value open, for
	 * example P"NOTES" DOCUMENT=". The caller must then write EXTERNAL or INTERNAL and the closing
	 * "> itself. Unlike writeSeparators, the prefix is not checked for null here.
	 */
	public void writeSeparatorsForLargeObject(
			ArchiveOutputStream amFileOutputStream, String columnSeparatorStart,
			String columnName) throws Exception {

		amFileOutputStream.write(columnSeparatorStart.concat("\""));
		amFileOutputStream.write(columnName);
		amFileOutputStream.write("\"");
		amFileOutputStream.write(" DOCUMENT=");
		amFileOutputStream.write("\"");

	}

	/**
	 * Copies one table either in a single pass through the inherited method or in parallel windows
	 * of rows. For the parallel path, it finds the row count, works out the number of threads from
	 * NO_ROWS_PER_XMLFILE, builds one select per window of VALLAZA_ROWNUM, and queues a worker for
	 * each. It then checks every worker's completion flag. In the temp-table path, it drops the
	 * temp table afterwards. Any staging connection opened here is closed in the finally block.
	 */
	@Override
	public void copyTableDataToXMLFile(String pathName, String schemaName,
			String tableName, String fileNamePart, long maxFileSize,
			boolean useSeparateFileForLargeDataTypes, String selectStmt,
			int jobId, String fetchSizeValue, int productFamilyVersionId,
			JdbcTemplate sourceJdbcTemplate, JdbcTemplate refDataJdbcTemplate, boolean isRefDataThread,
            DefinitionBean definitionBean, Integer retentionSchedule)
			throws Exception {

        // Checks that the column names can be written with the configured separators.
        validateSeparators();
		
		String useRowIdforFileGen = null;
		// The attribute is read only when the source repository defines it; a missing attribute
		// leaves the value null.
		if(definitionBean.getSourceRepositoryAttribute("USE_ROW_ID_FOR_FILE_GEN") != null) {
			useRowIdforFileGen = definitionBean.getSourceRepositoryAttribute("USE_ROW_ID_FOR_FILE_GEN").getAttributeValue() ;
		}
		// Row id based file generation is currently disabled
		useRowIdforFileGen = "N";
		// Any value other than Y sends the whole copy to the inherited single-pass implementation,
		// and the line above sets the value to N.
		if(useRowIdforFileGen != null && !"Y".equalsIgnoreCase(useRowIdforFileGen)){
			super.copyTableDataToXMLFile(pathName, schemaName, tableName, fileNamePart, maxFileSize,
					useSeparateFileForLargeDataTypes, selectStmt, jobId, fetchSizeValue, productFamilyVersionId,
					sourceJdbcTemplate, refDataJdbcTemplate, isRefDataThread, definitionBean, retentionSchedule);
		} else {
			
			JdbcTemplate stagingJdbcTemplate=null;
			try{
				boolean useStaging = false;
				// USE_STAGING chooses between counting rows in the staging table named by the
				// select statement and counting rows in the TT_ temp table built for this meta
				// table.
				if ( "Y".equalsIgnoreCase(definitionBean.getSourceRepositoryAttribute("USE_STAGING").getAttributeValue()))
				{
					useStaging = true;
				}
				DataRepositoryDAO datarepDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", getHomePlatformId());
				PlatformDAO platformDAO = (PlatformDAO) AMBeanFactory.get("platformDAO", getHomePlatformId());
	            PlatformBean platformBean = platformDAO.getPlatformDetails(definitionBean.getDestinationPlatformId());
	            Map<String, String> repAttrNameValue = new HashMap<String, String>();
	            // 150000 rows per thread is kept only when no attribute is read below. That is the
	            // case for EXTERNAL_STORAGE destinations whose storage type is EMC_XDB.
	            int noOfRowsForThreads=150000;
                // For EXTERNAL_STORAGE destinations, the row count per file comes from the
                // attributes of the archive container repository. For other platforms it comes
                // from the destination repository.
                if ("EXTERNAL_STORAGE".equalsIgnoreCase(platformBean.getPlatformName())) {
                    String flat_File_RepId = definitionBean.getDestinationRepositoryAttribute("ILM_ARCHIVE_CONTAINER_REPOSITORY").getAttributeValue();
                    // platform check for EMC_XDB file generation
                    if(! "EMC_XDB".equalsIgnoreCase(definitionBean.getDestinationRepositoryAttribute("STORAGE_TYPE").getAttributeValue().trim())) {
                        DataRepositoryDAO dataRepDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
                        repAttrNameValue = dataRepDAO.getRepositoryAttributeNameValue(new Integer(flat_File_RepId));
                        noOfRowsForThreads = new Integer(repAttrNameValue.get("NO_ROWS_PER_XMLFILE"));
                    }
	            }else{
	                RepositoryAttributeBean repAttrBean = datarepDAO.getRepositoryAttributeValue("NO_ROWS_PER_XMLFILE",definitionBean.getDestinationRepositoryId());
                	noOfRowsForThreads = new Integer(repAttrBean.getAttributeValue());        
	            }
			   
			    ArchiveMetadataDAO archiveMetadataDAO =	(ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
				
			    String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
			    
				// This staging connection is used for counting and dropping temp tables, and the
				// finally block at the end closes it. Each worker opens its own connection.
				stagingJdbcTemplate = AbstractArchiveEngineDAOImpl.getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(),jobId);
				int insertDOP =0;
				// A blank or missing degree leaves insertDOP at 0, which leaves the parallel hint
				// out of the count queries.
				String strInsertDop =  definitionBean.getSourceRepositoryAttribute("PARALLEL_DEGREE_INSERT").getAttributeValue();
				if(strInsertDop!=null && strInsertDop.trim().length()>0)
					insertDOP = Integer.parseInt(strInsertDop.trim());
				if ( useStaging) {
				    if(isRefDataThread){
			            int metaTableId = archiveMetadataDAO.getMetaTableId(tableName, productFamilyVersionId);
                        createThreadsForRefDataTable(selectStmt, stagingJdbcTemplate, schemaName, tableName,
                                stagingSchemaName, noOfRowsForThreads, pathName, fileNamePart, maxFileSize,
                                useSeparateFileForLargeDataTypes, jobId, fetchSizeValue, productFamilyVersionId,
                                sourceJdbcTemplate, definitionBean, isRefDataThread, metaTableId, insertDOP);
				    }else {	
					
					// The staging table is taken from the first word after " FROM ", which must be
					// schema qualified. For example, "SELECT * FROM STG.T1 A" gives schema STG and
					// table T1; without a dot, index 1 does not exist.
					String stagingTableTemp = selectStmt.substring(selectStmt.indexOf(" FROM ") + 5,selectStmt.length());
					String[] schemaTableName1 = stagingTableTemp.trim().split(" ");
					String[] schemaTableName2 = schemaTableName1[0].split("\\.");
					String stagingTableName = schemaTableName2[1];
					// The staging rows are counted with alias A and no WHERE clause, so every row
					// in the staging table is counted.
					int insertCountEntityTable = getRowCountForTable(stagingTableName, schemaTableName2[0], stagingJdbcTemplate, null,false,insertDOP);
					// An empty staging table skips the workers and copies through the inherited
					// single-pass method instead.
					if (insertCountEntityTable > 0) {
					    
						setThreadPriority(jobId, definitionBean.getSourceRepositoryId(), tableName);
					long startRowNo = 1L;
					long endRowNum = 1L;
					int totalNoOdThreads = 0;
					 
					log.debug("NO_ROWS_PER_XMLFILE: " +noOfRowsForThreads);
					// The division is integer division, so Math.round has nothing to round. With
					// 350000 rows and 150000 per thread: 350000/150000 gives 2, which is above 1
					// and becomes 3; 3 × 150000 covers 350000, so 3 threads. With 200000 rows: the
					// division gives 1, which stays 1, and 200000 exceeds 150000, so 2 threads.
					totalNoOdThreads = Math.round(insertCountEntityTable/noOfRowsForThreads);
					totalNoOdThreads = (totalNoOdThreads> 1 ? totalNoOdThreads+1 : totalNoOdThreads);

					log.debug("totalNoOfThreads: " +totalNoOdThreads);
					
					// This adds a thread when the windows do not yet cover every row, for example
					// 100000 rows gives 0 threads from the division and 1 after this step.
					if (insertCountEntityTable > noOfRowsForThreads	* totalNoOdThreads) {
						totalNoOdThreads++;
					}

					String selectStmtForThread  = null;
					
					List<AMThread> lstThreads = new ArrayList<AMThread>();
					
					startRowNo = 1;
					// The windows are inclusive and follow on from each other: 1–150000,
					// 150001–300000, 300001–450000 for 150000 rows per thread. The last window may
					// reach past the row count.
					endRowNum = noOfRowsForThreads;
					
					for (int i = 1; i <= totalNoOdThreads; i++) {
					
							// The range is appended as a new WHERE clause. The staging select must
							// therefore have no WHERE of its own, and the staging table must carry
							// VALLAZA_ROWNUM.
							selectStmtForThread = selectStmt + " WHERE " + "VALLAZA_ROWNUM" + " BETWEEN " + startRowNo + " AND " + endRowNum;
						
							log.debug("Select statement for thread# " + i + " is: " +selectStmtForThread);
						
							// Each worker gets its own select and a file name part with "#" and
							// its thread number, so the workers write to different files.
							CopyTableDataToXmlFileForOracleDAOImplThread thread = new CopyTableDataToXmlFileForOracleDAOImplThread();
							thread.setPathName(pathName);
							thread.setSchemaName(schemaName);
							thread.setTableName(tableName);
							thread.setFileNamePart(fileNamePart + "#" + i);
							thread.setMaxFileSize(maxFileSize);
							thread.setUseSeparateFileForLargeDataTypes(useSeparateFileForLargeDataTypes);
							thread.setProductFamilyVersionId(productFamilyVersionId);
							thread.setSelectStmt(selectStmtForThread);
							thread.setJobId(jobId);
							thread.setFetchSizeValue(fetchSizeValue);
							thread.setRefDataJdbcTemplate(refDataJdbcTemplate);
							thread.setThreadNumber(i);
							thread.setSourceRepId(definitionBean.getSourceRepositoryId());
							thread.setDefintionBean(definitionBean);
							thread.setRefDataThread(isRefDataThread);
							log.debug("before calling setRetentionSchedule (1): tableName = " + tableName + " :: retentionSchedule=" + retentionSchedule);
							thread.setRetentionSchedule(retentionSchedule);
							lstThreads.add(thread);
						
							startRowNo = startRowNo	+ noOfRowsForThreads;
						
							endRowNum = endRowNum + noOfRowsForThreads;
					}
				
					// The workers are handed to the queue manager as one list. Their completion
					// flags are read only after this call returns.
					AMThreadQueueManager.queueThreadList(lstThreads);
					
					Exception errorStack = null;
				
					// Every worker is checked, and the error kept is from the last incomplete
					// worker in list order, so earlier failures are only printed.
					for (AMThread amThread : lstThreads) {
				
						CopyTableDataToXmlFileForOracleDAOImplThread thread = (CopyTableDataToXmlFileForOracleDAOImplThread) amThread;
				
						if (!thread.isComplete()) {
							errorStack = thread.getErrorStack();
							errorStack.printStackTrace();
						}
				
					}
				
						// The kept exception is rethrown as it is, so the caller sees the worker's
						// own exception, not a wrapper.
						if (errorStack != null) {
						    throw errorStack;
					}
					}
					else {
					    
						super.copyTableDataToXMLFile(pathName, schemaName,tableName, fileNamePart, maxFileSize,
								useSeparateFileForLargeDataTypes, selectStmt,
								jobId, fetchSizeValue, productFamilyVersionId,
								sourceJdbcTemplate, refDataJdbcTemplate, 
								isRefDataThread, definitionBean, retentionSchedule);				
					}	
				} 
			}else{
			    
				// Without staging, rows are read from the source table through the TT_ temp table
				// of this meta table, whose rows carry VALLAZA_ROWID and VALLAZA_ROWNUM.
				int metaTableId = archiveMetadataDAO.getMetaTableId(tableName, productFamilyVersionId);
				if(isRefDataThread){
	                 createThreadsForRefDataTable(selectStmt, stagingJdbcTemplate, schemaName, tableName,
		                     stagingSchemaName,  noOfRowsForThreads, pathName, fileNamePart, maxFileSize,
		                     useSeparateFileForLargeDataTypes, jobId, fetchSizeValue, productFamilyVersionId,
		                     sourceJdbcTemplate, definitionBean, isRefDataThread, metaTableId,insertDOP);
				}
				else {
			    
					// The count comes from the temp table, not the source table. A view table type
					// or a failed lookup gives 0, which leads to the single-pass branch below.
					int insertCountForTable = getRowCountForTempTable(tableName, stagingSchemaName, stagingJdbcTemplate,metaTableId,jobId,insertDOP,definitionBean);
					String tempTableName = null;
					log.debug("Insert count for table " + tableName +" is: " +insertCountForTable);
					log.debug("NO_ROWS_PER_XMLFILE: " +noOfRowsForThreads);
					int totalNoOdThreads = 0;
		
					List<CopyTableDataToXmlFileForOracleDAOImplThread> lstThread = new ArrayList<CopyTableDataToXmlFileForOracleDAOImplThread>();
					
					if (insertCountForTable > 0) {
					    setThreadPriority(jobId, definitionBean.getSourceRepositoryId(), tableName);
						StringBuffer selectStmtTmp = new StringBuffer(selectStmt.substring(0,selectStmt.indexOf(" WHERE ")));
						long startRowNo = 1L;
						long endRowNum = 1L;
						totalNoOdThreads = Math.round(insertCountForTable/noOfRowsForThreads);
						totalNoOdThreads = (totalNoOdThreads> 1 ? totalNoOdThreads+1 : totalNoOdThreads);
		
						if (insertCountForTable > noOfRowsForThreads	* totalNoOdThreads) {
							totalNoOdThreads++;
						}	
						log.debug("totalNoOfThreads for table " +tableName + ":" +totalNoOdThreads);
						List<AMThread> lstThreads = new ArrayList<AMThread>();
						
						startRowNo = 1L;
						endRowNum = noOfRowsForThreads;
					
						String selectClausestmtwithFrom = null;
						String selectClausestmt = null;
						String whereClausePart = null;
						String fromCalusePart = null;
						// A select containing VALLAZA_RETENTION_DATE has its WHERE and FROM found
						// after that token, so that text before it cannot be taken as the split
						// point.
						if ( selectStmt.contains("VALLAZA_RETENTION_DATE")){
							logger.debug("********Retention Management******** selectStmt = " + selectStmt);
							// " WHERE " and " FROM " are searched only after the
							// VALLAZA_RETENTION_DATE token, so occurrences earlier in the
							// statement are not taken as the split points.
							int indexOfWhere =  selectStmt.indexOf(" WHERE ", selectStmt.indexOf("VALLAZA_RETENTION_DATE")) ;							
							selectClausestmtwithFrom=selectStmt.substring(0,indexOfWhere );								
							whereClausePart = selectStmt.substring(indexOfWhere + 7 , selectStmt.length());
							int indexOfFrom = selectClausestmtwithFrom.indexOf(" FROM ", selectStmt.indexOf("VALLAZA_RETENTION_DATE") );
							selectClausestmt =  selectClausestmtwithFrom.substring(0, indexOfFrom) ;

							fromCalusePart= selectClausestmtwithFrom.substring(indexOfFrom + 5,	selectClausestmtwithFrom.length());
							logger.debug("********Retention Management******** selectClausestmtwithFrom = " + selectClausestmtwithFrom);
							logger.debug("********Retention Management******** whereClausePart = " + whereClausePart);		
							logger.debug("********Retention Management******** selectClausestmt = " + selectClausestmt);		
							logger.debug("********Retention Management******** fromCalusePart = " + fromCalusePart);		

						}
						else {
							// Without the retention token, the first " WHERE " and the first "
							// FROM " before it split the select. The select therefore needs a
							// WHERE clause, or indexOf returns -1 and substring fails.
							selectClausestmtwithFrom=selectStmt.substring(0,selectStmt.indexOf(" WHERE ") );		

							selectClausestmt =  selectClausestmtwithFrom.substring(0,selectClausestmtwithFrom.indexOf(" FROM ")) ;

							whereClausePart = selectStmt.substring(selectStmt.indexOf(" WHERE ") + 7 , selectStmt.length());							

							fromCalusePart= selectClausestmtwithFrom.substring(selectClausestmtwithFrom.indexOf(" FROM ") + 5,	selectClausestmtwithFrom.length());
						}
						String parallelEntityRun = null;
						if(definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")!=null){
							parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
						}
		
						// The temp table name is "TT_M" plus the absolute id for negative meta
						// table ids and "TT_" plus the id otherwise. "_" and the job id are added
						// unless PARALLEL_ENTITY_RUN is set to something other than Y. For
						// example, id -42, job 7 and no attribute give TT_M42_7, while "N" gives
						// TT_M42.
						if (metaTableId < 0) {
							metaTableId = metaTableId * -1;
							if(!"Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun!=null)
								tempTableName = "TT_M" + metaTableId;
							else
								tempTableName = "TT_M" + metaTableId +"_"+jobId;
						} else {
							if(!"Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun!=null)
								tempTableName ="TT_" + metaTableId;
							else
								tempTableName ="TT_" + metaTableId+"_"+jobId;
					
						}
						// The temp table joins the original FROM list under the alias TEMP, which
						// the window condition below refers to.
						fromCalusePart=fromCalusePart+","+stagingSchemaName+"." +tempTableName + " TEMP";
						String secondartOfWhereClause = "";			
						for (int i = 1; i <= totalNoOdThreads; i++) {	
							// Each thread joins the source alias A to the temp table by ROWID and
							// reads one VALLAZA_ROWNUM window. The select statement must
							// therefore alias its source table as A. The original WHERE conditions
							// are not carried over; the temp table rows decide which source rows
							// are read.
							secondartOfWhereClause = " A.ROWID = TEMP.VALLAZA_ROWID AND TEMP.VALLAZA_ROWNUM BETWEEN " + startRowNo + " AND " + endRowNum;
							// The select list and FROM list are reused, and the new WHERE holds
							// only the join and the window.
							String strSelectStmtForThread = selectClausestmt +" FROM "+ fromCalusePart;
							strSelectStmtForThread  = strSelectStmtForThread + " WHERE "+secondartOfWhereClause ;
							logger.debug("Query to be executed is:" +strSelectStmtForThread);
							// The hints are put after the first "SELECT " only. They tell Oracle
							// to use an index on TEMP, reach A by ROWID, and treat TEMP as having
							// one row, so each window is read through the temp table's index.
							strSelectStmtForThread = strSelectStmtForThread.replaceFirst("SELECT ",
									"SELECT /*+ INDEX(TEMP) ROWID(A) CARDINALITY(TEMP,1) */ ");
							
							log.debug("Select statement for thread# " + i + " is: " + strSelectStmtForThread);
						
							
							CopyTableDataToXmlFileForOracleDAOImplThread thread = new CopyTableDataToXmlFileForOracleDAOImplThread();
							thread.setPathName(pathName);
							thread.setSchemaName(schemaName);
							thread.setTableName(tableName);
							thread
									.setFileNamePart(fileNamePart + "#" + i);
							thread.setMaxFileSize(maxFileSize);
							thread
									.setUseSeparateFileForLargeDataTypes(useSeparateFileForLargeDataTypes);
							thread
									.setProductFamilyVersionId(productFamilyVersionId);
							thread.setSelectStmt(strSelectStmtForThread);
							thread.setJobId(jobId);
							thread.setFetchSizeValue(fetchSizeValue);
							thread.setDefintionBean(definitionBean);
							thread.setThreadNumber(i);
							thread.setSourceRepId(definitionBean.getSourceRepositoryId());
							thread.setRefDataThread(isRefDataThread);
							log.debug(" before calling setRetentionSchedule (2): tableName = " + tableName + " :: retentionSchedule=" + retentionSchedule);
							thread.setRetentionSchedule(retentionSchedule);
							lstThreads.add(thread);
							startRowNo = startRowNo + noOfRowsForThreads;
							endRowNum = endRowNum + noOfRowsForThreads;
							lstThread.add(thread);
						}
						
						// Queued as in the staging path, and checked the same way below.
						AMThreadQueueManager.queueThreadList(lstThreads);

												
						Exception errorStack = null;
										
						for (AMThread amThread : lstThreads) {
											
							CopyTableDataToXmlFileForOracleDAOImplThread thread = (CopyTableDataToXmlFileForOracleDAOImplThread) amThread;
							
								if (!thread.isComplete()) {
									errorStack = thread.getErrorStack();
									errorStack.printStackTrace();
								}
	
						}
	
						if (errorStack != null) {
							throw errorStack;
						}
						// The temp table is dropped only after every worker has finished without
						// error, because a rethrown failure leaves this line unreached.
						log.debug("Droping TempTable : "+ tempTableName);
						dropTempTable(stagingSchemaName, stagingJdbcTemplate, tempTableName);
						log.debug("Droped TempTable : " + tempTableName);
						}
										 
						else {
							// With no temp-table rows, the original select runs in a single pass
							// without reference-data template, and the temp table is then dropped.
							super.copyTableDataToXMLFile(pathName, schemaName, tableName, fileNamePart,
									maxFileSize, useSeparateFileForLargeDataTypes, selectStmt,
									jobId, fetchSizeValue, productFamilyVersionId, sourceJdbcTemplate,null,
									isRefDataThread, definitionBean, retentionSchedule);
				            // Errors from the drop are printed and swallowed, so a missing temp
				            // table does not fail a copy that has already finished.
				            try {

			                String parallelEntityRun=null;
                            if(definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")!=null){
                                parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
                            }
                            if (metaTableId < 0) {
                                metaTableId = metaTableId * -1;
                                if(!"Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun!=null)
                                    tempTableName = "TT_M" + metaTableId;
                                else
                                    tempTableName = "TT_M" + metaTableId +"_"+jobId;

                            } else {
                                if(!"Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun!=null)
                                    tempTableName = "TT_" + metaTableId;
                                else
                                    tempTableName = "TT_" + metaTableId +"_"+jobId;
                            }

			                    log.debug("Droping TempTable (insertCountForTable <= 0): " + tempTableName);
			                    
	                            dropTempTable(stagingSchemaName, stagingJdbcTemplate, tempTableName);
                                log.debug("Droped TempTable (insertCountForTable <= 0): " + tempTableName);
                                
				            }catch (Exception tte){
				                log.debug("Exception (insertCountForTable <= 0): " + tte.getMessage());
				                tte.printStackTrace();
				                
				            }
									}
				}
			}
		}
	    finally {
			// The staging connection is closed on every exit from the try block, including
			// rethrown worker errors, but only if it was opened.
			if(stagingJdbcTemplate != null)
	            AbstractArchiveEngineDAOImpl.closeJdbcTemplate(stagingJdbcTemplate,definitionBean.getSourceRepositoryId(), jobId);
	    }
		}
	}
	
    /**
     * Splits a reference-data table across workers in the same way as the temp-table path of
     * copyTableDataToXMLFile, with three differences. The source alias is R, the CTD thread is
     * looked up under "REF_" plus the table name, and the workers get no retention schedule or
     * schema name.
     */
    private void createThreadsForRefDataTable(String selectStmt, JdbcTemplate stagingJdbcTemplate, String schemaName,
            String tableName, String stagingSchemaName, int noOfRowsForThreads, String pathName, String fileNamePart,
            long maxFileSize, boolean useSeparateFileForLargeDataTypes, int jobId, String fetchSizeValue,
            int productFamilyVersionId, JdbcTemplate sourceJdbcTemplate, DefinitionBean definitionBean,
            boolean isRefDataThread, int metaTableId, int insertDOP) throws Exception {
        
        // The temp table is counted through the source template given by the caller, while the
        // drop further down goes through the staging template.
        int insertCountForTable = getRowCountForTempTable(tableName, stagingSchemaName, sourceJdbcTemplate,metaTableId,jobId,insertDOP,definitionBean);
        String tempTableName = null;
        log.debug("Insert count for table " + tableName +" is: " +insertCountForTable);
        log.debug("NO_ROWS_PER_XMLFILE: " +noOfRowsForThreads);
        int totalNoOdThreads = 0;

        List<CopyTableDataToXmlFileForOracleDAOImplThread> lstThread = new ArrayList<CopyTableDataToXmlFileForOracleDAOImplThread>();
        
        if (insertCountForTable > 0) {
            // Reference tables raise the priority of the CTD thread whose name starts with "REF_",
            // so they do not touch the thread of the main table with the same name.
            setThreadPriority(jobId, definitionBean.getSourceRepositoryId(), "REF_" + tableName);
            StringBuffer selectStmtTmp = new StringBuffer(selectStmt.substring(0,
                    selectStmt.indexOf(" WHERE ")));
            long startRowNo = 1L;
            long endRowNum = 1L;
            totalNoOdThreads = Math.round(insertCountForTable/noOfRowsForThreads);
            totalNoOdThreads = (totalNoOdThreads> 1 ? totalNoOdThreads+1 : totalNoOdThreads);

            if (insertCountForTable > noOfRowsForThreads    * totalNoOdThreads) {
                totalNoOdThreads++;
            }   
            log.debug("totalNoOfThreads for table " +tableName + ": " +totalNoOdThreads);
            List<AMThread> lstThreads = new ArrayList<AMThread>();
            
            startRowNo = 1L;
            endRowNum = noOfRowsForThreads;
            // The select must contain " WHERE " and " FROM " in that order; the WHERE conditions
            // are dropped as in the main temp-table path.
            String selectClausestmtwithFrom=selectStmt.substring(0, selectStmt.indexOf(" WHERE "));       
            String selectClausestmt =  selectClausestmtwithFrom.substring(0, selectClausestmtwithFrom.indexOf(" FROM "));
            String whereClausePart = selectStmt.substring(selectStmt.indexOf(" WHERE ") + 7 , selectStmt.length());
            String fromCalusePart= selectClausestmtwithFrom.substring(selectClausestmtwithFrom.indexOf(" FROM ") + 5, selectClausestmtwithFrom.length());
            
            String parallelEntityRun = null;
            if(definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")!=null){
                parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
            }
            if (metaTableId < 0) {
                metaTableId = metaTableId * -1;
                if(!"Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun!=null)
                    tempTableName = "TT_M" + metaTableId;
                else
                    tempTableName = "TT_M" + metaTableId +"_"+jobId;
            } else {
                if(!"Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun!=null)
                    tempTableName = "TT_" + metaTableId;
                else
                    tempTableName = "TT_" + metaTableId +"_"+jobId;
    
            }
            fromCalusePart=fromCalusePart+","+stagingSchemaName+"." +tempTableName + " TEMP";
            String secondartOfWhereClause = "";         
            for (int i = 1; i <= totalNoOdThreads; i++) {
                // The source table must have the alias R in the select for this join to the temp
                // table's VALLAZA_ROWID.
                secondartOfWhereClause = " R.ROWID = TEMP.VALLAZA_ROWID AND TEMP.VALLAZA_ROWNUM BETWEEN " + startRowNo + " AND " + endRowNum;
                String strSelectStmtForThread = selectClausestmt +" FROM "+ fromCalusePart;
                strSelectStmtForThread  = strSelectStmtForThread + " WHERE "+secondartOfWhereClause ;

            
                log.debug("Select statement for thread# " + i + " is: " + strSelectStmtForThread);
            
                CopyTableDataToXmlFileForOracleDAOImplThread thread = new CopyTableDataToXmlFileForOracleDAOImplThread();
                thread.setPathName(pathName);
                thread.setTableName(tableName);
                thread.setFileNamePart(fileNamePart + "#" + i);
                thread.setMaxFileSize(maxFileSize);
                thread.setUseSeparateFileForLargeDataTypes(useSeparateFileForLargeDataTypes);
                thread.setProductFamilyVersionId(productFamilyVersionId);
                thread.setSelectStmt(strSelectStmtForThread);
                thread.setJobId(jobId);
                thread.setFetchSizeValue(fetchSizeValue);
                thread.setDefintionBean(definitionBean);
                thread.setThreadNumber(i);
                thread.setSourceRepId(definitionBean.getSourceRepositoryId());
                thread.setRefDataThread(isRefDataThread);
                lstThreads.add(thread);
                startRowNo = startRowNo + noOfRowsForThreads;
                endRowNum = endRowNum + noOfRowsForThreads;
                lstThread.add(thread);
            }
            
            AMThreadQueueManager.queueThreadList(lstThreads);

                                    
            Exception errorStack = null;
                            
            for (AMThread amThread : lstThreads) {
                                
                CopyTableDataToXmlFileForOracleDAOImplThread thread = (CopyTableDataToXmlFileForOracleDAOImplThread) amThread;
                
                    if (!thread.isComplete()) {
                        errorStack = thread.getErrorStack();
                        errorStack.printStackTrace();
                    }

            }

            if (errorStack != null) {
                throw errorStack;
            }
            log.debug("Droping TempTable : "+ tempTableName);
            dropTempTable(stagingSchemaName, stagingJdbcTemplate, tempTableName);
            log.debug("Droped TempTable : " + tempTableName);
            }
                            
            else {
                // With no rows in the temp table, the copy runs once with a null retention
                // schedule, and the temp table is dropped afterwards with errors swallowed.
                super.copyTableDataToXMLFile(pathName, schemaName, tableName, fileNamePart,
                        maxFileSize, useSeparateFileForLargeDataTypes, selectStmt,
                        jobId, fetchSizeValue, productFamilyVersionId, sourceJdbcTemplate,null,
                        isRefDataThread, definitionBean, null);
                try {
                    
                    String parallelEntityRun=null;
                    if(definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")!=null){
                        parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
                    }
                    if (metaTableId < 0) {
                        metaTableId = metaTableId * -1;
                        if(!"Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun!=null)
                            tempTableName = "TT_M" + metaTableId;
                        else
                            tempTableName = "TT_M" + metaTableId +"_"+jobId;

                    } else {
                        if(!"Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun!=null)
                            tempTableName = "TT_" + metaTableId;
                        else
                            tempTableName = "TT_" + metaTableId +"_"+jobId;
                    }

                    log.debug("Droping TempTable (insertCountForTable <= 0): " + tempTableName);
                    
                    dropTempTable(stagingSchemaName, stagingJdbcTemplate, tempTableName);
                    log.debug("Droped TempTable (insertCountForTable <= 0): " + tempTableName);
                    
                }catch (Exception tte){
                    log.debug("Exception (insertCountForTable <= 0): " + tte.getMessage());
                    tte.printStackTrace();
                    
                }
                    }
    }
    
    

	public int getRowCountForTable(String tableName, String schemaname, JdbcTemplate stagingJdbcTemplate, String whereClause,boolean isRefDataTable,int insertDOP)
	{
		String schemaTableName = schemaname.trim() +"." +tableName;
		StringBuffer stmt=new StringBuffer("SELECT ");
		// A degree of 0 or less leaves the parallel hint out entirely; the alias in the hint
		// matches the alias added below.
		if(insertDOP>0){
			if(!isRefDataTable) {
				stmt.append(" /*+ PARALLEL (A,"+insertDOP+") */");
			}else                 {
				stmt.append(" /*+ PARALLEL (R,"+insertDOP+") */");
			}
			
			stmt.append(" COUNT(*) FROM ");
		}else                              {
			stmt.append(" COUNT(*) FROM ");
		}

		stmt.append(schemaTableName); 
		if(!isRefDataTable)
		    stmt.append(" A "); 
		else 
		    stmt.append(" R "); 
		// A null or empty clause adds no WHERE, so the whole table is counted.
		if(whereClause !=null && !"".equalsIgnoreCase(whereClause) ) { 
			stmt.append(" WHERE "); 
			stmt.append(whereClause); 
		}

		int insertCount = stagingJdbcTemplate.queryForInt(stmt.toString());

		return insertCount;
	}

	/**
	 * Counts the rows of the TT_ temp table for a meta table, using the same naming rule as
	 * copyTableDataToXMLFile. Tables of type V are not counted, and any error is logged and gives
	 * the count reached so far, which is 0.
	 */
	public int getRowCountForTempTable(String tableName, String schemaname, JdbcTemplate stagingJdbcTemplate,int metaTableId,int jobId,
			int insertDOP,DefinitionBean definitionBean)
	{
		String schemaTableName = null;
		int insertCount=0;
        String parallelEntityRun = null;
        if(definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN")!=null){
            parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
        }
        try {
            ArchiveMetadataDAO archiveMetadataDao =	(ArchiveMetadataDAO)AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
            String tableType=archiveMetadataDao.getTableType(metaTableId);
            // The table type is looked up with the signed meta table id, before the sign is
            // removed for the name.
            if (!("V".equalsIgnoreCase(tableType))) {
                if (metaTableId < 0) {
                    metaTableId = metaTableId * -1;
                    if(!"Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun!=null)
                        schemaTableName = schemaname.trim() +"." +"TT_M" + metaTableId;
                    else
                        schemaTableName = schemaname.trim() +"." +"TT_M" + metaTableId+"_"+jobId;
                } else {
                    if(!"Y".equalsIgnoreCase(parallelEntityRun) && parallelEntityRun!=null)
                        schemaTableName = schemaname.trim() +"." + "TT_" +metaTableId;
                    else
                        schemaTableName = schemaname.trim() +"." + "TT_" +metaTableId+"_"+jobId;
                }
                StringBuffer stmt=new StringBuffer("SELECT ");
                if(insertDOP>0){
                    stmt.append(" /*+ PARALLEL (A,"+insertDOP+") */");
                    stmt.append(" COUNT(*) FROM ");
                }else                              {
                    stmt.append(" COUNT(*) FROM ");
                }
                stmt.append(schemaTableName+" A "); 
                
                insertCount = stagingJdbcTemplate.queryForInt(stmt.toString());	
    	    }
        }
        catch (Exception e) {
            // Failures are logged and swallowed, so the caller sees 0 rows and takes the
            // single-pass path.
            logger.info("error while getting table type"+e.getMessage());
        }
		return insertCount;
	}
	
	/**
	 * Drops the named table in the staging schema, for example "DROP TABLE STG.TT_42_7". Errors
	 * are printed and not rethrown, so a failed drop does not stop the caller.
	 */
	public void dropTempTable(String stagingSchemaName, JdbcTemplate stagingJdbcTemplate,String tempTableName) throws Exception {

		String sql = "DROP TABLE " + stagingSchemaName.trim() +"." +tempTableName;
		try {
		stagingJdbcTemplate.execute(sql);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

    /**
     * Goes straight to the inherited single-pass copy. A worker calls this instead of
     * copyTableDataToXMLFile, which this class overrides, so the worker does not split its window
     * again.
     */
    public void copyTableDataToXMLFileFromThread(String pathName,
            String schemaName, String tableName, String fileNamePart,
            long maxFileSize, boolean useSeparateFileForLargeDataTypes,
            String selectStmt, int jobId, String fetchSizeValue,
            int productFamilyVersionId, JdbcTemplate sourceJdbcTemplate,
            JdbcTemplate refDataJdbcTemplate, boolean isRefDataThread,
            DefinitionBean definitionBean, Integer retentionSchedule) throws Exception {
	    
		super.copyTableDataToXMLFile(pathName, schemaName, tableName,
				fileNamePart, maxFileSize, useSeparateFileForLargeDataTypes,
				selectStmt, jobId, fetchSizeValue, productFamilyVersionId,
				sourceJdbcTemplate, refDataJdbcTemplate,isRefDataThread, definitionBean, retentionSchedule);
	}

	/**
	 * One queued unit of work: the copy of one VALLAZA_ROWNUM window of a table. The parent DAO
	 * fills it through setters before queueing and, after the queue manager returns, reads
	 * complete and errorStack to decide whether to rethrow.
	 */
	public class CopyTableDataToXmlFileForOracleDAOImplThread implements AMThread
	{
		private String pathName;
		private String schemaName;
		private String tableName;
		private String fileNamePart;
		private long maxFileSize; 
		private boolean useSeparateFileForLargeDataTypes; 
		private String selectStmt;
		private int jobId;
		private String fetchSizeValue;
		private int productFamilyVersionId;
		private JdbcTemplate sourceJdbcTemplate;
		private JdbcTemplate refDataJdbcTemplate;
		private int priority;
		private int threadNumber;
		/**
		 * Holds the failure of run; an Error is stored wrapped in a RuntimeException so the parent
		 * can rethrow it as an Exception.
		 */
		private Exception errorStack;
		/**
		 * Set to true only when the copy returns normally. The parent treats false as a failure.
		 */
		private boolean complete;
		private int jobStepId;
		private int sourceRepId;
		private DefinitionBean definitionBean;
		boolean isRefDataThread;
		Integer retentionSchedule;
		
		public String getSchemaName() {
			return schemaName;
		}

		public void setSchemaName(String schemaName) {
			this.schemaName = schemaName;
		}

		public Integer getRetentionSchedule() {
			return retentionSchedule;
		}

		public void setRetentionSchedule(Integer retentionSchedule) {
			log.debug("In setRetentionSchedule tableName = " + tableName + "::retentionSchedule" + (retentionSchedule));
			this.retentionSchedule = retentionSchedule;
		}

		public boolean isRefDataThread() {
			return isRefDataThread;
		}

		public void setRefDataThread(boolean isRefDataThread) {
			this.isRefDataThread = isRefDataThread;
		}

		public DefinitionBean getDefintionBean() {
            return definitionBean;
        }

        public void setDefintionBean(DefinitionBean definitionBean) {
            this.definitionBean = definitionBean;
        }

		public int getSourceRepId() {
            return sourceRepId;
        }

        public void setSourceRepId(int sourceRepId) {
            this.sourceRepId = sourceRepId;
        }

        public int getJobStepId() {
			return jobStepId;
		}

		public void setJobStepId(int jobStepId) {
			this.jobStepId = jobStepId;
		}

		public boolean isComplete() {
			return complete;
		}

		public void setComplete(boolean complete) {
			this.complete = complete;
		}

		public Exception getErrorStack() {
			return errorStack;
		}

		public void setErrorStack(Exception errorStack) {
			this.errorStack = errorStack;
		}
		
		/**
		 * Opens a staging connection for this worker, runs the window's select through a new DAO,
		 * and records success or the failure. The connection is closed in every case.
		 */
		public boolean run() {
		    boolean status=true;
			try {
			    
				log.debug("In Run method for Table Thread:" +  getTableName() + " For Thread no :" + getThreadNumber()+ " getRetentionSchedule "+ getRetentionSchedule());
				// Each worker gets its own connection keyed by source repository and job, so
				// parallel workers do not share one JDBC template.
				JdbcTemplate sourceJdbcTemplateTempThread = 
				    AbstractArchiveEngineDAOImpl.getJdbcTemplateForStaging(
				        getDefintionBean().getSourceRepositoryId(), getJobId());
				setSourceJdbcTemplate(sourceJdbcTemplateTempThread);
				
				// The new DAO starts from its own field defaults, such as home platform id 1, not
				// the values of the DAO that created this worker.
				CopyTableDataToXmlFileForOracleDAOImpl dao = new CopyTableDataToXmlFileForOracleDAOImpl();
				dao.copyTableDataToXMLFileFromThread(getPathName(),
						getSchemaName(), getTableName(), getFileNamePart(),
						getMaxFileSize(),isUseSeparateFileForLargeDataTypes(), getSelectStmt(),
						getJobId(), getFetchSizeValue(),
						getProductFamilyVersionId(),getSourceJdbcTemplate(),
						getRefDataJdbcTemplate(), isRefDataThread,definitionBean, getRetentionSchedule());
				// Set only after the copy returns, so an exception leaves the flag false.
				complete=true;
				
				
			}
			catch (Exception e) {
				complete=false;
				status=false;
				errorStack = e;
				e.printStackTrace();
			} 
			catch (Error e){
				complete=false;
				status=false;
				e.printStackTrace();
				errorStack = new RuntimeException(e);
			}
			finally {
				// The connection saved by setSourceJdbcTemplate is closed with the repository id
				// set by the parent.
				AbstractArchiveEngineDAOImpl.closeJdbcTemplate(getSourceJdbcTemplate(), getSourceRepId(), getJobId());	
			}
			return status;
		}
				
		public void abort() {
							
		}
		
		/**
		 * All workers of one table in one job share this group id, for example
		 * "7_COPYTABLEDATATOXMLFORORACLE_ORDERS".
		 */
		public String getGroupId() {
			return "" + jobId + "_COPYTABLEDATATOXMLFORORACLE_" + getTableName();
		}

		@Override
		public int getId() {
			return threadNumber;
		}

		/**
		 * The name adds the thread number to the table, for example
		 * "COPYTABLEDATATOXMLFORORACLE_ORDERS_3", so each window has its own name.
		 */
		public String getName() {
			return "COPYTABLEDATATOXMLFORORACLE_" + getTableName() + "_" + threadNumber;
		}
		
		public int[] getParentIds() {
			return null;
		}
		
		public int getPriority() {
			return 0;
		}
		
		public void notifyCompletion() {
			
		}
		public String getFetchSizeValue() {
			return fetchSizeValue;
		}

		public void setFetchSizeValue(String fetchSizeValue) {
			this.fetchSizeValue = fetchSizeValue;
		}

		public String getFileNamePart() {
			return fileNamePart;
		}

		public void setFileNamePart(String fileNamePart) {
			this.fileNamePart = fileNamePart;
		}

		public int getJobId() {
			return jobId;
		}

		public void setJobId(int jobId) {
			this.jobId = jobId;
		}

		public long getMaxFileSize() {
			return maxFileSize;
		}

		public void setMaxFileSize(long maxFileSize) {
			this.maxFileSize = maxFileSize;
		}

		public String getPathName() {
			return pathName;
		}

		public void setPathName(String pathName) {
			this.pathName = pathName;
		}

		public int getProductFamilyVersionId() {
			return productFamilyVersionId;
		}

		public void setProductFamilyVersionId(int productFamilyVersionId) {
			this.productFamilyVersionId = productFamilyVersionId;
		}

		public JdbcTemplate getRefDataJdbcTemplate() {
			return refDataJdbcTemplate;
		}

		public void setRefDataJdbcTemplate(JdbcTemplate refDataJdbcTemplate) {
			this.refDataJdbcTemplate = refDataJdbcTemplate;
		}

		
		public void setPriority(int priority) {
			this.priority = priority;
		}

		public String getSelectStmt() {
			return selectStmt;
		}

		public void setSelectStmt(String selectStmt) {
			this.selectStmt = selectStmt;
		}

		public JdbcTemplate getSourceJdbcTemplate() {
			return sourceJdbcTemplate;
		}

		public void setSourceJdbcTemplate(JdbcTemplate sourceJdbcTemplate) {
			this.sourceJdbcTemplate = sourceJdbcTemplate;
		}

		public String getTableName() {
			return tableName;
		}

		public void setTableName(String tableName) {
			this.tableName = tableName;
		}

		public int getThreadNumber() {
			return threadNumber;
		}

		public void setThreadNumber(int threadNumber) {
			this.threadNumber = threadNumber;
		}

		public boolean isUseSeparateFileForLargeDataTypes() {
			return useSeparateFileForLargeDataTypes;
		}

		public void setUseSeparateFileForLargeDataTypes(
				boolean useSeparateFileForLargeDataTypes) {
			this.useSeparateFileForLargeDataTypes = useSeparateFileForLargeDataTypes;
		}

		public boolean pause() {
			return false;
		}

		public boolean isPaused() {
			return false;
		}
		
	}

	@Override
	public int getHomePlatformId() {
		return homePlatformId;
	}

	@Override
	public void setHomePlatformId(int homePlatformId) {
		this.homePlatformId = homePlatformId;
	}

	/**
	 * Gets the Copy To Destination job step for the current job. If this job step is found it gets the AMThread for
	 * the table specified using the thread name passed. If that thread is found and it is a CopyToDestinationThread,
	 * its priority is set.
	 *
	 * @param jobId
	 * @param repId
	 * @param tableName
	 */
    private void setThreadPriority(int jobId, int repId, String tableName) {
        AMThread jobStepThread =
            AMThreadQueueManager.findJobStepThread(jobId, repId, "Copy To Destination");
        if (jobStepThread != null) {
            // With the postfix on, the thread is looked up as the table name plus "$FLAT_FILE",
            // for example ORDERS$FLAT_FILE; with it off, under the bare table name.
            AMThread myThread =
                AMThreadQueueManager.findThread(jobStepThread.getId(), repId,
                        postfixFlatFileThreadNames ? tableName + flatFileThreadNamePostfix
                                : tableName);
            // Priority -1 is set only on a CopyToDestinationThread; any other thread with that
            // name is left as it is.
            if (myThread != null && myThread instanceof CopyToDestinationThread) {
                log.debug("Changing priority of CTD thread for table " + tableName);
                ((CopyToDestinationThread) myThread).setPriority(-1);
            }
        }
    }
    
	/**
     * This method is used to check if the data is printable ASCII
     * @param binaryStreamValue
     * @return
     * @throws Exception
     */
    private boolean checkForASCII(InputStream  binaryStreamValue) throws Exception {
        // A null stream counts as printable, so the caller takes the same branch as for printable
        // data.
        boolean isPrintableASCII = true;
        if (binaryStreamValue != null) {
            // The buffer is sized from available(), and one read fills it, so only the bytes
            // available at once are checked.
            int size = binaryStreamValue.available();
            char[] theChars = new char[size];
            byte[] bytes    = new byte[size];
            binaryStreamValue.read(bytes, 0, size);
            int i = 0;
            while (i < size) {
            theChars[i] = (char)(bytes[i++]&0xff);
            }
            String c = new String(theChars);
            // The whole value must be characters from space to tilde, 0x20 to 0x7E. For example,
            // bytes 0x41 0x42 give "AB" and true; 0x41 0x0A gives false because of the line feed;
            // an empty value gives false because + needs at least one character.
            isPrintableASCII = c.matches("[ -~]+");
        }
        log.debug("is Printable ASCII " +isPrintableASCII );
        return isPrintableASCII;
    }

    /**
     * Reads the input in blocks of up to 999999 bytes and writes each block's Base64 text to the
     * output. 999999 is 3 × 333333, so every full block encodes without padding, and only the
     * last, shorter block can end in "=".
     */
    private void writeBase64(ArchiveOutputStream out, InputStream in) throws Exception {
        // The block is reused for every pass, so memory stays at one block whatever the size of
        // the data.
        byte[] block = new byte[999999];
        int filled;
        do {
            filled = 0;
            int count;
            // A single read may return fewer bytes than asked for, so reads repeat until the block
            // is full or the stream ends. A block is therefore only short at the end of the data.
            while (filled < block.length && (count = in.read(block, filled, block.length - filled)) != -1) {
                filled += count;
            }
            // Only a non-empty block is encoded. When the data is an exact multiple of the block
            // size, the last pass reads nothing, writes nothing, and ends the loop because the
            // block is not full.
            if (filled > 0) {
                out.write(base64.encode(Arrays.copyOf(block, filled)));
            }
        } while (filled == block.length);
    }

}
