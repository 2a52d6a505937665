/*
 * Clears a named table in the staging schema for a job step, either dropping or purging it through
 * the DB utilities of the source platform. If the table does not exist, nothing is done to it
 * beyond logging that the step is working on that table.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.DeleteFromStagingDAO;
import com.vallaza.dao.DBUtilsDAO;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.factory.AMBeanFactory;

import org.springframework.jdbc.core.JdbcTemplate;

public class DeleteFromStagingDAOImpl extends AbstractArchiveEngineDAOImpl implements DeleteFromStagingDAO,InformiaArchiveConstants
{
  /**
   * @see com.vallaza.archive.dao.DeleteFromStagingDAO#purgeTable(int, int, java.lang.String, com.vallaza.domain.impl.DefinitionBean, boolean)
   */
  @Override
  public void purgeTable( int jobId, int jobStepId, String tableName, DefinitionBean definitionBean, boolean allowDrop) throws Exception
  {
	// The utility bean is chosen by source platform, while the JDBC template comes from the
	// staging credentials of the source repository.
	DBUtilsDAO dbUtilsDAO = (DBUtilsDAO) AMBeanFactory.get("dbUtilsDAO", definitionBean.getSourcePlatformId());

    JdbcTemplate sourceJdbcTemplate = getJdbcTemplateForStaging(definitionBean.getSourceRepositoryId(),jobId);

    try
    {	    
      String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
      logTableWorking(jobStepId, tableName);
      
      // Drop or purge the table if it exists
      if (dbUtilsDAO.doesTableExist(tableName, stagingSchemaName, sourceJdbcTemplate))
      {
        // allowDrop selects dropTable; otherwise purgeTable is called on the same schema and
        // template.
        if (allowDrop)
        {
          dbUtilsDAO.dropTable(tableName, stagingSchemaName, sourceJdbcTemplate);
        }
        else
        {
          dbUtilsDAO.purgeTable(tableName, stagingSchemaName, sourceJdbcTemplate);
        }
      }
    }
    finally
    {
      // Runs even when the existence check, the drop or the purge fails, so the staging template
      // is released once it has been opened.
      closeJdbcTemplate(sourceJdbcTemplate, definitionBean.getSourceRepositoryId(), jobId);
    }
  }
}
