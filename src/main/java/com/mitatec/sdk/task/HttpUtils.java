/*
 * Runs HTTP requests on their own background threads and reports each outcome to an Android
 * Handler as a Message whose what field is a fixed integer code. get and post URL-encode the
 * parameters with encode and open an HttpURLConnection with 5000 ms connect and read timeouts.
 * They read the whole body and parse it as JSON with code, msg and data fields, then choose the
 * message's shape by comparing the request URL with fixed endpoint strings. getImage decodes the
 * body into a Bitmap instead, uploadFile sends one file as a multipart body, and downloadFile
 * hands its work to DownLoadThread. Calls share no state, and each owns its thread and connection,
 * so replies can arrive in any order and the handler must tell them apart by what.
 */
package com.mitatec.sdk.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.mitatec.sdk.bean.UserBean;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 执行网络请求，并提供Handler处理请求结果
 */

public class HttpUtils {

	/**
	 * Builds a query URL from params and fetches it on a new thread. On HTTP 200 the body is
	 * decoded as an image and sent as obj of message 196632. A null or empty URL sends 196617 at
	 * once on the calling thread, and no thread is started. Any other HTTP status, or an
	 * exception, sends no message at all.
	 */
	public static void getImage(final Map<String, String> params, String urlString, final Handler handler) {
		if (TextUtils.isEmpty(urlString)){
			handler.sendEmptyMessage(196617);
			return;
		}
		final StringBuilder urlBuilder = new StringBuilder(urlString);
		if (params != null && !params.isEmpty()) {
			// A URL that already has a query gets the new pairs after '&', otherwise after '?'.
			// Example: params {a=1, b=x y} on .../p gives .../p?a=1&b=x+y, and on .../p?k=v gives
			// .../p?k=v&a=1&b=x+y. Pairs follow the map's own iteration order. Keys are appended
			// as given; only values are encoded.
			if (urlString.contains("?")) {
				urlBuilder.append("&");
			}
			else {
				urlBuilder.append("?");
			}
			for (Map.Entry<String, String> paramEntry : params.entrySet()) {
				urlBuilder.append(paramEntry.getKey()).append("=")
						.append(encode(paramEntry.getValue())).append("&");
			}
			// Drops the '&' left after the last pair. This runs only when at least one pair was
			// added, so it never cuts the base URL.
			urlBuilder.delete(urlBuilder.length() - 1, urlBuilder.length());
		}
		// Network I/O cannot run on Android's main thread, so the request runs here. urlBuilder is
		// final so the anonymous Runnable can read it.
		Thread getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn;
				InputStream is = null;
				try {
					conn = (HttpURLConnection)new URL(urlBuilder.toString()).openConnection();
					// Each timeout is 5000 ms. A timeout surfaces as an IOException, which is only
					// printed in this method.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setDoInput(true);
					conn.setDefaultUseCaches(false);
					conn.setRequestMethod("GET");

					conn.connect();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// obtainMessage takes a pooled Message already addressed to this handler,
						// so sendMessage delivers it on the handler's looper thread.
						Message message = handler.obtainMessage();
						is = conn.getInputStream();
						// decodeStream returns null when the bytes are not a decodable image, and
						// that null is still sent as obj.
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						message.what = 196632;
						message.obj = bitmap;
						handler.sendMessage(message);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}});
		getThread.start();
	}

	/**
	 * Uses the same query building and GET as getImage, but reads the body as UTF-8 JSON and turns
	 * it into one handler message. The reply needs an int code and a string msg. Code 200 gives an
	 * endpoint-specific payload, and any other code sends 196614 with msg as obj. A malformed URL
	 * sends 196611, an I/O failure 196609 and bad or incomplete JSON 196610. An HTTP status other
	 * than 200 sends nothing.
	 */
	public static void get(final Map<String, String> params, final String url, final Handler handler) {
		if (TextUtils.isEmpty(url)){
			handler.sendEmptyMessage(196617);
			return;
		}
		final StringBuilder urlBuilder = new StringBuilder(url);
		if (params != null && !params.isEmpty()) {
			if (url.contains("?")) {
				urlBuilder.append("&");
			}
			else {
				urlBuilder.append("?");
			}
			for (Map.Entry<String, String> paramEntry : params.entrySet()) {
				urlBuilder.append(paramEntry.getKey()).append("=")
						.append(encode(paramEntry.getValue())).append("&");
			}
			urlBuilder.delete(urlBuilder.length() - 1, urlBuilder.length());
		}

		Thread getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn;
				InputStream is = null;
				try {
					conn = (HttpURLConnection)new URL(urlBuilder.toString()).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setDoInput(true);
					conn.setDefaultUseCaches(false);
					conn.setRequestMethod("GET");

					conn.connect();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						is = conn.getInputStream();
						ByteArrayOutputStream sb = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];
						// Reads the whole body in 1024-byte chunks until the stream returns -1 at
						// its end, then decodes it once, so no UTF-8 character is cut at a chunk's edge.
						int len = is.read(buf, 0, 1024);
						while (len != -1) {
							sb.write(buf, 0, len);
							len = is.read(buf, 0, 1024);
						}
						// Logs the full URL with its encoded parameters and the whole decoded body
						// on every successful call.
						Log.d("TANG_DEBUG_INFO", "get url:" + urlBuilder.toString() + " result:" + sb.toString("UTF-8"));
						// A body that is not a JSON object throws JSONException here and leads to
						// 196610.
						JSONObject jsonObject = new JSONObject(sb.toString("UTF-8"));
						// Both code and msg are read before any branch, so a reply missing either
						// one ends in 196610, even on success.
						int code = jsonObject.getInt("code");
						String msg = jsonObject.getString("msg");
						Message message = handler.obtainMessage();
						// When code is 200 but the URL matches neither endpoint below, the message
						// still goes out with the what and obj it had when obtained.
						if (code == 200) {
							// The endpoint is matched by exact string equality on the url
							// argument, not on the built URL with its query. A caller must pass
							// exactly this string, with no query already in it.
							if (url.equals("https://www.sdk-host.example/sysdk/get_cs_list.asp")) {
								JSONArray jsonArray = jsonObject.getJSONArray("data");
								int itemCount = jsonArray.length();
								List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
								for(int i=0; i<itemCount; i++){
									// Each entry must carry all five keys. One missing key throws
									// JSONException, and the handler gets only 196610.
									jsonObject = jsonArray.getJSONObject(i);
									Map<String, String> dataMap = new HashMap<String, String>();
									dataMap.put("iconUrl", jsonObject.getString("iconUrl"));
									dataMap.put("qq", jsonObject.getString("qq"));
									dataMap.put("nickname", jsonObject.getString("nickname"));
									dataMap.put("toolType", jsonObject.getString("toolType"));
									dataMap.put("badNum", jsonObject.getString("badNum"));
									dataList.add(dataMap);
								}
								// An empty data array sends an empty list rather than an error.
								message.what = 196631;
								message.obj = dataList;
							} else if (url.equals("https://www.sdk-host.example/sysdk/get_fcm.asp")) {
								message.what = 196633;
								// Android's getString turns a non-string data value into its text
								// form, so data may be a string, a number or a JSON value.
								message.obj = jsonObject.getString("data");
							}
						} else {
							message.what = 196614;
							message.obj = msg;
						}
						handler.sendMessage(message);
					}
				} catch (MalformedURLException e) {
					// Caught before IOException, its superclass, because the reverse order would
					// not compile. A bad URL therefore gets its own code, distinct from 196609.
					handler.sendEmptyMessage(196611);
					e.printStackTrace();
				} catch (IOException e) {
					handler.sendEmptyMessage(196609);
					e.printStackTrace();
				} catch (JSONException e) {
					// Covers a non-JSON body, a missing key and a value of the wrong type anywhere
					// in the branches above.
					handler.sendEmptyMessage(196610);
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		getThread.start();
	}
	
	/**
	 * POSTs params as a key=value body on a new thread and sends one handler message per HTTP 200
	 * reply. Code 200 picks a payload shape by exact URL match, with 196613 and the data text for
	 * any unlisted URL. Code 401 sends 196615 and any other code 196614, each with msg as obj. A
	 * null or empty URL sends 196617 at once on the calling thread.
	 */
	public static void post(final Map<String, String> params, final String urlString, final Handler handler) {
		if (TextUtils.isEmpty(urlString)){
			handler.sendEmptyMessage(196617);
			return;
		}
		Thread postThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Unlike get, the body string is built inside the worker thread. params is read
				// there, so a caller that changes the map after this call may change what is sent.
				StringBuilder paramBuilder = new StringBuilder();
				if (params != null && !params.isEmpty()) {
					for (Map.Entry<String, String> paramEntry : params.entrySet()) {
						paramBuilder.append(paramEntry.getKey()).append("=")
								.append(encode(paramEntry.getValue())).append("&");
					}
					paramBuilder.delete(paramBuilder.length() - 1, paramBuilder.length());
				}

				InputStream is = null;
				HttpURLConnection conn;
				try {
					conn = (HttpURLConnection)new URL(urlString).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setDoInput(true);
					// setDoOutput(true) must precede getOutputStream, or the connection refuses to
					// give a stream for the request body.
					conn.setDoOutput(true);
					conn.setDefaultUseCaches(false);
					conn.setRequestMethod("POST");

					DataOutputStream dataOutputStream= new DataOutputStream(conn.getOutputStream());
					// The body is the key=value pairs joined by '&' built above, each value URL-encoded;
					// a null or empty map sends an empty body. Opening the output stream makes the
					// connection, so no separate connect call is made.
					dataOutputStream.write(paramBuilder.toString().getBytes());
					dataOutputStream.flush();
					dataOutputStream.close();
					// getResponseCode blocks until the reply headers arrive or the 5000 ms read
					// timeout expires.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						ByteArrayOutputStream sb = new ByteArrayOutputStream();
						is = conn.getInputStream();
						byte[] buf = new byte[1024];
						int len = is.read(buf, 0, 1024);
						while (len != -1) {
							sb.write(buf, 0, len);
							len = is.read(buf, 0, 1024);
						}
						// Only the URL is logged here, not the body, unlike get.
						Log.d("TANG_DEBUG_INFO", "url:" + urlString);
						JSONObject jsonObject = new JSONObject(sb.toString("UTF-8"));
						int code = jsonObject.getInt("code");
						String msg = jsonObject.getString("msg");
						Message message = handler.obtainMessage();

						// the response layout depends on which endpoint was requested
						if (code == 200) {
							// These six account URLs share one reply shape and produce a UserBean
							// in message 196616. All fourteen fields must be present, or getString
							// throws and the handler gets 196610.
							if (urlString.equals("https://www.sdk-host.example/sysdk/account.asp?action=login") ||
									urlString.equals("https://www.sdk-host.example/sysdk/account.asp?action=info") ||
									urlString.equals("https://www.sdk-host.example/sysdk/account.asp?action=phoneLogin") ||
									urlString.equals("https://www.sdk-host.example/sysdk/account.asp?action=register") ||
									urlString.equals("https://www.sdk-host.example/sysdk/account.asp?action=try") ||
									urlString.equals("https://www.sdk-host.example/sysdk/account.asp?action=bind")
							) {
								// data goes through getString and is parsed again, so it may be
								// either a JSON object or a string that holds JSON text. Example:
								// "data":{"openId":"1",...} and "data":"{\"openId\":\"1\",...}"
								// both parse.
								JSONObject userObject = new JSONObject(jsonObject.getString("data"));
								UserBean userBean = new UserBean();
								userBean.setOpenId(userObject.getString("openId"));
								userBean.setUserName(userObject.getString("userName"));
								userBean.setNickname(userObject.getString("nickname"));
								userBean.setMobile(userObject.getString("mobile"));
								userBean.setSessionId(userObject.getString("sessionId"));
								userBean.setAccessToken(userObject.getString("accessToken"));
								userBean.setRefreshToken(userObject.getString("refreshToken"));
								userBean.setRealName(userObject.getString("realName"));
								userBean.setCardId(userObject.getString("cardId"));
								userBean.setAge(userObject.getString("age"));
								userBean.setMyKeFuId(userObject.getString("myKeFuId"));
								userBean.setXhFather(userObject.getString("xhFather"));
								userBean.setPi(userObject.getString("pi"));
								userBean.setAvatar(userObject.getString("avatar"));
								message.what = 196616;
								message.obj = userBean;
							}else if(urlString.equals("https://report.sdk-host.example/uploadRole.php")){
								String dataStr = jsonObject.getString("data");
								message.what = 196624;
								message.obj = dataStr;
							}else if(urlString.equals("https://www.sdk-host.example/sysdk/find_pwd_by_phone.asp")
									|| urlString.equals("https://www.sdk-host.example/sysdk/account.asp?action=verifyCard")){
								// Both URLs share this shape. The result rides in the Bundle as
								// st_userId and st_sessionId, and obj stays unset.
								String userStr = jsonObject.getString("data");
								message.what = 196630;
								JSONObject userObject = new JSONObject(userStr);
								Bundle bundle = new Bundle();
								bundle.putString("st_userId", userObject.getString("userId"));
								bundle.putString("st_sessionId", userObject.getString("sessionId"));
								message.setData(bundle);
							}else if(urlString.equals("https://www.sdk-host.example/sysdk/check_game_version.asp")){
								String updateStr = jsonObject.getString("data");
								message.what = 196641;
								JSONObject updateObject = new JSONObject(updateStr);
								Bundle bundle = new Bundle();
								bundle.putString("update_title", updateObject.getString("title"));
								bundle.putString("update_contents", updateObject.getString("contents"));
								bundle.putString("update_url", updateObject.getString("apkDownloadUrl"));
								// force must convert to an int. A numeric string such as "1" works
								// under Android's org.json, while "yes" throws and sends 196610.
								bundle.putInt("update_is_force", updateObject.getInt("force"));
								message.setData(bundle);
							}else if(urlString.equals("https://www.sdk-host.example/sysdk/get_tangcoin.asp")){
								String updateStr = jsonObject.getString("data");
								message.what = 196649;
								JSONObject updateObject = new JSONObject(updateStr);
								Bundle bundle = new Bundle();
								bundle.putString("tang_coin", updateObject.getString("tangcoinNum"));
								bundle.putString("bind_tang_coin", updateObject.getString("btangcoinNum"));
								message.setData(bundle);
							}else if(urlString.equals("https://www.sdk-host.example/sysdk/get_gift_data.asp")){
								// Here data must be a real JSON array. getJSONArray does not parse
								// a string that holds one, unlike the string-data branches above.
								JSONArray jsonArray = jsonObject.getJSONArray("data");
								int itemCount = jsonArray.length();
								List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
								for(int i=0; i<itemCount; i++){
									jsonObject = jsonArray.getJSONObject(i);
									Map<String, String> dataMap = new HashMap<String, String>();
									dataMap.put("content", jsonObject.getString("content"));
									dataMap.put("name", jsonObject.getString("name"));
									dataMap.put("usage", jsonObject.getString("usage"));
									dataMap.put("total", jsonObject.getString("total"));
									dataMap.put("left", jsonObject.getString("left"));
									dataMap.put("id", jsonObject.getString("id"));
									dataList.add(dataMap);
								}
								message.what = 196642;
								message.obj = dataList;
							}else if(urlString.equals("https://www.sdk-host.example/sysdk/get_zone_data.asp")){
								// data must be an object that holds both an open array and a new
								// array. Either one missing fails the whole reply with 196610.
								jsonObject = jsonObject.getJSONObject("data");
								JSONArray openedArray = jsonObject.getJSONArray("open");
								JSONArray newArray = jsonObject.getJSONArray("new");
								List<Map<String, String>> openedZoneList = new ArrayList<Map<String, String>>();
								List<Map<String, String>> newZoneList = new ArrayList<Map<String, String>>();
								for(int i=0; i<openedArray.length(); i++){
									JSONObject openedZoneObject = openedArray.getJSONObject(i);
									Map<String, String> dataMap = new HashMap<String, String>();
									dataMap.put("opendate", openedZoneObject.getString("opendate"));
									dataMap.put("opentime", openedZoneObject.getString("opentime"));
									dataMap.put("id", openedZoneObject.getString("id"));
									openedZoneList.add(dataMap);
								}
								for(int i=0; i<newArray.length(); i++){
									JSONObject newZoneObject = newArray.getJSONObject(i);
									Map<String, String> dataMap = new HashMap<String, String>();
									dataMap.put("opendate", newZoneObject.getString("opendate"));
									dataMap.put("opentime", newZoneObject.getString("opentime"));
									dataMap.put("id", newZoneObject.getString("id"));
									newZoneList.add(dataMap);
								}
								message.what = 196647;
								Bundle bundle = new Bundle();
								// The casts succeed because ArrayList and HashMap both implement
								// Serializable, which Bundle.putSerializable needs.
								bundle.putSerializable("opened_zone", (Serializable) openedZoneList);
								bundle.putSerializable("new_zone", (Serializable) newZoneList);
								message.setData(bundle);
							}else if(urlString.equals("https://www.sdk-host.example/sysdk/get_code.asp")){
								jsonObject = jsonObject.getJSONObject("data");
								message.what = 196643;
								Bundle bundle = new Bundle();
								bundle.putString("gift_code", jsonObject.getString("card"));
								bundle.putString("gift_how_to", jsonObject.getString("note"));
								message.setData(bundle);
							}else if(urlString.equals("https://www.sdk-host.example/sysdk/get_news_data.asp")){
								JSONArray jsonArray = jsonObject.getJSONArray("data");
								int itemCount = jsonArray.length();
								List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
								for(int i=0; i<itemCount; i++){
									jsonObject = jsonArray.getJSONObject(i);
									Map<String, String> dataMap = new HashMap<String, String>();
									dataMap.put("title", jsonObject.getString("title"));
									dataMap.put("time", jsonObject.getString("time"));
									dataMap.put("id", jsonObject.getString("id"));
									dataList.add(dataMap);
								}
								message.what = 196646;
								message.obj = dataList;
							}else if(urlString.equals("https://www.sdk-host.example/sysdk/get_article.asp")){
								JSONObject articleObject = new JSONObject(jsonObject.getString("data"));
								message.what = 196648;
								Bundle bundle = new Bundle();
								bundle.putString("article_title", articleObject.getString("title"));
								bundle.putString("article_date", articleObject.getString("addtime"));
								bundle.putString("article_content", articleObject.getString("content"));
								message.setData(bundle);
							}else if(urlString.equals("https://www.sdk-host.example/sysdk/get_game_data.asp")){
								// Each game entry is renamed on the way: game_id is stored as id
								// and link_startgame as url. All seven keys are required in both
								// the hot and new arrays.
								jsonObject = jsonObject.getJSONObject("data");
								JSONArray hotArray = jsonObject.getJSONArray("hot");
								JSONArray newArray = jsonObject.getJSONArray("new");
								List<Map<String, String>> newGameList = new ArrayList<Map<String, String>>();
								List<Map<String, String>> hotGameList = new ArrayList<Map<String, String>>();
								for(int i=0; i<hotArray.length(); i++){
									jsonObject = hotArray.getJSONObject(i);
									Map<String, String> dataMap = new HashMap<String, String>();
									dataMap.put("name", jsonObject.getString("name"));
									dataMap.put("icon", jsonObject.getString("icon"));
									dataMap.put("content", jsonObject.getString("content"));
									dataMap.put("id", jsonObject.getString("game_id"));
									dataMap.put("type", jsonObject.getString("type"));
									dataMap.put("url", jsonObject.getString("link_startgame"));
									dataMap.put("packageName", jsonObject.getString("packageName"));
									hotGameList.add(dataMap);
								}
								for(int i=0; i<newArray.length(); i++){
									jsonObject = newArray.getJSONObject(i);
									Map<String, String> dataMap = new HashMap<String, String>();
									dataMap.put("name", jsonObject.getString("name"));
									dataMap.put("icon", jsonObject.getString("icon"));
									dataMap.put("content", jsonObject.getString("content"));
									dataMap.put("id", jsonObject.getString("game_id"));
									dataMap.put("type", jsonObject.getString("type"));
									dataMap.put("url", jsonObject.getString("link_startgame"));
									dataMap.put("packageName", jsonObject.getString("packageName"));
									newGameList.add(dataMap);
								}
								message.what = 196644;
								Bundle bundle = new Bundle();
								bundle.putSerializable("new_game", (Serializable) newGameList);
								bundle.putSerializable("hot_game", (Serializable) hotGameList);
								message.setData(bundle);
							}else if(urlString.equals("https://www.sdk-host.example/sysdk/xh/personal.asp") ||
									urlString.equals("https://www.sdk-host.example/sysdk/xh/pl_xh.asp")){
								// personal and pl_xh share this shape. The lowercase JSON keys
								// userid and openid become userId and openId in each map.
								jsonObject = jsonObject.getJSONObject("data");
								JSONArray jsonArray = jsonObject.getJSONArray("XHListData");
								String xh_father = jsonObject.getString("xh_father");
								String current_user = jsonObject.getString("currentuser");
								List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
								for(int i=0; i<jsonArray.length(); i++){
									JSONObject xhObject = jsonArray.getJSONObject(i);
									Map<String, String> dataMap = new HashMap<String, String>();
									dataMap.put("username", xhObject.getString("username"));
									dataMap.put("userId", xhObject.getString("userid"));
									dataMap.put("openId", xhObject.getString("openid"));
									dataList.add(dataMap);
								}
								message.what = 196657;
								Bundle bundle = new Bundle();
								bundle.putSerializable("st_xh_list_data", (Serializable) dataList);
								bundle.putString("st_xh_father", xh_father);
								bundle.putString("st_xh_current", current_user);
								message.setData(bundle);
							}else if(urlString.equals("https://www.sdk-host.example/sysdk/xh/change_account.asp")){
								// Here data must already be a JSON object, because getJSONObject
								// does not parse a string. The six account URLs above accept
								// either form.
								JSONObject userObject = jsonObject.getJSONObject("data");
								UserBean userBean = new UserBean();
								userBean.setOpenId(userObject.getString("openId"));
								userBean.setUserName(userObject.getString("userName"));
								userBean.setNickname(userObject.getString("nickname"));
								userBean.setMobile(userObject.getString("mobile"));
								userBean.setSessionId(userObject.getString("sessionId"));
								userBean.setAccessToken(userObject.getString("accessToken"));
								userBean.setRefreshToken(userObject.getString("refreshToken"));
								userBean.setRealName(userObject.getString("realName"));
								userBean.setCardId(userObject.getString("cardId"));
								userBean.setAge(userObject.getString("age"));
								userBean.setMyKeFuId(userObject.getString("myKeFuId"));
								userBean.setXhFather(userObject.getString("xhFather"));
								userBean.setPi(userObject.getString("pi"));
								userBean.setAvatar(userObject.getString("avatar"));
								// Holds the same fourteen UserBean fields as the account branch,
								// but uses code 196658 so the handler can tell an account switch
								// from a login.
								message.what = 196658;
								message.obj = userBean;
							}else if(urlString.equals("https://www.sdk-host.example/sysdk/get_coupon.asp")){
								jsonObject = jsonObject.getJSONObject("data");
								message.what = 196656;
								Bundle bundle = new Bundle();
								// All eight coupon values are stored as strings, even numeric ones
								// such as minPay or rebatePercent.
								bundle.putString("st_coupon_code", jsonObject.getString("code"));
								bundle.putString("st_coupon_type", jsonObject.getString("rebateType"));
								bundle.putString("st_coupon_title", jsonObject.getString("title"));
								bundle.putString("st_coupon_expire_time", jsonObject.getString("expireTime"));
								bundle.putString("st_coupon_game_name", jsonObject.getString("gamename"));
								bundle.putString("st_coupon_vip", jsonObject.getString("minVip"));
								bundle.putString("st_coupon_min_pay", jsonObject.getString("minPay"));
								bundle.putString("st_coupon_rebate_percent", jsonObject.getString("rebatePercent"));
								message.setData(bundle);
							}else if(urlString.equals("https://www.sdk-host.example/sysdk/get_coupon_data.asp")){
								JSONArray jsonArray = jsonObject.getJSONArray("data");
								int itemCount = jsonArray.length();
								List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
								for(int i=0; i<itemCount; i++){
									jsonObject = jsonArray.getJSONObject(i);
									Map<String, String> dataMap = new HashMap<String, String>();
									dataMap.put("iconUrl", jsonObject.getString("iconUrl"));
									dataMap.put("gameid", jsonObject.getString("gameid"));
									dataMap.put("gameName", jsonObject.getString("gameName"));
									dataMap.put("minPay", jsonObject.getString("minPay"));
									dataMap.put("sId", jsonObject.getString("sId"));
									dataMap.put("type", jsonObject.getString("type"));
									dataMap.put("vip", jsonObject.getString("vip"));
									dataMap.put("timeline", jsonObject.getString("timeline"));
									dataMap.put("title", jsonObject.getString("title"));
									dataMap.put("id", jsonObject.getString("id"));
									dataList.add(dataMap);
								}
								message.what = 196645;
								message.obj = dataList;
							}else if(urlString.equals("https://www.sdk-host.example/api/userbehavior.asp")){
								message.what = 196640;
								message.obj = jsonObject.getString("data");
							}else {
								// Any other URL with code 200 gets the data text as obj under
								// 196613. A reply with no data key still fails with 196610.
								String dataStr = jsonObject.getString("data");
								message.what = 196613;
								message.obj = dataStr;
							}
						}else if (code == 401) {
							message.what = 196615;
							message.obj = msg;
						}else {
							message.what = 196614;
							message.obj = msg;
						}

						// Exactly one message is sent per HTTP 200 reply whose JSON parsed
						// completely. An exception thrown earlier sends only its own empty
						// message.
						handler.sendMessage(message);
						Log.d("TANG_DEBUG_INFO", "result: " + code);
					}
				} catch (MalformedURLException e) {
					handler.sendEmptyMessage(196611);
					e.printStackTrace();
				} catch (ProtocolException e) {
					// ProtocolException is an IOException, so it must be caught before the general
					// IOException clause to keep its separate code 196612.
					handler.sendEmptyMessage(196612);
					e.printStackTrace();
				} catch (IOException e) {
					handler.sendEmptyMessage(196609);
					e.printStackTrace();
				} catch (JSONException e) {
					handler.sendEmptyMessage(196610);
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		postThread.start();
	}
	
	/**
	 * Runs uploadFile on a new thread and returns at once. The result is only logged and not
	 * delivered through the handler.
	 */
	public static void uploadImageFile(final File file, final String urlString, final Handler handler) {
		Thread uploadFileThread = new Thread(new Runnable() {
			@Override
			public void run() {
				uploadFile(file, urlString, handler);
			}
		});
		uploadFileThread.start();
	}

	/**
	 * Blocks while it sends one multipart/form-data part named filename that holds the file's
	 * bytes, then reads and logs the reply. Call it off the main thread. A null file sets up the
	 * connection object but sends nothing. Every exception is only printed, and the connection is
	 * always disconnected.
	 */
	public static void uploadFile(File file, String urlString, Handler handler) {
		// A random UUID serves as the boundary, which makes a clash with bytes inside the file
		// practically impossible.
		String BOUNDARY = UUID.randomUUID().toString();
		String HEAD = "--";
		String TAIL = "--\r\n";
		String CRLF = "\r\n";
		HttpURLConnection conn = null;
		try {
			
			conn = (HttpURLConnection)new URL(urlString).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			if (file != null) {
				DataOutputStream dataOutputStream= new DataOutputStream(conn.getOutputStream());
				StringBuffer buf = new StringBuffer();
				buf.append(HEAD).append(BOUNDARY).append(CRLF);
				// The file name goes into the quoted header as it is, and a quote character in it
				// would end the value early.
				buf.append("Content-Disposition: form-data; name=\"filename\"; filename=\"" + file.getName() + "\"" + "\r\n");
				// The extra CRLF makes the blank line that ends the part headers, before the raw
				// bytes. Layout: --B CRLF Content-Disposition… CRLF Content-Type… CRLF CRLF bytes
				// CRLF --B-- CRLF.
				buf.append("Content-Type:" + "application/octet-stream;charset=UTF-8" + CRLF + "\r\n");
				dataOutputStream.write(buf.toString().getBytes());

				InputStream in = new FileInputStream(file);
				byte[] bufs = new byte[1024];
				int len = 0;
				while ((len = in.read(bufs)) != -1) {
					dataOutputStream.write(bufs, 0, len);
				}
				in.close();
				// The CRLF ends the file data, and the delimiter with a trailing "--" closes the
				// whole multipart body.
				dataOutputStream.write(CRLF.getBytes());
				dataOutputStream.write((HEAD + BOUNDARY + TAIL).getBytes());
				dataOutputStream.flush();
				// getOutputStream has already connected, so this call has no further effect.
				conn.connect();
				ByteArrayOutputStream sb = new ByteArrayOutputStream();
				InputStream is = conn.getInputStream();
				byte[] tmp = new byte[1024];
				len = is.read(tmp, 0, 1024);
				while (len != -1) {
					sb.write(tmp, 0, len);
					len = is.read(tmp, 0, 1024);
				}
				// The status is checked only after the body has been read, and it decides just
				// which log line is written.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					Log.d("TANG_DEBUG_INFO", "uploadFile: success" + sb.toString("UTF-8"));
				} else {
					Log.d("TANG_DEBUG_INFO", "uploadFile: fail" + sb.toString("UTF-8"));
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				// disconnect runs in finally, so the socket is released on success and on every
				// caught exception.
				conn.disconnect();
			}
		}
	}
	
	/**
	 * A parameter value as a form or query carries it: URL-encoded UTF-8 (null is sent as "null").
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {// every Java has UTF-8
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 后台下载文件到指定路径
	 */
	public static void downloadFile(File file, Handler handler, String urlString) {
		// Starts a DownLoadThread with the given file, handler and URL, and returns at once
		// without waiting for it.
		new DownLoadThread(file, handler, urlString).start();
	}
}
