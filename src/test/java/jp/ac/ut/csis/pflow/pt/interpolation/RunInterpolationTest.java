package jp.ac.ut.csis.pflow.pt.interpolation;

import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.midterm;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.read;
import static jp.ac.ut.csis.pflow.webapi.PFlowFixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.ac.ut.csis.pflow.webapi.PFlowData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Stay, railway and code-less local-road records need no routing, so main runs here on a pooled
 * connection from a do-nothing JDBC driver instead of a database.
 */
public class RunInterpolationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesEveryValidPersonIncludingTheLastAndListsTheInvalid() throws Exception {
		File in = write(tmp.newFile("midterm.txt"),
				midterm("00000001", 1, 1, 97, 3, "200810010800", "200810010802", 139.71, 35.681, 139.71, 35.681),
				midterm("00000001", 1, 2, 12, 4, "200810010802", "200810010830", 139.71, 35.681, 139.77, 35.68),
				midterm("00000002", 1, 1, 99, 1, "200810010900", "200810010930", 139.71, 35.681, 139.77, 35.68),
				midterm("00000003", 2, 1, 97, 3, "200810011000", "200810011001", 139.72, 35.69, 139.72, 35.69));
		File out = tmp.newFolder("out");

		runWithoutDatabase(in, out);

		List<String> lines = read(new File(out, "00000001.csv"));
		assertEquals(Arrays.asList(
				"00000001,01,01,2008-10-01 08:00,139.710000,35.681000,1,08,13101,02,03,10,1,97",
				"00000001,01,01,2008-10-01 08:01,139.710000,35.681000,1,08,13101,02,03,10,1,97",
				"00000001,01,01,2008-10-01 08:02,139.710000,35.681000,1,08,13101,02,03,10,1,97",
				"00000001,01,02,2008-10-01 08:02,139.710000,35.681000,1,08,13101,02,03,10,1,12",
				"00000001,01,02,2008-10-01 08:30,139.770000,35.680000,1,08,13101,02,03,10,1,12"), lines);
		assertEquals("00000001,01,02,2008-10-01 08:30:00,139.77,35.68,1,08,13101,02,03,10,1,12",
				PFlowData.parseCsv(lines.get(4)).getCsvString());
		assertFalse(new File(out, "00000002.csv").exists());
		assertEquals(Collections.singletonList("00000002"), read(new File(out, "invalid-pids.csv")));
		assertEquals(2, read(new File(out, "00000003.csv")).size());
	}

	private static void runWithoutDatabase(File in, File out) throws Exception {
		InvocationHandler nothing = new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method m, Object[] args) {
				Class<?> type = m.getReturnType();
				if (type == Connection.class)
					return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, this);
				if (type == boolean.class)
					return !m.getName().equals("isClosed");
				return type == int.class ? (Object) 0 : null;
			}
		};
		Driver fake = (Driver) Proxy.newProxyInstance(RunInterpolationTest.class.getClassLoader(),
				new Class<?>[] { Driver.class }, nothing);
		List<Driver> drivers = Collections.list(DriverManager.getDrivers());
		for (Driver d : drivers)
			DriverManager.deregisterDriver(d);
		DriverManager.registerDriver(fake);
		try {
			RunInterpolation.main(new String[] { in.getPath(), out.getPath(),
					"jp.ac.ut.csis.pflow.pt.interpolation.roadquery.RoadQuery08tky" });
		} finally {
			DriverManager.deregisterDriver(fake);
			for (Driver d : new ArrayList<Driver>(drivers))
				DriverManager.registerDriver(d);
		}
	}
}
