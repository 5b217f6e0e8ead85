package jp.ac.ut.csis.pflow.webapi;

import java.awt.Image;
import java.net.URL;
import java.util.Map;

import org.w3c.dom.Document;

public interface IWebAPI {

	/**
	 * 各クラスにおける現在のモデルに関して処理済のAPIのURLを取得します
	 *
	 * @return APIのパス
	 */
	public String getAPIPath();

	/**
	 * 現在のWebAPIにおけるHTTPリクエストの種類を取得します
	 *
	 * @return GET, POST, PUT or DELETE(大文字)
	 */
	public String getHttpMethod();

	/**
	 * その都度定義される現在の設定を反映させたURLを取得します
	 * @return 現在の設定を反映したURL
	 */
	public URL getURL();

	/**
	 * 現在の設定を取得します
	 *
	 * @param param_name パラメータの取得に用いるパラメータ名
	 * @return Objectクラスが自動的に帰ってくるため，各自アプリケーション側層で型変換を行って下さい
	 */
	public Object getParameter(String param_name);

	/**
	 * 現在の設定にパラメータを追加します
	 *
	 * @param param_name パラメータ名
	 * @param value 設定値
	 */
	public void setParameter(String param_name, Object value);


	/**
	 * 現在の設定に複数のパラメータを追加します
	 *
	 * @param param パラメータ名と設定値の組
	 */
	public void setParameter(Map<Object, Object> param);

	/**
	 * 現在のパラメータが有効かどうかを取得します
	 *
	 * @return 有効ならtrue，そうでなければfalse
	 */
	public boolean hasValidParameter();

	/**
	 * 問い合わせ結果のテキスト形式での処理結果を取得します.<br>
	 * その場合，受け取ったレスポンスがそのまま返却されます.
	 *
	 * @return 問い合わせ結果の文字列形式
	 */
	public String getResponse();

	/**
	 * XML形式のドキュメントを取得します.
	 *
	 * @return W3Cが規定するドキュメントオブジェクト
	 */
	public Document getDOMDocument();

	/**
	 * 画像形式の問い合わせ結果を取得します.
	 *
	 * @return 画像形式の処理結果
	 */
	public Image getImage();
}
