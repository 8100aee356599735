/*
 * Manages the on-device cache for attachments. It parses server attachment arrays into Attach
 * objects and lays out cache directories as host/account/message under the external cache root. It
 * also checks whether an attachment file is already there. ensureAttachmentDir is the entry point
 * for directory lookup: it creates the directory and a .nomedia marker, and returns null when
 * external storage is unusable. getCacheRootPath needs the storage check to have passed, since on
 * newer platforms the external cache directory can be null. A file copy helper and a name-suffix
 * helper round it out.
 */
package ru.pelraro.mailbox.attachments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailMessageContent;

public class AttachFiles {
    public static String DOWNLOAD_DIR = "Download/";

    /**
     * A null array yields an empty list. Entries that are not objects or lack a required field are
     * skipped, so the result can be shorter than the input.
     */
    public static List<Attach> parseAttachments(JSONArray attachmentsArray, String host, MailMessageContent messageContent) {
        final List<Attach> attachList = new ArrayList<Attach>();
        final int attachmentCount = attachmentsArray == null ? 0 : attachmentsArray.length();
        for (int i = 0; i < attachmentCount; i++) {
            try {
                final JSONObject attachObject = attachmentsArray.getJSONObject(i);
                final Attach attach = new Attach(attachObject, host, messageContent);
                attachList.add(attach);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return attachList;
    }

    public static boolean isAttachmentCached(Context context, String host, String accountLogin, Attach attach) {
        // ensureAttachmentDir creates the directory if absent, so even this lookup has that side
        // effect. A null path means storage is unavailable, and the answer is false.
        final String filePath = ensureAttachmentDir(context, host, accountLogin, attach.getMessageContentId());
        boolean isAttachmentCached = false;
        if (filePath != null) {
            final File attachDir = new File(filePath);
            final File attachFile = new File(attachDir, attach.getDisplayName());
            // The containment check rejects display names that resolve outside the message
            // directory, such as ones containing "../", before the existence check runs.
            isAttachmentCached = isInsideDir(attachDir, attachFile) && attachFile.exists();
        }
        return isAttachmentCached;
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator keeps a sibling such as ".../1234" from matching the
            // directory ".../123".
            final String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false on any open, read, write or close failure. An existing backupFile is truncated
     * and overwritten by FileOutputStream, and a failed copy can leave a partial file behind.
     */
    public static boolean copyFile(File file, final File backupFile) {
        boolean result = true;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(backupFile);

                byte[] buffer = new byte[512 * 1024]; // 512 KB;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                result = false;
                e.printStackTrace();
            }
        }
        return result;
    }

    private static String extractEmailAddress(String email) {
        String result = "";
        Pattern extractEmailPattern = Pattern.compile(".*\\s+<(.*)>");
        Matcher extractEmailMatcher = extractEmailPattern.matcher(email);
        if (extractEmailMatcher.matches()) {
            result = extractEmailMatcher.group(1);
        } else {
            extractEmailPattern = Pattern.compile("([^\\s+]*@[^\\s+]*)");
            extractEmailMatcher = extractEmailPattern.matcher(email);
            if (extractEmailMatcher.matches()) {
                result = extractEmailMatcher.group(1);
            }
        }
        return result;
    }

    private static String buildAttachmentPath(String host, String login, String messageId) {
        final String accountName = extractEmailAddress(login);
        StringBuffer path = new StringBuffer();
        path.append(host);
        path.append("/");
        path.append(accountName);
        path.append("/");
        path.append(messageId);
        path.append("/");
        return path.toString();
    }

    /**
     * Inserts before the last dot: ("report.pdf", 2) gives "report(2).pdf" and ("a.tar.gz", 1)
     * gives "a.tar(1).gz". A name with no dot gets the suffix appended, so ("notes", 3) gives
     * "notes(3)".
     */
    public static String withIndexSuffix(String nameString, int index) {
        final int extPosition = nameString.lastIndexOf(".");
        if (extPosition != -1) {
            return nameString.substring(0, extPosition) +
                    "(" + index + ")" +
                    nameString.substring(extPosition, nameString.length());
        } else {
            return nameString + "(" + index + ")";
        }
    }

    public static String ensureAttachmentDir(Context context, String host, String login, String messageId) {
        String attachDirPath = null;
        if (isCacheStorageAvailable(context)) {

            final StringBuffer sb = new StringBuffer();
            sb.append(getCacheRootPath(context));
            sb.append("/attachments/");
            String attachesPath = sb.toString();

            final File attachDir = new File(attachesPath, buildAttachmentPath(host, login, messageId));
            // Null is returned when the directory neither exists nor can be created. A failure to
            // create .nomedia is only logged, and the path is still returned.
            if (attachDir.exists() || attachDir.mkdirs()) {
                // The .nomedia marker keeps Android's media scanner from indexing cached
                // attachments into galleries.
                final File noMedia = new File(attachDir, ".nomedia");
                if (!noMedia.exists()) {
                    try {
                        noMedia.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                attachDirPath = attachDir.getAbsolutePath();
            }
        }
        return attachDirPath;
    }

    public static boolean isCacheStorageAvailable(Context context) {
        // True only when an external cache directory exists and storage is mounted read-write.
        return !hasNoExternalCache(context) && isExternalStorageMounted();
    }

    @SuppressLint("NewApi")
    private static boolean hasNoExternalCache(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return context.getExternalCacheDir() == null;
        } else {
            return Environment.getExternalStorageDirectory() == null;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                !Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    public static long getAvailableBytes(Context context) {
        final StatFs externalStorageStat = new StatFs(getCacheRootPath(context));
        // The cast to long before multiplying keeps large volumes from overflowing int: 1,000,000
        // blocks of 4096 bytes is 4,096,000,000 bytes.
        return externalStorageStat.getAvailableBlocks() * (long) externalStorageStat.getBlockSize();
    }

    @SuppressLint("NewApi")
    private static String getCacheRootPath(Context context) {
        String rootPath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // getExternalCacheDir can return null, which throws here. ensureAttachmentDir checks
            // isCacheStorageAvailable before reaching this.
            rootPath = context.getExternalCacheDir().getAbsolutePath();
        } else {
            // Before Froyo there is no getExternalCacheDir, so the app-specific cache path is
            // built by hand under external storage.
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/ru.pelraro.mailapp/cache";
        }
        return rootPath;
    }
}
