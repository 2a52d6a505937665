/*
 * Turns Oracle-style SQL text into DB2 SQL for archive processing, as a subclass of
 * ArchiveUtilsDAOImpl. bindParams replaces ":name" placeholders with literal values and then
 * always passes the result to makeDBSpecificChanges. makeDBSpecificChanges runs a fixed chain of
 * text rewrites, and each regex loop rebuilds its matcher after every replaceFirst because the
 * string has changed. getTheNewestArchivableDate wraps a generated LOV query in a MAX(RETURN_DATE)
 * query and runs it on an apps repository connection. main only runs removeToDate on sample
 * strings and prints the before and after text.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.dao.DataRepositoryDAO;
import com.vallaza.dao.LovDAO;
import com.vallaza.domain.impl.LovBean;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.JdbcTemplateFactory;
import com.vallaza.util.DateUtil;
import com.vallaza.util.SQLTextUtil;
import com.vallaza.util.StringUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Overrides the base DAO's binding, SQL conversion and newest-date lookup with DB2 syntax;
 * replaceSchemaPrefix is inherited and not defined here.
 */
public class ArchiveUtilsForDb2DAOImpl extends ArchiveUtilsDAOImpl {

	/**
	 * Per-instance logger keyed on the runtime class and marked transient, so Java serialization
	 * skips it.
	 */
	protected transient Log logger = LogFactory.getLog(getClass());

