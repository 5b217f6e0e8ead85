/*
 * Base class for a parameterized HTTP client. Subclasses supply the endpoint path, a validity
 * check and default parameters. This class keeps a name-to-value parameter map, URL-encodes it and
 * sends it with the chosen HTTP method. It then turns the reply into text, a DOM or JDOM tree, an
 * image or a file. Every fetch goes through getHttpResponse, which picks doGet, doPost, doPut or
 * doDelete from the stored method name, and each of those creates a new client for one request.
 * Checked I/O, encoding and parse failures are printed and reported as null or an early return
 * rather than thrown.
 */
package jp.ac.ut.csis.pflow.webapi;

import java.awt.Image;
import java.awt.image.RenderedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jdom.input.DOMBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class AbstractWebAPI implements IWebAPI {

	/** Default errorコード */
	protected static final String ERROR = "ERROR";

	/** Parameter Object */
	private HashMap<String, Object> _param;

	/** Default Value */
	private HashMap<Object, Object> _default = new HashMap<Object, Object>();

	/** Request URL encoding */
	private String _url_encoding;

	/** Request type */
	private String _rest_type;

	/**
	 * Constractor
	 */
	protected AbstractWebAPI() {
		// The map must exist before the two init calls, and initDefaultParameter must run before
		// initParameter so there are defaults to copy. Because this runs inside the superclass
		// constructor, a subclass's own field initializers have not run yet when
		// initDefaultParameter is called.
		_param = new HashMap<String, Object>();
		this.initDefaultParameter();
		this.initParameter();
		// The method and encoding are set after parameter setup, so a choice made inside
		// initDefaultParameter via setRestMethod or setEncoding is overwritten with GET and UTF-8.
		_rest_type = "GET";
		_url_encoding = "UTF-8";
	}

	/**
	 * 全状態を初期化します
	 */
	public void initParameter() {
		// Clearing first drops every key that has no default. Copying through setParameter(Map)
		// stores each default as its toString() text, so a default Integer 5 comes back from
		// getParameter as "5", while getDefaultParameter still returns the Integer.
		this.clearParameter();
		this.setParameter(_default);
	}

	/**
	 * 現在のWebAPIにおけるHTTPリクエストのエンコーディングを取得します
	 * @return エンコーディング
	 */
	public String getEncoding() {
		return _url_encoding;
	}

	/**
	 * 現在のWebAPIにおけるHTTPリクエストのエンコーディングを設定します
	 *
	 * @param encoding エンコーディングに使う文字列
	 */
	public void setEncoding(String encoding) {
		// The name is used both to URL-encode parameters and as the fallback charset for text
		// replies; an unsupported name makes getParameterString return null.
		_url_encoding = encoding;
	}

	/**
	 * 現在のWebAPIにおけるHTTPリクエストの種類を設定します
	 *
	 * @param type 設定する種類のGET, POST, PUT or DELETE(大文字小文字は区別しない)
	 */
	protected void setRestMethod(String type) {
		// Stored upper-cased, so "post" becomes "POST"; a name other than the four handled ones
		// makes getURL and getHttpResponse return null.
		_rest_type = type.toUpperCase();
	}

	/**
	 * 現在のWebAPIにおけるHTTPリクエストの種類を取得します
	 *
	 * @return GET, POST, PUT or DELETE(大文字)
	 */
	@Override
	public String getHttpMethod() {
		return _rest_type;
	}

	/**
	 * 現在のパラメータをAPI仕様に従って整形し，URLを返却します
	 * POST/PUT接続の場合はAPIのパスを，GET/DELETE接続の場合はパラメータ付きのパスを返します
	 *
	 * @return 現在の設定を反映したURL
	 */
	@Override
	public URL getURL() {
		// Returns null before building anything when the subclass rejects the current parameters
		// or when encoding them fails.
		if ( !this.hasValidParameter() ) return null;
		String str_param = getParameterString();
		if ( str_param == null ) return null;
		URL url = null;
		try {
			String method = this.getHttpMethod();
			// GET and DELETE carry the parameters in the query string, so a path P with a=1 gives
			// "P?a=1"; with no parameters the URL ends in a bare "?".
			if (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("DELETE") ) {
				url = new URL(this.getAPIPath() + "?" + str_param);
			} else if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
				// POST and PUT send the parameters in the body (see doPost and doPut), so the URL
				// is just the path; any other method leaves url null.
				url = new URL(this.getAPIPath());
			}
		}catch (MalformedURLException exp) {
			exp.printStackTrace();
		}
		return url;
	}

	/**
	 * 現在の設定に伴ったHttpResponseを取得します
	 *
	 * @return 成功した場合HttpResponseインタフェースを返し，失敗した場合はnullを返します
	 */
	protected HttpResponse getHttpResponse() {
		// Dispatch is case-insensitive. An unrecognized method name falls through to null, and a
		// failed request is printed and also yields null.
		String method = this.getHttpMethod();
		HttpResponse res = null;
		try {
			if (method.equalsIgnoreCase("POST")) {
				res = this.doPost();
			} else if (method.equalsIgnoreCase("PUT")) {
				res = this.doPut();
			} else if (method.equalsIgnoreCase("GET")) {
				res = this.doGet();
			} else if (method.equalsIgnoreCase("DELETE")) {
				res = this.doDelete();
			}
		} catch (IOException exp) {
			exp.printStackTrace();
		}
		return res;
	}

	/**
	 * Sends the encoded parameter string as a form-urlencoded body to the bare API path through a
	 * fresh client.
	 */
	protected HttpResponse doPost() throws IOException {
		// 現在のパラメータからリクエスト本文を作成
		StringEntity entity = new StringEntity(this.getParameterString());
		// Not chunked, so the body goes out with a fixed Content-Length.
		entity.setChunked(false);
		entity.setContentType("application/x-www-form-urlencoded");
		HttpPost post = new HttpPost(this.getAPIPath());
		post.setEntity(entity);
		DefaultHttpClient postClient = new DefaultHttpClient();
		HttpResponse res = postClient.execute(post);
		return res;
	}

	/**
	 * Same as doPost but with PUT; body and headers are built identically.
	 */
	protected HttpResponse doPut() throws IOException {
		// 現在のパラメータからリクエスト本文を作成
		StringEntity entity = new StringEntity(this.getParameterString());
		entity.setChunked(false);
		entity.setContentType("application/x-www-form-urlencoded");
		HttpPut put = new HttpPut(this.getAPIPath());
		put.setEntity(entity);
		DefaultHttpClient putClient = new DefaultHttpClient();
		HttpResponse res = putClient.execute(put);
		return res;
	}

	/**
	 * Parameters go in the query string, matching the URL that getURL reports for GET.
	 */
	protected HttpResponse doGet() throws IOException {
		HttpGet get = new HttpGet(this.getAPIPath() + "?" + this.getParameterString());
		DefaultHttpClient getClient = new DefaultHttpClient();
		HttpResponse res = getClient.execute(get);
		return res;
	}

	/**
	 * Mirrors doGet with DELETE.
	 */
	protected HttpResponse doDelete() throws IOException {
		HttpDelete delete = new HttpDelete(this.getAPIPath() + "?" + this.getParameterString());
		DefaultHttpClient delClient = new DefaultHttpClient();
		HttpResponse res = delClient.execute(delete);
		return res;
	}

	/**
	 * パラメータキー，値をエンコードした文字列を取得します
	 *
	 * @return パラメータ文字列
	 */
	protected String getParameterString() {
		// Builds key=value pairs joined by '&', each key and value URL-encoded with getEncoding().
		String encoding = this.getEncoding();
		String enc_key;
		String enc_val;
		StringBuffer strbuf = new StringBuffer();
		try {
			// HashMap iteration order is unspecified, so the pair order in the string need not
			// match insertion order.
			for ( Map.Entry<String, Object> entry : _param.entrySet() ) {
				enc_key = URLEncoder.encode(entry.getKey(), encoding);
				enc_val = URLEncoder.encode(entry.getValue().toString(), encoding);
				// Each pair gets a leading '&' and the first one is cut off at the end: {a=1, b="x
				// y"} gives "&a=1&b=x+y", returned as "a=1&b=x+y" (or with the pairs swapped).
				strbuf.append(String.format("&%s=%s",enc_key, enc_val));
			}
		} catch (UnsupportedEncodingException exp) {
			exp.printStackTrace();
			return null;
		}
		// An empty map yields "" rather than null, so callers can tell an empty parameter set from
		// an encoding failure.
		if ( strbuf.length() != 0 )
			return strbuf.substring(1);
		else
			return "";
	}

	/**
	 * 初期値として設定した項目を取得します
	 *
	 * @param param_name パラメータ名
	 */
	protected Object getDefaultParameter(String param_name) {
		// Returns the raw default object, not its stringified copy in the working map.
		return _default.get(param_name);
	}

	/**
	 * 初期値を設定します
	 *
	 * @param param_name パラメータ名
	 * @param value 設定値
	 */
	protected void setDefaultParameter(String param_name, Object value) {
		// Affects the working parameters only after the next initParameter call.
		_default.put(param_name, value);
	}

	/**
	 * {@inheritDoc} Inherit.
	 */
	@Override
	public Object getParameter(String param_name) {
		return _param.get(param_name);
	}


	/**
	 * {@inheritDoc} Inherit.
	 */
	@Override
	public void setParameter(String param_name, Object value) {
		// Replaces any value with the same name; the object is stored as given and turned into
		// text only when the request is encoded.
		_param.put(param_name, value);
	}


	/**
	 * {@inheritDoc} Inherit.
	 */
	@Override
	public void setParameter(Map<Object, Object> param){
		for (Object key : param.keySet()) {
			// Both key and value are converted with toString(), so non-string keys are stored as
			// their text form.
			this.setParameter(key.toString(), param.get(key).toString());
		}
	}


	/**
	 * 特定のパラメータキーを持つかどうか確認します
	 *
	 * @param key 確認するパラメータキー
	 * @return メソッドの引数として渡されたパラメータキーと一致するキーを有していればtrue,そうでなければfalse
	 */
	public boolean hasParameterKey(String key) {
		return _param.containsKey(key);
	}


	/**
	 * 現在のサイズを取得します
	 * @return 保持しているパラメータ数
	 */
	public int size(){
		return _param.size();
	}


	/**
	 * すべてのパラメータをクリアします
	 */
	public void clearParameter(){
		_param.clear();
	}


	/**
	 * 現在保持しているパラメータキーのリストを取得します
	 *
	 * @return 保持しているパラメータキーのリスト
	 */
	public List<String> getParameterKeyList(){
		// Returns a new list, so changing it leaves the parameters untouched; its order follows
		// the map's iteration order.
		return new ArrayList<String>(this._param.keySet());
	}


	/**
	 * 現在保持しているパラメータ値のリストを取得します
	 *
	 * @return 保持しているパラメータ値のリスト
	 */
	public List<Object> getParameterValueList(){
		return new ArrayList<Object>(this._param.values());
	}


	/**
	 * {@inheritDoc} Inherit.
	 * @see jp.ac.ut.csis.pflow.webapi.IWebAPI#getDOMDocument()
	 */
	@Override
	public Document getDOMDocument () {
		// Sends the request and parses the body as XML. Returns null when there is no response or
		// when reading, parsing or parser setup fails.
		InputStream in = null;
		Document document = null;
		try {
			HttpResponse response = this.getHttpResponse();
			if (response == null) return null;
			in = response.getEntity().getContent();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 外部エンティティを読み込まない
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// With external general and parameter entities off and entity references left
			// unexpanded, parsing pulls in nothing from outside the reply body.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(in);
		} catch (IOException exp) {
			exp.printStackTrace();
			return null;
		}catch (SAXException exp) {
			exp.printStackTrace();
			return null;
		}catch (ParserConfigurationException exp) {
			exp.printStackTrace();
			return null;
		} finally {
			try {
				// The response stream is closed on every path once it has been opened.
				if (in != null) in.close();
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}
		return document;
	}

	/**
	 * Converts the DOM from getDOMDocument into the JDOM form that exportXML prints; a null DOM
	 * gives null.
	 */
	public org.jdom.Document getJDOMDocument() {
		Document doc = this.getDOMDocument();
		if (doc == null) return null;
		return new DOMBuilder().build(doc);
	}

	/**
	 * {@inheritDoc} Inherit.
	 * @see jp.ac.ut.csis.pflow.webapi.IWebAPI#getImage()
	 */
	@Override
	public Image getImage () {
		// ImageIO.read returns null when no installed reader recognizes the bytes, so null means
		// either no response or an unknown image format.
		InputStream in = null;
		try {
			HttpResponse response = this.getHttpResponse();
			if (response == null) return null;
			in = response.getEntity().getContent();
			return ImageIO.read(in);
		} catch (IOException exp) {
			exp.printStackTrace();
			return null;
		} finally {
			try {
				if ( in != null ) in.close();
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}
	}


	/**
	 * {@inheritDoc} Inherit.
	 * @see jp.ac.ut.csis.pflow.webapi.IWebAPI#getResponse()
	 */
	@Override
	public String getResponse() {
		String res = null;
		try {
			HttpResponse response = this.getHttpResponse();
			if (response == null) return null;
			// EntityUtils uses the charset declared by the reply and falls back to getEncoding()
			// only when none is given.
			res = EntityUtils.toString(response.getEntity(), this.getEncoding());
		} catch (IOException exp) {
			exp.printStackTrace();
			return null;
		}
		return res;
	}

	/**
	 * XML形式のドキュメントを書き出します.<br>
	 * クエリー結果はXML形式を返却するとは限らないため，メソッド名末尾はXMLであることに注意してください.
	 *
	 * @param writer 出力先ライターオブジェクト
	 */
	public void exportXML(Writer writer){
		// Pretty-prints the reply as XML to the writer without closing it; nothing is written when
		// the reply cannot be parsed.
		try {
			XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
			org.jdom.Document document = getJDOMDocument();
			if (document == null) return;
			outputter.output(document, writer);
		} catch (IOException exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * XML形式のドキュメントを指定したエンコードで書き出します.<br>
	 * クエリー結果はXML形式を返却するとは限らないため，メソッド名末尾はXMLであることに注意してください.
	 *
	 * @param writer 出力先ライターオブジェクト
	 * @param encoding 出力エンコーディング
	 */
	public void exportXML(Writer writer, String encoding){
		try {
			// Sets only the encoding named in the XML declaration; the writer itself decides the
			// actual byte encoding.
			XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setEncoding(encoding));
			org.jdom.Document document = getJDOMDocument();
			if (document == null) return;
			outputter.output(document, writer);
		} catch (IOException exp) {
			exp.printStackTrace();
		}
	}


	/**
	 * 画像形式の結果を書き出します.<br>
	 * 現在の設定はmimeType設定をもとにImageIOのstaticメソッドに依存しています．
	 *
	 * @param stream 出力先のストリームオブジェクト
	 * @param mimeType 出力先に設定する形式
	 */
	public void exportImage (OutputStream stream, String mimeType) {
		ImageOutputStream imageOut = null;
		try {
			imageOut = ImageIO.createImageOutputStream(stream);
			Image image = this.getImage();
			if (image == null) return;
			// mimeType (image/png) を ImageIO の形式名 (png) に読み替える．形式名はそのまま使う
			Iterator<ImageWriter> writers = ImageIO.getImageWritersByMIMEType(mimeType);
			// The first writer registered for the MIME type supplies its first format name, so
			// "image/png" becomes "png". If no writer matches, the argument itself is used as the
			// format name, so passing "png" also works.
			String format = writers.hasNext() ? writers.next().getOriginatingProvider().getFormatNames()[0] : mimeType;
			// The cast holds for images from ImageIO.read, which returns a BufferedImage, a
			// RenderedImage.
			ImageIO.write(RenderedImage.class.cast(image), format, imageOut);
		} catch (IOException exp) {
			exp.printStackTrace();
		} finally {
			try {
				if ( imageOut != null ) imageOut.close();
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}
	}


	/**
	 * 問い合わせ結果のレスポンスを受け取り，指定したファイルパスへ出力します.<br>
	 * 現在の設定のエンコーディングで読み込み，書き出します．
	 */
	public void exportResponse(String filepath) {
		// Copies the reply text into the file line by line, decoding and encoding with
		// getEncoding(); the file is created or overwritten.
		BufferedWriter bw = null;
		BufferedReader br = null;
		try {
			HttpResponse response = this.getHttpResponse();
			if (response == null) return;
			br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), this.getEncoding()));
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filepath), this.getEncoding()));
			String line = null;
			// readLine drops line terminators and newLine writes the platform separator. So
			// "a\r\nb" becomes "a", separator, "b", separator, with a trailing separator added.
			while ( (line = br.readLine()) != null ) {
				bw.write(line);
				bw.newLine();
			}
		} catch (IOException exp) {
			exp.printStackTrace();
		} finally {
			try {
				// The writer is closed first so its buffer reaches the file; if that close throws,
				// the reader is not closed.
				if ( bw != null ) bw.close();
				if ( br != null ) br.close();
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}
	}

	/**
	 * Subclasses register their defaults here with setDefaultParameter; it is called once from the
	 * constructor, before the first initParameter.
	 */
	protected abstract void initDefaultParameter();

}
