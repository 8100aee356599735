/*
 * Extracts form sign and token values from a JSON-like server response and keeps them in the
 * default shared preferences. Getters then read them per action: sent, move and bounce messages.
 * Parsing is a hand-written scan for keys that begin with form_, not a JSON parse, and each value
 * is committed as soon as it is read. clearTokens removes the six action keys.
 */
package ru.pelraro.mailbox.tokens;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.I, tag = "JSONTokens")
public class FormTokens {
	private static final Log LOG = Log.getLog(FormTokens.class);
	
	private static final boolean DEBUG = false;

	private static final String FORM_PREFIX = "form_";
	private static final String SIGN_PREFIX = FORM_PREFIX + "sign_";
	private static final String TOKEN_PREFIX = FORM_PREFIX + "token_";

	private SharedPreferences m_prefs;
	/**
	 * One editor is created per instance and reused for every put, remove and commit.
	 */
	private SharedPreferences.Editor m_editor;

	public FormTokens(Context context) {
		m_prefs = PreferenceManager.getDefaultSharedPreferences(context);
		m_editor = m_prefs.edit();
	}

	public String getPreference(String key) {
        // Missing keys come back as "".
        return m_prefs.getString(key, "");
    }

	public String getSentSign() {
		return getPreference(SIGN_PREFIX + "sentmsg");
	}

	public String getSentToken() {
		return getPreference(TOKEN_PREFIX +"sentmsg");
	}

	public String getMoveSign() {
		return getPreference(SIGN_PREFIX + "movemsg");
	}

	public String getMoveToken() {
		return getPreference(TOKEN_PREFIX + "movemsg");
	}

	public String getBounceSign() {
		return getPreference(SIGN_PREFIX + "bouncemsg");
	}

	public String getBounceToken() {
		return getPreference(TOKEN_PREFIX + "bouncemsg");
	}

	public void parseAndStoreTokens(String json) {
		try {
			if (json != null && json.length() > 0) {
				int startIndex = 0;

				final StringBuffer sb = new StringBuffer();
				int keyIndex;
				// Each pass finds the next "form_" and reads up to the following quote as the key.
				// In {"form_sign_sentmsg":"abc","x":1} the key runs from index 2 to 19.
				while ((keyIndex = json.indexOf(FORM_PREFIX, startIndex)) >= 0) {

					int endKeyIndex = json.indexOf('"', keyIndex);
					String key = json.substring(keyIndex, endKeyIndex).trim();

					startIndex = endKeyIndex;

					// Any key containing form_sign_ or form_token_ is stored under that key, not
					// only the six the getters read. Other form_ keys are passed over.
					if (key.contains(SIGN_PREFIX) || key.contains(TOKEN_PREFIX)) {
						int valueIndex = json.indexOf(':', keyIndex);
						if (valueIndex > 0) {
							sb.setLength(0);

							int valueEnd = json.length();
							// Copies the characters after the colon until a comma or closing
							// brace, dropping quotes and colons. In the example the value becomes
							// abc, ending at index 26. A value holding its own comma is cut at
							// that comma.
							for (int i = valueIndex; i < json.length(); i++) {
								char c = json.charAt(i);
								switch (c) {
									case ',':
									case '}':
										valueEnd = i;
										i = json.length() + 1;
										break;
									case '"':
									case ':':
										break;
									default:
										sb.append(c);
										break;
								}
							}

							String value = sb.toString().trim();
							m_editor.putString(key, value);
							// Committing after each value keeps earlier tokens stored if a later
							// part of the input throws.
							m_editor.commit();

							// continue searching after the parsed value
							startIndex = valueEnd;
						}
					}
				}
			}
		} catch (Throwable e) {
			// malformed input is ignored
		}
	}

	/**
	 * Only the six action keys are removed; any other stored form key remains.
	 */
	public void clearTokens() {
		m_editor.remove(SIGN_PREFIX + "sentmsg");
		m_editor.remove(TOKEN_PREFIX + "sentmsg");
		m_editor.remove(SIGN_PREFIX + "movemsg");
		m_editor.remove(TOKEN_PREFIX + "movemsg");
		m_editor.remove(SIGN_PREFIX + "bouncemsg");
		m_editor.remove(TOKEN_PREFIX + "bouncemsg");

		m_editor.commit();
	}
}
