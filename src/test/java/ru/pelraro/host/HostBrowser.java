package ru.pelraro.host;

import android.webkit.WebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The browser engine's part under Robolectric, whose WebView loads nothing: posts the sign-in form
 * of the page the WebView was asked to load (its form posts back to the page's own address) with
 * what the user typed, and reports the page the answer redirects to as loaded. An answer that is
 * a page of its own (the form again with an error, after a wrong password) is shown under the
 * sign-in page's address, where the next try posts again.
 */
public class HostBrowser {

    /**
     * Posts the email and password, form-encoded in UTF-8, to the last address the WebView was
     * asked to load.
     */
    public static void submitSignIn(WebView webView, String email, String password) throws Exception {
        String page = shadowOf(webView).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the Location of the answer can be reported as the loaded
        // page.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password="
                    + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        }
        // Reading the header sends the request.
        String location = connection.getHeaderField("Location");
        if (location != null) {
            connection.disconnect();
            webView.loadUrl(location);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, location);
            return;
        }
        try (InputStream in = connection.getInputStream()) {
            // The "\\A" delimiter reads the whole body as one token. An empty body throws
            // NoSuchElementException. The sign-in page is passed as both the base and the history
            // URL.
            webView.loadDataWithBaseURL(page, new Scanner(in, "UTF-8").useDelimiter("\\A").next(), "text/html", "UTF-8", page);
        }
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
    }
}
