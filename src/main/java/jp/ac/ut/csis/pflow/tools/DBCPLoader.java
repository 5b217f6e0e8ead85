/*
 * Keeps one process-wide PostgreSQL connection pool in a static field and lends connections from
 * it. An initPgSQLConnection overload must run before getPgSQLConnection. Otherwise
 * getPgSQLConnection prints a warning and returns null. Re-initializing closes any existing pool
 * before building a new one.
 */
package jp.ac.ut.csis.pflow.tools;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * 
 * 
 * データベース接続機能を提供する．
 * 
 *
 */
public final class DBCPLoader implements IDBLoader{
    /**
     * Null until an init method runs; closePgSQLConnection closes the pool but leaves this field
     * set.
     */
    private static BasicDataSource PG_DBCP=null;
	
	public static final Connection getPgSQLConnection(){
		if ( PG_DBCP == null ){
			System.err.println("you should initialize connection pool first!");
			return null;
		}
		Connection con = null;
		try {
			// A failure to borrow a connection is printed and turned into a null return, so
			// callers must check for null.
			con = PG_DBCP.getConnection();
		} catch (SQLException exp) {
            exp.printStackTrace();
            con=null;
		}
		return con;
	}

	public static final void initPgSQLConnection(){
		initPgSQLConnection(DB_HOST, DB_PORT, DB_USER,DB_PASS, DB_NAME,DB_ENCODING);
	}

	public static final void initPgSQLConnection(String id, String pw, String dbname){
		initPgSQLConnection(DB_HOST, DB_PORT, id,pw, dbname,DB_ENCODING);
	}

	public static final void initPgSQLConnection(String host, int port, String id, String pw, String dbname, String encoding){
		if ( PG_DBCP != null ) closePgSQLConnection();
		PG_DBCP = new BasicDataSource();
		PG_DBCP.setDriverClassName(PGSQL_DRIVER);
		PG_DBCP.setUsername(id);
		PG_DBCP.setPassword(pw);
		PG_DBCP.setUrl(String.format("jdbc:postgresql://%s:%d/%s?charSet=%s",host,port,dbname,encoding));
		// At most 100 connections can be borrowed from the pool at the same time.
		PG_DBCP.setMaxActive(100);
	}

	public static final void closePgSQLConnection(){
		try{
			if ( PG_DBCP != null ) PG_DBCP.close();
		} catch(SQLException exp){
			exp.printStackTrace();
		}
	}
}
