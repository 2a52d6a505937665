/*
 * Declares operations that copy tables into destination tables. It also builds a metadata XML for
 * a definition, copies XSL files for an entity and fills a temporary interim table using a
 * caller-supplied where clause. Its constants are keys of named SQL statements in the
 * '#'-separated form the other DAO interfaces use.
 */
package com.vallaza.archive.dao;

import com.vallaza.archive.domain.impl.EntityRefTableBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.domain.impl.DefinitionBean;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public interface InsertIntoDestinationTableDAO {
	public static final String BEAN_NAME = "insertIntoDestinationTableDAO";
	
	public static final String GET_XSL_VIEW_FILE_NAMES = "ARCHIVE#GET_XSL_VIEW_FILENAMES_FOR_ENTITY";
	
	public static final String GET_DEFN_ID_FOR_JOB_ID = "ARCHIVE#GET_DEFN_ID_FOR_JOB_ID#SELECT";
	
	public static final String GET_INTERIMTABLES_FOR_DEFN_ID = "ARCHIVE#GET_INTERIMTABLE_NAME_FOR_DEFN#SELECT";
	
	
	/**
	 * @param processId
	 * @param defnId
	 * @param entityTable
	 * @param entityId
	 * @param schemaName
	 * @param definition
	 * @param includeLOB
	 * @param checkCreated
	 * @param entityTableRep
	 * @param entityStep
	 */
	public abstract void copyTableToDestination(int processId, int defnId,
			EntityTableBean entityTable, int entityId, String schemaName, DefinitionBean definition, boolean includeLOB, boolean checkCreated, EntityRefTableBean entityTableRep, EntityStepBean entityStep) throws Exception;

	/**
	 * Takes the propagation step and entity table. Unlike copyTableToDestination, it takes no
	 * schema name, entity id, LOB flag or reference table.
	 */
	public abstract void copyInterimTableToDestination(int processId, int defnId, EntityStepBean entityStep, DefinitionBean definitionBean, boolean checkForCreated, EntityTableBean entityTable) throws Exception;

	/**
	 * Takes both the definition bean and a separate definition id, along with the process id.
	 */
	public abstract void createMetadataXml(int processId, DefinitionBean definition, int defnId) throws Exception;

	/**
	 * Identified only by process, definition and entity ids; no file or directory is passed in.
	 */
	public abstract void copyXSL(int processId, int defnId, int entityId) throws Exception;
	
	/**
	 * Returns interim table names as strings, with the process id as the only input.
	 */
	public abstract List<String> getInterimTablesForDefnId (final int processId);
	
	/**
	 * 
	 * @param processId
	 * @param destinationServer
	 * @param tableNameBase
	 * @param definition
	 * @param dbDAO
	 * @param strSchemaName
	 * @param whereClause
	 * @throws Exception
	 */
	public void populateTempIntrimTable(final int processId, final JdbcTemplate destinationServer, final String tableNameBase,
			final DefinitionBean definition, final DBUtilsDAO dbDAO, final String strSchemaName,
			final String whereClause
		)  throws Exception ;

}
