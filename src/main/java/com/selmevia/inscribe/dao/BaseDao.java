package com.selmevia.inscribe.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Base of every DAO. One DataSource is shared by all DAOs; the caller hands it in through
 * setDataSource before the first getInstance.
 */
public class BaseDao {

	private static final Logger logger = Logger.getLogger(BaseDao.class);

	private static DataSource dataSource;

	public static void setDataSource(DataSource dataSource) {
		BaseDao.dataSource = dataSource;
	}

	public Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	/**
	 * Closing null does nothing; an error while closing is only logged.
	 */
	public void closeConnection(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				logger.error("Error while closing the connection", e);
			}
		}
	}

	protected void closeResources(Statement stmt) {
		closeResources(stmt, null);
	}

	/**
	 * Either may be null; an error while closing is only logged.
	 */
	protected void closeResources(Statement stmt, ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			logger.error("Error while closing the statement", e);
		}
	}
}
