/*
 * Holds the outcome of loading RSS channels. It holds either a channel list together with a map of
 * magazine lists keyed by string, or an error message, and a success flag tells which. Each
 * constructor sets the flag, true or false, and the setters can change the flag and the message
 * afterwards.
 */
package dranerel.plandroid.plaIO.rssIO;

import java.util.ArrayList;
import java.util.HashMap;

import dranerel.plandroid.features.rssReader.JwMagazine;
import dranerel.plandroid.features.rssReader.RssChannel;

public class LoadRssAsyncTaskResult{
		private ArrayList<RssChannel> myChannelsList;
		private HashMap<String, ArrayList<JwMagazine>> magazinesMap;
		private String errorMessage;
		private boolean success;
	
		/**
		 * Success constructor. errorMessage stays null here, so toString prints "null" for it.
		 */
		public LoadRssAsyncTaskResult (ArrayList<RssChannel> result, HashMap<String, ArrayList<JwMagazine>> magazinesMap){
			myChannelsList = result;
			this.magazinesMap = magazinesMap;
			success = true;
		}
		
		/**
		 * Failure constructor. The channel list and the magazine map stay null, so their getters
		 * return null.
		 */
		public LoadRssAsyncTaskResult (String error){
			errorMessage = error;
			success = false;
		}
		
		public String getErrorMessage() {
			return errorMessage;
		}
		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}
		public ArrayList<RssChannel> getLoadedChannelsList() {
			return myChannelsList;
		}
		public HashMap<String, ArrayList<JwMagazine>> getLoadedMagazinesMap() {
			return magazinesMap;
		}
		public boolean getTaskWasSucceded() {
			return success;
		}
		public void setTaskWasSucceded(boolean succed){
			success = succed;
		}
		
		/**
		 * Starts with Object's class-name-and-hash text, then appends success and errorMessage. A
		 * size line is added for the list and for the map only when that one is non-null.
		 */
		public String toString(){
			StringBuilder sb = new StringBuilder(super.toString());
			sb.append("\r\n<br/>");
			sb.append("success was :" + success);
			sb.append("\r\n<br/>");
			sb.append("errorMessage was :" + errorMessage);

			if (myChannelsList!=null){
				sb.append("myChannelsList was size:" + myChannelsList.size());
				sb.append("\r\n<br/>");
			}
			if (magazinesMap!=null){
				sb.append("magazinesMap was size:" + magazinesMap.size());
				sb.append("\r\n<br/>");
			}

			return sb.toString();
		}
	}
