/*
 * Declares export of a product's column metadata as a byte array and import of a file that updates
 * index columns, both scoped by an access group.
 */
package com.vallaza.archive.dao;

import java.io.File;

public interface IndexColumnsDAO {

	public static final String BEAN_NAME = "indexColumnsDAO";
	
	public static final String GET_PFV_META_COLUMNS = "AM#SELECT#PFV_META_COLUMNS";
	
	public static final String UPDATE_AM_META_COLUMNS_QUICK_SEARCH_INDEX = "AM#UPDATE#AM_META_COLUMNS_QUICK_SEARCH_INDEX";
	
	/**
	 * Returns the exported metadata and also receives a target File.
	 */
	public byte[] generateExportColumnsMetaData(long productID, String accessGroup, File file) throws Exception;
	
	public void validateImportFileAndUpdateIndexColumns(long id, String accessGroup, File file) throws Exception;
	
}
