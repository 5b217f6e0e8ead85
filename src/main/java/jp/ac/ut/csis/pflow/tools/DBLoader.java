/*
 * Opens a new, unpooled JDBC connection on every call, either to PostgreSQL or to an SQLite file.
 * The PostgreSQL URL is built from host, port, database name and charset, and shorter overloads
 * fill the missing settings from IDBLoader's defaults. Every failure is printed and yields null.
 */
package jp.ac.ut.csis.pflow.tools;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * 
 * 
 * データベース接続機能を提供する．
 * 
 *
 */
public final class DBLoader implements IDBLoader{
	public static final Connection getPgSQLConnection(){
		return getPgSQLConnection(DB_HOST, DB_PORT, DB_USER,DB_PASS,DB_NAME,DB_ENCODING);
	}

	public static final Connection getPgSQLConnection(String id, String pw, String dbname){
		return getPgSQLConnection(DB_HOST, DB_PORT, id,pw,dbname,DB_ENCODING);
	}

	public static final Connection getPgSQLConnection(String host, int port, String id, String pw, String dbname, String encoding){
		try{
			// Loads the driver class by name so DriverManager can find it; if the driver jar is
			// absent the method returns null.
			Class.forName(PGSQL_DRIVER);
			String url = String.format("jdbc:postgresql://%s:%d/%s?charSet=%s",host,port,dbname,encoding);
			return DriverManager.getConnection(url, id, pw);
		} catch(ClassNotFoundException exp){
			exp.printStackTrace();
		} catch(SQLException exp){
			exp.printStackTrace();
		}
		return null;
	}

	public static final Connection getSQLiteConnection(){
		return getSQLiteConnection( new File(DB_FILE));
	}

	public static final Connection getSQLiteConnection(File dbfile){
		try{
			Class.forName(SQLITE_DRIVER);
			// Swaps the URI scheme prefix to form the SQLite JDBC URL, e.g. file:/tmp/a.db becomes
			// jdbc:sqlite:/tmp/a.db.
			String uri = dbfile.toURI().toString().replaceFirst("file:/", "jdbc:sqlite:/");
			return DriverManager.getConnection(uri);
		} catch(ClassNotFoundException exp){
			exp.printStackTrace();
		} catch(SQLException exp){
			exp.printStackTrace();
		}
		return null;
	}
}
