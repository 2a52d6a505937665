/*
 * Maps character-type names to the maximum length accepted for each, with lookups that ignore case
 * and surrounding spaces.
 */
package com.vallaza.archive.dao.impl;

import java.util.HashMap;
import java.util.Map;

public class ArchiveMetadataForFASDAOImpl extends
		ArchiveMetadataDAOImpl {

	public static Map<String, Integer> compatibleTypeLenght = new HashMap<String, Integer>();
	static {

		compatibleTypeLenght.put("VARCHAR", 32768);

		compatibleTypeLenght.put("CHAR", 32768);
		compatibleTypeLenght.put("NVARCHAR", 8192);

		compatibleTypeLenght.put("NCHAR", 8192);
		compatibleTypeLenght.put("TEXT", 2028);
		compatibleTypeLenght.put("LONG VARCHAR", 32768);
		compatibleTypeLenght.put("LONG VARGRAPHIC", 32768);

	}

	@Override
	public int getMaxSupportedLengthOfDataType(String datatype) {

		// Returns -9999 for a null, blank or unknown type. Otherwise " varchar " is trimmed and
		// upper-cased to VARCHAR and yields 32768.
		int maxLen = -9999;
		if (null != datatype && datatype.trim().length() > 0
				&& compatibleTypeLenght.containsKey(datatype.toUpperCase().trim())) {
			maxLen = compatibleTypeLenght.get(datatype.toUpperCase().trim());
		}
		return maxLen;
	}

}
