package dranerel.plandroid.jworg.webIO;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import dranerel.plandroid.PlaLogger;

/**
 * Reads the publication JSON documents into their data holders. Both readers give null for a null
 * text or a text that is not such a document.
 */
public class JsonIO extends WebIO {

	private static final String TAG = JsonIO.class.getSimpleName();

	public static JwOrgPubItem loadObjectFromJsonString(String json) {
		if (json == null) {
			return null;
		}
		try {
			return new Gson().fromJson(json, JwOrgPubItem.class);
		} catch (JsonParseException ex) {
			PlaLogger.appendLog(TAG, ex);
			return null;
		}
	}

	public static JwOrgNewPubItem loadObjectFromJsonString2(String json) {
		if (json == null) {
			return null;
		}
		try {
			return new Gson().fromJson(json, JwOrgNewPubItem.class);
		} catch (JsonParseException ex) {
			PlaLogger.appendLog(TAG, ex);
			return null;
		}
	}
}
