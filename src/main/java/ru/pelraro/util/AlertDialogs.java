package ru.pelraro.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.widget.Toast;

import com.my.mail.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ContextThemeWrapperPlus;

import java.util.Comparator;

/**
 * Small alerts, messages and text formats that many screens share.
 */
public final class AlertDialogs {

    /**
     * No instances. All members are static.
     */
    private AlertDialogs() {
    }

    /**
     * Shows a dialog with one OK button, which calls {@code onOk} (may be null) before it closes.
     */
    public static void showAlert(Context context, String message, String title, boolean cancelable,
                                 DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.ok, onOk)
                .create()
                .show();
    }

    public static void showAlert(Context context, int message) {
        showAlertMessage(context, context.getString(message));
    }

    public static void showAlertMessage(Context context, String message) {
        // No title, cancelable, and the OK button only closes the dialog.
        showAlert(context, message, null, true, null);
    }

    /**
     * A passing note that needs no answer.
     */
    public static void showMessage(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The activity wrapped in the alert-dialog theme of its own theme.
     */
    public static Context getThemedContext(Activity activity) {
        TypedValue value = new TypedValue();
        // This resolves the theme's alert-dialog theme, following references, to a style id.
        activity.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, value, true);
        return new ContextThemeWrapperPlus(activity, value.resourceId);
    }

    /**
     * A byte count in readable units, e.g. "1.5 MB".
     */
    public static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    /**
     * The signature as it goes under the "--" line of a new mail: no signature gives an empty
     * text, and line breaks become "\n".
     */
    public static String formatSignature(String signature) {
        // "\r\n" is replaced first so it becomes one "\n", not two. For example "a\r\nb\rc"
        // becomes "a\nb\nc".
        return signature == null ? "" : signature.replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * Comparator over any objects, for callers that need a Comparator hook.
     */
    public abstract static class ObjectComparator implements Comparator<Object> {
    }
}
