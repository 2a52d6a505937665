/*
 * Checks how AMJdbcTemplate resolves statement keys such as TEST#PLATFORM_TEXT#SELECT, together
 * with a platform id, into SQL, and what its query calls return. For an unknown key, getStatement
 * gives null and queryForList throws an exception naming the key. queryForList returns rows as
 * ListOrderedMaps, and an empty single-row query throws EmptyResultDataAccessException. A key
 * overridden for platform 22 gives that platform's text, while platform 1 gets the common one.
 */
package com.vallaza.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;
import org.junit.Test;
import org.springframework.dao.EmptyResultDataAccessException;

import com.vallaza.EngineTestSupport;

/** The statement-key calls the DAOs rest on. */
public class AMJdbcTemplateTest {

	@Test
	public void unknownKeyHasNoStatementAndFailsNamingTheKey() throws Exception {
		AMJdbcTemplate t = EngineTestSupport.homeJdbc();
		// The second argument is the platform id.
		assertNull(t.getStatement("TEST#NO_SUCH#SELECT", 1));
		try {
			t.queryForList("TEST#NO_SUCH#SELECT", 1, new Object[] {});
			fail("a key without SQL must not run (nor be taken as SQL)");
		} catch (RuntimeException e) {
			// The message must name the key, so a missing statement can be traced from the error
			// alone.
			assertTrue(e.getMessage(), e.getMessage().contains("TEST#NO_SUCH#SELECT"));
		}
	}

	/** Callers cast rows to ListOrderedMap and read them by upper-case column name, in column order. */
	@Test
	public void queryForListRowsAreListOrderedMapsWithUpperCaseKeys() throws Exception {
		List<?> rows = EngineTestSupport.homeJdbc().queryForList("ARCHIVE#JOB_HANDLER#CALL_OS_PROGRAM#SELECT", 1,
				new Object[] { "CALL_OS_PROGRAM" });
		assertEquals(1, rows.size());
		ListOrderedMap row = (ListOrderedMap) rows.get(0);
		// Index 0 giving the first column's name proves column order is kept; the name lookups
		// prove the keys are upper case.
		assertEquals("PROGRAM_ID", row.get(0));
		assertEquals("OS_COMMAND", row.get("PARAM_NAME"));
		// The same row read through the plain Map interface.
		assertEquals("callOsProgramService", ((Map<?, ?>) row).get("PROGRAM_CMD"));
	}

	@Test(expected = EmptyResultDataAccessException.class)
	public void emptySingleRowResultThrowsEmptyResult() throws Exception {
		// The test expects the id -1 to match no row, so the single-row query finds nothing.
		EngineTestSupport.homeJdbc().queryForObject("FRAMEWORK#PROGRAM_PARAM_PROGRAM#SELECT", 1,
				new Object[] { -1 }, Integer.class);
	}

	/** statements/<platformId>/ overrides a key for that platform only. */
	@Test
	public void platformOverrideWinsForItsPlatformOnly() throws Exception {
		AMJdbcTemplate t = EngineTestSupport.homeJdbc();
		// The same key gives platform 22 its own text and platform 1 the common text.
		assertEquals("db2 adapter", t.queryForObject("TEST#PLATFORM_TEXT#SELECT", 22, String.class));
		assertEquals("common", t.queryForObject("TEST#PLATFORM_TEXT#SELECT", 1, String.class));
	}
}
