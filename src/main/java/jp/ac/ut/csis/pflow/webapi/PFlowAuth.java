/*
 * Session-based client that posts form data to API_URL plus an API name. createSession sends the
 * credentials and keeps the returned session ID and cookies. getHttpResponse, used by subclasses
 * from exec, attaches those cookies to each call, and destroySession ends the session and clears
 * both. Calls must go createSession, then exec as often as needed, then destroySession; outside a
 * session they return -1 or null. Parameters and replies are Shift_JIS text.
 */
package jp.ac.ut.csis.pflow.webapi;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public abstract class PFlowAuth {
	/**
	 * The host can be overridden with the pflow.webapi.host system property.
	 */
	public static final String API_URL = System.getProperty("pflow.webapi.host", "https://pflow.example/webapi/");
	public static final String ENCODING = "SJIS";
	private String cookie;
	private String sessionID;

	/**
	 * プロキシ設定のためのメソッド。
	 */
	protected static void set_proxy(String proxy_url, String port) {
		// Sets process-wide system properties, not anything held by this object.
		System.setProperty("http.proxyHost",proxy_url) ;
		System.setProperty("http.proxyPort",port);
	}

	/**
	 * セッションを作成します。
	 *
	 * <pre>
	 * 例)
	 * String UserID = "test";
	 * String Password = "testpassword";
	 * PFlowGetFlowData sample = new PFlowGetFlowData();
	 * System.out.println(sample.createSession(UserID, Password));
	 * </pre>
	 *
	 * @param userid ユーザーID
	 * @param password パスワード
	 *
	 * @return エラーコード
	 */
	public int createSession(String userid,String password){
		// A second login while a session is held returns -1 without contacting the server, the
		// same code as a failed request.
		if(isAuthed()){return -1;}
		int err_num = -1;
		try {
			StringEntity entity = new StringEntity(String.format("UserID=%s&Password=%s",
					URLEncoder.encode(userid, ENCODING), URLEncoder.encode(password, ENCODING)));
			entity.setChunked(false);
			entity.setContentType("application/x-www-form-urlencoded");
			HttpPost post = new HttpPost(API_URL + "CreateSession");
			post.setEntity(entity);
			HttpResponse response = new DefaultHttpClient().execute(post);

			String res = EntityUtils.toString(response.getEntity(), ENCODING);
			// A reply with one field is just an error code. Otherwise the first field is the code
			// and the second the session ID, so "1,ABC" gives code 1 and session "ABC".
			String[] tokens = StringUtils.split(res, ',');
			if (tokens.length == 1) {
				err_num = Integer.parseInt(tokens[0].trim());
			} else {
				sessionID = tokens[1].trim();
				StringBuffer buf = new StringBuffer();
				// All Set-Cookie values are joined with ';' into one Cookie value, so "A=1" and
				// "B=2" become "A=1;B=2".
				for (Header header : response.getHeaders("Set-Cookie")) {
					buf.append(";").append(header.getValue());
				}
				cookie = buf.substring(1);
				err_num=Integer.parseInt(tokens[0]);
			}
		} catch (IOException exp) {
			exp.printStackTrace();
		}
		return err_num;
	}

	/**
	 * セッションを削除します。
	 *
	 * <pre>
	 * 例)
	 * PFlowGetFlowData sample = new PFlowGetFlowData();
	 * System.out.println(sample.destroySession());
	 * </pre>
	 *
	 *
	 * @return エラーコード
	 */
	public int destroySession(){
		// Without a session there is nothing to end, so -1 is returned without a request.
		if(!isAuthed()){return -1;}
		int err_num = -1;
		try {
			StringEntity entity = new StringEntity("SessionID=" + sessionID);
			entity.setChunked(false);
			entity.setContentType("application/x-www-form-urlencoded");
			HttpPost post = new HttpPost(API_URL + "DestroySession");
			post.setEntity(entity);
			post.addHeader("Cookie", getCookie());
			HttpResponse response = new DefaultHttpClient().execute(post);

			String res = EntityUtils.toString(response.getEntity(), ENCODING);
			res = res.trim();
			// Local state is dropped once the reply body has been read, whatever code the server
			// sends; an I/O failure before this point keeps the session.
			sessionID = null;
			cookie = null;
			err_num=Integer.parseInt(res);
		} catch (IOException exp) {
			exp.printStackTrace();
		}
		return err_num;
	}

	/**
	 * HTTPレスポンスを取得します。
	 */
	protected HttpResponse getHttpResponse(Map<String,Object> parameters) throws IOException {
		// Returns null outside a session, so callers must check isAuthed first or handle null.
		if(!isAuthed()){return null;}
		StringBuffer buf = new StringBuffer();

		for (String key : parameters.keySet()) {
			String v = parameters.get(key).toString();
			String val = URLEncoder.encode(v, ENCODING);
			// Values are URL-encoded in Shift_JIS but keys are appended as given, so
			// {PersonID=487456} gives "PersonID=487456".
			buf.append("&").append(key).append('=').append(val);
		}
		StringEntity entity = new StringEntity(buf.substring(1));
		entity.setChunked(false);
		entity.setContentType("application/x-www-form-urlencoded");
		HttpPost post = new HttpPost(API_URL + getApiName());
		post.setEntity(entity);
		post.addHeader("Cookie", getCookie());
		HttpResponse response = new DefaultHttpClient().execute(post);
		return response;
	}

	/**
	 * セッションが接続されているか確認します。
	 * @return 接続されていればtrue
	 */
	protected boolean isAuthed(){
		// Both the session ID and the cookie must be present.
		if(sessionID==null || cookie==null){return false;}
		return true;
	}

	/**
	 * セッションIDを取得します。
	 * @return セッションID(未接続の場合は空文字列)
	 */
	protected String getSessionID(){
		if(sessionID==null){return "";}
		return sessionID;
	}

	/**
	 * Cookieを取得します。
	 * @return Cookie(未接続の場合は空文字列)
	 */
	protected String getCookie(){
		if(cookie==null){return "";}
		return cookie;
	}

	// 各APIの名に対応する
	public abstract String getApiName();

	public abstract int exec(Map<String,Object> parameters);
}
