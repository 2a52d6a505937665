/*
 * Reads and writes archive roles through named statements on an AMJdbcTemplate, targeting
 * homePlatformId. The role list turns database date strings into day-abbreviated month-year text
 * for display. The single-role read returns the raw strings unchanged. Add and update take
 * dash-separated day-month-year strings from a RolesBean, parse them to java.sql.Date and bind
 * them. When no end date is given, they bind an explicitly typed null. Help pages come from the
 * shared "menuDAO" bean.
 */
package com.vallaza.archive.dao.impl;

import com.vallaza.archive.constants.InformiaArchiveConstants;
import com.vallaza.archive.dao.ArchiveWebRolesDAO;
import com.vallaza.archive.domain.impl.RolesBean;
import com.vallaza.dao.MenuDAO;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.jdbc.AMJdbcTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.springframework.jdbc.core.RowMapper;

public class ArchiveWebRolesDAOImpl implements ArchiveWebRolesDAO, InformiaArchiveConstants
{

	private AMJdbcTemplate  amJdbcTemplate;
	/**
	 * Defaults to 1 and is passed with every statement.
	 */
	private int homePlatformId = 1;

	/**
	 * Sets the amJdbcTemplate
	 */
	public void setAmJdbcTemplate(AMJdbcTemplate amJdbcTemplate)
	{
		this.amJdbcTemplate = amJdbcTemplate;
	}

	/**
	 * @return Returns the amJdbcTemplate
	 */
	public AMJdbcTemplate getAmJdbcTemplate()
	{
		return amJdbcTemplate;
	}

	/**
	 * Sets the value of the PlatformID
	 */
	public void setHomePlatformId(int platformId)
	{
		this.homePlatformId = platformId;
	}

	/**
	 * @return Returns the platformId
	 */
	public int getHomePlatformId()
	{
		return homePlatformId;
	}

	public List<RolesBean> getAllRoles()
	{
		List<RolesBean> rolesList = new ArrayList<>();
		// The fixed parameter "C" filters the roles; addRole writes the same value as the role
		// type.
		rolesList = (ArrayList<RolesBean>) amJdbcTemplate.query( "ARCHIVE#ROLES#SELECT", homePlatformId, new Object[] { "C" }, new RowMapper()
				{
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException
					{
						RolesBean rolesBean = new RolesBean();
						rolesBean.setRoleId(rs.getInt("ROLE_ID"));
						rolesBean.setRoleName(rs.getString("ROLE_NAME"));
						rolesBean.setRoleDescription(rs.getString("ROLE_DESCRIPTION"));
						rolesBean.setRoleType(rs.getString("ROLE_TYPE"));
						String sartDate = rs.getString("START_DATE_ACTIVE");
						if ( sartDate != null )
						{
							// Only the first whitespace-separated token is kept, which is the date
							// part before any time portion. A blank string makes nextToken throw
							// before the try, and that ends the whole query.
							StringTokenizer Tok = new StringTokenizer(sartDate);
							String sartDt = Tok.nextToken();
							String strTmp = sartDt;
							try
							{
								// The token is parsed as year-month-day and reformatted as day,
								// abbreviated month name, year.
								Date dtTmp = new SimpleDateFormat("yyyy-MM-dd").parse(strTmp);
								String strOutDt = new SimpleDateFormat("dd-MMM-yyyy").format(dtTmp);
								rolesBean.setStartDateActive(strOutDt);
							}
							catch ( Exception e )
							{
								// On a parse failure the start date stays unset, and the row is
								// still returned.
								e.printStackTrace();
							}
						}
						else
						{
							// Reached only when the column is null, so the bean gets null.
							rolesBean.setStartDateActive(rs.getString("START_DATE_ACTIVE"));
						}
						String endDate = rs.getString("END_DATE_ACTIVE");
						if ( endDate != null )
						{
							StringTokenizer Tok1 = new StringTokenizer(endDate);
							String endDt = Tok1.nextToken();
							try
							{
								Date dtTmp = new SimpleDateFormat("yyyy-MM-dd").parse(endDt);
								String endOutDt = new SimpleDateFormat("dd-MMM-yyyy").format(dtTmp);
								rolesBean.setEndDateActive(endOutDt);
							}
							catch ( Exception e )
							{
								e.printStackTrace();
							}
						}
						else
						{
							// Reached only when the column is null, so the bean gets null.
							rolesBean.setEndDateActive(rs.getString("END_DATE_ACTIVE"));
						}

						return rolesBean;
					}
				} );
		return rolesList;
	}

	public String getSystemDate()
	{
		// The statement takes no parameters. The result uses a numeric month (dd-MM-yyyy), unlike
		// the abbreviated month used elsewhere in this class.
		String st = (String) amJdbcTemplate.queryForObject( "ARCHIVE#GET_SYSDATE#SELECT", homePlatformId, new RowMapper()
				{
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException
					{
						String str = new String();
						str = rs.getString("SYSTEMDATE");
						StringTokenizer Tok1 = new StringTokenizer(str);
						String sysdate1 = Tok1.nextToken();
						String strOutDt = "";
						try
						{
							Date dtTmp = new SimpleDateFormat("yyyy-MM-dd").parse(sysdate1);
							strOutDt = new SimpleDateFormat("dd-MM-yyyy").format(dtTmp);

						}
						catch ( Exception e )
						{
							e.printStackTrace();
						}
						// The result is an empty string if the value could not be parsed.
						return strOutDt;
					}
				} );
		return st;
	}

