/*
 * Runs a call-API archive step: it selects the purgeable rows of the job's interim table in the
 * staging schema and, for each row, calls the stored procedure named by the step's executable. The
 * step's API parameters are bound by position, taken from row columns or from default strings.
 * Calls run on one connection from the template's data source, which is committed once after all
 * rows and rolled back on failure. getType maps each parameter's data type name to a JDBC type,
 * and setObjectUsingString and setObject pick the matching setter.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.dao.ArchiveMetadataDAO;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepApiParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.domain.impl.DefinitionBean;
import com.vallaza.factory.AMBeanFactory;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.object.StoredProcedure;
import org.springframework.util.Log4jConfigurer;

public class CallApiDAOImpl extends EntityStepDAOImpl {

	@Override
	public void executeStep(int jobId, int jobStepId, DefinitionBean definitionBean, EntityStepBean entityStepBean, List<EntityParamBean> entityParams) throws Exception {
		
		final String executableName = entityStepBean.getExecutableName();
	
	// The metadata DAO is looked up from AMBeanFactory by bean name and home platform id; it
	// supplies the interim table name and the ordered API parameter list used below.
	final ArchiveMetadataDAO archiveMetadataDAO = (ArchiveMetadataDAO) AMBeanFactory.get("archiveMetadataDAO", getHomePlatformId());
	
	JdbcTemplate jdbcTemplate = null;
		
		// Entities with only default steps get a template for the source repository and job;
		// others get the persisted template. The outer finally block closes or releases the
		// template on the same flag, so these two choices must stay paired.
		boolean hasOnlyDefaultSteps = archiveMetadataDAO.hasOnlyDefaultSteps(entityStepBean.getEntityId());
		if(hasOnlyDefaultSteps) {
			jdbcTemplate = this.getJdbcTemplateForApps(definitionBean.getSourceRepositoryId(), jobId);
		} else {
			jdbcTemplate = this.getPersistedJdbcTemplateForApps(jobId, definitionBean.getSourceRepositoryId());
		}
		final JdbcTemplate sourceJdbcTemplate = jdbcTemplate;
		
		try { 
		
		String interimTable = archiveMetadataDAO.getInterimTableName(entityStepBean.getInterimId());
		String parallelEntityRun = null;
		if(definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN") != null)
			parallelEntityRun = definitionBean.getSourceRepositoryAttribute("PARALLEL_ENTITY_RUN").getAttributeValue();
		// The job id is appended to the interim name when PARALLEL_ENTITY_RUN is Y in any case, or
		// when the attribute is absent; only another explicit value, such as N, keeps the bare
		// name.
		if("Y".equalsIgnoreCase(parallelEntityRun) || parallelEntityRun == null)
			interimTable = archiveMetadataDAO.appendJobIdtoInterim(jobId, interimTable, null);
		
		// STAGING_USERNAME names the schema; schema and table are joined into the SQL text rather
		// than bound, and only rows with PURGEABLE_FLAG = 'Y' are read.
		String stagingSchemaName = definitionBean.getSourceRepositoryAttribute("STAGING_USERNAME").getAttributeValue();
		String sql = "SELECT * FROM " + stagingSchemaName + "." + interimTable + " WHERE PURGEABLE_FLAG = 'Y'";
		final List<EntityStepApiParamBean> apiParams = archiveMetadataDAO.getEntityStepApiParams(entityStepBean.getId());

		definitionBean.getSourceRepositoryAttribute("COMMIT_INTERVAL_INSERT").getAttributeValue();
			
		final int jobID = jobId;
		final int jobStepID = jobStepId;
		
		// Every call runs on this connection rather than on the one the template uses for the
		// SELECT. It is committed once after the last row, rolled back when a SQLException or
		// runtime exception escapes, and closed in the finally block.
		Connection conn =  sourceJdbcTemplate.getDataSource().getConnection();
		try {

		// The template calls processRow once per selected row; with no purgeable rows no procedure
		// is called and the commit still runs.
		sourceJdbcTemplate.query(sql, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) {

			// One placeholder per API parameter, OUT ones included. Example: three parameters and
			// executable PKG.API give {call PKG.API (?,?,?) }; an empty list gives {call PKG.API
			// () }.
			StringBuffer params = new StringBuffer();
			for (EntityStepApiParamBean param : apiParams) {
				if (params.length() > 0) {
					params.append(",");
				}
				params.append("?");
			}

			String callSql = "{call " + executableName + " (" + params.toString() + ") }";		
			
			System.err.println(callSql);
			logMessage( jobStepID,"Calling staging api " + callSql);

			CallableStatement cstmt = null;
			int paramIndex = 0;
			int inParamIndex = 0;
			int outParamIndex = 0;
			try {
				cstmt = conn.prepareCall(callSql);

				// All parameters are bound and registered by their position in the call.
				for (EntityStepApiParamBean param : apiParams) {
					paramIndex++;
					// An IN OUT parameter is both bound here and registered below at the same
					// position.
					if ("IN".equals(param.getParamType()) || "IN OUT".equals(param.getParamType())) {
						inParamIndex++;
						// A null or blank interim column name falls back to the default string,
						// parsed for the type. For example, NUMBER with default 10 binds
						// BigDecimal 10.
						if ((param.getInterimColumnName() != null) && (param.getInterimColumnName().trim().length() > 0)) {
							// The driver's value is passed as is. setObject binds it with the
							// setter tied to the parameter's JDBC type.
							setObject(cstmt, getType(param.getParamDataType()), paramIndex, rs.getObject(param.getInterimColumnName()));
						} else {
							setObjectUsingString(cstmt, getType(param.getParamDataType()), paramIndex, param.getParamDefaultValue());
						}
					}
					if ("OUT".equals(param.getParamType()) || "IN OUT".equals(param.getParamType())) {
						outParamIndex++;
						cstmt.registerOutParameter(paramIndex, getType(param.getParamDataType()));
					}
				}

				cstmt.execute();
			} catch (SQLException sqle) {
				// processRow cannot throw SQLException, so failures are wrapped in
				// DataRetrievalFailureException, a runtime exception that leaves the query and
				// reaches the rollback branch below.
				throw new DataRetrievalFailureException(sqle.getMessage(), sqle);
			} finally {
				try {
					// A close failure is wrapped the same way and, being thrown from finally,
					// replaces any exception from the call.
					if (cstmt != null) cstmt.close();
				} catch (SQLException sqle) {
					throw new DataRetrievalFailureException(sqle.getMessage(), sqle);
				}
			}
			}
		});
		conn.commit();
		} catch (SQLException | RuntimeException e) {
		conn.rollback();
		throw e;
		} finally {
		conn.close();
		} 
		} finally {	

		// Gives the template back the way it was obtained: closed for default-step entities,
		// released otherwise. This runs even when the step fails.
		if(hasOnlyDefaultSteps) {
			closeJdbcTemplate(sourceJdbcTemplate, definitionBean.getSourceRepositoryId(), jobId);
		} else {
			releaseJdbcTemplate(sourceJdbcTemplate);
		}
	}
}


		/**
		 * Binds a value with the setter for its JDBC type. The value must already be of the class
		 * cast for that type: Short for SMALLINT, BigDecimal for BIGINT, any Number for DOUBLE,
		 * DECIMAL and NUMERIC, any java.util.Date for DATE. A null value binds SQL NULL of the
		 * given type.
		 */
		private void setObject(CallableStatement cstmt, int dbType, int columnIndex, Object value) throws SQLException {
	if (value == null) {
		cstmt.setNull(columnIndex, dbType);
		return;
	}
	switch(dbType) {
		// The casts here need the exact class: a VARCHAR value must be a String, INTEGER an
		// Integer and FLOAT a Float; any other class throws ClassCastException.
		case Types.VARCHAR:	    cstmt.setString(columnIndex, (String) value); break;
		case Types.LONGVARCHAR: cstmt.setString(columnIndex, (String) value); break;

		case Types.SMALLINT:	cstmt.setShort(columnIndex, ((Short) value).shortValue()); break;
		case Types.INTEGER:	    cstmt.setInt(columnIndex, ((Integer) value).intValue()); break;
		case Types.BIGINT:	    cstmt.setBigDecimal(columnIndex, (BigDecimal) value); break;

		case Types.FLOAT:	    cstmt.setFloat(columnIndex, ((Float) value).floatValue()); break;

		case Types.DOUBLE:	    cstmt.setDouble(columnIndex, ((Number) value).doubleValue()); break;
		case Types.DECIMAL:
		// Any value is accepted; a non-BigDecimal goes through its text. For example, Integer 42
		// becomes BigDecimal 42 and Double 1.5 becomes 1.5.
		case Types.NUMERIC:	    cstmt.setBigDecimal(columnIndex, value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString())); break;

		// A LONGVARBINARY byte array is bound as is; a String is turned into bytes with the
		// platform default charset.
		case Types.LONGVARBINARY: cstmt.setBytes(columnIndex, value instanceof byte[] ? (byte[]) value : ((String) value).getBytes()); break;

		case Types.DATE:	    cstmt.setDate(columnIndex, new Date(((java.util.Date) value).getTime())); break;
		case Types.TIME:	    cstmt.setTime(columnIndex, (Time) value); break;
		case Types.TIMESTAMP:   cstmt.setTimestamp(columnIndex, (Timestamp) value); break;
		case Types.BOOLEAN:	    cstmt.setBoolean(columnIndex, ((Boolean) value).booleanValue()); break;

		case Types.NULL:	    cstmt.setNull(columnIndex, Types.NULL); break;
		case Types.CLOB:	    cstmt.setObject(columnIndex, (Clob) value); break;
		case Types.BLOB:	    cstmt .setObject(columnIndex, (Blob) value); break;
		// CHAR, which getType can return, and every type not listed go to the driver's generic
		// setObject; an SQLException there is printed and rethrown.
		default:
			try {
				cstmt .setObject(columnIndex, value);
			} catch (SQLException e) {
				e.printStackTrace();
				throw e;
			}
			break;
	}
		}

		/**
		 * Turns a default string into the class setObject expects for the type, then delegates.
		 * For example, NUMERIC with 12.50 binds BigDecimal 12.50, while DATE needs yyyy-mm-dd
		 * text. Unparsable text throws before anything is bound.
		 */
		private void setObjectUsingString(CallableStatement cstmt, int dbType, int columnIndex, String value) throws SQLException {
	switch(dbType) {
		case Types.SMALLINT:	setObject(cstmt, dbType, columnIndex, Short.parseShort(value)); break;
		case Types.INTEGER:	    setObject(cstmt, dbType, columnIndex, Integer.parseInt(value)); break;
		case Types.BIGINT:	    setObject(cstmt, dbType, columnIndex, new BigDecimal(value)); break;

		case Types.FLOAT:	    setObject(cstmt, dbType, columnIndex, Float.parseFloat(value)); break;

		case Types.DOUBLE:	    setObject(cstmt, dbType, columnIndex, Double.parseDouble(value)); break;
		case Types.DECIMAL:	    
		case Types.NUMERIC:	    setObject(cstmt, dbType, columnIndex, new BigDecimal(value)); break;

		case Types.DATE:	    setObject(cstmt, dbType, columnIndex, Date.valueOf(value)); break;
		case Types.TIME:	    setObject(cstmt, dbType, columnIndex, Time.valueOf(value)); break;
		case Types.TIMESTAMP:   setObject(cstmt, dbType, columnIndex, Timestamp.valueOf(value)); break;
		case Types.BOOLEAN:	    setObject(cstmt, dbType, columnIndex, new Boolean(value)); break;

		// Types.NULL and unlisted types such as VARCHAR pass the string on unchanged, so a null
		// default binds SQL NULL.
		case Types.NULL:	    setObject(cstmt, dbType, columnIndex, value); break;
		default:
			setObject(cstmt, dbType, columnIndex, value);
			break;
	}
		}

	    
	/**
	 * Exact, case-sensitive match. A null, unknown or lower-case name such as number falls back to
	 * VARCHAR; RAW and LONG RAW both map to LONGVARBINARY.
	 */
	private int getType(String type) {
		int dbType = Types.VARCHAR;
		if("NUMBER".equals(type)) {
			dbType = Types.NUMERIC;
		} else if("NUMERIC".equals(type)) {
			dbType = Types.NUMERIC;
		} else if("VARCHAR2".equals(type)) {
			dbType = Types.VARCHAR;
	} else if("VARCHAR".equals(type)) {
		dbType = Types.VARCHAR;
	} else if("DATE".equals(type)) {
		dbType = Types.DATE;
	} else if("CHAR".equals(type)) {
		dbType = Types.CHAR;
	} else if("BLOB".equals(type)) {
		dbType = Types.BLOB;
	} else if("CLOB".equals(type)) {
		dbType = Types.CLOB;
	} else if("LONG".equals(type)) {
		dbType = Types.LONGVARCHAR;
	} else if("LONG RAW".equals(type)||"RAW".equals(type)) {
		dbType = Types.LONGVARBINARY;
	}
	return dbType;
	}
    
	/**
	 * A Spring StoredProcedure whose parameters are declared by name in list order: IN and IN OUT
	 * ones as input, OUT and IN OUT ones as output. compile must follow all declarations.
	 */
	private class RunProcedure extends StoredProcedure {
		public RunProcedure(JdbcTemplate jdbcTemplate, String name,  List<EntityStepApiParamBean> params ) {
			super(jdbcTemplate, name);
			
			for(EntityStepApiParamBean param : params) {
		if("IN".equals(param.getParamType()) || "IN OUT".equals(param.getParamType())) {
			this.declareParameter(new SqlParameter(param.getParamName(), getType(param.getParamDataType())));
		}
		if("OUT".equals(param.getParamType()) || "IN OUT".equals(param.getParamType())){
			this.declareParameter(new SqlOutParameter(param.getParamName(), getType(param.getParamDataType())));
		}
	}
		
		compile();
		}

	/**
	 * Collects input values by parameter name, from the row's columns or, for a blank column name,
	 * from the raw unparsed default string. The inherited execute(Map) then binds them by name.
	 */
	public void execute( List<EntityStepApiParamBean> params,  ResultSet rs) {		
		
		HashMap<String, Object> inParams = new HashMap<String, Object>();
		try {
			for(EntityStepApiParamBean param : params) {
		if("IN".equals(param.getParamType()) || "IN OUT".equals(param.getParamType())) {
			if((param.getInterimColumnName() != null) && (param.getInterimColumnName().trim().length() > 0)) {
				inParams.put(param.getParamName(), rs.getObject(param.getInterimColumnName()));
			} else {
				inParams.put(param.getParamName(), param.getParamDefaultValue());
			}
		}
	}
		} catch (SQLException sqle) {
		throw new DataRetrievalFailureException(sqle.getMessage(), sqle);
		}
	
		execute(inParams);
	}

	/**
	 * Same mapping as the outer getType; change both together so that declared and bound types
	 * agree.
	 */
	private int getType(String type) {
		int dbType = Types.VARCHAR;
		if("NUMBER".equals(type)) {
			dbType = Types.NUMERIC;
		} else if("NUMERIC".equals(type)) {
			dbType = Types.NUMERIC;
		} else if("VARCHAR2".equals(type)) {
			dbType = Types.VARCHAR;
	} else if("VARCHAR".equals(type)) {
		dbType = Types.VARCHAR;
	} else if("DATE".equals(type)) {
		dbType = Types.DATE;
	} else if("CHAR".equals(type)) {
		dbType = Types.CHAR;
	} else if("BLOB".equals(type)) {
		dbType = Types.BLOB;
	} else if("CLOB".equals(type)) {
		dbType = Types.CLOB;
	} else if("LONG".equals(type)) {
		dbType = Types.LONGVARCHAR;
	} else if("LONG RAW".equals(type)||"RAW".equals(type)) {
		dbType = Types.LONGVARBINARY;
	}
	return dbType;
	}
}

	// manual test run against a local configuration
	public static void main(String[] args) throws Exception {
		// Manual run. Placeholders are resolved before any bean is fetched, and the factory is
		// registered with AMBeanFactory so that the metadata DAO lookup in executeStep finds its
		// bean. Job, step and repository ids are all 1.
		Log4jConfigurer.initLogging("work/main/src/config/log4j.properties");
		Resource resource = new FileSystemResource(new File("work/main/src/config/archive.xml"));
		XmlBeanFactory factory = new XmlBeanFactory(resource);
		PropertyPlaceholderConfigurer cfg = new PropertyPlaceholderConfigurer();
		cfg.setLocation(new FileSystemResource(new File("work/main/src/config/amhome.properties")));
		cfg.postProcessBeanFactory(factory);
		AMBeanFactory.setBeanFactory(factory);
		CallApiDAOImpl callApi = (CallApiDAOImpl) factory.getBean("callApiDAO");
		DefinitionBean defn = new DefinitionBean();
		defn.setSourceRepositoryId(1);
		EntityStepBean entityStepBean = new EntityStepBean();
		entityStepBean.setId(1);
		entityStepBean.setInterimName("XA10726_EDR1");
		entityStepBean.setExecutableName("RG_TEST_API");
		callApi.executeStep(1, 1, defn, entityStepBean, null);
	}
}
