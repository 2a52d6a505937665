package com.vallaza.dao.impl;

import java.util.List;

import com.vallaza.dao.LovDAO;
import com.vallaza.domain.impl.LovBean;

/**
 * Lists of values (AM_LOVS). A LOV row with the platform id wins over the one without (for every
 * platform). The LOV's parameters stay in the bean (getLovParams) for the caller to bind.
 */
public class LovDAOImpl extends AMHomeDAOImpl implements LovDAO {

	public void fetchLov(LovBean lovBean, int platformId) {
		@SuppressWarnings("unchecked")
		List<String> sqls = getAmJdbcTemplate().queryForList("CORE#LOV_SQL#SELECT", getHomePlatformId(),
				new Object[] { lovBean.getLovId(), platformId }, String.class);
		if (sqls.isEmpty()) {
			throw new IllegalArgumentException("No LOV " + lovBean.getLovId() + " for platform " + platformId);
		}
		lovBean.setLovSQL(sqls.get(0));
	}

	public void generateLovSQLForTimestamp(LovBean lovBean) {
		int platformId = getHomePlatformId();
		if (lovBean.getPlatformId() != null && lovBean.getPlatformId().trim().length() > 0) {
			platformId = Integer.parseInt(lovBean.getPlatformId().trim());
		}
		generateLovSQLForTimestamp(lovBean, platformId);
	}

	public void generateLovSQLForTimestamp(LovBean lovBean, int platformId) {
		fetchLov(lovBean, platformId);
	}
}
