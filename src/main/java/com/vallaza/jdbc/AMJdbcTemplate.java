/*
 * Key overloads resolve SQL through sql, which calls getStatement, which first calls loadCatalog,
 * then hand the text to the matching JdbcTemplate method. The catalog lives in two static maps
 * built under catalogLock with double-checked locking and never reloaded once built. A platform
 * override wins over the common text, and in the key overloads an unknown key fails before any
 * connection is used. queryForRowSet is replaced so the cached row set comes from RowSetProvider.
 */
package com.vallaza.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlRowSetResultSetExtractor;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * JdbcTemplate whose own methods take a statement key and a platform id instead of SQL text. The SQL
 * of a key comes from the catalog on the class path: statements/*.xml (all platforms) and
 * statements/&lt;platformId&gt;/*.xml (overrides for that platform), each a java.util.Properties XML
 * file. The catalog is read once, on first use, and shared by every instance.
 * <p>
 * The inherited JdbcTemplate methods still take SQL text.
 */
public class AMJdbcTemplate extends JdbcTemplate {

	private static final Log log = LogFactory.getLog(AMJdbcTemplate.class);

	public static final String BEAN_NAME = "amJdbcTemplate";

	private static final String COMMON_PATTERN = "classpath*:statements/*.xml";
	private static final String PLATFORM_PATTERN = "classpath*:statements/*/*.xml";

	private static final Object catalogLock = new Object();
	/**
	 * Its non-null value signals that both maps are ready, so it is written last.
	 */
	private static volatile Map<String, String> commonStatements;
	/**
	 * Platform id to its key overrides; a platform without a numeric folder of files has no entry.
	 */
	private static volatile Map<Integer, Map<String, String>> platformStatements;

