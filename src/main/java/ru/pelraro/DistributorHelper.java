/*
 * Works out a distributor name once per process and caches it in a static field. The lookup order
 * is the default preferences key first, then the first line of distributor.txt in a folder on
 * external storage, then the constant "google". Only that constant is written back, to both
 * preferences and the file. getDistributor also sets the folder path that the file helpers read,
 * so it must run before them, and before getCachedDistributor can return anything but null.
 */
package ru.pelraro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.my.mail.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

@Log.LogConfig(level = Log.Level.I, tag = "Distributors")
public class DistributorHelper {

    public static final String DEFAULT_DISTRIBUTOR = "google";
    private static final Log LOG = Log.getLog(DistributorHelper.class);
    private static final String PREF_KEY_FIRST_DISTRIBUTOR = "first_app_distributor";
    /**
     * Recomputed on every getDistributor call, even after the name is cached.
     */
    private static String distributorPath;
    private static String distributor;


    public static String getDistributor(Context context) {
        String filePath = Environment.getExternalStorageDirectory() +
                "/" + context.getString(R.string.distributor_folder_name) + "/";
        distributorPath = filePath;
        if (distributor == null) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String firstDistributor = defaultSharedPreferences.getString(PREF_KEY_FIRST_DISTRIBUTOR, "");
            // A stored preference wins over the file; the file is read only when the preference is
            // empty.
            String firstDistributorFromStorage = TextUtils.isEmpty(firstDistributor) ? getStorageDistributor() : firstDistributor;

            // Covers both an empty first line and null, which readLine returns for an empty file.
            if (TextUtils.isEmpty(firstDistributorFromStorage)) {
                firstDistributorFromStorage = DEFAULT_DISTRIBUTOR;

                saveDistributor(context);
                writeDistributorFile();
            }
            // A name read from the file is cached but not saved to preferences, so a new process
            // reads the file again.
            distributor = firstDistributorFromStorage;
        }
        return distributor;
    }

    private static String getStorageDistributor() {
        String status = Environment.getExternalStorageState();
        String result = "";
        // Reading is allowed on read-only media too, while writeDistributorFile needs full mount.
        if (Environment.MEDIA_MOUNTED.equals(status)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
            result = readDistributorFile(distributorPath);
        }
        return result;
    }

    private static String readDistributorFile(String path) {
        String result = "";
        DataInputStream in = null;
        try {
            File readFile = new File(path + "/distributor.txt");
            in = new DataInputStream(new FileInputStream(readFile));
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            // Only the first line is used; a missing file throws an IOException that is swallowed,
            // leaving the empty string.
            result = br.readLine();
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    // Closing the outer DataInputStream also closes the FileInputStream it wraps.
                    in.close();
                } catch (IOException e) {}
            }
        }
        return result;
    }

    private static void writeDistributorFile() {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            FileOutputStream fos = null;
            try {
                File file = new File(getDistributorDirectory(), "distributor.txt");
                fos = new FileOutputStream(file);
                // getBytes uses the platform default charset; write failures are ignored, so the
                // preference can be saved while the file is not.
                fos.write(DEFAULT_DISTRIBUTOR.getBytes());
            } catch (IOException e) {
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {}
                }
            }
        }
    }

    private static String getDistributorDirectory() {
        File dir = new File(distributorPath);
        // mkdirs creates any missing parent folders; its result is not checked, so a failure shows
        // up as an IOException when the file is opened.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    private static void saveDistributor(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putString(PREF_KEY_FIRST_DISTRIBUTOR, DEFAULT_DISTRIBUTOR);
        // commit writes synchronously before returning.
        edit.commit();
    }

    /**
     * Null until getDistributor has run at least once in this process.
     */
    public static String getCachedDistributor() {
        return distributor;
    }
}