	/**
	 * Placeholder names match case-insensitively; when entityParams is null no binding happens,
	 * but the statement is still converted.
	 */
	@Override
	public String bindParams(String stmt,List<EntityParamBean> entityParams,int repositoryId) throws Exception 
	{
		String insertStmt = stmt;
		logger.info("Generate Candidate Insert statment from ArchiveUtilsForDb2 : before changes insertStmt               = " + insertStmt);
		String bindParamType;
		String bindParamFormat;
		String bindParamValue;
		String bindParamString;
		SimpleDateFormat dateFormat;
		EntityParamBean entityParamBean;
		if(entityParams != null )
		{
			/* 
			 * STEP 1
			 * When a timestamp parameter is followed by "+" or "-" and a numeric parameter,
			 * the numeric parameter is replaced by its value followed by " DAY ",
			 * so that the expression becomes a DB2 labeled duration.
			 */
			for(EntityParamBean entityParamBean1:entityParams)
			{

				// Only timestamp ("T") parameters that actually occur in the statement can start a
				// date-arithmetic rewrite.
				if("T".equals(entityParamBean1.getParamDataType()) && insertStmt.toUpperCase().indexOf(":"+entityParamBean1.getParamName().toUpperCase()) != -1 )
				{	

					for(EntityParamBean entityParamBean2:entityParams)
					{
						// A NUMBER or DECIMAL placeholder qualifies only if it occurs at or after
						// the first occurrence of the timestamp placeholder.
						if(("NUMBER".equals(entityParamBean2.getParamDataType()) ||  "DECIMAL".equals(entityParamBean2.getParamDataType()) )&& 
								insertStmt.toUpperCase().indexOf(":"+entityParamBean2.getParamName().toUpperCase(),insertStmt.toUpperCase().indexOf(":"+entityParamBean1.getParamName().toUpperCase())) != -1 )
						{
							// tempStr is the text between the end of the timestamp placeholder and
							// the start of the numeric one; for ":START_DT - :DAYS" it is " - ".
							String tempStr = insertStmt.substring(insertStmt.toUpperCase().indexOf(":"+entityParamBean1.getParamName().toUpperCase())+entityParamBean1.getParamName().length()+1,insertStmt.toUpperCase().indexOf(":"+entityParamBean2.getParamName().toUpperCase(),insertStmt.toUpperCase().indexOf(":"+entityParamBean1.getParamName().toUpperCase()))); 
							logger.debug("Generate Candidate Insert statment from ArchiveUtilsForDb2 : tempStr = " + tempStr);
							// The gap must end in "+" or "-", so only arithmetic directly on the
							// timestamp is changed.
							if(tempStr.trim().endsWith("+") || tempStr.trim().endsWith("-" ) )
							{
								// The trimmed gap must be under 25 characters. With ":DAYS" valued
								// 30, every ":DAYS" becomes "30 DAY ", because
								// replaceAllIgnoreCase replaces all occurrences.
								if(tempStr.trim().length() <25)
								{
									insertStmt = StringUtil.replaceAllIgnoreCase(insertStmt, ":"+entityParamBean2.getParamName(), entityParamBean2.getParamValue() + " DAY ");
								} 
							}
						}
					}
				}
			}

			// STEP 2 
			// Longer names go first, so a name is never replaced inside a longer one it prefixes.
			for(EntityParamBean tempEntity:longestNamesFirst(entityParams))
			{	
				// Step 1 has already bound the numeric placeholders it rewrote, so the containment
				// check below skips them.
				entityParamBean = tempEntity;
				bindParamString=":"+entityParamBean.getParamName();

				if(insertStmt.toUpperCase().indexOf(bindParamString.toUpperCase())!=-1)
				{
					bindParamType=entityParamBean.getParamDataType();
					bindParamFormat=entityParamBean.getParamFormat();
					bindParamValue=entityParamBean.getParamValue();

					if("T".equals(bindParamType))
					{
						// Date literal path: the value is non-blank and the format is null, blank
						// or "MMDDYYYY" in any case.
						if(bindParamValue!=null && (bindParamValue.trim().length()>0) && (bindParamFormat==null || ("".equals(bindParamFormat.trim())) || ("MMDDYYYY".equalsIgnoreCase(bindParamFormat))))
						{
							dateFormat=null;
							// A hyphen selects dd-MMM-yyyy, otherwise dd/MMM/yyyy. A value that
							// fits neither makes parse throw ParseException out of bindParams, and
							// month names follow the default locale.
							if(bindParamValue.indexOf("-")!=-1)
							{
								dateFormat= new SimpleDateFormat("dd-MMM-yyyy");
							}
							else
							{
								dateFormat= new SimpleDateFormat("dd/MMM/yyyy");
							}

							// SimpleDateFormat is lenient by default, so an out-of-range day rolls
							// over into the next month instead of failing.
							Date dateValue = dateFormat.parse(bindParamValue);                          

							// Build the date as a YYYY-MM-DD literal
							Calendar cal = Calendar.getInstance();
							cal.setTime(dateValue);
							int month      = cal.get(Calendar.MONTH) + 1;

							// Builds a zero-padded YYYY-MM-DD string, so "05-Mar-2013" becomes
							// 2013-03-05; the year gets a pad only when below 10.
							String newDate = (cal.get(Calendar.YEAR)<10?("0"+cal.get(Calendar.YEAR)):(""+cal.get(Calendar.YEAR)))
									+  "-"  + (month<10?("0"+month):(""+month)) + "-" + 
									(cal.get(Calendar.DAY_OF_MONTH)<10?("0"+cal.get(Calendar.DAY_OF_MONTH)):(""+cal.get(Calendar.DAY_OF_MONTH)));

							// The literal is single-quoted, so the SQL gets '2013-03-05'.
							insertStmt=StringUtil.replaceAllIgnoreCase(insertStmt, bindParamString, "'"+newDate+"'");
						}
						else
						{
							// Timestamps with another format, or with a blank or null value, are
							// quoted as given after passing through
							// StringUtil.handleNullStringForDB.
							insertStmt=StringUtil.replaceAllIgnoreCase(insertStmt, bindParamString, "'"+StringUtil.handleNullStringForDB(bindParamValue)+"'");	
						}
					} 
					else
					{
						if("VARCHAR".equalsIgnoreCase(bindParamType) ||"VARCHAR2".equalsIgnoreCase(bindParamType) )
						{
							insertStmt=StringUtil.replaceAllIgnoreCase(insertStmt, bindParamString, "'"+StringUtil.handleNullStringForDB(bindParamValue)+"'");	
						}
						else
						{
							insertStmt=StringUtil.replaceAllIgnoreCase(insertStmt, bindParamString, bindParamValue);	
						}
					}
				}
			}
		}

		// Convert Oracle Specific SQL Statement into DB2 Specific SQL Statement.
		insertStmt=makeDBSpecificChanges(insertStmt);

		logger.info("Generate Candidate Insert statment from ArchiveUtilsForDb2 : after all changes insertStmt            = " + insertStmt);
		return insertStmt;
	}


