/*
 * Persists MailProfile title and mail pairs in the file mailprofiles in the app's private settings
 * directory, streamed through CipherOutputStream and CipherInputStream keyed with the bytes of
 * SettingsHelper's profile key from the default shared preferences. The file holds an int count
 * followed by two writeUTF strings per profile, so loadProfiles must read in the same order.
 * encrypt and decrypt form a separate hex XOR pair, and loadSecret applies decrypt to a stored
 * preference.
 */
package ru.pelraro.util.profile;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import ru.pelraro.SettingsHelper;
import ru.pelraro.util.CipherStreams.CipherInputStream;
import ru.pelraro.util.CipherStreams.CipherOutputStream;

class ProfileStore
{
	public static final int CHECK_VALUE = 0xf00dbeef;
	public static final int MAGIC = 0x54ec;

	public static final int TYPE_2 = 0x02;

	public static final int	TYPE_3 = 0x03;

	public static final int TYPE_4 = 0x04;

	public static final int TYPE_5 = 0x05;

	public static final int TYPE_6 = 0x06;

	public static final int TYPE_7 = 0x07;

	public static final int TYPE_8 = 0x08;
	public static final int ALIAS_TYPE_8 = 0x08;
	
	public static final int	STATE_0 = 0x00;
	public static final int	STATE_1 = 0x01;
	public static final int STATE_2 = 0x02;
	public static final int STATE_3 = 0x03;
	
	private static final String SETTINGS_DIR_NAME = "settings";
	private static final String PROFILES_FILE_NAME = "mailprofiles";

	private static final boolean USE_KEY_CACHE = true;

	/**
	 * Holds the key bytes from the first loadKey call for the rest of the process, so later
	 * changes to the stored profile key are not seen while it is set.
	 */
	private static byte[] keyCache = null;

	/**
	 * Opening the FileOutputStream replaces the previous file; any Throwable is swallowed, so
	 * callers get no sign that saving failed.
	 */
	public static void saveProfiles(Vector<MailProfile> profiles, Context ctx)
	{
		try
		{
			File file = ctx.getDir(SETTINGS_DIR_NAME, Context.MODE_PRIVATE);
			file.mkdirs();

			file = new File(file, ProfileStore.PROFILES_FILE_NAME);

			CipherOutputStream os = new CipherOutputStream(new FileOutputStream(file),
															ProfileStore.loadKey(ctx));
			DataOutputStream out = new DataOutputStream(os);

			out.writeInt(profiles.size());
			for (MailProfile profile : profiles)
			{
				out.writeUTF(profile.getTitle());
				out.writeUTF(profile.getMail());
			}

			out.close();
		}
		catch (Throwable e)
		{			
		}
	}

	/**
	 * A missing file, wrong key or short data ends reading through the catch, returning the
	 * profiles read so far, possibly none.
	 */
	public static Vector<MailProfile> loadProfiles(Context ctx)
	{
		Vector<MailProfile> profiles = new Vector<MailProfile>();

		try
		{
			File file = ctx.getDir(SETTINGS_DIR_NAME, Context.MODE_PRIVATE);
			file.mkdirs();

			file = new File(file, ProfileStore.PROFILES_FILE_NAME);

			CipherInputStream is = new CipherInputStream(new FileInputStream(file),
															ProfileStore.loadKey(ctx));
			DataInputStream in = new DataInputStream(is);

			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				String t = in.readUTF();
				String m = in.readUTF();
				profiles.add(new MailProfile(t, m));
			}

			in.close();
		}
		catch (Throwable e)
		{
		}

		return profiles;
	}

	private static byte[] loadKey(Context ctx)
	{
		byte[] key = null;

		if (ProfileStore.USE_KEY_CACHE)
		{
			if (ProfileStore.keyCache == null)
			{
				ProfileStore.keyCache = SettingsHelper.getProfileKey(PreferenceManager.getDefaultSharedPreferences(ctx)).getBytes();
			}

			key = ProfileStore.keyCache;
		}
		else
		{
			key = SettingsHelper.getProfileKey(PreferenceManager.getDefaultSharedPreferences(ctx)).getBytes();
		}

		return key;
	}

	// XORs t with the chars of m, repeated as needed, and writes the result as upper-case hex.
	public static String encrypt(String m, String t)
	{
		if (TextUtils.isEmpty(t))
		{
			return "";
		}

		char[] msgArr = new char[m.length()];
		m.getChars(0, msgArr.length, msgArr, 0);

		char[] key = new char[t.length()];
		t.getChars(0, key.length, key, 0);

		// Output is two hex digits per char of t, cycling through m; only the low eight bits of
		// each XOR are kept, and m must be non-empty. Example: m ab and t abc give 00, 00, 02, so
		// 000002.
		char[] bufArray = new char[key.length << 1];

		int msgIndex = 0;
		int j = 0;
		for (int i = 0; i < key.length; i++)
		{
			char mc = msgArr[msgIndex++];
			char kc = key[i];

			char c = (char)(mc ^ kc);

			if (msgIndex >= msgArr.length)
			{
				msgIndex = 0;
			}

			int hc = (c & 0xf0) >> 4;
			bufArray[j++] = (char)((hc > 0x9) ? ((hc + 65) - 10) : (hc + 48));
			int lc = c & 0xf;
			bufArray[j++] = (char)((lc > 0x9) ? ((lc + 65) - 10) : (lc + 48));
		}

		String res = String.valueOf(bufArray);

		return res;
	}

	// Reverses encrypt: decodes the hex in t and XORs it with the chars of m, repeated as needed.
	public static String decrypt(final String m, final String t)
	{
		// Empty, null or odd-length input gives an empty string.
		if (TextUtils.isEmpty(t) || (t.length()&1) == 1)
		{
			return "";
		}

		char[] msgArr = new char[m.length()];
		m.getChars(0, msgArr.length, msgArr, 0);

		char[] key = new char[t.length()];
		t.getChars(0, key.length, key, 0);

		char[] bufArray = new char[key.length >> 1];

		int kc = 0;
		int bufIndex = 0;
		int msgIndex = 0;
		while (bufIndex < key.length)
		{
			// Only 0-9 and A-F count as hex digits; any other char, lower-case letters included,
			// reads as 0.
			int hc = key[bufIndex++];
			if (hc >= 48 && hc <= 57)
			{
				hc -= 48;
			}
			else if (hc >= 65 && hc <= 70)
			{
				hc = ((hc - 65) + 10);
			}
			else
			{
				hc = 0;
			}

			bufArray[kc] = (char)(hc << 4);

			int lc = key[bufIndex++];
			bufArray[kc] = (char)(bufArray[kc] | (char)((lc >= 48 && lc <= 57) ?
																(lc - 48) :
																((lc >= 65 && lc <= 70) ? ((lc - 65) + 10) :
																						   0)));

			kc = kc + 1;

			int mc = msgArr[msgIndex++];

			if (msgIndex >= msgArr.length)
			{
				msgIndex = 0;
			}

			// Example: with m ab, the pairs 00, 00, 02 become a, b, c.
			bufArray[kc - 1] = (char)(mc ^ bufArray[kc - 1]);
		}

		String res = String.valueOf(bufArray);

		return res;
	}

	/**
	 * Reads the preference mpop_ plus id and decrypts it with id as m; a missing entry gives null
	 * and so an empty string.
	 */
	public static String loadSecret(String id, Context ctx)
	{
		String encd = PreferenceManager.getDefaultSharedPreferences(ctx).getString("mpop_" + id, null);
		return ProfileStore.decrypt(id, encd);
	}
}
