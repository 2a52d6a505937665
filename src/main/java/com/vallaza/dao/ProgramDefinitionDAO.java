package com.vallaza.dao;

import com.vallaza.domain.impl.ProgramDefinitionBean;

/** A definition (AM_DEFN) with its steps and their programs (AM_DEFN_STEPS, AM_PROGRAMS). */
public interface ProgramDefinitionDAO {

	ProgramDefinitionBean getProgramDefinition(int defnId);
}
