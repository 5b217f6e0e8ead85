/*
 * Shared database settings: the driver class names plus connection defaults. Each default is read
 * once from a pflow.dbloader.* system property when the interface is initialized, and falls back
 * to the literal shown when that property is absent.
 */
package jp.ac.ut.csis.pflow.tools;

/**
 * 
 * 
 * データベース環境設定を記録するインターフェイスクラス．
 * 
 *
 */
public interface IDBLoader {
    
    String SQLITE_DRIVER = "org.sqlite.JDBC";
    String PGSQL_DRIVER = "org.postgresql.Driver";

    String DB_FILE = System.getProperty("pflow.dbloader.dbfile","file.db");
    String DB_HOST = System.getProperty("pflow.dbloader.host","localhost");
    String DB_USER = System.getProperty("pflow.dbloader.userid","postgres");
    String DB_PASS = System.getProperty("pflow.dbloader.userpw","postgres");
    String DB_NAME = System.getProperty("pflow.dbloader.dbname","pflowdb");
    /**
     * Integer.getInteger also falls back to 5432 when the property is set but is not a valid
     * integer.
     */
    int DB_PORT = Integer.getInteger("pflow.dbloader.port",5432);
    String DB_ENCODING = System.getProperty("pflow.dbloader.encoding","UTF-8");

}
