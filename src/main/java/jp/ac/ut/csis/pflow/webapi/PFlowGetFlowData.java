/*
 * Fetches person-trip flow data through the GetFlowData API and splits the reply into records and
 * time spans. exec reads a status line, then one PFlowData per line up to the first blank line
 * into result. Every remaining line goes into duration as comma-split fields. main shows the
 * required order: createSession, exec, read the lists, destroySession.
 */
package jp.ac.ut.csis.pflow.webapi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class PFlowGetFlowData extends PFlowAuth{
	public static void main(String[] args) throws Exception{
		String UserID=args[0];
		String Password=args[1];
		Map<String,Object> parameter = new HashMap<String,Object>();
		parameter.put("ResultTypeCode",1);
		parameter.put("ResultMaxLine",2000);
		parameter.put("ResearchID","98TKY");
		parameter.put("PersonID","487456");
		parameter.put("StartDate","19981001");
		parameter.put("StartTime","0000");
		parameter.put("GoalDate","19981001");
		parameter.put("GoalTime","2359");
		parameter.put("UnitTypeCode",2);

		PFlowGetFlowData sample = new PFlowGetFlowData();
		System.out.println("CreateSession : "+sample.createSession(UserID,Password));
		System.out.println("GetFlowData : "+sample.exec(parameter));
		for(PFlowData line:sample.getResult()){
			System.out.println(line.getCsvString());
		}
		for(String[] line:sample.getDuration()){
			for(String part:line){System.out.print(part+",");}
			System.out.println();
		}
		System.out.println("DestroySession : "+sample.destroySession());
	}

	//系列ごとのパーソントリップデータの配列
	List<PFlowData> result=new ArrayList<PFlowData>();
	//系列ごとの開始時刻および終了時刻の配列
	List<String[]> duration=new ArrayList<String[]>();
	/**
	 * Both getters return the live lists, which the next exec call clears.
	 */
	public List<PFlowData> getResult(){return result;}
	public List<String[]> getDuration(){return duration;}

	@Override
	public String getApiName(){return "GetFlowData";}

	@Override
	public int exec(Map<String,Object> parameters){
		// Clearing first means a failed or rejected call leaves both lists empty instead of
		// holding the previous results.
		result.clear();
		duration.clear();
		if(!isAuthed()){return -1;}
		int err_num = -1;
		BufferedReader in = null;
		try {
			HttpResponse response=getHttpResponse(parameters);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),ENCODING));
			err_num=Integer.parseInt(in.readLine());
			// Only status 1 means data follows; any other code is returned with the lists empty.
			if(err_num!=1){
				return err_num;
			}
			String line=null;
			while((line=in.readLine())!=null){
				// The blank line separates records from span lines, so "1", "r1", "r2", "", "a,b"
				// gives two records and one span {"a","b"}.
				if(line.isEmpty()){break;}
				result.add(PFlowData.parseCsv(line));
			}
			while((line=in.readLine())!=null){
				duration.add(line.split(","));
			}
		} catch (IOException exp) {
			exp.printStackTrace();
		} finally {
			try {
				if(in!=null){in.close();}
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}
		return err_num;
	}
}
