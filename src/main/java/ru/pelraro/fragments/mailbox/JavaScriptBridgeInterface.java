/*
 * Bridge object exposed to JavaScript in the message WebView, which lays out an HTML message body
 * in two passes. The first template has a fixed 320-wide viewport. Its load script sends the root
 * element's scroll width, or "device-width" when that width is 0, to refresh. refresh fills the
 * second template with a viewport width, minimum scale and padding computed from that width, and
 * reloads the body into the fragment's WebView. That page's trailing script calls onHtmlLoaded,
 * which hides the fragment's loading indicator.
 */
package ru.pelraro.fragments.mailbox;

import android.support.v4.app.FragmentActivity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.Log;

@Log.LogConfig(tag = "JavaScriptBridgeInterface", level = Log.Level.D)
public class JavaScriptBridgeInterface {
    /**
     * The load script clears the viewport element's id before calling refresh, so a later load
     * event on the same document finds no element and does not call refresh again.
     */
    static final String HTML_TEMPLATE_WITH_JS = "<!DOCTYPE html><html id='root'>" +
            "<head><style type=\"text/css\">body {font-family:helvetica; font-size: 11.5pt; }</style>" +
            "<meta charset='utf-8' />" +
            "<meta id='viewport' name='viewport' content='width=320, initial-scale=1.0, maximum-scale=5.0' />" +
            "<script type=\"application/javascript\" >" +
            "window.addEventListener('load', function()" +
            "{$v = document.getElementById('viewport');" +
            "if( $v ){$r = document.getElementById('root');" +
            "$v.id = '';MailApp.refresh($r.scrollWidth == 0 ? 'device-width' : $r.scrollWidth);}});" +
            "</script>" +
            "</head><body style='margin: 0px 0px 0px 0px; -khtml-nbsp-mode:space; -khtml-line-break:after-white-space; " +
            "-webkit-text-size-adjust: none; word-wrap: break-word;' >" +
            "PLACE FOR MESSAGE BODY" +
            "</body>" +
            "</html>";

    /**
     * VIEWPORT_WIDTH, MIN_SCALE and CONTENT_PADDING are replaced in refresh. The script sits after
     * the body, so onHtmlLoaded runs once the body markup has been parsed.
     */
    private static final String HTML_TEMPLATE_WITHOUT_JS = "<!DOCTYPE html><html id='root'>" +
            "<head><style type=\"text/css\">body {font-family:helvetica; font-size: 11.5pt; }</style>" +
            "<meta charset='utf-8' />" +
            "<meta id='viewport' name='viewport' content='width=VIEWPORT_WIDTH, user-scalable=yes, minimum-scale=MIN_SCALE, maximum-scale=10' />" +
            "</head><body style='padding: CONTENT_PADDINGpx; margin: 0px 0px 0px 0px; word-wrap:break-word; " +
            "-khtml-nbsp-mode:space; -khtml-line-break:after-white-space;' >PLACE FOR MESSAGE BODY<script type=\"application/javascript\" >" +
            "MailApp.onHtmlLoaded();</script></body></html>";

    private static final Log LOG = Log.getLog(JavaScriptBridgeInterface.class);
    private final MailViewFragment mailViewFragment;

    public JavaScriptBridgeInterface(MailViewFragment mailViewFragment) {
        this.mailViewFragment = mailViewFragment;
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mailViewFragment.getActivity(), toast, Toast.LENGTH_LONG).show();
    }

    /**
     * JavaScript interface methods are called on a WebView background thread, so the work is
     * posted to the UI thread.
     */
    @JavascriptInterface
    public void refresh(final String width) {
        FragmentActivity activity = mailViewFragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Checked again inside run, because the fragment can detach between posting
                    // and running.
                    if (mailViewFragment.getActivity() != null) {
                        String template = HTML_TEMPLATE_WITHOUT_JS;
                        // A zero scroll width gives no padding, a device-width viewport and a
                        // minimum scale of 1.
                        if (width.equals("device-width")) {
                            template = template.replace("CONTENT_PADDING", String.valueOf(0)).replace("VIEWPORT_WIDTH", "device-width").replace("MIN_SCALE", "1");
                        } else {
                            int padding = mailViewFragment.getPaddingPx();
                            // Example: WebView 720 px wide, width "1440", padding 16 gives a scale
                            // of 0.5 and a padding of 32. The viewport becomes 1440 + 64 = 1504
                            // with minimum scale 0.5. A non-numeric width throws
                            // NumberFormatException.
                            float scale = (float) getWebViewWidth() / (Integer.valueOf(width));
                            // A WebView not yet laid out has width 0, which would give scale 0, so
                            // 1 is used instead.
                            scale = scale == 0 ? 1 : scale;
                            padding /= scale;
                            template = template.replace("CONTENT_PADDING", String.valueOf(padding)).replace("VIEWPORT_WIDTH", String.valueOf((Long.valueOf(width) + padding * 2))).replace("MIN_SCALE", String.valueOf(scale));
                        }
                        final String body = mailViewFragment.messageContent.getBodyHTML();
                        String replacedfinalHTML = template.replace("PLACE FOR MESSAGE BODY", body);
                        mailViewFragment.webView.getSettings().setLoadsImagesAutomatically(true);
                        // A base URL with the configured host lets relative links and resources in
                        // the body resolve against it.
                        mailViewFragment.webView.loadDataWithBaseURL("http://" + mailViewFragment.getString(R.string.webview_base_host), replacedfinalHTML, "text/html", "utf-8", null);
                    }
                }

                private int getWebViewWidth() {
                    return mailViewFragment.webView.getWidth();
                }
            });
        }
    }

    @JavascriptInterface
    public void onHtmlLoaded() {
        FragmentActivity activity = mailViewFragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mailViewFragment.getActivity() != null) {
                        // Hides the loading indicator only after the second, final page has been
                        // parsed.
                        mailViewFragment.hideLoading();
                    }
                }
            });
        }
    }

}
