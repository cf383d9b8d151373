/*
 * Holds one message parsed from a JSON object. The room id, text, type, time and colour come from
 * the top level, and id, avatar, nick and uman come from a nested "user" object. Every field
 * starts at "" or 0 and is overwritten only when its key is present and not null. Text and type
 * can also be changed after construction.
 */
package tv.fennevel.qmlive.dao;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PopsubInfo implements Serializable {
	private static final long serialVersionUID = 764306356542302906L;

	private String room_id = "";

	private String text = "";
	private int type = 0;
	private int time = 0;
	private String customColor = "";

	private String user_id = "";
	private String user_avatar = "";
	private String user_nick = "";
	private int user_uman = 0;

	public PopsubInfo(JSONObject object) {
		// A null object leaves every field at its default.
		if (object != null) {
			try {
				if (!object.isNull("room")) {
					this.room_id = object.getString("room");
				}

				if (!object.isNull("text")) {
					this.text = object.getString("text");
				}

				// getInt accepts a number or a numeric string, so "3" gives 3; a non-numeric value
				// throws and ends the parse.
				if (!object.isNull("type")) {
					this.type = object.getInt("type");
				}

				if (!object.isNull("time")) {
					this.time = object.getInt("time");
				}

				if (!object.isNull("customColor")) {
					this.customColor = object.getString("customColor");
				}

				JSONObject objUser = null;
				if (!object.isNull("user")) {
					objUser = object.getJSONObject("user");
				}

				if (objUser != null) {
					if (!objUser.isNull("id")) {
						this.user_id = objUser.getString("id");
					}

					if (!objUser.isNull("avatar")) {
						this.user_avatar = objUser.getString("avatar");
					}

					if (!objUser.isNull("nick")) {
						this.user_nick = objUser.getString("nick");
					}

					if (!objUser.isNull("uman")) {
						this.user_uman = objUser.getInt("uman");
					}
				}

			} catch (JSONException e) {
				// One bad value stops the whole parse: fields read before it keep their values and
				// later ones stay at their defaults. For example, a "user" that is not an object
				// leaves all four user fields empty or 0.
				e.printStackTrace();
			}
		}
	}

	public String getRoomId() {
		return room_id;
	}

	public String getText() {
		return text;
	}
	
	public void setText(String text){
		this.text = text;
	}

	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	public int getTime() {
		return time;
	}

	public String getCustomColor() {
		return customColor;
	}

	public String getUserId() {
		return user_id;
	}

	public String getUserAvatar() {
		return user_avatar;
	}

	public String getUserNick() {
		return user_nick;
	}

	public int getUserUman() {
		return user_uman;
	}

}
