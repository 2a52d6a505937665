package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.domain.impl.EntityParamBean;
import com.vallaza.archive.domain.impl.EntityStepBean;
import com.vallaza.domain.impl.DefinitionBean;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract class for an Entity Step that is executing on an Entity.
 */
public abstract class EntityStepDAOImpl extends AbstractArchiveEngineDAOImpl implements InformiaArchiveConstants
{
	/**
	 * List of regex that will be used to replace the dop.
	 * Each regex represents parallel dop matching patterns.
	 */
	private static final String[] DOP_REGEX = {"parallel(_index)*\\s*\\(\\s*\\w+\\s*,\\s*[\\d#]+[\\s*\\,\\s*)\\s*]*"
		,"cardinality*\\s*\\(\\s*\\w+\\s*,\\s*[\\d#]+[\\s*\\,\\s*)\\s*]*"};
	
	/**
	 * <p>Replaces all the parallel and cardinality moniker (#) in parallel and cardinality hints with the supplied
	 * degree of parallelism.</p>
	 * <p>For example substitutes <tt>parallel(t, #)</tt> with <tt>parallel(t,5)</tt> given "5" as dop</p>
	 *  
	 * @param stmt the original sql statement containing hint(s)
	 * @param dop the degree of parallelism
	 * @return the hints modified with the degree of parallelism
	 */
	protected String replaceDop(String stmt, String dop)
	{
		// Both patterns run in order, each over the previous output, so parallel and cardinality
		// hints in one statement are all substituted.
		for (String regex : DOP_REGEX) {
			stmt = replaceDop(stmt, dop, regex);
		}
		return stmt;
	}
	
	/**
	 * <p>Replaces all the parallel and cardinality moniker (#) in parallel and cardinality hints with the supplied
	 * degree of parallelism.</p>
	 * <p>For example substitutes <tt>parallel(t, #)</tt> with <tt>parallel(t,5)</tt> given 5 as dop</p>
	 *  
	 * @param stmt the original sql statement containing hint(s)
	 * @param dop the degree of parallelism
	 * @return the hints modified with the degree of parallelism
	 */
	protected String replaceDop(String stmt, int dop)
	{
			return replaceDop(stmt, ""+dop);
	}
	
	/**
	 * Replaces all matching dop in <code>String</code> <code>stmt</code>.
	 * <p>Note: A parallel DOP will look like parallel(table_level, n) while Cardinality 
	 *          is of form cardinality (table_level, n).</p>
	 *
	 * @param stmt any dop that matches the supplied regex expression in <code>String</code> <code>stmt</code> will be replaced by <code>dop</code> 
	 * @param dop dop to be replaced with.
	 * @param regex the regex expression that the matched dop in <code>String stmt</code> should match.
	 * @return modified <code>String stmt</code> with any matching regex dop replaced with supplied <code>dop</code>
	 */
	private String replaceDop(String stmt, String dop, String regex )
	{
		// Case-insensitive, so PARALLEL(t,#) and Parallel_Index(t,#) match as well.
		Pattern pattern = Pattern.compile(regex,Pattern.CASE_INSENSITIVE|Pattern.MULTILINE );
		Matcher matcher = pattern.matcher(stmt);				// Prepare the SQL stmt
		StringBuffer sb = new StringBuffer();
		String sb1 = stmt ;
			while (matcher.find()) 
			{
				// Only '#' inside a matched hint is replaced, e.g. "parallel(t, #)" with dop "5"
				// becomes "parallel(t, 5)"; a '#' elsewhere in the statement is kept.
				sb1 = matcher.group().toString();
				sb1 = sb1.replace("#", dop);
				// appendReplacement gives '$' and '\' special meaning, so neither the dop nor the
				// matched hint may contain them.
				matcher.appendReplacement(sb,sb1.toString());
			}
		// Copies the text after the last match; with no match the statement comes back unchanged.
		matcher.appendTail(sb);
		return sb.toString();
	}
	/**
	 * <p>Determines if the supplied <code>stmt</code> contains parallel or cardinality
	 * hint including the degree of parallelism moniker (#).</p>
	 * @param stmt the sql statement that should be examined for hints
	 * @return true if the statement contains a hint, false otherwise
	 */
	public static boolean containsDopParam(String stmt)
	{
		boolean matchesFound=false;
		// Stops at the first pattern that matches. The patterns also accept digits, so
		// "parallel(t, 4)" counts as a match even without '#'.
		for (String regex : DOP_REGEX) {
			matchesFound = containsDopParam(stmt,regex);
			if(matchesFound)
				break;
		}
		return matchesFound;
	}

	/**
	 * <p>Determines if the supplied <code>stmt</code> contains a match for the given hint regex.</p>
	 * @param stmt the sql statement that should be examined for hints
	 * @param regex the hint pattern to look for
	 * @return true if the statement contains a hint, false otherwise
	 */
	private static boolean containsDopParam(String stmt, String regex)
	{
		int matchesFound = 0;
		Pattern pattern = Pattern.compile(regex,Pattern.CASE_INSENSITIVE|Pattern.MULTILINE );
		Matcher matcher = pattern.matcher(stmt);				// Prepare the SQL stmt
			while (matcher.find()) 
			{
				matchesFound++;
			}
		if (matchesFound > 0 )
			return true;
		else
			return false;
	}
	
	/**
	 * Executes the given step of an entity for a job step.
	 * 
	 * @param jobId the job being run
	 * @param jobStepId the job step being run
	 * @param definitionBean the definition the job runs for
	 * @param entityStepBean the step metadata required for execution of the step
	 * @param entityParams collection of parameters passed in by the user for the steps that support parameters 
	 */
	abstract public void executeStep(int jobId, int jobStepId,DefinitionBean definitionBean, EntityStepBean entityStepBean, List<EntityParamBean> entityParams) throws Exception;
}