	public void addRole(RolesBean rolesBeanobj)
	{
		// The name is trimmed here, but updateRole stores it untrimmed.
		String roleName = rolesBeanobj.getRoleName().trim();
		String roleDesc = rolesBeanobj.getRoleDescription();
		String validFrom = rolesBeanobj.getStartDateActive();
		String validUntil = rolesBeanobj.getEndDateActive();
		// Dashes become slashes to match the "dd/MMM/yyyy" parser. Both dates must be non-null,
		// and an empty end date means no end date.
		String vf = validFrom.replace( '-', '/' );
		String vu = validUntil.replace( '-', '/' );
		try
		{
			SimpleDateFormat ts = new SimpleDateFormat( "dd/MMM/yyyy" );
			// Converted to java.sql.Date so JDBC binds a date value.
			java.util.Date validStartDate = new java.sql.Date( ts.parse( vf ).getTime() );
			if ( validUntil.length() != 0 )
			{
				java.util.Date validEndDate = new java.sql.Date( ts.parse( vu ).getTime() );
				amJdbcTemplate.update( "ARCHIVE#ROLE#INSERT", homePlatformId, new Object[] { roleName, roleDesc, "C", validStartDate, validEndDate } );
			}
			else
			{
				validUntil = null;
				// Explicit SQL types let the null end date be bound as a TIMESTAMP null.
				int[] argTypes = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP };
				amJdbcTemplate.update( "ARCHIVE#ROLE#INSERT", homePlatformId, new Object[] { roleName, roleDesc, "C", validStartDate, validUntil }, argTypes );
			}
		}
		catch ( Exception e )
		{
			// Parse and database failures are printed and rethrown unchecked, so the caller can
			// tell the role was not saved.
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	public boolean isRoleExisting(String roleName)
	{
		// The name is bound exactly as given, with no trimming or upper-casing. Any positive count
		// returns true.
		int countOfRowsWithSimilarRoleName = amJdbcTemplate.queryForInt( "ARCHIVE#ROLES#SELECTCOUNT", homePlatformId, new Object[] { roleName } );
		if ( countOfRowsWithSimilarRoleName > 0 )
			return true;
		else
			return false;
	}

	public void updateRole(RolesBean rolesBeanobj) throws Exception
	{
		int roleId = rolesBeanobj.getRoleId();
		// Not trimmed, unlike addRole.
		String roleName = rolesBeanobj.getRoleName();
		String roleDesc = rolesBeanobj.getRoleDescription();
		String validFrom = rolesBeanobj.getStartDateActive();
		String validUntil = rolesBeanobj.getEndDateActive();
		String vf = validFrom.replace( '-', '/' );
		String vu = validUntil.replace( '-', '/' );
		try
		{
			SimpleDateFormat ts = new SimpleDateFormat( "dd/MMM/yyyy" );
			java.util.Date validStartDate = new java.sql.Date( ts.parse( vf ).getTime() );
			if ( validUntil.length() != 0 )
			{
				java.util.Date validEndDate = new java.sql.Date( ts.parse( vu ).getTime() );
				// The INSERTROW statement is used for the update, with the role id bound last.
				amJdbcTemplate.update( "ARCHIVE#ROLE#INSERTROW", homePlatformId, new Object[] { roleName, roleDesc, validStartDate, validEndDate, new Integer( roleId ) } );
			}
			else
			{
				validUntil = null;
				int[] argTypes = { Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.INTEGER };
				// As in addRole, the typed argument list lets the end date be bound as a null
				// TIMESTAMP.
				amJdbcTemplate.update( "ARCHIVE#ROLE#INSERTROW", homePlatformId, new Object[] { roleName, roleDesc, validStartDate, validUntil, new Integer( roleId ) }, argTypes );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			// The original checked exception is rethrown unchanged, which is why the method
			// declares throws Exception.
			throw e;
		}
	}

	public String getHelpRecord(String windowName)
	{
		String helpPage = null;
		MenuDAO menuDAO;
		try
		{
			// Looks up "menuDAO" on every call and wraps any failure in a RuntimeException.
			menuDAO = (MenuDAO) AMBeanFactory.get("menuDAO");
			helpPage = menuDAO.getHelpRecord(windowName);
		}
		catch ( Exception e )
		{
			throw new RuntimeException(e);
		}

		return helpPage;
	}

	public RolesBean getRoleDetails( int roleId ) throws Exception
	{
		RolesBean rolesBean;
		Object args[] = { new Integer( roleId ) };
		// Expects exactly one row for the id. The date columns are returned as raw strings, with
		// none of the reformatting done by getAllRoles.
		rolesBean = (RolesBean) amJdbcTemplate.queryForObject( "ARCHIVE#ROLE#SELECTROW", homePlatformId, args, new RowMapper()
				{
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException
					{
						RolesBean rolesBean = new RolesBean();
						rolesBean.setRoleId(rs.getInt("ROLE_ID"));
						rolesBean.setRoleName(rs.getString("ROLE_NAME"));
						rolesBean.setRoleDescription(rs.getString("ROLE_DESCRIPTION"));
						rolesBean.setRoleType(rs.getString("ROLE_TYPE"));
						rolesBean.setStartDateActive(rs.getString("START_DATE_ACTIVE"));
						rolesBean.setEndDateActive(rs.getString("END_DATE_ACTIVE"));
						return rolesBean;
					}
				} );

		return rolesBean;
	}

}
