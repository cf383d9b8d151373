/*
 * Builds the JSON request bodies as text and parses each into a JSONObject. All but the heartbeat
 * carry an "m" method name, and some add a "p" holding the arguments. String arguments pass
 * through JSONObject.quote, so quotes and backslashes are escaped rather than breaking the
 * structure. A JSONException is printed and the method returns null, so callers get null instead
 * of an exception.
 */
package tv.fennevel.qmlive.dao;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParameterBuilder {
	public static JSONObject makeLoginRequestParams(String name, String passwd, String captcha) {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("{");
		strBuilder.append("\"m\":\"login\",");
		strBuilder.append("\"p\":{");
		// For example, a name of a"b is written as "a\"b", so the text still parses and the value
		// comes back as a"b.
		strBuilder.append("\"name\":" + JSONObject.quote(name) + ",");
		strBuilder.append("\"password\":" + JSONObject.quote(passwd) + ",");
		strBuilder.append("\"captcha\":" + JSONObject.quote(captcha));
		strBuilder.append("}");
		strBuilder.append("}");

		JSONObject object = null;
		try {
			object = new JSONObject(strBuilder.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return object;
	}

	/**
	 * Fixed text, so the parse here does not fail; the result is {"m":"user.myInfo"} with no "p".
	 */
	public static JSONObject makeGetUserInfoRequestParams() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("{");
		strBuilder.append("\"m\":\"user.myInfo\"");
		strBuilder.append("}");

		JSONObject object = null;
		try {
			object = new JSONObject(strBuilder.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return object;
	}

	public static JSONObject makeGetCategoryRequestParams() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("{");
		strBuilder.append("\"m\":\"category.list\",");
		// Unlike the other methods, the arguments here are an empty array rather than an object.
		strBuilder.append("\"p\":[]");
		strBuilder.append("}");

		JSONObject object = null;
		try {
			object = new JSONObject(strBuilder.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return object;
	}
	
	public static JSONObject makeLogoutRequestParams() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("{");
		strBuilder.append("\"m\":\"login.logout\"");
		strBuilder.append("}");

		JSONObject object = null;
		try {
			object = new JSONObject(strBuilder.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return object;
	}
	
	/**
	 * The argument is sent under "roomId"; for example, "42" gives
	 * {"m":"room.view","p":{"roomId":"42"}}.
	 */
	public static JSONObject makeGetRoomInfoRequestParams(String userId) {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("{");
		strBuilder.append("\"m\":\"room.view\",");
		strBuilder.append("\"p\":{");
		strBuilder.append("\"roomId\":" + JSONObject.quote(userId));
		strBuilder.append("}");
		strBuilder.append("}");

		JSONObject object = null;
		try {
			object = new JSONObject(strBuilder.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return object;
	}
	
	/**
	 * All four values, categoryId included, are sent as JSON strings, even when they hold only
	 * digits.
	 */
	public static JSONObject makeUpdateRoomInfoRequestParams(String title, String intro, String slug, String categoryId) {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("{");
		strBuilder.append("\"m\":\"room.update\",");
		strBuilder.append("\"p\":{");
		strBuilder.append("\"title\":" + JSONObject.quote(title) + ",");
		strBuilder.append("\"intro\":" + JSONObject.quote(intro) + ",");
		strBuilder.append("\"slug\":" + JSONObject.quote(slug) + ",");
		strBuilder.append("\"categoryId\":" + JSONObject.quote(categoryId));
		strBuilder.append("}");
		strBuilder.append("}");
		
		JSONObject object = null;
		try {
			object = new JSONObject(strBuilder.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return object;
	}
	
	public static JSONObject makeGetSMSTokenRequestParams(String number, String captcha) {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("{");
		strBuilder.append("\"m\":\"token.sms\",");
		strBuilder.append("\"p\":{");
		strBuilder.append("\"mobile\":" + JSONObject.quote(number) + ",");
		strBuilder.append("\"captcha\":" + JSONObject.quote(captcha));
		strBuilder.append("}");
		strBuilder.append("}");
		
		JSONObject object = null;
		try {
			object = new JSONObject(strBuilder.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return object;
	}
	
	/**
	 * A fixed body {"m":"room.viewSecretKey"} with no arguments, so the parse does not fail.
	 */
	public static JSONObject makeGetStreamKeyParams() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("{");
		strBuilder.append("\"m\":\"room.viewSecretKey\"");
		strBuilder.append("}");
		
		JSONObject object = null;
		try {
			object = new JSONObject(strBuilder.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return object;
	}
	
	/**
	 * Unlike the other bodies, this one has no "m"/"p" wrapping, and the three ints are written
	 * inside quotes. For example, os=2, ver=10 and ts=1700 give
	 * "os":"2","ver":"10","timestamp":"1700" as strings. Only pid and rid go through quote, since
	 * the digits of an int need no escaping.
	 */
	public static JSONObject makeHeartBeatForPopsubServer(String pid, String rid, int os, int ver, int ts) {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("{");
		strBuilder.append("\"pid\":" + JSONObject.quote(pid) + ",");
		strBuilder.append("\"rid\":" + JSONObject.quote(rid) + ",");
		strBuilder.append("\"os\":\"" + os + "\",");
		strBuilder.append("\"ver\":\"" + ver + "\",");
		strBuilder.append("\"timestamp\":\"" + ts + "\"");
		strBuilder.append("}");
		
		JSONObject object = null;
		try {
			object = new JSONObject(strBuilder.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return object;
	}

}
