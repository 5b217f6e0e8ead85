package jp.ac.ut.csis.pflow;

import static org.junit.Assert.assertNotNull;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;

import jp.ac.ut.csis.pflow.tools.DBLoader;
import jp.ac.ut.csis.pflow.tools.IDBLoader;

/**
 * Connections to the test databases (made by src/main/sql/createdb.sh) and the test road network
 * src/test/resources/testnet.sql, whose comment shows its nodes and links. A database that cannot
 * be reached fails the test.
 */
public final class DbTestSupport {

	/** The default database: IDBLoader's (pflowdb unless -Dpflow.dbloader.dbname says otherwise). */
	public static Connection connect() {
		return connect(IDBLoader.DB_NAME);
	}

	public static Connection connect(String dbname) {
		Connection con = DBLoader.getPgSQLConnection(IDBLoader.DB_USER, IDBLoader.DB_PASS, dbname);
		assertNotNull("cannot connect to database " + dbname + " (see README: createdb.sh)", con);
		return con;
	}

	/** Empties the tables testnet.sql fills and loads the test network again; returns con. */
	public static Connection load(Connection con) throws SQLException {
		InputStream in = DbTestSupport.class.getResourceAsStream("/testnet.sql");
		assertNotNull("testnet.sql not on the class path", in);
		Scanner sc = new Scanner(in, "UTF-8");
		Statement stmt = null;
		try {
			con.setAutoCommit(true);
			stmt = con.createStatement();
			stmt.execute(sc.useDelimiter("\\A").next());
		} finally {
			sc.close();
			if (stmt != null) stmt.close();
		}
		return con;
	}

	/** Longitude of test node rc (column c: 139.700, 139.705, 139.710). */
	public static double lon(int node) {
		return 139.695 + node % 10 * 0.005;
	}

	/** Latitude of test node rc (row r: 35.700, 35.705, 35.710). */
	public static double lat(int node) {
		return 35.695 + node / 10 * 0.005;
	}
}
