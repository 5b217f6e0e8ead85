/*
 * Counts trips per road link by snapping each position to the nearest link geometry in a PostGIS
 * table over a JDBC connection. Each link's total is then exported with its geometry as WKT. The
 * caller's connection must stay open through both aggregate and export, since both issue queries.
 * main shows the expected order: open the connection, read one CSV, aggregate rows between 07:00
 * and 19:00, export, close.
 */
package jp.ac.ut.csis.pflow.obs.aggre;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.tools.DBLoader;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.text.StrTokenizer;
import org.apache.commons.lang.time.DateUtils;
import org.postgis.PGgeometry;

public class LinkTrafficVolume extends ATrafficVolume {

    /**
     * args[0] is an input CSV with one header line; args[1] is the output file.
     */
    public static void main(String[] args) throws IOException, SQLException, ParseException {
        
        Connection con = DBLoader.getPgSQLConnection("postgres", "<password>", "pflowdrm");
        LinkTrafficVolume volume = new LinkTrafficVolume(con, "data2003.roadcensush17");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        
        long t0 = System.currentTimeMillis();
        List<File> fls = Arrays.asList(new File[] {new File(args[0])});
        
        for (File f : fls) {
            System.out.println(f.getName());
            StrTokenizer st = StrTokenizer.getCSVInstance();
            BufferedReader br = new BufferedReader(new FileReader(f));
            // first line is the header
            String line = br.readLine();
            long n = 0, ts = System.currentTimeMillis();
            while ( (line = br.readLine()) != null) {
                // Columns used: 0 person id, 1 expansion factor, 2 trip number, 8 timestamp, 9
                // longitude, 10 latitude.
                String[] tokens = st.reset(line).getTokenArray();
                
                String pid = tokens[0], tno = tokens[2];
                double lon = Double.parseDouble(tokens[9]), lat = Double.parseDouble(tokens[10]);
                Date tim = sdf.parse(tokens[8]);
                // Hour of day is 0 to 23. Transport is fixed at 5, so every row passes
                // acceptTransport. The factor is truncated, e.g. "12.9" becomes 12.
                int h = (int)DateUtils.getFragmentInHours(tim, Calendar.DATE), trs = 5, exf = (int)Double.parseDouble(tokens[1]);
                
                // Keeps 07:00:00.000 through 18:59:59.999; a 19:00 record is skipped.
                if (7 <= h && h < 19) {
                    volume.aggregate(pid, Integer.parseInt(tno), new LonLat(lon, lat), trs, exf);
                    // n counts only rows inside the time window; progress prints every 100000 with
                    // seconds since the file was opened.
                    if (++n % 100000 == 0) {
                        long tt = System.currentTimeMillis();
                        System.out.println(n + "\t(" + (tt - ts) / 1000.0 + " sec)");
                    }
                }
            }
            br.close();
        }
        long t1 = System.currentTimeMillis();
        System.out.printf("aggregate() : %.03f (sec)%s", (t1 - t0) / 1000.0, SystemUtils.LINE_SEPARATOR);
        
        volume.export(new File(args[1]));
        long t2 = System.currentTimeMillis();
        System.out.printf("export() : %.03f (sec)%s", (t2 - t1) / 1000.0, SystemUtils.LINE_SEPARATOR);
        con.close();
    }
    
    /**
     * Supplied by the caller and never closed by this class.
     */
    private Connection _con;
    /**
     * Inserted into SQL text as-is; the table needs rid and the_geom columns.
     */
    private String _linktable;
    
    public LinkTrafficVolume(Connection con, String linktable) {
        _con = con;
        _linktable = linktable;
    }
    
    @Override
    protected boolean acceptTransport(int transport) {
        // Inclusive range: codes 5 through 12 are counted, all others dropped.
        return 5 <= transport && transport <= 12;
    }
    
