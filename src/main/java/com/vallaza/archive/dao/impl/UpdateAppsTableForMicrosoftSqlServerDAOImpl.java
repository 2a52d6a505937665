/*
 * Adapts the update step for SQL Server. The UPDATE is built without the A alias and may take a
 * different schema prefix. ARITHABORT is switched on for the session before the update runs.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class UpdateAppsTableForMicrosoftSqlServerDAOImpl extends
UpdateAppsTableDAOImpl {

	@Override
	protected String generateUpdateStatementScript(DefinitionBean definitionBean,
			int productFamilyId, String metaTableName, String metaSchemaName,
			String appsSchemaName, String updateClause) {
		ArchiveMetadataDAO archiveMetadataDAOForSource = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO",definitionBean.getSourcePlatformId());
		RepositoryAttributeBean useMetaSchemaBean = definitionBean
		.getSourceRepositoryAttribute("USE_META_SCHEMA");
		String schemaName = appsSchemaName;
		// The schema is switched only when the source's useMetaSchema check passes and the apps
		// schema contains a dot. Everything from the first dot onward is kept and prefixed with
		// the meta schema. For example, meta "ARCH" and apps "DB1.dbo" give "ARCH.dbo".
		if (archiveMetadataDAOForSource.useMetaSchema(useMetaSchemaBean, productFamilyId)
				&& appsSchemaName.contains(".")) {
			schemaName = metaSchemaName
			+ appsSchemaName
			.substring(appsSchemaName.indexOf("."));
		}
		// No table alias is used here, so the update clause must name columns without the A
		// prefix.
		return "UPDATE  " + schemaName + "." + metaTableName + " SET "
		+ updateClause;
	}
	
	@Override
	protected void beforeExecuteUpdate(PreparedStatement pStmt,Connection sourceConn)
	throws SQLException {
		// The setting runs on the same connection as the update, so it applies to it. The
		// statement is closed right after; the assignment only changes the local parameter, and
		// the caller's pStmt stays null.
		pStmt = sourceConn.prepareStatement("set ARITHABORT on");
		try {
			pStmt.executeUpdate();
		} finally {
			pStmt.close();
		}
	}
}
