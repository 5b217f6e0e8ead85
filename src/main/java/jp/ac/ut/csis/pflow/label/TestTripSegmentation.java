/*
 * Runs trip segmentation on a week of call-detail-record points and writes the stays and trips
 * found as KML. mainDhakaCdr takes the first regular file in the input directory and joins the
 * points of each listed day in array order. It calls TripSegmentation.segment once, then reads
 * back stay points and trips, prints them, and hands both lists to KmlExporter. mainKddiCdr
 * follows the same path but takes the first subdirectory and reads the cdr.csv inside it. main
 * runs only the first variant.
 */
package jp.ac.ut.csis.pflow.label;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.geom.Trip;

public class TestTripSegmentation {

    public TestTripSegmentation(){  }

    public static void main(String[] args) throws Exception {
        mainDhakaCdr(args);
    }

    public static void mainDhakaCdr(String[] args) throws Exception {
        File datadir = new File(args[0]);
        File outdir  = new File(args[1]);
        // mkdir creates only the last path element, so the parent of the output directory must
        // already exist.
        if( !outdir.exists() ){ outdir.mkdir(); }

        TripSegmentation detector = new TripSegmentation(20,5,2000.0,1000.0,3);
        String[] days = {"2012-07-01","2012-07-02","2012-07-03",
                         "2012-07-04","2012-07-05","2012-07-06","2012-07-07"};


        File[] files;
        // A missing or empty directory (listFiles gives null or no files) ends the run with no
        // output.
        if( (files = datadir.listFiles(new FileFilter(){
            @Override
            public boolean accept(File f) {
                return f.isFile();
            }
        })) == null || files.length == 0 ) return;

        // Only the first entry from listFiles is processed, and File.listFiles guarantees no
        // order, so with several files the one chosen may vary.
        File                cdrfile  = files[0];
        System.out.println(cdrfile.getName());

        Map<String,List<STPoint>> cdrlogs = DataLoader.loadDhakaCdrLogs(cdrfile);
        List<STPoint>             input   = new ArrayList<>();

        // Each day's points are appended in the order of the days array, so segment sees one list
        // that runs day after day.
        for( String day : days ) input.addAll( cdrlogs.get(day) );
        // The calls run in the order segment, listStayPoints, listTrips; both list calls read from
        // the same detector that segment was just given.
        detector.segment(input);

        List<STPoint> stays = detector.listStayPoints();
        for( STPoint stay : stays ) System.out.println( "\t" + stay );

        List<Trip>    trips = detector.listTrips();
        for( Trip     trip  : trips ) System.out.println( "\t" + trip  );

        // The output name is the input name with ".csv" replaced by ".kml"; a name that holds no
        // ".csv" is kept as it is.
        String   filename = cdrfile.getName().replace(".csv",".kml");
        KmlExporter.exportAsKml(new File(outdir,filename),stays,trips);
    }

    public static void mainKddiCdr(String[] args) throws Exception {
        File datadir = new File(args[0]);
        File outdir  = new File(args[1]);
        if( !outdir.exists() ){ outdir.mkdir(); }

        TripSegmentation detector = new TripSegmentation(20,5,4000.0,1000.0,5);
        String[] days = {"2011-11-28","2011-11-29","2011-11-30",
                         "2011-12-01","2011-12-02","2011-12-03","2011-12-04"};


        File[] files;
        // Unlike the other variant, this filter keeps only directories, and each one is expected
        // to hold a cdr.csv.
        if( (files = datadir.listFiles(new FileFilter(){
            @Override
            public boolean accept(File f) {
                return f.isDirectory();
            }
        })) == null || files.length == 0 ) return;

        File udir    = files[0];
        System.out.println(udir.getName());
        File cdrfile = new File(udir,"cdr.csv");

        Map<String,List<STPoint>> cdrlogs = DataLoader.loadCdrLogs(cdrfile);
        List<STPoint>             input   = new ArrayList<>();

        for( String day : days ) input.addAll( cdrlogs.get(day) );
        detector.segment(input);

        List<STPoint> stays = detector.listStayPoints();
        for( STPoint stay : stays ) System.out.println( "\t" + stay );

        List<Trip>    trips = detector.listTrips();
        for( Trip     trip  : trips ) System.out.println( "\t" + trip  );

        // Here the KML file is named after the subdirectory, not after the CSV file.
        KmlExporter.exportAsKml(new File(outdir,udir.getName()+".kml"), stays,trips);
    }
}
