/*
 * Declares a single operation that creates a staging table for one entity, identified by
 * definition and platform.
 */
package com.vallaza.archive.dao;

import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.domain.impl.DefinitionBean;

public interface BuildStagingDAO
{
    final String BEAN_NAME = "buildStagingDAO";

    public void createTable(final int defnId, final int platformId, final EntityTableBean stagingEntityBean,
        final DefinitionBean definitionBean) throws Exception;
}
