/*
 * Test helper that queries and clears usage rows over JDBC, keyed by the quoted USER and MODE
 * columns. Each method opens its own connection through getConnection, prepares parameterized
 * statements, and closes everything in a finally block through closeDbResources. The driver class
 * and database URL are read from system properties, the URL being the same property the test's
 * usage server receives. ClassNotFoundException and SQLException are both rethrown as DBException,
 * which the tests turn into assertion failures.
 */
package com.ibm.focus.license;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class UsageDBUtil {

	/**
	 * The driver class is read once, when the class loads, from focus.usage.db.driver, falling
	 * back to a fixed default class name.
	 */
	private static final String DRIVER = System.getProperty("focus.usage.db.driver", "com.ibm.db2.jcc.DB2Driver");

	/**
	 * Returns true as soon as the query yields a single row, whatever the number of matching rows.
	 * It returns false only when none match.
	 */
	public static boolean wasModelWrittenToDB(String userName, String reportMode) throws DBException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			// USER and MODE are quoted so the database treats them as column names; USER on its
			// own is an SQL keyword.
			ps = conn.prepareStatement("select \"USER\" from FOCUS2MODELS where \"USER\"=? AND \"MODE\"=?");
			ps.setString(1, userName);
			ps.setString(2, reportMode);
			rs = ps.executeQuery();
			if (rs.next()) {
				return true;
			}
		} catch (ClassNotFoundException e) {
			throw new DBException(e);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			// This runs on every path, including the early return true, so the connection is
			// closed either way.
			closeDbResources(rs, ps, conn);
		}
		return false;
	}
	public static boolean wasReportWrittenToDB(String userName, String reportMode) throws DBException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = conn.prepareStatement("select \"USER\" from FOCUSREPORTS where \"USER\"=? AND \"MODE\"=?");
			ps.setString(1, userName);
			ps.setString(2, reportMode);
			rs = ps.executeQuery();
			if (rs.next()) {
				return true;
			}
		} catch (ClassNotFoundException e) {
			throw new DBException(e);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			closeDbResources(rs, ps, conn);
		}
		return false;
	}

	/**
	 * Deletes every report row for this user and mode. Finding no matching rows is not an error.
	 */
	public static void clearReportEntries(String userName, String reportMode) throws DBException {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			ps = conn.prepareStatement("delete from FOCUSREPORTS where \"USER\"=? AND \"MODE\"=?");
			ps.setString(1, userName);
			ps.setString(2, reportMode);
			ps.executeUpdate();
		} catch (ClassNotFoundException e) {
			throw new DBException(e);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			closeDbResources(null, ps, conn);
		}
	}

	public static void clearModelEntries(String userName, String reportMode) throws DBException {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			ps = conn.prepareStatement("delete from FOCUS2MODELS where \"USER\"=? AND \"MODE\"=?");
			ps.setString(1, userName);
			ps.setString(2, reportMode);
			ps.executeUpdate();
		} catch (ClassNotFoundException e) {
			throw new DBException(e);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			closeDbResources(null, ps, conn);
		}
	}

	/**
	 * Clears one user and mode from four tables in turn over a single connection, stopping at the
	 * first failure.
	 */
	public static void clearAllUsageEntries(String userName, String reportMode) throws DBException {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			ps = conn.prepareStatement("delete from FOCUSMODELS where \"USER\"=? AND \"MODE\"=?");
			ps.setString(1, userName);
			ps.setString(2, reportMode);
			ps.executeUpdate();
			// Each statement is closed before ps is reassigned, because the finally block can only
			// close the last one.
			ps.close();
			ps = conn.prepareStatement("delete from FOCUS2MODELS where \"USER\"=? AND \"MODE\"=?");
			ps.setString(1, userName);
			ps.setString(2, reportMode);
			ps.executeUpdate();
			ps.close();
			ps = conn.prepareStatement("delete from FOCUSREPORTS where \"USER\"=? AND \"MODE\"=?");
			ps.setString(1, userName);
			ps.setString(2, reportMode);
			ps.executeUpdate();
			ps.close();
			ps = conn.prepareStatement("delete from FOCUSRESTRICTIONS where \"USER\"=? AND \"MODE\"=?");
			ps.setString(1, userName);
			ps.setString(2, reportMode);
			ps.executeUpdate();
		} catch (ClassNotFoundException e) {
			throw new DBException(e);
		} catch (SQLException e) {
			throw new DBException(e);
		} finally {
			closeDbResources(null, ps, conn);
		}
	}

	/**
	 * The driver class must be loaded before DriverManager can hand out a connection for it. The
	 * URL comes from focus.usage.db.url, with a fixed fallback.
	 */
	private static Connection getConnection() throws ClassNotFoundException, SQLException {
		// Loads the driver class so DriverManager can find it. A missing driver surfaces as
		// ClassNotFoundException, which callers wrap as a DBException.
		Class.forName(DRIVER);
		return DriverManager.getConnection(System.getProperty("focus.usage.db.url", "jdbc:db2://usagedb.example:50004/STARUSG:user=<DB_USER>;password=<DB_PASSWORD>;"));
	}

	/**
	 * Closes the resources in reverse order of opening. Each close has its own try so that one
	 * failure does not skip the rest, and close errors are ignored. Passing null skips that
	 * resource.
	 */
	private static void closeDbResources(ResultSet rs, Statement s, Connection conn) {
		try {
			if (rs != null) rs.close();
		} catch (SQLException e) {}
		try {
			if (s != null) s.close();
		} catch (SQLException e) {}
		try {
			if (conn != null) conn.close();
		} catch (SQLException e) {}
	}
}
