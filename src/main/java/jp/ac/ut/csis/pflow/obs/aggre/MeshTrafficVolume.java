/*
 * Counts trips per grid mesh cell at a configurable level, accepting every transport code, and
 * exports each cell's total with its rectangle as a WKT polygon. main parses every .csv file in a
 * directory as PFlowData records, aggregates them at level 3, and writes one output file. Changing
 * the level affects only points aggregated afterwards; counts already stored keep the codes they
 * were filed under.
 */
package jp.ac.ut.csis.pflow.obs.aggre;

import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.geom.Mesh;
import jp.ac.ut.csis.pflow.webapi.PFlowData;

import org.apache.commons.lang.SystemUtils;

public class MeshTrafficVolume extends ATrafficVolume {

    public static void main(String[] args) throws IOException {
        MeshTrafficVolume volume = new MeshTrafficVolume(3);
        long t0 = System.currentTimeMillis();
        File indir = new File(args[0]);
        
        // Only names ending in .csv are read. Every line, including any first line, is parsed as a
        // record because no header is skipped.
        File[] files = indir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.getName().endsWith(".csv");
            }
        });
        for (File f : files) {
            System.out.println(f.getName());
            String line = null;
            BufferedReader br = new BufferedReader(new FileReader(f));
            while ( (line = br.readLine()) != null) {
                PFlowData data = PFlowData.parseCsv(line);
                volume.aggregate(data);
            }
            br.close();
        }
        long t1 = System.currentTimeMillis();
        System.out.printf("aggregate() : %.03f (sec)%s", (t1 - t0) / 1000.0, SystemUtils.LINE_SEPARATOR);
        
        volume.export(new File(args[1]));
        long t2 = System.currentTimeMillis();
        System.out.printf("export() : %.03f (sec)%s", (t2 - t1) / 1000.0, SystemUtils.LINE_SEPARATOR);
    }
    
    private int _meshLevel;
    
    public MeshTrafficVolume(int meshLevel) {
        _meshLevel = meshLevel;
    }
    
    @Override
    protected boolean acceptTransport(int transport) {
        return true;
    }
    
    /**
     * Rebuilds each cell from its code to recover its bounds. The polygon ring runs min/min,
     * min/max, max/max, max/min, then back to min/min, repeating the first vertex to close the
     * ring as WKT requires.
     */
    @Override
    public void export(File outfile) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(outfile));
            bw.write("meshcode\tcount\twkt");
            bw.newLine();
            for (Map.Entry<String, Integer> entry : getTrafficCount().entrySet()) {
                String meshcode = entry.getKey();
                int count = entry.getValue();
                Mesh mesh = new Mesh(meshcode);
                Rectangle2D.Double rect = mesh.getRect();
                String wkt = String.format("POLYGON((%f %f,%f %f,%f %f,%f %f,%f %f))", rect.getMinX(), rect.getMinY(), rect.getMinX(), rect.getMaxY(), rect.getMaxX(), rect.getMaxY(), rect.getMaxX(), rect.getMinY(), rect.getMinX(), rect.getMinY());
                bw.write(String.format("%s\t%d\t%s", meshcode, count, wkt));
                bw.newLine();
            }
        }
        catch (IOException exp) {
            exp.printStackTrace();
        }
        finally {
            try {
                if (bw != null) bw.close();
            }
            catch (IOException exp) {
                exp.printStackTrace();
            }
        }
    }

    @Override
    protected String getAggregationUnit(LonLat point) {
        // The code identifies the cell containing the point at the current level.
        return new Mesh(_meshLevel, point.getLon(), point.getLat()).getCode();
    }
    
    public int getMeshLevel() {
        return _meshLevel;
    }
    
    public void setMeshLevel(int meshlevel) {
        _meshLevel = meshlevel;
    }
}
