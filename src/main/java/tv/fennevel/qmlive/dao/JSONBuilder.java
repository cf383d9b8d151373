/*
 * Builds the login request body {"m":"login","p":{"name":…,"password":…,"captcha":…}} as text.
 * Each argument goes through JSONObject.quote, so embedded quotes and backslashes stay escaped.
 * The text is then parsed into a JSONObject; if parsing fails, the error is printed and null is
 * returned.
 */
package tv.fennevel.qmlive.dao;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONBuilder {
	public static JSONObject makeLoginParams(String name, String passwd,
			String captcha) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("{");
		sBuilder.append("\"m\":\"login\",");
		sBuilder.append("\"p\":{");
		sBuilder.append("\"name\":");
		sBuilder.append(JSONObject.quote(name));
		sBuilder.append(",");
		sBuilder.append("\"password\":");
		sBuilder.append(JSONObject.quote(passwd));
		sBuilder.append(",");
		sBuilder.append("\"captcha\":");
		sBuilder.append(JSONObject.quote(captcha));
		sBuilder.append("}");
		sBuilder.append("}");

		JSONObject object = null;
		try {
			object = new JSONObject(sBuilder.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return object;
	}
}
