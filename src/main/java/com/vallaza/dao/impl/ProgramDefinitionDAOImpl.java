/*
 * Assembles a program definition from two queries run in order. The definition row gives its id
 * and the source and destination repository ids. The step rows, each with its step name, program
 * name and sequence, are then attached as the definition's step list.
 */
package com.vallaza.dao.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

import com.vallaza.dao.ProgramDefinitionDAO;
import com.vallaza.domain.impl.ProgramDefinitionBean;
import com.vallaza.domain.impl.ProgramDefinitionStepsBean;

/** A definition with its steps and their programs (AM_DEFN, AM_DEFN_STEPS, AM_PROGRAMS). */
public class ProgramDefinitionDAOImpl extends AMHomeDAOImpl implements ProgramDefinitionDAO {

	public ProgramDefinitionBean getProgramDefinition(int defnId) {
		ProgramDefinitionBean definition = getAmJdbcTemplate().queryForObject("CORE#PROGRAM_DEFN#SELECT",
				getHomePlatformId(), new Object[] { defnId }, new RowMapper<ProgramDefinitionBean>() {
					public ProgramDefinitionBean mapRow(ResultSet rs, int rowNum) throws SQLException {
						ProgramDefinitionBean bean = new ProgramDefinitionBean();
						bean.setDefnId(rs.getInt("DEFN_ID"));
						bean.setSrcRepId(rs.getInt("SRC_REP_ID"));
						bean.setDestRepId(rs.getInt("DEST_REP_ID"));
						return bean;
					}
				});
		// Steps are read only after the definition row has been mapped. They keep the order the
		// step statement returns, and a definition without steps gets an empty list.
		List<ProgramDefinitionStepsBean> steps = getAmJdbcTemplate().query("CORE#PROGRAM_DEFN_STEPS#SELECT",
				getHomePlatformId(), new Object[] { defnId }, new RowMapper<ProgramDefinitionStepsBean>() {
					public ProgramDefinitionStepsBean mapRow(ResultSet rs, int rowNum) throws SQLException {
						ProgramDefinitionStepsBean step = new ProgramDefinitionStepsBean();
						step.setDefnStepName(rs.getString("DEFN_STEP_NAME"));
						step.setProgramName(rs.getString("PROGRAM_NAME"));
						step.setStepSeq(rs.getInt("STEP_SEQ"));
						return step;
					}
				});
		definition.setLstProgramDefnSteps(steps);
		return definition;
	}
}
