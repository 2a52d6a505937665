package com.vallaza.dao;

import com.vallaza.domain.impl.LovBean;

/** Lists of values (AM_LOVS): the SQL of a LOV, by id and platform. */
public interface LovDAO {

	/** Fills the bean's LOV SQL from the LOV with the bean's id, for the platform. */
	void fetchLov(LovBean lovBean, int platformId);

	/** Fills the bean's LOV SQL for the bean's own platform (or the home platform). */
	void generateLovSQLForTimestamp(LovBean lovBean);

	void generateLovSQLForTimestamp(LovBean lovBean, int platformId);
}
