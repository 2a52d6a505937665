package com.vallaza.archive.services.impl;

import com.vallaza.dao.JobDAO;
import com.vallaza.domain.impl.DbDataRepositoryBean;
import com.vallaza.encrypt.Encryptor;
import com.vallaza.factory.AMBeanFactory;
import com.vallaza.services.Service;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

/**
 * This is the service for generating the bind package
 * for DB2 platform.
 */
public class Db2BindPackageServiceImpl implements Service
{
    /**
     * This default applies until setAMHome or setHomePlatformId replaces it.
     */
    private int homePlatformId = 1;

    /**
     * Sets the home platform id.
     * @param homePlatformId the home platform id to set
     */
    public void setHomePlatformId(int homePlatformId)
    {
        this.homePlatformId = homePlatformId;
    }

    /**
     * Returns the home platform id.
     * @return the home platform id
     */
    public int getHomePlatformId()
    {
        return homePlatformId;
    }

    /**
     *   Sets the AM home data repository.
     *   @param homeBean The AM home data repository.
     */
    public void setAMHome(DbDataRepositoryBean homeBean) {

        // homeBean must be non-null; only its platform id is kept.
        setHomePlatformId(homeBean.getPlatformId());

    }

	/**
     * This method is overridden from Service.
	 * @param jobId The jobId.
	 * @param jobStepId The jobStepId.
	 * @param args The parameters passed
	 * @throws Exception Any kind of exception.
	 */
	public void execute(Integer jobId, Integer jobStepId, Map<String, Object> args) throws Exception
	{
		String host =  (String) args.get("DB2_HOST");
		String port = (String) args.get("DB2_PORT");
		String database = (String) args.get("DB2_DATABASE");
		String user = (String) args.get("DB2_USER");
		String userPassword = (String) args.get("DB2_PASSWORD");

		Encryptor enc = (Encryptor)AMBeanFactory.get("encryptor");
		// DB2_PASSWORD arrives encrypted and is decrypted just before connecting.
		String password = enc.decrypt(userPassword);


		JobDAO jobDAO = (JobDAO) AMBeanFactory.get("jobDao");
        String driverClass = "com.informatica.jdbc.db2.DB2Driver";
        String url = "jdbc:informatica:db2://"+host+":"+port+";databaseName="+database;

        Connection con = null;
        try{
        	Class.forName(driverClass);
        	con = DriverManager.getConnection(url, user, password);
        	// This is logged only after the connection succeeds. A failure to connect propagates,
        	// and nothing is logged.
        	jobDAO.insertJobStepLog(jobStepId,"Binding is successful");
        }finally{
        	// The connection is closed on every path, including when writing the log entry throws.
        	if(con != null && ! con.isClosed())
        		con.close();
        }
	}
}
