package tv.fennevel.qmlive.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a response body into a JSON object or an image; each returns null when the stream is null
 * or can't be read or decoded.
 */
public class InputStreamDecoder {
	public static JSONObject getJSONFromStream(InputStream in) {
		if (in == null) {
			return null;
		}

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return new JSONObject(out.toString("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static Bitmap getBitmapFromStream(InputStream in) {
		if (in == null) {
			return null;
		}

		return BitmapFactory.decodeStream(in);
	}
}
