/*
 * Sends a parameter map to the remote GetPIDList service through the session helpers inherited
 * from PFlowAuth, and parses the text reply into two lists. The reply's first line is a status,
 * and any status other than 1 ends parsing. Lines before the first empty line become person IDs,
 * and every later line is split on commas into the duration table. main shows the call order:
 * createSession, then exec, then getResult and getDuration, then destroySession.
 */
package jp.ac.ut.csis.pflow.webapi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class PFlowGetPIDList extends PFlowAuth {

	public static void main(String[] args) throws Exception {

		String userid = args[0];
		String passwd = args[1];

		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("ResearchID", "98TKY");
		parameter.put("GeoOptionCode", 2);
		parameter.put("GeoOption", 2);
		parameter.put("UnitTypeCode", 2);
		parameter.put("CenterLongitude", 139.701334);
		parameter.put("CenterLatitude", 35.658517);
		parameter.put("DistanceTypeCode", 1);
		parameter.put("DistanceLong", 1);
		parameter.put("DistanceWide", 1);
		parameter.put("StartDate", "19981001");
		parameter.put("StartTime", "0900");
		parameter.put("GoalDate", "19981001");
		parameter.put("GoalTime", "0900");
		parameter.put("RandomCode", 2);
		parameter.put("GetPersonRatio", 50);
		parameter.put("TransportOptionCode", 1);
		parameter.put("TransportCode", "1,2,3,4,5");
		parameter.put("SexOptionCode", 1);
		parameter.put("SexCode", "1,2");
		parameter.put("AgeOptionCode", 1);
		parameter.put("AgeCode", "4,5,6,7");

		PFlowGetPIDList sample = new PFlowGetPIDList();
		System.out.println("CreateSession : " + sample.createSession(userid, passwd));
		System.out.println("GetPIDList : " + sample.exec(parameter));
		for (String pid:sample.getResult())
			System.out.println(pid);
		for (String[] line:sample.getDuration()) {
			for (String str:line)
				System.out.print(str + ",");
			System.out.println();
		}
		System.out.println("DestroySession : " + sample.destroySession());
	}

	/**
	 * Filled only by exec. getResult hands out this same list, so the next exec call empties what
	 * the caller holds.
	 */
	List<String> result = new ArrayList<String>();
	/**
	 * One row per reply line after the empty separator line. String.split drops trailing empty
	 * fields, so rows can differ in length.
	 */
	List<String []> duration = new ArrayList<String []>();

	public List<String> getResult() {
		return result;
	}
	
	public List<String []> getDuration() {
		return duration;
	}

	@Override
	public String getApiName() {
		return "GetPIDList";
	}

	@Override
	public int exec(Map<String, Object> parameters) {
		// Both lists are cleared before the auth check, so an unauthenticated or failed call
		// leaves them empty rather than holding an earlier reply.
		result.clear();
		duration.clear();

		// -1 is also what the IOException handler below returns, so the caller cannot tell the two
		// cases apart.
		if (!isAuthed())
			return - 1;
		
		BufferedReader in = null;
		try {
			HttpResponse response = getHttpResponse(parameters);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), ENCODING));

			//1行目
			int status = Integer.parseInt(in.readLine());
			// A non-1 status is passed back unchanged, with both lists still empty.
			if (status != 1)
				return status;

			//2-n行目まで：PIDの集合
			String line = null;
			while ((line = in.readLine()) != null) {
				// The first empty line ends the ID block. If the reply has no empty line, every
				// remaining line is treated as an ID and duration stays empty.
				if (line.isEmpty())
					break;

				result.add(line);
			}
			
			// This is a plain string sort, so "10" comes before "9".
			Collections.sort(result);
			
			//n行以降：時系列集計の結果
			while ((line = in.readLine()) != null)
				duration.add(line.split(",") );

			return status;

		} catch (IOException exp) {
			exp.printStackTrace();
			return -1;
		} finally {
			// The finally block also closes the stream on the early status return above.
			try {
				if (in != null)
					in.close();
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}
	} 
}
