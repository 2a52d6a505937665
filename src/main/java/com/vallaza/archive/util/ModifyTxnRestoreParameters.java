/*
 * Applies new values to the transaction-restore parameters of one archive definition and renames
 * that definition to record the change. Callers set the definition id and the new values, then
 * call execute. It updates each parameter whose interim column matches a key and saves the
 * built-up name on the definition.
 */
package com.vallaza.archive.util;

import com.vallaza.archive.dao.impl.ArchiveDefnDAOImpl;
import com.vallaza.archive.domain.impl.TxnRestoreParamsBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.factory.AMBeanFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModifyTxnRestoreParameters {
	int defId;

	Map<String, String> newParams = new HashMap<String, String>();

	String name = "Txn Restore - ";

	public Map<String, String> getNewParams() {
		return newParams;
	}

	/**
	 * Keeps only the first value of each array and replaces any values added earlier. An empty
	 * array fails with an index error.
	 */
	public void setNewParams(Map<String, String[]> newParams) {
		this.newParams = new HashMap<String, String>();

		for (Object key : newParams.keySet()) {
			this.newParams.put(key.toString(), newParams.get(key)[0].toString());
		}

	}

	public void addNewParam(String column, String value) {
		getNewParams().put(column, value);
	}

	public void execute() throws Exception {
		ArchiveDefnDAOImpl arcDefDAO = (ArchiveDefnDAOImpl) AMBeanFactory
				.get("archiveDefnDAO");
		List<TxnRestoreParamsBean> params = arcDefDAO
				.getTxnRestoreParams(getDefId());

		// Column keys are matched to interim column names ignoring case; keys with no matching
		// parameter change nothing and are not added to the name.
		for (String columnName : getNewParams().keySet()) {
			for (TxnRestoreParamsBean param : params) {
				if (param.getInterimColumnName()
						.equalsIgnoreCase(columnName)) {
					// Each match appends " column=value" to the name. The base already ends in a
					// space, so A=5 gives "Txn Restore -  A=5", and repeated execute calls on one
					// instance keep appending.
					setName(getName()
							+ " "
							+ columnName
							+ "="
							+ getNewParams().get(columnName));
					arcDefDAO.updateTxnRestoreValue(param.getParamId(),
							getNewParams().get(columnName));
				}
			}
		}

		DefinitionBean def = arcDefDAO.getDefinitionDetails(getDefId());
		def.setName(getName());

		arcDefDAO.updateDefinition(def);

	}

	public int getDefId() {
		return defId;
	}

	public void setDefId(int defId) {
		this.defId = defId;
	}

	/**
	 * A non-numeric string makes parseInt throw NumberFormatException.
	 */
	public void setDefId(String defId) {
		setDefId(Integer.parseInt(defId));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