	@Override
	public String makeDBSpecificChanges(String insertStmt) {

		// Joins spaced comparison operators so the TO_DATE patterns, which expect contiguous
		// operators, can match.
		insertStmt=StringUtil.replaceAll(insertStmt.toString(), "< =", "<=");
		insertStmt=StringUtil.replaceAll(insertStmt.toString(), "> =", ">=");
		logger.debug("Generate Candidate Insert statment from ArchiveUtilsForDb2 : after < = replace  insertStmt           = " + insertStmt);

		// Runs before removeCoalesceWithNull and removeToDate, so NVL calls are handled by their
		// COALESCE patterns.
		insertStmt=SQLTextUtil.replaceAllIgnoreCase(insertStmt, "NVL", "COALESCE");
		logger.debug("Generate Candidate Insert statment from ArchiveUtilsForDb2 : after NVL replace  insertStmt           = " + insertStmt);

		insertStmt = replaceSysdate(insertStmt);
		logger.debug("Generate Candidate Insert statment from ArchiveUtilsForDb2 : after replaceSysdate  insertStmt        = " + insertStmt);

		insertStmt = replaceDecode(insertStmt);
		logger.debug("Generate Candidate Insert statment from ArchiveUtilsForDb2 : after replaceDecode insertStmt          = " + insertStmt);

		insertStmt = removeToDate(insertStmt);
		logger.debug("Generate Candidate Insert statment from ArchiveUtilsForDb2 : after removeToDate insertStmt           = " + insertStmt);
		
		insertStmt = removeCoalesceWithNull(insertStmt);
		logger.debug("Generate Candidate Insert statment from ArchiveUtilsForDb2 : after removeCoalesceWithNull insertStmt = " + insertStmt);

		insertStmt = updateCASTFuntion(insertStmt);
		logger.debug("Generate Candidate Insert statment from ArchiveUtilsForDb2 : after updateCASTFuntion insertStmt      = " + insertStmt);
		
		// Runs last because removeToDate's nested pattern needs the literal TO_CHAR inside
		// TO_DATE; converting TO_CHAR first would leave those calls unmatched.
		insertStmt = replaceToCharWithChar(insertStmt);
		logger.debug("Generate Candidate Insert statment from ArchiveUtilsForDb2 : after replaceToCharWithChar insertStmt      = " + insertStmt);
		
		return insertStmt;
	}
	
	
	// To Replace Oracle Function TO_CHAR with DB2 Function 
	// 'TO_CHAR(PARAM1) to 'LTRIM(RTRIM(CHAR(PARAM1)))'
	private String replaceToCharWithChar(String stmt) 
	{
		// Matches single-argument TO_CHAR only: an identifier with dots, or a quoted text up to
		// ')'. TO_CHAR(A.AMT) becomes LTRIM(RTRIM(CHAR(A.AMT))), while TO_CHAR(x,'fmt') does not
		// match.
		String regex1 = "TO_CHAR\\s*\\(\\s*([\\w\\._]*|'[^\\)]*)\\s*\\)";// "TO_CHAR(PARAM1)";
		Pattern test2 = Pattern.compile(regex1,Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher m2 = test2.matcher(stmt);
			
		// The replacement no longer contains TO_CHAR, so each pass removes one match and the loop
		// ends.
		while (m2.find()) {
			stmt=m2.replaceFirst(Matcher.quoteReplacement("LTRIM(RTRIM(CHAR("+m2.group(1)+")))"));
			m2 = test2.matcher(stmt);
		}

		return stmt;
	}

	// Remove COALESCE Function with NULL Value 
	//    1. 'COALESCE(,TMP.COL)' to 'TMP.COL'
	//    2. 'COALESCE(NULL,TMP.COL)' to 'TMP.COL'
	//    3. "COALESCE(DATE(''),TMP.COL)" to 'TMP.COL'

	private String removeCoalesceWithNull(String stmt){
		Matcher m=null;
		// The first argument is NULL, '', DATE('') or empty, and group 4 takes the text up to the
		// first ')'. COALESCE(NULL,TMP.COL) becomes TMP.COL.
		String regex= "(COALESCE\\s*\\(\\s*(NULL|''|DATE\\(''\\)|))(\\s*,\\s*)([^)]*)(\\))";
		Pattern pattern =  Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		m=pattern.matcher(stmt);
		while(m.find()){
			stmt=m.replaceFirst(Matcher.quoteReplacement(m.group(4)));
			m=pattern.matcher(stmt);
		}
		return stmt;
	}

	// Replaces the empty string in CAST('' AS ...) with NULL
	private String updateCASTFuntion(String stmt){
		// Matches CAST('' AS type) and captures the quoted empty string as group 2.
		String regex1 = "(CAST\\s*\\(\\s*(''))(\\s*AS\\s*)([^)]*)(\\))";
		Pattern test2 = Pattern.compile(regex1,Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher m2 = test2.matcher(stmt);

		while (m2.find()) {
			if(m2.groupCount()>2) {
				// Splices NULL over group 2 by offset, so CAST('' AS DATE) becomes CAST(NULL AS
				// DATE); the loop ends once no '' remains.
				StringBuffer buf = new StringBuffer(stmt.substring(0,m2.start(2)));
				buf.append("NULL");
				buf.append(stmt.substring(m2.end(2)));
				stmt = buf.toString();
			}

			m2 = test2.matcher(stmt);
		}
		return stmt;
	}


	// To replace sysdate with current date
	private String replaceSysdate(String stmt){
		String regex1="sysdate";
		// Swaps sysdate for DB2's CURRENT DATE special register through
		// SQLTextUtil.replaceIdentifier.
		return SQLTextUtil.replaceIdentifier(stmt, regex1, "current date", true, true);
	}

	//To replace Oracle TO_DATE with DB2 DATE
	//Exam 1:
	//1. 'TO_DATE(A.DTTM_STAMP,'DD-MON-YYYY')<= TO_DATE('2005-07-27','DD-MON-YYYY')'
	//2. 'TO_DATE(  TO_CHAR(B.DT_START,'DD-MON-YYYY'))<= TO_DATE('2005-07-27','DD-MON-YYYY')'
	//Rule:- TO_DATE(<ParamValue>, <Format>) is converted to DATE(<ParamValue>),
	//removing the format string.
	private String removeToDate(String q){

		// Handles TO_DATE(TO_CHAR(col,'fmt')) first, so the two-argument pass below does not take
		// the inner TO_CHAR call as its value. " TO_DATE( TO_CHAR(A.DTTM_STAMP,'DD-MON-YYYY'))"
		// becomes " DATE(A.DTTM_STAMP) ".
		String regex2="TO_DATE\\s*\\(\\s*TO_CHAR\\s*\\(([^,]*)\\s*,\\s*('[^\\)]*\\)\\))";  //exam 1
		Pattern test2=Pattern.compile(regex2,Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher m2=test2.matcher(q);
		while (m2.find()) {
			q=m2.replaceFirst(Matcher.quoteReplacement(" DATE("+m2.group(1)+") "));
			m2=test2.matcher(q);
		}
		logger.debug(" Afer 2 change : "+q);

		// Two-argument TO_DATE(value,'fmt') drops the format: TO_DATE ('2013-07-25','DD-MON-YYYY')
		// becomes DATE('2013-07-25'), and an empty '' value becomes CAST(null AS DATE).
		String regex1 = "TO_DATE\\s*\\(\\s*([^,]*)(\\s*,\\s*)('[^\\)]*)\\)";//exam 2

		Pattern test1=Pattern.compile(regex1,Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher m1=test1.matcher(q);
		while (m1.find()) {
			if("''".equals(m1.group(1))) {
				q=m1.replaceFirst(" CAST(null AS DATE) ");
			} else {
				q=m1.replaceFirst(Matcher.quoteReplacement("DATE("+m1.group(1)+")"));
			}
			m1=test1.matcher(q);
		}
		logger.debug(" Afer 3 change : "+q);
		// Single-argument to_date('literal') becomes date('literal'), and the empty literal again
		// becomes a null DATE cast.
		String regex5 = "to_date\\s*\\(\\s*('[^']*')\\s*\\)";
		Pattern test5=Pattern.compile(regex5,Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher m5=test5.matcher(q);
		while (m5.find()) {
			if("''".equals(m5.group(1))) {
				q=m5.replaceFirst(" CAST(null AS DATE) ");
			} else {
				q=m5.replaceFirst(Matcher.quoteReplacement(" date("+m5.group(1)+") "));
			}
			m5=test5.matcher(q);
		}
		logger.debug(" Afer 6 change : "+q);

		// Comparisons of a column with a DATE('literal') are turned into
		// comparisons of the column's ISO char form with the literal.
		// Exam-3 and Exam - 4 
		
		String regex3  = "(DATE\\s*\\()*\\s*([\\w_\\.]+)\\)*\\s*(([<>!])*=*)\\s*DATE\\s*\\(\\s*('([^']*)')\\s*\\)";  //exam 3

		Pattern test3=Pattern.compile(regex3,Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher m3=test3.matcher(q);
		while (m3.find()) {
			q=m3.replaceFirst(Matcher.quoteReplacement( " char(date("+m3.group(2)+"), ISO)" + m3.group(3) + m3.group(5) + " "));
			m3=test3.matcher(q);
		}
		logger.debug(" Afer 4 change : "+q);

		// The same comparison against COALESCE(DATE('literal'), fallback) keeps only the literal,
		// dropping the fallback. EMP.TERMINATION_DT <=
		// COALESCE(DATE('2013-07-25'),EMP.TERMINATION_DT) becomes char(date(EMP.TERMINATION_DT),
		// ISO)<='2013-07-25'.
		String regex4  = "(DATE\\s*\\()*\\s*([\\w_\\.]*)\\)*\\s*(([<>!])*=*)\\s*COALESCE\\s*\\(\\s*DATE\\s*\\(\\s*('[\\w-]+')\\s*\\)\\s*(,\\s*([^\\)]*)\\))?\\s*\\)*"; //  exam 4 

		Pattern test4=Pattern.compile(regex4,Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher m4=test4.matcher(q);
		while (m4.find()) {
			q=m4.replaceFirst( " char(date("+m4.group(2)+"), ISO)" + m4.group(3) + m4.group(5) + " ");
			m4=test4.matcher(q);
		}
		logger.debug(" Afer 5 change : "+q);
		return q;
	}



	//	To replace DECODE Function with CASE WHEN Clause
	String replaceDecode(String q){
		String regex0 = "(DECODE\\([^\\)]*\\))";
		Pattern test0=Pattern.compile(regex0,Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher m0=test0.matcher(q);
		// Marks that CASE has already been emitted for the current DECODE, so the later pairs emit
		// only WHEN; it is reset after each call.
		int flag=0;
		while (m0.find()) {

			String q1="";
			String regex1 = "DECODE\\((([^,]*),([^,\\)]*),([^,]*)(,|\\)))";
			String q2=m0.group(0);
			Pattern test=Pattern.compile(regex1,Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
			Matcher m=test.matcher(q2);
			while (m.find()) {
				if(flag==0){
					// DECODE(A,1,'X',2,'Y','Z') yields " CASE WHEN A = 1 THEN 'X' WHEN A = 2 THEN
					// 'Y'", and q2 ends as "DECODE(A,'Z')".
					q1=q1+" CASE WHEN "+m.group(2) +" = "+m.group(3)+" THEN "+m.group(4);
					flag=1;
				}
				else
					q1=q1+" WHEN "+m.group(2) +" = "+m.group(3)+" THEN "+m.group(4);
				q2=q2.replace(m.group(1),m.group(2)+",");
				m=test.matcher(q2);
			}


			// A single leftover argument becomes ELSE, 'Z' in the example. DECODE(A,1,'X') leaves
			// "DECODE(A," and gets no ELSE.
			String regex2="DECODE\\(([^,]*,)([^\\)]*)\\)";
			Pattern test1=Pattern.compile(regex2);
			Matcher m1=test1.matcher(q2);
			if(m1.find()){
				q1=q1+" ELSE  "+m1.group(2);
			}
			q1=q1+" END ";
			flag=0;
			// String.replace rewrites every identical copy of this DECODE text at once.
			q=q.replace(m0.group(0), q1);

		}
		return q;
	}



	// Gets the latest RETURN_DATE of the lov query that is not after
	// the current date shifted by the given number of months.
	// returns - date string in format dd-MMM-yyyy i.e 01-Jan-2000, or null if there is none
	@Override
	public String getTheNewestArchivableDate(int entityId,LovBean bean,int months, int targetRepId, int refRepId, String operatorDesc) throws Exception{
		LovDAO lovDao = (LovDAO) AMBeanFactory.get("lovDAO");
		// The LOV SQL is generated into the bean first, and its ":PARAMS.PARAM" placeholders are
		// then filled from the bean's LOV parameters.
		lovDao.generateLovSQLForTimestamp(bean, targetRepId);
		if((bean.getLovParams()!=null)&&(bean.getLovParams().size()!=0)){
			List<Object> lovParams=bean.getLovParams();
			bean.setLovSQL(StringUtil.replaceSequence(bean.getLovSQL(), ":PARAMS.PARAM", lovParams, true));	
		}
		String username = null;
		DataRepositoryDAO repDAO = (DataRepositoryDAO)AMBeanFactory.get("dataRepositoryDAO");
		// A positive refRepId selects the reference repository for both the username lookup and
		// the connection; otherwise the target repository is used.
		if(refRepId > 0)
			username = repDAO.getRepositoryAttributeValue("APPS_USERNAME", refRepId).getAttributeValue();
		else
			username = repDAO.getRepositoryAttributeValue("APPS_USERNAME", targetRepId).getAttributeValue();
		// With a username, the AM., SYSADM. and SIEBEL. prefixes point at that schema; without one
		// they are removed.
		if(username != null) {
			bean.setLovSQL(replaceSchemaPrefix(bean.getLovSQL(), "AM.", username+"."));
			bean.setLovSQL(replaceSchemaPrefix(bean.getLovSQL(), "SYSADM.", username+"."));
			bean.setLovSQL(replaceSchemaPrefix(bean.getLovSQL(), "SIEBEL.", username+"."));
		} else {
			bean.setLovSQL(replaceSchemaPrefix(bean.getLovSQL(), "SYSADM.", ""));
			bean.setLovSQL(replaceSchemaPrefix(bean.getLovSQL(), "SIEBEL.", ""));
			bean.setLovSQL(replaceSchemaPrefix(bean.getLovSQL(), "AM.", ""));
		}

		JdbcTemplate appsJdbcTemplate=null;
		String lstrResult="";
		String sql="";
		String lovQuery=bean.getLovSQL();
		
		logger.debug("getTheNewestArchivableDate before  removeToChar lovQuery = " + lovQuery);
		// The MAX covers only RETURN_DATE values not after the bound cutoff, and it returns as ISO
		// text.
		sql="SELECT  CHAR(MAX(DATE(RETURN_DATE)),ISO)  FROM ("+ lovQuery +") TBL WHERE DATE(RETURN_DATE) <= ?  ";
		
		logger.debug("getTheNewestArchivableDate  sql = " + sql);
				
		// "Older than" negates months, so 6 becomes -6 and the cutoff lies six months before the
		// current date.
		if(operatorDesc!=null && "Older than".equalsIgnoreCase(operatorDesc)) {
			months = months * -1;
		}
		Timestamp time=DateUtil.getCurrentDate();
		Calendar  cal =Calendar.getInstance();
		cal.setTime(time);
		cal.add(Calendar.MONTH, months);
		time = new Timestamp( cal.getTimeInMillis());
		java.sql.Date date = new java.sql.Date(time.getTime());
		try {
			if(refRepId > 0)
				appsJdbcTemplate=JdbcTemplateFactory.getJdbcTemplateForApps(refRepId);
			else
				appsJdbcTemplate=JdbcTemplateFactory.getJdbcTemplateForApps(targetRepId);

			// MAX over no rows yields NULL, so lstrResult is null and is returned as null.
			lstrResult=appsJdbcTemplate.queryForObject(sql,new Object[] {date},String.class);

			logger.debug("getTheNewestArchivableDate lstrResult(ISO) = " + lstrResult);
			
			if(lstrResult!=null) {
				// Turns the ISO result into dd-MMM-yyyy, as the callers of this method receive it.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date dateValue = simpleDateFormat.parse(lstrResult);
				lstrResult=DateUtil.getFormattedDate("dd-MMM-yyyy", dateValue);
			}
			
			logger.debug("getTheNewestArchivableDate lstrResult (DD-MON-YYYY) = " + lstrResult);
		}finally
		{
			// Runs on success and on failure, so the apps template is always handed back to the
			// factory.
			JdbcTemplateFactory.closeJdbcTemplate(appsJdbcTemplate);
		}
		return lstrResult;
	}

	/**
	 * Prints the removeToDate output for twelve sample statements; none of them goes through
	 * bindParams or the other rewrites.
	 */
	public static void main(String[] args) {
		ArchiveUtilsForDb2DAOImpl sr = new ArchiveUtilsForDb2DAOImpl();
		String q1 =" TO_DATE( TO_CHAR(A.DTTM_STAMP,'DD-MON-YYYY'))<= TO_DATE('2005-07-27','DD-MON-YYYY') ";
		System.out.println("q1 before : "+q1);
		q1 = sr.removeToDate(q1);
		System.out.println("q1 after  : "+q1);
		
		String q2 =" A.PYMNT_DT = TO_DATE ('2013-07-25','DD-MON-YYYY') ";
		System.out.println("q2 before : "+q2);
		q2 = sr.removeToDate(q2);
		System.out.println("q2 after  : "+q2);
		
		String q3 =" TO_DATE(A.DT_TIMESTAMP ,'dd/mm/yy') = TO_DATE(B.DT_TIMESTAMP,'dd/mm/yy') ";
		System.out.println("q3 before : "+q3);
		q3 = sr.removeToDate(q3);
		System.out.println("q3 after  : "+q3);
		
		String q4 =" TO_DATE(TO_CHAR(C.DT_TIMESTAMP,'DD-MON-YYYY')) = TO_DATE(TO_CHAR(D.DT_TIMESTAMP,'DD-MON-YYYY')) ";
		System.out.println("q4 before : "+q4);
		q4 = sr.removeToDate(q4);
		System.out.println("q4 after  : "+q4);
		
		String q5 =" TO_DATE( TO_CHAR(A.DTTM_STAMP,'DD-MON-YYYY'))<= '2005-07-27' ";
		System.out.println("q5 before : "+q5);
		q5 = sr.removeToDate(q5);
		System.out.println("q5 after  : "+q5);
		
		String q6 =" EMP.TERMINATION_DT <= COALESCE(TO_DATE('2013-07-25','DD-MON-YYYY'),EMP.TERMINATION_DT) ";
		System.out.println("q6 before : "+q6);
		q6 = sr.removeToDate(q6);
		System.out.println("q6 after  : "+q6);
		
		String q7 =" EMP.TERMINATION_DT <= COALESCE('2013-07-25',EMP.TERMINATION_DT) ";
		System.out.println("q7 before : "+q7);
		q7 = sr.removeToDate(q7);
		System.out.println("q7 after  : "+q7);
		
		
		String q8 =" to_date('2013-07-25') ";
		System.out.println("q8 before : "+q8);
		q8 = sr.removeToDate(q8);
		System.out.println("q8 after  : "+q8);
		
		String q9 =" TO_DATE( TO_CHAR(EMP.TERMINATION_DT,'DD-MON-YYYY')) <= COALESCE('2013-07-25',TO_DATE( TO_CHAR(EMP.TERMINATION_DT,'DD-MON-YYYY'))) ";
		System.out.println("q9 before : "+q9);
		q9 = sr.removeToDate(q9);
		System.out.println("q9 after  : "+q9);
		
		String q10 = " TO_DATE( TO_CHAR(EMP.TERMINATION_DT,'DD-MON-YYYY')) <= COALESCE(TO_DATE('2013-07-25','DD-MON-YYYY'),TO_DATE( TO_CHAR(EMP.TERMINATION_DT,'DD-MON-YYYY'))) ";
		System.out.println("q10 before : "+q10);
		q10 = sr.removeToDate(q10);
		System.out.println("q10 after  : "+q10);
		
		String q11 = " A.PYMNT_DT = TO_DATE ('','DD-MON-YYYY') ";
		System.out.println("q11 before : "+q11);
		q11 = sr.removeToDate(q11);
		System.out.println("q11 after  : "+q11);
		
		String q12 = " , TO_DATE ('','DD-MON-YYYY') ";
		System.out.println("q12 before : "+q12);
		q12 = sr.removeToDate(q12);
		System.out.println("q12 after  : "+q12);
		
	}

}
