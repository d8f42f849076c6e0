package com.selmevia.inscribe;

import com.selmevia.inscribe.dao.BaseDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Scanner;

import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Once per run: drops the database named in the setting inscribe.db.url, makes it anew from
 * schema.sql, adds two collections for the start-up load and hands the DataSource to BaseDao.
 */
public class TestDatabase {

	private static MariaDbDataSource dataSource;

	public static synchronized void init() throws Exception {
		if (dataSource != null) {
			return;
		}
		dataSource = new MariaDbDataSource(System.getProperty("inscribe.db.url"));
		String schema = new Scanner(TestDatabase.class.getResourceAsStream("/schema.sql"), "UTF-8").useDelimiter("\\A").next();
		try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
			String db = conn.getCatalog();
			stmt.execute("DROP DATABASE " + db + "; CREATE DATABASE " + db + "; USE " + db + ";\n" + schema
					+ "INSERT INTO collection VALUES (101, 'ACME', 'maps', 'NA', 'Maps', '', ''), (102, 'ACME', 'photos', 'NA', 'Photos', '', '');"
					+ "INSERT INTO sps VALUES (101, 2, 0, 1, 'tif', 'http://localhost:9090/own');");
		}
		BaseDao.setDataSource(dataSource);
	}

	/**
	 * The first column of the first row of a query, for checking what reached the database; a
	 * statement that returns no rows, such as a table or rows written as by an earlier run, gives
	 * null.
	 */
	public static String query(String sql, Object... params) throws Exception {
		try (Connection conn = dataSource.getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				pstmt.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = pstmt.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
