/*
 * Declares the contract for reading archive definitions, entities, restore targets and entity
 * parameters by definition, job, process, entity or transaction id, plus one write,
 * updateTxnRestoreValue. The string constants are hash-separated labels whose last segment names
 * an operation such as SELECT or UPDATE. Each is a compile-time constant, so its text is copied
 * into every class that reads it, and a changed value needs those classes recompiled. Only
 * getEntityDetails declares a checked exception, so every other method can report failure only
 * through its return value or an unchecked exception.
 */
package com.vallaza.archive.dao;

import com.vallaza.archive.domain.impl.EntityBean;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.TxnRestoreParamsBean;
import com.vallaza.domain.impl.DefinitionBean;

import java.util.List;

public interface ArchiveDefnDAO
{
	/**
	 * Interface fields are implicitly public static final, so this one literal can be shared by
	 * the code that registers the implementation and the code that looks it up.
	 */
	String 				BEAN_NAME 											= "archiveDefnDAO";

	String				GET_ENTITY_DETAILS_STMT								= "ARCHIVE#ENTITY#SELECT";
	String				GET_ENTITY_PARAMS_STMT								= "ARCHIVE#ENTITY_PARAMS#SELECT";
	String				GET_DEFINITION_STMT									= "ARCHIVE#DEFINITION#SELECT";
	String				GET_SRC_REP_ATTRS_STMT								= "ARCHIVE#SRC_REP_ATTRIBUTES#SELECT";
	String				GET_DEST_REP_ATTRS_STMT								= "ARCHIVE#DEST_REP_ATTRIBUTES#SELECT";

	String 				GET_ENTITY_GC_REPORT_TYPE							=	"ARCHIVE#ENTITY_GC_REPORT_TYPE#SELECT";
	String				GET_ENTITY_ROWCOUNT_REPORT_FLAG						=	"ARCHIVE#ENTITY_ROWCOUNT_REPORT_FLAG#SELECT";

	String				GET_ENTITY_RUNNING_IN_OTHER_JOB						= "ARCHIVE#ENTITY_JOB_STATUS#SELECT";
	String				GET_PROCESS_FOR_DEFN								= "ARCHIVE#PROCESS_FOR_DEFN#SELECT";

	String				GET_ENTITY_FOR_JOB_RESTORE							= "ARCHIVE#ENTITY_FOR_JOB_RESTORE#SELECT";
	String				GET_ENTITY_FOR_TXN_RESTORE							= "ARCHIVE#ENTITY_FOR_TXN_RESTORE#SELECT";
	String				GET_JOBID_FOR_RESTORE								= "ARCHIVE#JOBID_FOR_JOB_RESTORE#SELECT";

	String				GET_TXN_PARAMS_FOR_RESTORE							= "ARCHIVE#TXN_PARAMS_RESTORE#SELECT";
	String				UPDATE_TXN_PARAMS_FOR_RESTORE_VALUE					= "ARCHIVE#RESTORE_DEFN_RESTORE_TRANS_PARAMS_VALUE#UPDATE";
	/**
	 * Unlike the other labels here, this one starts with AM and uses mixed case, so any code that
	 * matches labels must keep the exact text.
	 */
	String				UPDATE_DEFINITION									= "AM#UpdateDefinitionwithDefId#Update";
	
	String 				GET_DEFN_ID_FOR_JOB_ID								= "ARCHIVE#GET_DEFN_ID_FOR_JOB_ID#SELECT";
	String 				GET_ENTITY_ID_FOR_JOB_ID							= "ARCHIVE#GET_ENTITY_ID_FOR_JOB_ID#SELECT";
	String 				GET_ENTITY_ID_FOR_DEFN_ID							= "ARCHIVE#GET_ENTITY_ID_FOR_DEFN_ID#SELECT";

	String              GET_ENTITY_SPLNREGTAB_COUNT                         = "ARCHIVE#ENTITY_SPLNREGTAB_COUNT#SELECT";
	String              GET_ENTITY_SPLTAB_COUNT                             = "ARCHIVE#ENTITY_SPLTAB_COUNT#SELECT";

	public DefinitionBean getDefinitionDetails(int definitionId);

	/**
	 * This is the only method in this interface that declares a checked exception, so callers must
	 * catch or rethrow Exception.
	 */
	public EntityBean  getEntityDetails(int definitionId, int processId, int jobId)  throws Exception;

	public List<EntityParamBean> getJobEntityParams(int entityId, int jobId, int processId);

	public String  getEntityGenerateCandidateReportType(int entityId, int jobId);

	public String  getRowCountReportFlag(int entityId, int jobId, int processId);

	/**
	 * The arguments are ordered job, entity, definition, unlike getEntityDetails, which takes the
	 * definition first; all three are int, so swapped arguments still compile.
	 */
	public boolean isEntityRunningOrPausedOrError(int jobId,  int entityId, int defnId);

	public String getProcessName(int jobId);

	public int getEntityIdForJobRestore(int jobId);

	public int getEntityIdForTxnRestore(int txnId);

	public int getJobIdToRestore(int jobId);

	public List<TxnRestoreParamsBean> getTxnRestoreParams(int jobId);

	/**
	 * The return type is void, so a caller gets no row count or status back from this call.
	 */
	public void updateTxnRestoreValue(int paramId, String newValue);

	public int getDefnId(int jobId);

	public int getEntityId(int jobId);

	public boolean  isEntityHasSplNRegTabs(int entityId);

	public boolean  isEntityHasSplTabs(int entityId);


}
