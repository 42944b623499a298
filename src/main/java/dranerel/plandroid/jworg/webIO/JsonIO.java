package dranerel.plandroid.jworg.webIO;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import dranerel.plandroid.PlaLogger;

/**
 * Reads the JSON documents into their data holders. The readers give null for a null text or a
 * text that is not such a document.
 */
public class JsonIO extends WebIO {

	private static final String TAG = JsonIO.class.getSimpleName();

	public static JwOrgPubItem loadObjectFromJsonString(String json) {
		return loadObjectFromJsonString(json, JwOrgPubItem.class);
	}

	public static JwOrgNewPubItem loadNewPubItemFromJsonString(String json) {
		return loadObjectFromJsonString(json, JwOrgNewPubItem.class);
	}

	public static <T> T loadObjectFromJsonString(String json, Class<T> type) {
		if (json == null) {
			return null;
		}
		try {
			return new Gson().fromJson(json, type);
		} catch (JsonParseException ex) {
			PlaLogger.appendLog(TAG, ex);
			return null;
		}
	}
}
