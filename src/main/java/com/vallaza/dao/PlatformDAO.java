/*
 * Lookup of a single platform's details by its numeric id.
 */
package com.vallaza.dao;

import com.vallaza.domain.impl.PlatformBean;

/** Platforms (AM_PLATFORMS). */
public interface PlatformDAO {

	PlatformBean getPlatformDetails(int platformId);
}
