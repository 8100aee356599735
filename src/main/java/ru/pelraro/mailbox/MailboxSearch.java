/*
 * Describes one mailbox search, either free text or a fixed flagged or unread filter, and is
 * Serializable. toString turns it into URL query parameters, parseResults picks the JSON array
 * that answers it, and getTitle picks a localized title.
 */
package ru.pelraro.mailbox;

import android.content.Context;

import com.my.mail.R;

import java.io.Serializable;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailboxSearch implements Serializable {
	
	public static final int TYPE_FLAGGED = 1;
	public static final int TYPE_UNREAD = 2;
	
	public static final String TYPE_FLAGGED_VALUE = "flagged";
    public static final String TYPE_UNREAD_VALUE = "unread";
	
	private static final long serialVersionUID = 4364143286930474003L;
	
	public String query = null;
	int type = 0;
	
	public MailboxSearch(int type) {
		this.type = type;
	}
	
	public MailboxSearch(String query) {
		this.query = query;
	}
	
	/**
	 * Any type other than flagged or unread, including every text search, gets the search title.
	 */
	public String getTitle(Context ctx) {
		if (type == TYPE_FLAGGED) {
			return ctx.getString(R.string.mailbox_all_flagged);
		} else if (type == TYPE_UNREAD) {
			return ctx.getString(R.string.mailbox_all_unread);
		} else {
			return ctx.getString(R.string.mapp_search_letters);
		}
	}
	
	@Override
	public String toString() {
		String string = "";
		if (query != null) {
			string = "q_query=" + URLEncoder.encode(query);
		}
		if (type != 0) {
			if (string.length() > 0) {
				string += "&";
			}
			string += "type=";
			switch (type) {
				case TYPE_FLAGGED:
					string += TYPE_FLAGGED_VALUE;
					break;
				case TYPE_UNREAD:
					string += TYPE_UNREAD_VALUE;
					break;
			}
		}
		
		return string;
	}
	
	/**
	 * Returns null when the key is missing, is not an array, or root is null, since every
	 * exception is caught here.
	 */
	public JSONArray parseResults(JSONObject root) {
		JSONArray messages = null; 
		try {
			switch (type) {
				case TYPE_FLAGGED:
					messages = root.getJSONArray(TYPE_FLAGGED_VALUE);
					break;
				case TYPE_UNREAD:
					messages = root.getJSONArray(TYPE_UNREAD_VALUE);
					break;
				default:
					messages = root.getJSONArray("gosearch");
					break;
			}
		} catch (Exception e) {
		}
		
		return messages;
	}
}
