/*
 * Models a saved download queue as JSON shaped {"queue":[...]}, with one DownloadData per entry
 * whose field names match their JSON keys. The string constructor parses that shape and toJson
 * writes it back, passing each entry to DownloadData's own JSON methods. toString builds its text
 * by hand instead of going through toJson.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Downloads {
	/**
	 * Stays null after the no-arg constructor until setQueue is called. toJson iterates it with no
	 * null check, while toString prints null for it.
	 */
	private List<DownloadData> queue;
	
	public Downloads() {
	}
	
	public Downloads(String jsonData) throws JSONException {
		JSONObject json = new JSONObject(jsonData);
		// getJSONArray throws JSONException when the queue key is missing or is not an array. A
		// bad entry below also throws, so a malformed string never yields a half-built object.
		JSONArray array = json.getJSONArray("queue");
		
		this.queue = new ArrayList<DownloadData>();
		for(int i = 0; i < array.length(); ++i) {
			queue.add(new DownloadData(array.getJSONObject(i)));
		}
	}
	
	public final List<DownloadData> getQueue() {
		return this.queue;
	}
	
	/**
	 * Keeps the caller's list itself, so later changes to that list show through getQueue and
	 * toJson.
	 */
	public final void setQueue(List<DownloadData> queue) {
		this.queue = queue;
	}
	
	public final JSONObject toJson() throws JSONException {
		JSONArray array = new JSONArray();
		
		for(DownloadData download : this.queue) {
			array.put(download.toJson());
		}
		
		return new JSONObject().put("queue", array);
	}
	
	@Override
	public final String toString() {
		if(this.queue != null) {
			StringBuilder sb = new StringBuilder();
			
			sb.append("{\"queue\":[");
			
			for(int i = 0; i < this.queue.size(); ++i) {
				if(i > 0) {
					sb.append(",");
				}
				
				sb.append(this.queue.get(i).toString());
			}
			
			sb.append("]}");
			
			return sb.toString();
		}
		
		return "{\"queue\":null}";
	}
	
	public static class DownloadData {
		/**
		 * Values 0 and 1 are the same as DownloadNotifier.TYPE_METADATA and TYPE_VERTICAL.
		 */
		public static final int TYPE_METADATA = 0;
		public static final int TYPE_VERTICAL = 1;
		
		public int type;
		public String url;
		public String user_agent;
		public String download_directory;
		public String vertical;
		public long priority;
		public boolean preview_enabled;
		public boolean product_preview_enabled;
		public boolean is_product_entitled;
		public int product_preview_index;
		
		public DownloadData() {
		}
		
		/**
		 * Every key is required except user_agent and vertical, which use optString and so do not
		 * throw when absent. Any other missing or mistyped key stops the parse with JSONException.
		 */
		public DownloadData(JSONObject json) throws JSONException {
			this.type = json.getInt("type");
			this.url = json.getString("url");
			this.user_agent = json.optString("user_agent");
			this.download_directory = json.getString("download_directory");
			this.vertical = json.optString("vertical");
			this.priority = json.getLong("priority");
			this.preview_enabled = json.getBoolean("preview_enabled");
			this.product_preview_enabled = json.getBoolean("product_preview_enabled");
			this.is_product_entitled = json.getBoolean("is_product_entitled");
			this.product_preview_index = json.getInt("product_preview_index");
		}
		
		/**
		 * Writes the same keys the JSON constructor reads, so an entry can be saved and later
		 * rebuilt from its output.
		 */
		public JSONObject toJson() throws JSONException {
			return new JSONObject()
					.put("type", this.type)
					.put("url", this.url)
					.put("user_agent", this.user_agent)
					.put("download_directory", this.download_directory)
					.put("vertical", this.vertical)
					.put("priority", this.priority)
					.put("preview_enabled", this.preview_enabled)
					.put("product_preview_enabled", this.product_preview_enabled)
					.put("is_product_entitled", this.is_product_entitled)
					.put("product_preview_index", this.product_preview_index);
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			
			sb.append("{\"type\":")
				.append(this.type)
				.append(",\"url\":\"")
				.append(this.url)
				.append("\",\"user_agent\":\"")
				.append(this.user_agent)
				.append("\",\"download_directory\":\"")
				.append(this.download_directory)
				.append("\",\"vertical\":\"")
				.append(this.vertical)
				.append("\",\"priority\":")
				.append(this.priority)
				.append("\"preview_enabled\":")
				.append(this.preview_enabled)
				.append("\"product_preview_enabled\":")
				.append(this.product_preview_enabled)
				.append("\"is_product_entitled\":")
				.append(this.is_product_entitled)
				.append("\"product_preview_index\":")
				.append(this.product_preview_index)
				.append("}");
			
			return sb.toString();
		}
	}
}
