package ru.pelraro.fragments.mailbox.newmail;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * An account of the stand-in mail server read over its own protocol, as a second mail client
 * would: folder listings and messages.
 */
public class StandInMailbox {
    public static final long INBOX = 0;
    public static final long SENT = 500000;
    public static final long DRAFTS = 500001;

    private final String base;
    private final String cookie;
    private final JSONObject tokens;

    public StandInMailbox(int port, String login, String password) throws Exception {
        base = "http://127.0.0.1:" + port;
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/cgi-bin/auth?Login=" + URLEncoder.encode(login, "UTF-8")
                + "&Password=" + URLEncoder.encode(password, "UTF-8") + "&mobile=1&simple=1&useragent=android&mob_json=1").openConnection();
        String header = c.getHeaderField("Set-cookie");
        cookie = header.substring(header.indexOf('=') + 1, header.indexOf(';'));
        try (InputStream in = c.getInputStream()) {
            tokens = new JSONObject(new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString(3));
        }
    }

    public String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestProperty("Cookie", "Mpop=" + cookie + ";domain=.portal.example");
        try (InputStream in = c.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The bytes of an attachment of a message, as the read screen downloads them. */
    public byte[] download(JSONObject attachment) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/cgi-bin/readmsg/" + URLEncoder.encode(attachment.getString("FileName"), "UTF-8")
                + "?id=" + URLEncoder.encode(attachment.getString("PartID"), "UTF-8") + "&mode=attachment").openConnection();
        c.setRequestProperty("Cookie", "Mpop=" + cookie + ";domain=.portal.example");
        try (InputStream in = c.getInputStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Sends a plain mail from this account. */
    public void send(String to, String cc, String subject, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/cgi-bin/sentmsg?ajaxmode=1&ajax_call=1&form_sign="
                + tokens.getString("form_sign_sentmsg") + "&form_token=" + tokens.getString("form_token_sentmsg")).openConnection();
        c.setRequestProperty("Cookie", "Mpop=" + cookie + ";domain=.portal.example");
        c.setDoOutput(true);
        c.getOutputStream().write(("func_name=send&send=1&message=m1&To=" + URLEncoder.encode(to, "UTF-8") + "&CC="
                + URLEncoder.encode(cc, "UTF-8") + "&Subject=" + URLEncoder.encode(subject, "UTF-8") + "&Body="
                + URLEncoder.encode(body, "UTF-8")).getBytes("UTF-8"));
        c.getInputStream().close();
    }

    /** The id of the newest message of a folder with this subject; null if none. */
    public String idOf(long folder, String subject) throws Exception {
        JSONArray headers = folder(folder);
        for (int i = 0; i < headers.length(); i++) {
            if (subject.equals(headers.getJSONArray(i).getString(9))) {
                return headers.getJSONArray(i).getString(0);
            }
        }
        return null;
    }

    /** The headers of a folder, newest first: [0] id, [9] subject. */
    public JSONArray folder(long id) throws Exception {
        return new JSONArray(get("/cgi-bin/checknew?force=1&sortby=D&folder=" + id + "&count=100&start_msg=0&mobile=1")).getJSONArray(9);
    }

    /** The newest message of a folder with this subject, as the read screen gets it; null if none. */
    public JSONObject find(long folder, String subject) throws Exception {
        String id = idOf(folder, subject);
        return id == null ? null : new JSONArray(get("/cgi-bin/readmsg?id=" + id)).getJSONArray(2).getJSONObject(0);
    }
}
