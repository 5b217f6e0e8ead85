/*
 * Groups the input records by person, interpolates each group and writes the results. It reads a
 * CSV in which each person's lines must be next to each other and collects consecutive lines that
 * share a person id. Each group goes to PTInterpolator, which uses a road-query mapping whose
 * class is named on the command line. A person with a result is written to outdir/PID.csv, and a
 * person without one has the id appended to outdir/invalid-pids.csv. The PostgreSQL pool is opened
 * before the loop, lends one connection per person, and is closed after the loop.
 */
package jp.ac.ut.csis.pflow.pt.interpolation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import jp.ac.ut.csis.pflow.geom.STPoint;
import jp.ac.ut.csis.pflow.pt.interpolation.roadquery.IRoadQuery;
import jp.ac.ut.csis.pflow.tools.DBCPLoader;

import org.apache.commons.lang.StringUtils;

public class RunInterpolation {

	/** DateFormat */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger("PTInterpolationLog");

	/** Logger Initialization */
	static {
		// FileHandler arguments are limit 0 (no size limit), count 1 and append false, so each run
		// truncates the log; if opening fails, the steps that follow are skipped and the logger
		// keeps printing through its parent handlers.
		FileHandler fh = null;
		try {
			fh = new FileHandler("c:/temp/PTInterpolation.log", 0, 1, false);
			fh.setFormatter(new SimpleFormatter());
			fh.setLevel(Level.INFO);
			LOGGER.setLevel(Level.INFO);
			LOGGER.addHandler(fh);
			LOGGER.setUseParentHandlers(false);
		} catch (IOException exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Main method
	 * 
	 * @param args
	 *            input file, output directory, IRoadQuery class name
	 */
	public static void main(String[] args) {

		// Arguments are input file, output directory and road-query class name; a missing one
		// throws ArrayIndexOutOfBoundsException before anything is opened.
		File infile = new File(args[0]);
		File outdir = new File(args[1]);
		File invalidfile = new File(outdir, "invalid-pids.csv");
		String clspath = args[2];

		IRoadQuery roadquery = null;
		try {
			// A class that cannot be loaded or instantiated ends the run here, before the pool or
			// any file is opened.
			roadquery = getInstance(clspath);
		} catch (Exception exp) {
			exp.printStackTrace();
			return;
		}

		PTInterpolator inpl = new PTInterpolator(1, roadquery);
		BufferedReader br = null;
		BufferedWriter bwF = null;

		// Must precede the loop because interpolatePerson borrows a connection from this pool for
		// every person.
		DBCPLoader.initPgSQLConnection();
		try {
			br = new BufferedReader(new FileReader(infile));
			bwF = new BufferedWriter(new FileWriter(invalidfile));

			List<MidtermData> datalist = new ArrayList<MidtermData>();
			String line = null;
			String previd = null;

			/** Interpolate each person's records when the person id changes */
			while ((line = br.readLine()) != null) {

				MidtermData data = MidtermData.parse(line);

				// The previd null check keeps the very first line from flushing an empty group;
				// StringUtils.equals also accepts null ids.
				if (!StringUtils.equals(previd, data.getPID()) && previd != null) {
					interpolatePerson(inpl, datalist, previd, outdir, bwF);
					// Cleared only after the flush, so the list then holds nothing but the new
					// person's lines.
					datalist.clear();
				}

				datalist.add(data);
				previd = data.getPID();
			}

			// The last person's group has no following id to flush it.
			if (previd != null) {
				interpolatePerson(inpl, datalist, previd, outdir, bwF);
			}

		} catch (IOException exp) {
			// An IO or SQL failure stops processing of the remaining people; files already written
			// stay in place.
			exp.printStackTrace();
		} catch (SQLException exp) {
			exp.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
				if (bwF != null)
					bwF.close();
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}

		// Runs after the caught exceptions above as well, but an unchecked exception skips it.
		DBCPLoader.closePgSQLConnection();
	}

	/**
	 * Interpolates one person's records and writes them to outdir/PID.csv, or writes the id to
	 * the invalid-id file when any segment has no route.
	 */
	private static void interpolatePerson(PTInterpolator inpl, List<MidtermData> datalist, String previd, File outdir,
			BufferedWriter bwF) throws IOException, SQLException {
		Connection con = DBCPLoader.getPgSQLConnection();
		BufferedWriter bwT = null;
		try {
			Map<String, List<STPoint>> res = inpl.interpolate(con, datalist);
			// A null result marks the whole person as invalid, and no PID.csv is created for them.
			if (res != null) {
				LOGGER.info("valid: " + previd);
				bwT = new BufferedWriter(new FileWriter(new File(outdir, previd + ".csv")));
				for (String out : composeResult(datalist, res)) {
					bwT.write(out);
					bwT.newLine();
					bwT.flush();
				}
			} else {
				LOGGER.info("invalid: " + previd);
				bwF.write(previd);
				bwF.newLine();
				bwF.flush();
			}
		} finally {
			if (bwT != null)
				bwT.close();
		}

		con.close();
	}

	/** Compose Result Outputs */
	protected static List<String> composeResult(List<MidtermData> datalist, Map<String, List<STPoint>> res) {
		// Pairs the i-th key of res with the i-th record of datalist, so this relies on res
		// iterating its keys in record order and having no more keys than records (otherwise get
		// throws). For example, records r0 and r1 with keys yielding 3 and 2 points give 5 lines,
		// and the first 3 lines carry r0's attributes.
		List<String> outlist = new ArrayList<String>();
		int i = 0;
		for (String key : res.keySet()) {
			MidtermData data = datalist.get(i++);
			for (STPoint p : res.get(key)) {
				// Writes time to the minute and lon/lat with six decimals, and zero-pads age,
				// work, purpose and transport to two digits, e.g. 5 becomes 05.
				String out = String.format("%s,%s,%s,%s,%.06f,%.06f,%d,%02d,%s,%02d,%02d,%d,%d,%02d",
						data.getPID(), data.getTripNo(), data.getSubTripNo(), SDF.format(p.getTimeStamp()), p.getLon(),
						p.getLat(), data.getSex(), data.getAge(), data.getAddress(), data.getWork(),
						data.getPurpose(), data.getExfactor1(), data.getExfactor2(), data.getTransport());
				outlist.add(out);
			}
		}
		return outlist;
	}

	/**
	 * Get IRoadQuery instance
	 * 
	 * @param classpath
	 *            IRoadQuery class path, e.g., RoadQuery08tky.class path
	 * @return IRoadQuery
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	protected static IRoadQuery getInstance(String classpath) throws ClassNotFoundException, IllegalAccessException,
			InstantiationException {
		Class<?> clz = Class.forName(classpath);
		// asSubclass throws ClassCastException, which is unchecked and is caught by main's
		// catch-all, when the class does not implement IRoadQuery.
		Class<? extends IRoadQuery> cls = clz.asSubclass(IRoadQuery.class);
		// Requires an accessible no-argument constructor.
		return cls.newInstance();
	}
}
