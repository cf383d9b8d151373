/*
 * Copies the room's rid, title, intro, slug and categoryId from a JSON object into string fields
 * that start empty. A null object, an absent key or a JSON null leaves that field as "", so the
 * getters give "" rather than null in those cases.
 */
package tv.fennevel.qmlive.dao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's room, parsed from its info.json object. Absent or null fields stay empty strings.
 */
public class RoomInfo {
	private String rid = "";
	private String title = "";
	private String intro = "";
	private String slug = "";
	private String categoryId = "";

	public RoomInfo(JSONObject object) {
		if (object != null) {
			// One try covers all five reads, so a JSONException at one key skips every key after
			// it; those fields stay empty, and the ones read before it keep their values.
			try {
				if (!object.isNull("rid")) {
					this.rid = object.getString("rid");
				}

				if (!object.isNull("title")) {
					this.title = object.getString("title");
				}

				if (!object.isNull("intro")) {
					this.intro = object.getString("intro");
				}

				if (!object.isNull("slug")) {
					this.slug = object.getString("slug");
				}

				if (!object.isNull("categoryId")) {
					this.categoryId = object.getString("categoryId");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public String getRid() {
		return rid;
	}

	public String getTitle() {
		return title;
	}

	public String getIntro() {
		return intro;
	}

	public String getSlug() {
		return slug;
	}

	public String getCategoryId() {
		return categoryId;
	}
}
