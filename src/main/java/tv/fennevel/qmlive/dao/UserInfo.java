/*
 * Holds the user's uid, nick and avatar, read from a JSON object into fields that start as empty
 * strings and stay so when the object is null or a key is absent or JSON null. It is Serializable,
 * so it can travel as an intent extra, as the log-in test reads it back from "user_info".
 */
package tv.fennevel.qmlive.dao;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user, parsed from the login answer's data object. Absent or null fields stay empty
 * strings.
 */
public class UserInfo implements Serializable {
	/**
	 * A fixed id, so serialized copies still match this class while the id stays the same.
	 */
	private static final long serialVersionUID = 2931705629375428170L;

	private String uid = "";
	private String nick = "";
	private String avatar = "";

	public UserInfo(JSONObject object) {
		if (object != null) {
			// A JSONException at one key skips the keys after it, which stay empty.
			try {
				if (!object.isNull("uid")) {
					this.uid = object.getString("uid");
				}

				if (!object.isNull("nick")) {
					this.nick = object.getString("nick");
				}

				if (!object.isNull("avatar")) {
					this.avatar = object.getString("avatar");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
