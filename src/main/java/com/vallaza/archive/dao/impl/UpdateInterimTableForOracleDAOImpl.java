package com.vallaza.archive.dao.impl;

import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.util.StringUtil;

import java.sql.Connection;
import java.util.List;

/**
 * This is responsible for updating the interim table.
 */
public class UpdateInterimTableForOracleDAOImpl extends
		UpdateInterimTableDAOImpl {

	protected String[] bindParams(Connection conn,String stmt,
			List<EntityParamBean> entityParams,
			String sourceSchemaName,String interimTableName,DefinitionBean definitionBean, boolean validateBeforeAddingDop) throws Exception {
		//Check if parallel update is enabled
		boolean addDop = true;
		// PARALLEL_DEGREE_UPDATE must exist; a blank value gives degree 0, any other value must be
		// an integer.
		String strUpdateDop = definitionBean.getSourceRepositoryAttribute("PARALLEL_DEGREE_UPDATE").getAttributeValue();

		int updateDop = 0;
		if (strUpdateDop != null && strUpdateDop.trim().length() > 0) {
			updateDop = Integer.parseInt(strUpdateDop.trim());
		}
		//Add the parallel hint only if the DOP is > 1 on repository level
		if (updateDop > 1) {
			//Add the hint only if dop param is present
			if(validateBeforeAddingDop && !containsDopParam(stmt))
			{
				// With validation on, a statement without the dop parameter gets no hint and
				// returns "N".
				addDop = false;
				
			}
			if(addDop)
			{
				stmt = replaceDop(stmt,strUpdateDop);
				stmt = StringUtil.replaceAll(stmt,"UPDATE ","UPDATE /*+ PARALLEL(A, "
					+ strUpdateDop + ") */ ");
			}
			
		}

		// At degree 1 or less, a remaining dop parameter is bound to 1.
		if (containsDopParam(stmt) && updateDop <= 1) {
			// Replace dop parameter with 1.
			stmt = replaceDop(stmt, 1);
		}

		stmt = super.bindParams(conn, stmt, entityParams, sourceSchemaName,interimTableName, definitionBean, validateBeforeAddingDop)[0];

		// addDop starts true, so the result is "Y" unless validation rejected the hint.
		return new String[] {stmt,addDop?"Y":"N"};
	}
	
}
