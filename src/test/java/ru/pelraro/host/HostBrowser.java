package ru.pelraro.host;

import android.webkit.WebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import static org.robolectric.Shadows.shadowOf;

/**
 * The browser engine's part under Robolectric, whose WebView loads nothing: posts the sign-in form
 * of the page the WebView was asked to load (its form posts back to the page's own address) with
 * what the user typed, and reports the page the answer redirects to as loaded.
 */
public class HostBrowser {

    public static void submitSignIn(WebView webView, String email, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password="
                    + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        }
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        webView.loadUrl(location);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, location);
    }
}