	/** Rows of queryForList(key, ...): ListOrderedMap keyed by upper-case column label, in column order. */
	private static final RowMapper<Map<String, Object>> LIST_ORDERED_MAP_ROW_MAPPER = new RowMapper<Map<String, Object>>() {
		@SuppressWarnings("unchecked")
		public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
			ResultSetMetaData md = rs.getMetaData();
			int count = md.getColumnCount();
			ListOrderedMap row = new ListOrderedMap();
			for (int i = 1; i <= count; i++) {
				// lookupColumnName prefers the column label, so SELECT X AS Y gives key Y.
				String column = JdbcUtils.lookupColumnName(md, i);
				// Labels differing only in case collapse into one key, the later column's value
				// replacing the earlier.
				row.put(column == null ? null : column.toUpperCase(), JdbcUtils.getResultSetValue(rs, i));
			}
			return row;
		}
	};

	public AMJdbcTemplate() {
		super();
	}

	public AMJdbcTemplate(DataSource dataSource) {
		super(dataSource);
	}

	/** The SQL of the key for the platform: the platform's override, else the common text, else null. */
	public String getStatement(String key, int platformId) {
		loadCatalog();
		// A platform with no overrides gives null here and falls through to the common text.
		Map<String, String> overrides = platformStatements.get(Integer.valueOf(platformId));
		if (overrides != null) {
			String sql = overrides.get(key);
			// Overrides work key by key: if statements/3/a.xml defines only K1, platform 3 gets
			// its own K1 and still the common K2.
			if (sql != null) {
				return sql;
			}
		}
		// Null when no map has the key; sql turns that into an error, but direct callers of
		// getStatement must handle it.
		return commonStatements.get(key);
	}

	// ----- key overloads: each resolves the SQL and calls the JdbcTemplate method -----

	public <T> List<T> query(String sqlKey, int platformId, RowMapper<T> rowMapper) {
		// Passing SQL text to super makes the call reach JdbcTemplate's SQL method, not another
		// key overload here.
		return super.query(sql(sqlKey, platformId), rowMapper);
	}

	public <T> List<T> query(String sqlKey, int platformId, Object[] args, RowMapper<T> rowMapper) {
		return super.query(sql(sqlKey, platformId), args, rowMapper);
	}

	public void query(String sqlKey, int platformId, Object[] args, RowCallbackHandler rch) {
		super.query(sql(sqlKey, platformId), args, rch);
	}

	public <T> T queryForObject(String sqlKey, int platformId, Class<T> requiredType) {
		return super.queryForObject(sql(sqlKey, platformId), requiredType);
	}

	public <T> T queryForObject(String sqlKey, int platformId, RowMapper<T> rowMapper) {
		return super.queryForObject(sql(sqlKey, platformId), rowMapper);
	}

	public <T> T queryForObject(String sqlKey, int platformId, Object[] args, Class<T> requiredType) {
		return super.queryForObject(sql(sqlKey, platformId), args, requiredType);
	}

	public <T> T queryForObject(String sqlKey, int platformId, Object[] args, RowMapper<T> rowMapper) {
		return super.queryForObject(sql(sqlKey, platformId), args, rowMapper);
	}

	public <T> T queryForObject(String sqlKey, int platformId, Object[] args, int[] argTypes, Class<T> requiredType) {
		return super.queryForObject(sql(sqlKey, platformId), args, argTypes, requiredType);
	}

	@SuppressWarnings("deprecation")
	public int queryForInt(String sqlKey, int platformId, Object[] args) {
		return super.queryForInt(sql(sqlKey, platformId), args);
	}

	@SuppressWarnings("deprecation")
	public int queryForInt(String sqlKey, int platformId, Object[] args, int[] argTypes) {
		return super.queryForInt(sql(sqlKey, platformId), args, argTypes);
	}

	/** Rows as ListOrderedMap with upper-case column keys. */
	@SuppressWarnings("rawtypes")
	public List queryForList(String sqlKey, int platformId, Object[] args) {
		// The row mapper above is used instead of JdbcTemplate.queryForList, whose rows would use
		// JdbcTemplate's own column map.
		return super.query(sql(sqlKey, platformId), args, LIST_ORDERED_MAP_ROW_MAPPER);
	}

	/** The single column of each row, as elementType. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List queryForList(String sqlKey, int platformId, Object[] args, Class elementType) {
		// The query must return exactly one column; the single-column mapping fails otherwise.
		return super.queryForList(sql(sqlKey, platformId), args, elementType);
	}

	public SqlRowSet queryForRowSet(String sqlKey, int platformId, Object[] args) {
		return queryForRowSet(sql(sqlKey, platformId), args);
	}

	/** Spring 3.2 would build the row set from com.sun.rowset, which newer JDKs do not export: use RowSetProvider. */
	@Override
	public SqlRowSet queryForRowSet(String sql, Object... args) {
		// Overriding newCachedRowSet makes the extractor copy the whole result into a disconnected
		// CachedRowSet, readable after the connection is released.
		return super.query(sql, args, new SqlRowSetResultSetExtractor() {
			protected CachedRowSet newCachedRowSet() throws SQLException {
				return RowSetProvider.newFactory().createCachedRowSet();
			}
		});
	}

	public int update(String sqlKey, int platformId, Object[] args) {
		return super.update(sql(sqlKey, platformId), args);
	}

	public int update(String sqlKey, int platformId, Object[] args, int[] argTypes) {
		return super.update(sql(sqlKey, platformId), args, argTypes);
	}

	// ----- catalog -----

	private String sql(String sqlKey, int platformId) {
		String sql = getStatement(sqlKey, platformId);
		// Fails here, before any connection is taken, naming the key and platform.
		if (sql == null) {
			throw new InvalidDataAccessApiUsageException("Unknown statement key " + sqlKey
					+ " (platform " + platformId + ")");
		}
		return sql;
	}

	private static void loadCatalog() {
		// Unlocked fast path; the check is repeated inside the lock because another thread may
		// finish loading while this one waits.
		if (commonStatements != null) {
			return;
		}
		synchronized (catalogLock) {
			if (commonStatements != null) {
				return;
			}
			PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(
					AMJdbcTemplate.class.getClassLoader());
			Map<String, String> common = new HashMap<String, String>();
			// Origins record which file last supplied each key, only for the duplicate warning;
			// common and platform keys are tracked apart.
			Map<String, String> commonOrigins = new HashMap<String, String>();
			Map<Integer, Map<String, String>> platforms = new HashMap<Integer, Map<String, String>>();
			Map<String, String> platformOrigins = new HashMap<String, String>();
			try {
				// Files of one pattern are read in the resolver's order, so for a duplicate key
				// the last file read wins.
				for (Resource resource : resolver.getResources(COMMON_PATTERN)) {
					addAll(resource, common, commonOrigins, "");
				}
				for (Resource resource : resolver.getResources(PLATFORM_PATTERN)) {
					String folder = parentFolderName(resource);
					Integer platformId;
					try {
						platformId = Integer.valueOf(folder);
					} catch (NumberFormatException e) {
						log.warn("Statement file " + resource.getDescription()
								+ " ignored: its folder is not a platform id");
						// A non-numeric folder such as statements/misc is skipped, not treated as
						// an error.
						continue;
					}
					Map<String, String> overrides = platforms.get(platformId);
					if (overrides == null) {
						overrides = new HashMap<String, String>();
						platforms.put(platformId, overrides);
					}
					// The folder prefix keeps origins per platform, so one key in platforms 3 and
					// 4 is not reported as a duplicate.
					addAll(resource, overrides, platformOrigins, folder + "/");
				}
			} catch (IOException e) {
				// Any read or parse failure aborts the load and leaves commonStatements null, so
				// the next call tries again.
				throw new IllegalStateException("Cannot read the statement catalog: " + e.getMessage(), e);
			}
			log.info("Statement catalog: " + common.size() + " keys, overrides for platforms " + platforms.keySet());
			// platformStatements is published first because the unlocked check reads only
			// commonStatements; reversed, a thread could pass it and find platformStatements null.
			platformStatements = Collections.unmodifiableMap(platforms);
			commonStatements = Collections.unmodifiableMap(common);
		}
	}

	private static void addAll(Resource resource, Map<String, String> target, Map<String, String> origins,
			String originPrefix) throws IOException {
		Properties props = new Properties();
		InputStream in = resource.getInputStream();
		try {
			props.loadFromXML(in);
		} finally {
			in.close();
		}
		String origin = resource.getDescription();
		for (String key : props.stringPropertyNames()) {
			String previous = origins.get(originPrefix + key);
			if (previous != null) {
				log.warn("Statement key " + key + " is defined in " + previous + " and in " + origin
						+ "; the one from " + origin + " is used");
			}
			origins.put(originPrefix + key, origin);
			target.put(key, props.getProperty(key));
		}
	}

	private static String parentFolderName(Resource resource) throws IOException {
		String url = resource.getURL().toString();
		// end is the slash before the file name, start the one before that: for
		// .../statements/3/a.xml the text between them is 3.
		int end = url.lastIndexOf('/');
		int start = url.lastIndexOf('/', end - 1);
		return url.substring(start + 1, end);
	}
}
