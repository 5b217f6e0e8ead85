/*
 * Builds KML documents as JDOM element trees. Each static factory returns a new element in the KML
 * 2.2 namespace, and callers nest these under the root from createKML, typically kml, then
 * Document or Folder, then Placemark, then a geometry. csv2kml runs the whole path: it reads a
 * Shift_JIS CSV, emits one Placemark with a Point per record, optionally adds a LineString through
 * all points, and pretty-prints UTF-8 XML. The shared date formatter is static and not
 * synchronized, so the time methods should not be called from several threads at once.
 */
package jp.ac.ut.csis.pflow.tools;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.text.StrTokenizer;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 
 * 
 * KMLファイルの作成支援クラス．
 * 
 *
 */
public class Kml {

	/**
	 * Every factory creates its element in this namespace, so the output declares the KML 2.2
	 * namespace.
	 */
	public static final Namespace KML_NS = Namespace.getNamespace("http://www.opengis.net/kml/2.2");

	// INFO: SimpleDateFormat is NOT synchronized
	private final static SimpleDateFormat __TIME_FORMAT__ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
	// You can use setMinimumFractionDigits(7);
	private final static DecimalFormat __GEOCODE_FORMAT__ = new DecimalFormat("###.0000000");

	private final static String DOCUMENT = "Document";
	private final static String FOLDER = "Folder";
	private final static String PLACEMARK = "Placemark";
	private final static String NAME = "name";
	private final static String VISIBILITY = "visibility";
	private final static String DESCRIPTION = "description";

	private final static String TIME_STAMP = "TimeStamp";
	private final static String TIME_SPAN = "TimeSpan";
	private final static String WHEN = "when";
	private final static String BEGIN = "begin";
	private final static String END = "end";

	private final static String LINE_STRING = "LineString";
	private final static String POLYGON = "Polygon";
	private final static String OUTER_BOUNDARY_IS = "outerBoundaryIs";
	private final static String LINEAR_RING = "LinearRing";
	private final static String POINT = "Point";

	private final static String EXTRUDE = "extrude";
	private final static String TESSELLATE = "tessellate"; 
	private final static String ALTITUDE_MODE = "altitudeMode";
	private final static String COORDINATES = "coordinates";

	private final static String NORTH = "north";
	private final static String SOUTH = "south";
	private final static String EAST = "east";
	private final static String WEST = "west";
	private final static String ROTATION = "rotation";
	private final static String LATLONBOX = "LatLonBox";

	private final static String ICON = "Icon";
	private final static String ICON_STYLE = "IconStyle";
	private final static String STYLE = "Style";
	private final static String LINE_STYLE = "LineStyle";
	private final static String COLOR = "color";
	private final static String WIDTH = "width";
	private final static String ID = "id";
	private final static String STYLE_URL = "styleUrl";

	/**
	 * Values for the altitudeMode element written by createPoint, createLineString and
	 * createPolygon.
	 */
	public final static String ALTITUDE_CLAMP_TO_GROUND_OPTION = "clampToGround";
	public final static String ALTITUDE_RELATIVE_TO_GROUND_OPTION = "relativeToGround";
	public final static String ALTITUDE_ABSOLUTE_OPTION = "absolute";

	/**
	 * Converts the CSV named by args[0] into the KML named by args[1]. It takes the title from
	 * column 0, latitude from column 1 and longitude from column 2, and adds a connecting line.
	 */
	public static void main(String[] args) throws Exception{
		File csvfile = new File(args[0]);
		File kmlfile = new File(args[1]);
		csv2kml(csvfile,kmlfile,csvfile.getName(),0,2,1,true);
	}

