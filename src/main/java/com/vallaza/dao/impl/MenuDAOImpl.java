/*
 * Looks up the help page of a console menu entry, binding the menu name twice. It returns the
 * first row's page, or null when no row matches.
 */
package com.vallaza.dao.impl;

import java.util.List;

import com.vallaza.dao.MenuDAO;

/** Console menu entries and their help pages (AM_MENUS). */
public class MenuDAOImpl extends AMHomeDAOImpl implements MenuDAO {

	public String getHelpRecord(String menuName) {
		@SuppressWarnings("unchecked")
		List<String> pages = getAmJdbcTemplate().queryForList("CORE#MENU_HELP#SELECT", getHomePlatformId(),
				new Object[] { menuName, menuName }, String.class);
		return pages.isEmpty() ? null : pages.get(0);
	}
}
