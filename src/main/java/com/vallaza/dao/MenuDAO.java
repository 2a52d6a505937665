package com.vallaza.dao;

/** Console menus (AM_MENUS). */
public interface MenuDAO {

	/** The help page of the menu entry with the name (or label), or null. */
	String getHelpRecord(String menuName);
}