    /**
     * Writes rid, count and WKT, running one lookup query per counted link. A link with no
     * matching row gets an empty WKT. An SQLException stops the loop and leaves a partial file.
     */
    @Override
    public void export(File outfile) {
        BufferedWriter bw = null;
        Statement stmt = null;
        ResultSet res = null;
        try {
            bw = new BufferedWriter(new FileWriter(outfile));
            bw.write("rid\tcount\twkt");
            bw.newLine();
            stmt = _con.createStatement();
            for (Map.Entry<String, Integer> entry : getTrafficCount().entrySet()) {
                String linkcode = entry.getKey();
                int count = entry.getValue();
                String wkt = "";
                String sql = String.format("select rid,the_geom from %s where rid='%s'", _linktable, linkcode);
                 res = stmt.executeQuery(sql);
                 if (res.next()) {
                     // The geometry's text form carries a "SRID=4326;" prefix, which is stripped
                     // so the column holds plain WKT.
                     wkt = PGgeometry.class.cast(res.getObject("the_geom")).getGeometry().toString();
                     wkt = wkt.replace("SRID=4326;", "");
                 }
                 res.close();
                bw.write(String.format("%s\t%d\t%s", linkcode, count, wkt));
                bw.newLine();
            }
        }
        catch (IOException exp) {
            exp.printStackTrace();
        }
        catch (SQLException exp) {
            exp.printStackTrace();
        }
        finally {
            // The writer is closed first, so the file is flushed even if closing the statement
            // fails.
            try {
                if (bw != null) bw.close();
                if (stmt != null) stmt.close();
                if (res != null) res.close();
            }
            catch (IOException exp) {
                exp.printStackTrace();
            }
            catch (SQLException exp) {
                exp.printStackTrace();
            }
        }
    }

    /**
     * Returns the rid of the closest link within 0.0001 of the point, in the units of SRID 4326.
     * Rows are ordered by st_distance and limited to one. It returns null when no link is in range
     * or the query fails, so aggregate drops the point.
     */
    @Override
    protected String getAggregationUnit(LonLat point) {
        String sql = String.format("select rid,st_distance(the_geom,st_setsrid(st_makepoint(%f,%f),4326)) as d from %s where ST_DWithin(st_setsrid(st_makepoint(%f,%f),4326),the_geom,0.0001) order by d limit 1", point.getLon(), point.getLat(), _linktable, point.getLon(), point.getLat());
        Statement stmt = null;
        ResultSet res = null;
        String linkcode = null;
        try {
            stmt = _con.createStatement();
            res = stmt.executeQuery(sql);
            if (res.next()) {
                linkcode = res.getString("rid");
            }
        }
        catch (SQLException exp) {
            exp.printStackTrace();
        }
        finally {
            try {
                if (res != null) res.close();
                if (stmt != null) stmt.close();
            }
            catch (SQLException exp) {
                exp.printStackTrace();
            }
        }
        return linkcode;
    }
    
    protected String getAggregationUnit_bk(LonLat point) {
        // Same lookup with a tenfold wider tolerance of 0.001. It builds the code as "source -
        // target" from the node columns instead of rid, so the table must have gid, source and
        // target.
        String sql = String.format("select gid,source,target,st_distance(the_geom,st_setsrid(st_makepoint(%f,%f),4326)) as d from %s where ST_DWithin(st_setsrid(st_makepoint(%f,%f),4326),the_geom,0.001) order by d limit 1", point.getLon(), point.getLat(), _linktable, point.getLon(), point.getLat());
        Statement stmt = null;
        ResultSet res = null;
        String linkcode = null;
        try {
            stmt = _con.createStatement();
            res = stmt.executeQuery(sql);
            if (res.next()) {
                linkcode = String.format("%s - %s", res.getString("source"), res.getString("target"));
            }
        }
        catch (SQLException exp) {
            exp.printStackTrace();
        }
        finally {
            try {
                if (res != null) res.close();
                if (stmt != null) stmt.close();
            }
            catch (SQLException exp) {
                exp.printStackTrace();
            }
        }
        return linkcode;
    }
}
