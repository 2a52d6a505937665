/*
 * Finds rows of one table that match, on every listed column, between a source and a destination
 * repository, and reads archive metadata for the home platform. Both duplicate methods load a
 * stored SQL template, fill its schema, table, column, db-link and join-condition placeholders,
 * and run it on a fresh connection from the source data source. Each call first rebuilds the
 * srcTemplate and destTemplate fields from the repository ids. The other lookups go through
 * amJdbcTemplate with homePlatformId, so both setters must run before any method is called.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.FindDeltekDuplicateDAO;
import com.vallaza.archive.domain.impl.DeltekBean;
import com.vallaza.archive.domain.impl.EntityTableBean;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.domain.impl.JobBean;
import com.vallaza.domain.impl.RepositoryAttributeBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;
import com.vallaza.util.StringUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class FindDeltekDuplicateDAOImpl implements FindDeltekDuplicateDAO, InformiaArchiveConstants {
	private static final Log logger = LogFactory.getLog(FindDeltekDuplicateDAOImpl.class);
	/**
	 * Reassigned on every call of either duplicate method; only srcTemplate supplies the
	 * connection the query runs on.
	 */
	JdbcTemplate srcTemplate = null;
	JdbcTemplate destTemplate = null;

	private AMJdbcTemplate amJdbcTemplate;
	private int homePlatformId;
	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate) {
		this.amJdbcTemplate = amJdbcTemplate;
	}

	public AMJdbcTemplate getAmJdbcTemplate() {
		return amJdbcTemplate;
	}

	public void setHomePlatformId(int homePlatformId) {
		this.homePlatformId = homePlatformId;
	}

	public int getHomePlatformId() {
		return homePlatformId;
	}

	/**
	 * Returns one bean per matching row, holding that row's values as strings. colsList must not
	 * be null, since its size is read before any try; failures after the templates are built are
	 * logged, reported in errorMessage, and end with the rows collected so far.
	 */
	public List<DeltekBean> getDuplicatedRecords(EntityTableBean entityTableBean, String srcSchema, String destSchema, String dbLinkName,
			Integer srcRepId, Integer destRepId, Integer jobId, StringBuffer errorMessage,List<String> colsList) throws Exception {
		List<DeltekBean> dtBeans = new ArrayList<DeltekBean>();
		String errorMsgForCols = "";

			int colsSize = colsList.size();
			// create comma separated column names from list
			String commaSepCols = getCommaSeperatedCols(colsList);
			StringBuffer commaSepColsWithAlias = new StringBuffer();
			if (commaSepCols == null) {
				commaSepCols = "";
			}

			// determine the source and destination connections for datamining.
			try{
				srcTemplate = new AMJdbcTemplate(AbstractArchiveEngineDAOImpl.getJdbcTemplateForApps(srcRepId, jobId).getDataSource());
				logger.info("Source Repository JdbcTemplate-->" + srcTemplate);
				destTemplate = new AMJdbcTemplate(AbstractArchiveEngineDAOImpl.getJdbcTemplateForApps(destRepId, jobId).getDataSource());
				logger.info("Destination Repository JdbcTemplate-->" + destTemplate);
			}catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			// actual processing for identifying duplicated values between
			// source and destination.

			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;

			try {
				String metaTableName = entityTableBean.getMetaTableName();

				// get the statement the duplicate data for perticuler pfv.

				String completedSql = getAmJdbcTemplate().getStatement("ARCHIVE#DUPLICATE#RECORDS#SELECT", getHomePlatformId());
				// String.replaceAll treats the replacement as regex replacement text, so a dollar
				// sign or backslash in a substituted value is given special meaning.
				completedSql = completedSql.replaceAll("&cols", commaSepCols);
				completedSql = completedSql.replaceAll("&srcSchema", srcSchema);
				completedSql = completedSql.replaceAll("&metaTableName", metaTableName);
				completedSql = completedSql.replaceAll("&destSchema", destSchema);
				// With no link name, the pattern also takes the leading @, so
				// "TBL@&dbLinkNameFromSrcToDest" collapses to "TBL"; with link MYLINK it becomes
				// "TBL@MYLINK".
				completedSql = completedSql.replaceAll(StringUtil.isEmpty(dbLinkName) ? "@&dbLinkNameFromSrcToDest" : "&dbLinkNameFromSrcToDest", dbLinkName);
				
				// replace &condition
				
				String colsCondition="";
				int colsListSize=colsList.size();
				int iter=1;
				// Builds the join condition and the aliased select list together; for [ID, NAME]
				// the condition is " A.ID  = B.ID and  A.NAME  = B.NAME", and iter keeps "and" off
				// the last column.
				for(String s:colsList)
				{
					commaSepColsWithAlias.append("A."+s+",");
					colsCondition=colsCondition + " " + "A." + s + " "+ " = " + "B."+ s;
					if(colsListSize!=iter)
					{
						colsCondition=colsCondition+ " and ";
					}
					iter++;
				}
				// Drops the trailing comma; an empty column list throws here, which the generic
				// catch below turns into an error message and an empty result.
				commaSepColsWithAlias.deleteCharAt(commaSepColsWithAlias.length()-1);
				
				completedSql = StringUtil.replaceAll(completedSql, "&condition", colsCondition);
				completedSql=completedSql.replaceAll("&columnsWithAlias",commaSepColsWithAlias.toString());
				// The text between the first DISTINCT and the first FROM is the selected column
				// list; adding 8 skips the word DISTINCT itself.
				int startIndex = completedSql.toUpperCase().indexOf("DISTINCT");//Index of SELECT DISTINCT;
				
				int endIndex = completedSql.toUpperCase().indexOf("FROM");//index of From;
				
				if(startIndex != -1 && endIndex != -1){
					errorMsgForCols = completedSql.substring(startIndex + 8, endIndex);
				}

				// Taken straight from the data source rather than through the template, so it must
				// be closed in the finally block.
				conn = srcTemplate.getDataSource().getConnection();
				conn.setAutoCommit(true);

				stmt = conn.createStatement();
				rs = stmt.executeQuery(completedSql);

				while (rs.next()) {
					DeltekBean dtBean = new DeltekBean();
					List<String> metaDataList = new ArrayList<String>();
					dtBean.setMetaDataList(metaDataList);
					List<String> dataList = new ArrayList<String>();
					dtBean.setDataList(dataList);

					ResultSetMetaData rsmt = rs.getMetaData();

					// Column names are recorded only while on the first row, so only the first
					// bean gets a filled metaDataList; later beans carry empty ones.
					if (rs.getRow() == 1) {
						for (int i = 0; i < colsSize; i++) {
							dtBean.getMetaDataList().add(rsmt.getColumnName(i + 1));
						}
					}

					// Reads only the first colsSize columns, so the template must select the
					// listed columns first and in list order.
					for (int j = 0; j < colsSize; j++) {
						// Only VARCHAR is read as text; any other type goes through getInt, so a
						// SQL NULL becomes "0" and fractional values do not keep their digits.
						if (rsmt.getColumnType(j + 1) == Types.VARCHAR) {
							dtBean.getDataList().add(rs.getString(j + 1));
						}else{
							dtBean.getDataList().add(rs.getInt(j + 1)+"");
						}
					}
					dtBeans.add(dtBean);
				}
			} catch (EmptyResultDataAccessException ex) {
				return dtBeans;
			} catch (Exception e) {
				e.printStackTrace();
				errorMessage.append("table named" + entityTableBean.getMetaTableName() + "@" + dbLinkName + " is not available ");
				return dtBeans;
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
			}

		return dtBeans;
	}

	/**
	 * Same placeholder filling as getDuplicatedRecords but with the count template and no aliased
	 * column list. A null colsList gets past the size check here but fails at the condition loop,
	 * and that failure, like every query failure, returns 0 without writing errorMessage.
	 */
	public int getDuplicatedRecordsCount(EntityTableBean entityTableBean, String srcSchema, String destSchema, String dbLinkName,
			Integer srcRepId, Integer destRepId, Integer jobId, StringBuffer errorMessage,List<String> colsList) throws Exception {
		int count = 0;

			int colsSize = 0;
			if(colsList!=null){
			 colsSize = colsList.size();
			}
			// create comma separated column names from list
			String commaSepCols = getCommaSeperatedCols(colsList);
			if (commaSepCols == null) {
				commaSepCols = "";
			}
			// determine the source and destination connections for datamining.
			try{
			srcTemplate = new AMJdbcTemplate(AbstractArchiveEngineDAOImpl.getJdbcTemplateForApps(srcRepId, jobId).getDataSource());
			logger.info("Source Repository JdbcTemplate-->" + srcTemplate);
			destTemplate = new AMJdbcTemplate(AbstractArchiveEngineDAOImpl.getJdbcTemplateForApps(destRepId, jobId).getDataSource());
			logger.info("Destination Repository JdbcTemplate-->" + destTemplate);
			}catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			// actual processing for identifying duplicated values between
			// source and destination.

			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;

			try {
				String metaTableName = entityTableBean.getMetaTableName();

				String completedSql = getAmJdbcTemplate().getStatement("ARCHIVE#COUNT#DUPLICATE#RECORDS#SELECT", getHomePlatformId());
				completedSql = completedSql.replaceAll("&cols", commaSepCols);
				completedSql = completedSql.replaceAll("&srcSchema", srcSchema);
				completedSql = completedSql.replaceAll("&metaTableName", metaTableName);
				completedSql = completedSql.replaceAll("&destSchema", destSchema);
				completedSql = completedSql.replaceAll(StringUtil.isEmpty(dbLinkName) ? "@&dbLinkNameFromSrcToDest" : "&dbLinkNameFromSrcToDest", dbLinkName);

				String colsCondition="";
				int colsListSize=colsList.size();
				int iter=1;
				for(String s:colsList)
				{
					colsCondition=colsCondition + " " + "A." + s + " "+ " = " + "B."+ s;
					if(colsListSize!=iter)
					{
						colsCondition=colsCondition+ " and ";
					}
					iter++;
				}
				
				// Uses String.replaceAll here, so the same regex replacement rules apply to the
				// condition text.
				completedSql = completedSql.replaceAll("&condition", colsCondition);
				
				conn = srcTemplate.getDataSource().getConnection();
				conn.setAutoCommit(true);

				stmt = conn.createStatement();
				rs = stmt.executeQuery(completedSql);
				// The count template yields one row whose first column is the number of matches.
				if (rs.next()) {
						count = rs.getInt(1);
				}
			} catch (EmptyResultDataAccessException ex) {
				return count;
			} catch (Exception e) {
				e.printStackTrace();
				return count;
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
			}

		return count;
	}
	
	/**
	 * First fetches the default DAO only to learn the repository's platform, then fetches the DAO
	 * for that platform. The result is APPS_USERNAME, extended by "." and APPS_DATABASE_OWNER when
	 * that is non-blank, e.g. APPS and OWNER give "APPS.OWNER"; on failure it returns null or the
	 * username alone.
	 */
	public String getSchemaName(int repId) {
		DataRepositoryDAO repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO");
		repDAO = (DataRepositoryDAO) AMBeanFactory.get("dataRepositoryDAO", repDAO.getPlatformIdOfRepository(repId));
		String schemaName = null;
		try {
			schemaName = repDAO.getRepositoryAttributeValue("APPS_USERNAME", repId).getAttributeValue();

			RepositoryAttributeBean appsDbOwner = repDAO.getRepositoryAttributeValue("APPS_DATABASE_OWNER", repId);
			if (appsDbOwner != null && appsDbOwner.getAttributeValue().trim().length() > 0) {
				schemaName += "." + appsDbOwner.getAttributeValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return schemaName;
	}

	/**
	 * Returns 0 when the lookup fails for any reason.
	 */
	public Integer getProductFamilyVersion(int srcRepId) {
		Integer pfvId = 0;
		try {
			pfvId = (Integer) amJdbcTemplate.queryForObject("ARCHIVE#PRODUCT#FAMILY#VERSION#ID#SELECT", getHomePlatformId(),new Object[] { Integer.valueOf(srcRepId) },
					new RowMapper() {
						public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
							return rs.getInt(1);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pfvId;
	}

	
	/**
	 * Each row becomes a bean carrying the entity name and its meta table name; any failure yields
	 * an empty list.
	 */
	public List<EntityTableBean> getEntities(Integer pfvId){
		List<EntityTableBean> entBeans = new ArrayList<EntityTableBean>();
		try {
			entBeans = getAmJdbcTemplate().query("ARCHIVE#ENTITIES#SELECT", getHomePlatformId(),new Object[] {pfvId},
					new RowMapper() {
						public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
							EntityTableBean entBean=new EntityTableBean();
							entBean.setEntityName(rs.getString("ENTITY_NAME"));
							entBean.setMetaTableName(rs.getString("META_TABLE_NAME"));
							return entBean;
						}
					});
		} catch (EmptyResultDataAccessException ex) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entBeans;
	}
	
	
	/**
	 * An empty result becomes a checked exception with a user-facing message; other data access
	 * errors propagate unchanged.
	 */
	public String getMailServer() throws Exception {
		String mailServer = "";
		try{
		mailServer =(String) getAmJdbcTemplate().queryForObject("AM#HomeMailServer#Select", getHomePlatformId(), mailServer.getClass());
		}
		catch(EmptyResultDataAccessException e){
			throw new Exception("There is no mail server configured. Contact a Data Archive administrator.");
		}
		return mailServer;
	}
	
	/**
	 * Returns null when the job is not found or the query fails.
	 */
	public JobBean getJobInfo(Integer jobId) {
		JobBean jb = null;
		try {
			jb = (JobBean) getAmJdbcTemplate().queryForObject("ARCHIVE#JOB#INFO#SELECT", getHomePlatformId(), new Object[] { jobId }, new RowMapper() {
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
					JobBean jb = new JobBean();
					jb.setJobId(rs.getInt("JOB_ID"));
					jb.setName(rs.getString("JOB_NAME"));
					jb.setDescription(rs.getString("DEFN_DESC"));
					return jb;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jb;
	}
	
	/**
	 * Returns the first column of each row in query order, or an empty list on any failure.
	 */
	public List<String> getColumns( String metaTableName, int pfvId)
	{

		List<String> cols = new ArrayList<String>();
		try {
			cols = getAmJdbcTemplate().query("ARCHIVE#GET#COLUMNS#SELECT", getHomePlatformId(), new Object[] {metaTableName, Integer.valueOf(pfvId) },

			new RowMapper() {

				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
					return rs.getString(1);
				}

			});
		} catch (EmptyResultDataAccessException ex) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cols;

	}
	
	/**
	 * Returns null for a null or empty list, otherwise joins the names, e.g. [ID, NAME] gives
	 * "ID,NAME"; setLength drops the trailing comma.
	 */
	private String getCommaSeperatedCols(List<String> colsList) {
		if (colsList == null || colsList.size() == 0) {
			return null;
		}
		Iterator<String> iterator = colsList.iterator();
		StringBuffer sb = new StringBuffer();

		while (iterator.hasNext()) {
			sb.append(iterator.next()).append(",");
		}
		sb.setLength(sb.length() - 1);
		logger.info("Comma Seperated String : " + sb);
		return sb.toString();
	}


}
