/*
 * Checks that DBLoader and DBCPLoader connections reach the database they name, by asking the
 * server for current_database(). It also checks that a SQLite connection keeps written rows in its
 * file. Both PostgreSQL tests need a running server that holds the named databases.
 */
package jp.ac.ut.csis.pflow.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBLoaderDbTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the first column of the first row, then closes both the statement and the
	 * connection, so each connection passed in can be used only once.
	 */
	private static String query(Connection con, String sql) throws SQLException {
		Statement stmt = con.createStatement();
		try {
			ResultSet res = stmt.executeQuery(sql);
			res.next();
			return res.getString(1);
		} finally {
			stmt.close();
			con.close();
		}
	}

	@Test
	public void pgSqlConnectionsOpenTheNamedDatabaseOrGiveNull() throws Exception {
		assertEquals(IDBLoader.DB_NAME, query(DBLoader.getPgSQLConnection(), "select current_database()"));
		assertEquals("pflow_drm", query(DBLoader.getPgSQLConnection("postgres", "postgres", "pflow_drm"), "select current_database()"));
		// A database that does not exist gives null rather than an exception.
		assertNull(DBLoader.getPgSQLConnection("postgres", "postgres", "no_such_db"));
	}

	@Test
	public void poolLendsConnectionsToTheNamedDatabaseUntilClosed() throws Exception {
		// Sets up the pool with an explicit account and database name. Both connections borrowed
		// afterwards point at that database.
		DBCPLoader.initPgSQLConnection("postgres", "postgres", "pflowdrm");
		Connection a = DBCPLoader.getPgSQLConnection(), b = DBCPLoader.getPgSQLConnection();
		assertEquals("pflowdrm", query(a, "select current_database()"));
		assertEquals("pflowdrm", query(b, "select current_database()"));
		// Calling init again with no arguments switches the pool back to IDBLoader.DB_NAME.
		DBCPLoader.initPgSQLConnection();
		assertEquals(IDBLoader.DB_NAME, query(DBCPLoader.getPgSQLConnection(), "select current_database()"));
		DBCPLoader.closePgSQLConnection();
		// Once the pool is closed, asking for a connection gives null.
		assertNull(DBCPLoader.getPgSQLConnection());
	}

	@Test
	public void sqliteConnectionKeepsItsDataInTheFile() throws Exception {
		File db = new File(tmp.getRoot(), "test.db");
		Connection con = DBLoader.getSQLiteConnection(db);
		Statement stmt = con.createStatement();
		stmt.executeUpdate("create table t (name text)");
		stmt.executeUpdate("insert into t values ('pflow')");
		stmt.close();
		con.close();
		// The row was written to the file before the connection closed. A new connection to the
		// same file reads it back.
		assertTrue(db.length() > 0);
		assertEquals("pflow", query(DBLoader.getSQLiteConnection(db), "select name from t"));
	}
}
