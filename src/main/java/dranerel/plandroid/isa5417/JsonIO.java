package dranerel.plandroid.isa5417;

import dranerel.plandroid.features.jworg.fragments.Isa5417SubPublicationLink;

/**
 * Reads the JSON list of audio links that the alternate site puts in a publication block:
 * [{"subtitle": ..., "url": ...}, ...].
 */
public class JsonIO {

	/**
	 * Returns null for a null text or a text that is not such a list.
	 */
	public static Isa5417SubPublicationLink[] loadLinkObjectsFromJsonString(String json) {
		return dranerel.plandroid.jworg.webIO.JsonIO.loadObjectFromJsonString(json, Isa5417SubPublicationLink[].class);
	}
}
