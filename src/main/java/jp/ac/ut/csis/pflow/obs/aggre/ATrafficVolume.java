/*
 * Accumulates weighted trip counts per spatial unit. Subclasses decide which transport codes are
 * accepted and how a position maps to a unit code. aggregate filters by transport, resolves the
 * unit, and adds the trip's expansion factor only the first time a person-trip pair appears in
 * that unit. Both maps are TreeMaps keyed by unit code, so stdout and export list units in sorted
 * code order.
 */
package jp.ac.ut.csis.pflow.obs.aggre;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.ac.ut.csis.pflow.geom.LonLat;
import jp.ac.ut.csis.pflow.webapi.PFlowData;

import org.apache.commons.lang.SystemUtils;

public abstract class ATrafficVolume {

    /**
     * Sum of expansion factors per unit code; entries are created only by aggregate.
     */
    private Map<String, Integer> _trafficCount = new TreeMap<String, Integer>();
    /**
     * Person-trip ids already counted per unit code; aggregate assumes a code present here is also
     * present in _trafficCount, so the two maps must change together.
     */
    private Map<String, Set<String>> _uniqueness = new TreeMap<String, Set<String>>();
    
    protected ATrafficVolume() {
    }
    
    /**
     * Returns the live map, not a copy; subclass exports iterate it directly.
     */
    public Map<String, Integer> getTrafficCount() {
        return _trafficCount;
    }
    
    /**
     * Count is printed with the default locale's integer format, so 12345 may appear with a
     * grouping separator such as 12,345, unlike export.
     */
    public void stdout() {
        NumberFormat nf = NumberFormat.getIntegerInstance();
        for (Map.Entry<String, Integer> entry : _trafficCount.entrySet()) {
            System.out.printf("%s\t%s\t%s", entry.getKey(), nf.format(entry.getValue().intValue()), SystemUtils.LINE_SEPARATOR);
        }
    }
    
    /**
     * Writes a header row, then one tab-separated line per unit; I/O errors are printed and not
     * rethrown.
     */
    public void export(File outfile) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(outfile));
            bw.write("code\tcount");
            bw.newLine();
            for (Map.Entry<String, Integer> entry : _trafficCount.entrySet()) {
                bw.write(String.format("%s\t%d", entry.getKey(), entry.getValue()));
                bw.newLine();
            }
        }
        catch (IOException exp) {
            exp.printStackTrace();
        }
        finally {
            // Closing in finally flushes whatever was buffered even if a write failed partway.
            try {
                if (bw != null) bw.close();
            }
            catch (IOException exp) {
                exp.printStackTrace();
            }
        }
    }
    
    public void clear() {
        _trafficCount.clear();
        _uniqueness.clear();
    }
    
    /**
     * Trip number is parsed from text, so a non-numeric value throws NumberFormatException; the
     * record itself is passed as the position.
     */
    public void aggregate(PFlowData data) {
        aggregate(data.getPID(), Integer.parseInt(data.getTripNo()), data, data.getTransport(), data.getExfactor1());
    }
    
    public void aggregate(String pid, int tripno, LonLat pos, int transport, int exfactor) {
        // A rejected transport or a null unit code leaves all counts untouched.
        if (! acceptTransport(transport)) return;
        
        String code = getAggregationUnit(pos);
        if (code == null) return;
        
        // each trip is counted at most once per aggregation unit
        String uid = pid + "-" + tripno;
        if (! _uniqueness.containsKey(code)) {
            _uniqueness.put(code, new TreeSet<String>(Arrays.asList(new String[] {uid})));
            _trafficCount.put(code, exfactor);
        }
        else {
            Set<String> uids = _uniqueness.get(code);
            if (! uids.contains(uid)) {
                uids.add(uid);
                _trafficCount.put(code, _trafficCount.get(code) + exfactor);
            }
        }
    }
    
    protected abstract String getAggregationUnit(LonLat point);
    
    protected abstract boolean acceptTransport(int transport);
}
