/*
 * Turns JSON reply strings from the server into result objects, with one method per kind of reply.
 * Each method reads the top-level result and code (most also read msg), then fills extra fields
 * from an optional data object. A reply whose data is missing or JSON null yields an object with
 * only the top-level fields set. A JSONException is printed and swallowed: text that does not
 * parse at all gives null, while a key that is missing or has the wrong type later on gives the
 * object filled up to that point. The methods share no state.
 */
package com.albetor.somtodo.api;

import android.util.Log;

import com.albetor.somtodo.kakao.KakaoConnectResult;
import com.albetor.somtodo.kakao.KakaoConnectedResult;
import com.albetor.somtodo.kakao.KakaoJoinedResult;
import com.albetor.somtodo.kakao.KakaoLoginResult;
import com.albetor.somtodo.kakao.KakaoLogined;
import com.albetor.somtodo.kakao.KakaoWithdraw;

import org.json.JSONException;
import org.json.JSONObject;

public class SomTodoJSONParser {

	public SomTodoJSONParser() {
	}

	/**
	 * Unlike most parsers here, this one reads no msg key; used_size and max_size are both
	 * required once data is present.
	 */
	public UsedFileSize parseUsedFileSize(String json) {
		UsedFileSize result = null;
		try {
			JSONObject jo = new JSONObject(json);
			// The reply is dumped with an indent of 3 only when the "com.albetor.debug" system
			// property is set, whatever its value.
			if (System.getProperty("com.albetor.debug") != null) {
				Log.e("SomTodoApi", "[Used File Size Result]");
				Log.e("SomTodoApi", jo.toString(3));
			}
			// The object is created only after the text parses, so a failure from here on returns
			// a partly filled result rather than null.
			result = new UsedFileSize();
			result.setResult(jo.getString("result"));
			result.setCode(jo.getInt("code"));
			// A data value of JSON null is treated like absent data, leaving both sizes at their
			// defaults.
			if (jo.has("data") && !jo.isNull("data")) {
				JSONObject joData = jo.getJSONObject("data");
				result.setUsedSize(joData.getLong("used_size"));
				result.setMaxSize(joData.getLong("max_size"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads result, code and msg at the top level, and last_notice_time as a long from inside
	 * data.
	 */
	public LastNoticeTime parseLastNoticeTime(String json) {
		LastNoticeTime result = null;
		try {
			JSONObject jo = new JSONObject(json);
			if (System.getProperty("com.albetor.debug") != null) {
				Log.e("SomTodoApi", "[Last Notice Time]");
				Log.e("SomTodoApi", jo.toString(3));
			}
			result = new LastNoticeTime();
			result.setResult(jo.getString("result"));
			result.setCode(jo.getInt("code"));
			result.setMsg(jo.getString("msg"));
			if (jo.has("data") && !jo.isNull("data")) {
				JSONObject joData = jo.getJSONObject("data");
				result.setLastNoticeTime(joData.getLong("last_notice_time"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The data object carries its own code key, which is the app version code and is separate from
	 * the top-level status code read below.
	 */
	public AppVersion parseAppVersion(String json) {
		AppVersion result = null;
		try {
			JSONObject jo = new JSONObject(json);
			if (System.getProperty("com.albetor.debug") != null) {
				Log.e("SomTodoApi", "[AppVersion]");
				Log.e("SomTodoApi", jo.toString(3));
			}
			result = new AppVersion();
			result.setResult(jo.getString("result"));
			result.setCode(jo.getInt("code"));
			result.setMsg(jo.getString("msg"));
			if (jo.has("data") && !jo.isNull("data")) {
				JSONObject joData = jo.getJSONObject("data");
				result.setUpdateTime(joData.getLong("update_time"));
				// Example: data of {"update_time":1,"code":5,"name":"x"} sets version code 5,
				// whatever the top-level code is.
				result.setVersionCode(joData.getInt("code"));
				result.setVersionName(joData.getString("name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/** Kakao **/
	public KakaoLoginResult parseKakaoLogin(String json) {
		// All four data strings are required; if any one is missing, the keys before it stay set
		// and the rest keep their defaults.
		KakaoLoginResult result = null;
		try {
			JSONObject jo = new JSONObject(json);
			result = new KakaoLoginResult();
			result.setResult(jo.getString("result"));
			result.setCode(jo.getInt("code"));
			result.setMsg(jo.getString("msg"));
			if (jo.has("data") && !jo.isNull("data")) {
				JSONObject joData = jo.getJSONObject("data");
				result.setOauthToken(joData.getString("oauth_token"));
				result.setOauthTokenSecret(joData.getString("oauth_token_secret"));
				result.setTmpId(joData.getString("tmpid"));
				result.setTmpPw(joData.getString("tmppw"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Has the same shape as parseKakaoConnected; only the result type differs.
	 */
	public KakaoConnectResult parseKakaoConnect(String json) {
		KakaoConnectResult result = null;
		try {
			JSONObject jo = new JSONObject(json);
			result = new KakaoConnectResult();
			result.setResult(jo.getString("result"));
			result.setCode(jo.getInt("code"));
			result.setMsg(jo.getString("msg"));
			if (jo.has("data") && !jo.isNull("data")) {
				JSONObject joData = jo.getJSONObject("data");
				result.setConnected(joData.getBoolean("connected"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public KakaoConnectedResult parseKakaoConnected(String json) {
		KakaoConnectedResult result = null;
		try {
			JSONObject jo = new JSONObject(json);
			result = new KakaoConnectedResult();
			result.setResult(jo.getString("result"));
			result.setCode(jo.getInt("code"));
			result.setMsg(jo.getString("msg"));
			if (jo.has("data") && !jo.isNull("data")) {
				JSONObject joData = jo.getJSONObject("data");
				result.setConnected(joData.getBoolean("connected"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The joined flag is required inside data, while user_id is optional.
	 */
	public KakaoJoinedResult parseKakaoJoined(String json) {
		KakaoJoinedResult result = null;
		try {
			JSONObject jo = new JSONObject(json);
			result = new KakaoJoinedResult();
			result.setResult(jo.getString("result"));
			result.setCode(jo.getInt("code"));
			result.setMsg(jo.getString("msg"));
			if (jo.has("data") && !jo.isNull("data")) {
				JSONObject joData = jo.getJSONObject("data");
				result.setJoined(joData.getBoolean("joined"));
				// The has check lets a "not joined" reply leave out user_id without throwing, so
				// the user id keeps its default.
				if (joData.has("user_id")) {
					result.setUserId(joData.getString("user_id"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Withdraw replies are read only for result, code and msg; any data object is ignored.
	 */
	public KakaoWithdraw parseKakaoWithdraw(String json) {
		KakaoWithdraw result = null;
		try {
			JSONObject jo = new JSONObject(json);
			result = new KakaoWithdraw();
			result.setResult(jo.getString("result"));
			result.setCode(jo.getInt("code"));
			result.setMsg(jo.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Both logined and connected must be present once data exists.
	 */
	public KakaoLogined parseKakaoLogined(String json) {
		KakaoLogined result = null;
		try {
			JSONObject jo = new JSONObject(json);
			result = new KakaoLogined();
			result.setResult(jo.getString("result"));
			result.setCode(jo.getInt("code"));
			result.setMsg(jo.getString("msg"));
			if (jo.has("data") && !jo.isNull("data")) {
				JSONObject joData = jo.getJSONObject("data");
				result.setLogined(joData.getBoolean("logined"));
				result.setConnected(joData.getBoolean("connected"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/** Premium **/
	public Pay parsePay(String json) {
		// Pulls the subscription end date string out of data; InappBilling stores it in
		// preferences when code is 200.
		Pay result = null;
		try {
			JSONObject jo = new JSONObject(json);
			result = new Pay();
			result.setResult(jo.getString("result"));
			result.setCode(jo.getInt("code"));
			result.setMsg(jo.getString("msg"));
			if (jo.has("data") && !jo.isNull("data")) {
				JSONObject joData = jo.getJSONObject("data");
				result.setEnddate(joData.getString("enddate"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public Premium parsePremium(String json) {
		// Logs the raw reply text before parsing, including when it fails to parse.
		Log.i("login", "jsonString " + json);
		Premium result = null;
		try {
			JSONObject jo = new JSONObject(json);
			result = new Premium();
			result.setResult(jo.getString("result"));
			result.setCode(jo.getInt("code"));
			result.setMsg(jo.getString("msg"));
			if (jo.has("data") && !jo.isNull("data")) {
				JSONObject joData = jo.getJSONObject("data");
				result.setPremium(joData.getBoolean("premium"));
				result.setUserLevel(joData.getInt("user_level"));
				result.setLimitSize(joData.getLong("limit_size"));
				// enddate is optional for premium and non-premium users alike.
				if (joData.has("enddate"))
					result.setEndDate(joData.getString("enddate"));
				// month and exist_token are read only when premium is true. For example,
				// {"premium":false,"user_level":1,"limit_size":0} parses without them, and month
				// keeps its default.
				if (result.isPremium()) {
					result.setMonth(joData.getInt("month"));
					result.setExistToken(joData.getBoolean("exist_token"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns true only when the top-level code is exactly 200. Malformed text or a missing code
	 * gives false, never null, and result and msg are not looked at.
	 */
	public Boolean parseUpdateToken(String json) {
		Boolean result = false;
		try {
			JSONObject jo = new JSONObject(json);
			int code = jo.getInt("code");
			if (code == 200)
				result = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads the inviter_id key into the result's inviter id; data may be absent.
	 */
	public Inviter parseInviter(String jsonString) {
		Inviter result = null;
		try {
			JSONObject jo = new JSONObject(jsonString);
			result = new Inviter();
			result.setResult(jo.getString("result"));
			result.setCode(jo.getInt("code"));
			result.setMsg(jo.getString("msg"));
			if (jo.has("data") && !jo.isNull("data")) {
				JSONObject joData = jo.getJSONObject("data");
				result.setInviterid(joData.getString("inviter_id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
