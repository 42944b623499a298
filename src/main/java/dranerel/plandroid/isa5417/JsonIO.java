package dranerel.plandroid.isa5417;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import dranerel.plandroid.PlaLogger;
import dranerel.plandroid.features.jworg.fragments.Isa5417SubPublicationLink;

/**
 * Reads the JSON list of audio links that the alternate site puts in a publication block:
 * [{"subtitle": ..., "url": ...}, ...].
 */
public class JsonIO {

	private static final String TAG = JsonIO.class.getSimpleName();

	/**
	 * Returns null for a null text or a text that is not such a list.
	 */
	public static Isa5417SubPublicationLink[] loadLinkObjectsFromJsonString(String json) {
		if (json == null) {
			return null;
		}
		try {
			return new Gson().fromJson(json, Isa5417SubPublicationLink[].class);
		} catch (JsonParseException ex) {
			PlaLogger.appendLog(TAG, ex);
			return null;
		}
	}
}