	/**
	 * Places each .jpg from the directory in args[0] at a random spot inside a fixed rectangle,
	 * 1000 m above ground. Each image gets its own Document inside an images folder, and the
	 * result is written to args[1].
	 */
	public static void main2(String[] args) throws IOException{
		File indir = new File(args[0]);
		File outfile = new File(args[1]);

		File[] imgfiles = indir.listFiles(new FileFilter(){
			public boolean accept(File f){
				return f.getName().endsWith(".jpg");
			}
		});
		Rectangle2D.Double rect = new Rectangle2D.Double(
				135.00549316,35.51300173,0.31036377000000925,0.2722883100000004
				);

		Random rand = new Random();
		Document doc = createKML();
		Element root = doc.getRootElement();
		Element folder = createFolder("images");
		root.addContent(folder);
		int n=1;
		for(File f : imgfiles){
			// Uniform random position: the minimum plus a fraction in [0,1) of the width or
			// height.
			double x = rect.getMinX() + rand.nextDouble()*rect.getWidth();
			double y = rect.getMinY() + rand.nextDouble()*rect.getHeight();
			// The HTML refers to the image by bare file name, a path relative to where the KML is
			// opened.
			String desc = String.format("<img src=\"%s\" width=\"640\" height=\"480\">",f.getName());
			// Two-digit sequence names: 1 becomes #01, and 12 stays #12.
			String name = String.format("#%02d",n++);
			Element d = createDocument(name);
			d.addContent(createPlacemark(name, true, desc)
					.addContent(new Element(STYLE,KML_NS).addContent(createIconStyle(f)))
					.addContent(createPoint(new double[]{x,y,1000},ALTITUDE_RELATIVE_TO_GROUND_OPTION)));
			folder.addContent(d);
		}

		OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(outfile),"UTF-8");
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
		outputter.output(doc,osw);
		osw.close();
	}

	/**
	 * The Icon text is only the image's file name, without its directory.
	 */
	public static Element createIconStyle(File imgfile){
		return new Element(ICON_STYLE,KML_NS)
		.addContent(new Element(ICON,KML_NS)
		.addContent(imgfile.getName()));
	}

	/**
	 * Prefixes # so the value points to a Style by its id in the same document, such as one made
	 * by createStyle.
	 */
	public static Element createStyleUrl(String id){
		return new Element(STYLE_URL,KML_NS).addContent("#" + id);
	}

	/**
	 * KML colors are written in hex in alpha, blue, green, red order. So opaque pure red, with red
	 * 255, green 0, blue 0 and alpha 255, becomes ff0000ff.
	 */
	public static Element createStyle(String id, Color linecolor, int linewidth, String imgpath){
		return new Element(STYLE,KML_NS).setAttribute(ID,id)
		.addContent(new Element(LINE_STYLE,KML_NS)
				.addContent(new Element(COLOR,KML_NS)
						.addContent(String.format("%02x%02x%02x%02x", linecolor.getAlpha(), linecolor.getBlue(), linecolor.getGreen(), linecolor.getRed())))
						.addContent(new Element(WIDTH,KML_NS).addContent(String.valueOf(linewidth))))
		.addContent(new Element(ICON_STYLE,KML_NS)
				.addContent(new Element(ICON,KML_NS)
						.addContent(imgpath)));
	}

	public static Element createLatLonBox(double n, double s, double e, double w, double r){
		Element elm = new Element(LATLONBOX,KML_NS);
		elm.addContent(new Element(NORTH,KML_NS).addContent(String.valueOf(n)));
		elm.addContent(new Element(SOUTH,KML_NS).addContent(String.valueOf(s)));
		elm.addContent(new Element(EAST,KML_NS).addContent(String.valueOf(e)));
		elm.addContent(new Element(WEST,KML_NS).addContent(String.valueOf(w)));
		// Rotation is written only when non-zero.
		if ( r != 0 ) elm.addContent(new Element(ROTATION,KML_NS).addContent(String.valueOf(r)));
		return elm;
	}

	/**
	 * Needs at least three values: longitude, latitude and altitude. They are written unrounded in
	 * Double's default text form, and a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public static Element createPoint(double[] coordinates, String altitude_mode_option){
		StringBuffer buf = new StringBuffer();
		buf.append(coordinates[0]).append(",");
		buf.append(coordinates[1]).append(",");
		buf.append(coordinates[2]);
		return new Element(POINT,KML_NS)
		.addContent(new Element(ALTITUDE_MODE,KML_NS).addContent(altitude_mode_option))
		.addContent(new Element(COORDINATES,KML_NS).addContent(buf.toString()));
	}

	/**
	 * Writes each point as lon,lat,alt followed by a space. Lon and lat get seven decimals, and a
	 * missing third value becomes 0.0, so {139.7,35.6} gives 139.7000000,35.6000000,0.0. Each
	 * array needs at least two values.
	 */
	public static Element createLineString(boolean extrude, boolean tessellate, String altitudeMode, List<double[]> coordinates){
		Element line = new Element(LINE_STRING,KML_NS);
		// The flags are emitted only when true; otherwise the elements are left out.
		if ( extrude ) line.addContent(new Element(EXTRUDE,KML_NS).addContent("1"));
		if ( tessellate ) line.addContent(new Element(TESSELLATE,KML_NS).addContent("1"));
		line.addContent(new Element(ALTITUDE_MODE,KML_NS).addContent(altitudeMode));
		StringBuffer buf = new StringBuffer();		
		for(double[] geocode : coordinates){
			buf.append(__GEOCODE_FORMAT__.format(geocode[0])).append(",");
			buf.append(__GEOCODE_FORMAT__.format(geocode[1])).append(",");
			buf.append(geocode.length>2 ? geocode[2] : 0.0).append(" ");
		}
		line.addContent(new Element(COORDINATES,KML_NS).addContent(buf.toString()));
		return line;
	}

	/**
	 * Builds only an outer ring, using the same coordinate text as createLineString. The list is
	 * written exactly as given, so repeating the first point to close the ring is up to the
	 * caller.
	 */
	public static Element createPolygon(boolean extrude, boolean tessellate, String altitudeMode, List<double[]> coordinates){
		Element polygon = new Element(POLYGON,KML_NS);
		if ( extrude ) polygon.addContent(new Element(EXTRUDE,KML_NS).addContent("1"));
		if ( tessellate ) polygon.addContent(new Element(TESSELLATE,KML_NS).addContent("1"));
		polygon.addContent(new Element(ALTITUDE_MODE,KML_NS).addContent(altitudeMode));
		StringBuffer buf = new StringBuffer();		
		for(double[] geocode : coordinates){
			buf.append(__GEOCODE_FORMAT__.format(geocode[0])).append(",");
			buf.append(__GEOCODE_FORMAT__.format(geocode[1])).append(",");
			buf.append(geocode.length>2 ? geocode[2] : 0.0).append(" ");
		}
		polygon.addContent(
				new Element(OUTER_BOUNDARY_IS,KML_NS)
				.addContent(new Element(LINEAR_RING,KML_NS)
				.addContent(new Element(COORDINATES,KML_NS).addContent(buf.toString()))));
		return polygon;
	}

	public static Element createTimeSpan(Date begin, Date end){
		Element span = new Element(TIME_SPAN,KML_NS);
		// Either end may be null and is then left out, which gives an open-ended span.
		if ( begin != null ) span.addContent(new Element(BEGIN,KML_NS).addContent(__TIME_FORMAT__.format(begin)));
		if ( end != null ) span.addContent(new Element(END,KML_NS).addContent(__TIME_FORMAT__.format(end)));
		return span;
	}

	public static Element createTimeStamp(Date date){
		// Unlike createTimeSpan there is no null check, so a null date throws from the formatter.
		return new Element(TIME_STAMP,KML_NS).addContent(new Element(WHEN,KML_NS).addContent(__TIME_FORMAT__.format(date)));
	}

	/**
	 * The description goes in CDATA so HTML, such as main2's img tag, is written unescaped.
	 */
	public static Element createPlacemark(String name, boolean visibility, String description){
		return new Element(PLACEMARK,KML_NS)
		.addContent(new Element(NAME,KML_NS).addContent(name))
		.addContent(new Element(VISIBILITY,KML_NS).addContent(visibility ? "1" : "0"))
		.addContent(new Element(DESCRIPTION,KML_NS).addContent(new CDATA(description)));
	}

	public static Element createDocument(String name){
		return new Element(DOCUMENT,KML_NS).addContent(new Element(NAME,KML_NS).addContent(name));
	}

	public static Element createFolder(String name){
		return new Element(FOLDER,KML_NS).addContent(new Element(NAME,KML_NS).addContent(name));
	}

	/**
	 * The root is kml in the KML namespace; callers add every other factory result beneath it.
	 */
	public static Document createKML(){
		Document doc = new Document();
		doc.setRootElement(new Element("kml",KML_NS));
		return doc;
	}
	
	/**
	 * Column indexes are zero-based. A negative or out-of-range index yields an empty title or a
	 * 0.0 coordinate instead of failing.
	 */
	public static void csv2kml(File csvfile, File kmlfile, String document_title, int idx_title, int idx_lon, int idx_lat, boolean create_line){
		if ( !csvfile.exists() ){
			System.err.println("File not found : "+csvfile.getAbsolutePath());
			return;
		}
		BufferedReader br = null;
		OutputStreamWriter osw = null;
		try{
			Document doc = Kml.createKML();
			Element root = doc.getRootElement();
			Element docElement = Kml.createDocument(document_title==null ? "" : document_title);
			root.addContent(docElement);
			// Input is decoded as Shift_JIS while the output is written as UTF-8.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(csvfile),"SJIS"));
			String temp = null;
			// the header line gives the expected number of columns
			String header = br.readLine();
			// The CSV tokenizer honours quotes, so a comma inside a quoted field does not add a
			// column.
			StrTokenizer st = StrTokenizer.getCSVInstance(header);
			int column_num = st.size();
			String line = "";
			List<double[]> points = create_line ? new ArrayList<double[]>() : null;
			while((temp = br.readLine()) != null){
				// records may span several lines; join until all columns are present
				line += temp;
				// Physical lines are joined with no separator. A record split after its second of
				// four columns is parsed only when the next line brings the count to four. An
				// incomplete record at end of file is never emitted.
				st.reset(line);
				// A record with more columns than the header is still accepted.
				if ( st.size() < column_num ) continue;
				String[] tokens = st.getTokenArray();
				String title = (tokens.length>idx_title && idx_title>=0) ? tokens[idx_title] : "";
				// A non-numeric coordinate throws NumberFormatException. Only IOException is
				// caught here, so this aborts the conversion.
				double lon = (tokens.length>idx_lon && idx_lon>=0) ? Double.parseDouble(tokens[idx_lon]) : 0.0;
				double lat = (tokens.length>idx_lat && idx_lat>=0) ? Double.parseDouble(tokens[idx_lat]) : 0.0;
				double[] point = new double[]{lon,lat,0.0};
				// The whole raw record becomes the placemark's description.
				docElement.addContent(
						Kml.createPlacemark(title, true, line)
						.addContent( Kml.createPoint( point, Kml.ALTITUDE_RELATIVE_TO_GROUND_OPTION) ));
				// Cleared so the next physical line starts a new record.
				line = "";
				if (points != null) points.add(point);
			}
			if ( create_line ){
				// The line placemark comes after all point placemarks and joins them in file
				// order.
				docElement.addContent( 
						Kml.createPlacemark("polyline", true, "")
						.addContent(Kml.createLineString(false, false, Kml.ALTITUDE_RELATIVE_TO_GROUND_OPTION, points)));
			}
			// The KML file is opened only after all records are parsed, so a failure while reading
			// leaves no output file.
			osw = new OutputStreamWriter(new FileOutputStream(kmlfile),"UTF-8");
			XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
			outputter.output(doc,osw);
		} catch(IOException exp){
			exp.printStackTrace();
		} finally {
			try{
				if ( br != null ) br.close();
				if ( osw != null ) osw.close();
			} catch(IOException exp){
				exp.printStackTrace();
			}			
		}
	}
	
}
