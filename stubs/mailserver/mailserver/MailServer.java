/*
 * Stand-in for the mail service the app talks to over HTTP (protocol: ../shared/gaps/server.md):
 * sign-in (password and OAuth; outside addresses that need their mail server settings or an
 * external registration first, with a captcha after repeated wrong passwords), folders, message
 * list and bodies, marks, moves, spam, folder passwords, search and suggestions, contacts, compose
 * with attachments and sending, push settings, registration with captcha or an SMS code (printed
 * on the console, see smsCode(phone)), avatar images. Every host family of the app is served
 * from one port on 127.0.0.1; paths tell them apart. State lives in memory, seeded from
 * seed.json beside this file.
 *
 * A plain socket server: the app sends query strings with raw quotes and brackets
 * (data=["..."]), which com.sun.net.httpserver rejects with 400 before any handler runs.
 *
 * Start: new MailServer(port).start() (port 0 picks a free one, see getPort()), stop().
 */
package mailserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MailServer {
    static final long INBOX = 0, SPAM = 950, SENT = 500000, DRAFTS = 500001, TRASH = 500002;
    private static final long[] SYSTEM = {INBOX, SPAM, SENT, DRAFTS, TRASH};
    private static final String[] SYSTEM_NAMES = {"Inbox", "Spam", "Sent", "Drafts", "Trash"};
    private static final String[] TOKEN_NAMES = {"form_sign_sentmsg", "form_token_sentmsg",
            "form_sign_movemsg", "form_token_movemsg", "form_sign_bouncemsg", "form_token_bouncemsg"};
    private static final Pattern ADDRESS = Pattern.compile("[^\\s<>,\"]+@[^\\s<>,\"]+");
    /** Wrong passwords given with an outside address's server settings before a captcha is required. */
    private static final int WRONG_BEFORE_CAPTCHA = 2;

    private final int requestedPort;
    private final Path seed;
    private ServerSocket socket;
    private ExecutorService pool;
    private final Random random = new Random();
    private long nextId = 17000000;
    private String domain = "mail.example";
    private Object mailFilter = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** Attachments of messages being composed, by owner + "/" + bundle id. */
    private final Map<String, List<Att>> bundles = new HashMap<>();
    /** OAuth codes, refresh and access tokens, and one-time login paths, each naming its account. */
    private final Map<String, Account> codes = new HashMap<>(), refreshTokens = new HashMap<>(),
            accessTokens = new HashMap<>(), agents = new HashMap<>(), ukeys = new HashMap<>();
    /** Captcha codes by key, and the last code sent by SMS to each phone number. */
    private final Map<String, String> captchas = new HashMap<>(), smsCodes = new HashMap<>();
    private final Map<String, Map<String, Object>> signups = new HashMap<>();

    public MailServer(int port) {
        this(port, Paths.get(System.getProperty("mailserver.seed", "stubs/mailserver/seed.json")));
    }

    public MailServer(int port, Path seed) {
        this.requestedPort = port;
        this.seed = seed;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("mailserver.port", 8080);
        MailServer server = new MailServer(port).start();
        System.out.println("Mail stand-in on http://127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    public synchronized MailServer start() throws IOException {
        load(Json.parse(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)));
        socket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mailserver");
            t.setDaemon(true);
            return t;
        });
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    pool.execute(() -> serve(client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return this;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The push settings the app last sent for an account (its "mpop" is the session it sent them with); null if none. */
    public synchronized Map<?, ?> pushSettings(String email) {
        return (Map<?, ?>) account(email).push;
    }

    /** The last code sent by SMS to a phone number ("+" and digits); null if none. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------- model and seed

    static final class Account {
        String email, password, name, type;
        /** Seed marks: the outside mail server's settings, and what the account lacks before sign-in. */
        Map<?, ?> settings;
        String pending;
        int wrongPasswords;
        final List<Folder> folders = new ArrayList<>();
        final List<Msg> msgs = new ArrayList<>();
        final List<Object> contacts = new ArrayList<>();
        Object push;
    }

    static final class Folder {
        final long id, parent;
        final String name, password;

        Folder(long id, String name, long parent, String password) {
            this.id = id;
            this.name = name;
            this.parent = parent;
            this.password = password;
        }
    }

    static final class Msg {
        String id, from, to, cc, subject, body;
        long folder, date;
        boolean html, unread, flagged, replied, forwarded;
        List<Att> atts = new ArrayList<>();
    }

    static final class Att {
        String partId, fileId, name, type;
        byte[] data;
    }

    static final class Session {
        String cookie, apiToken;
        Account account;
        final String[] tokens = new String[6];
        final Set<Long> unlocked = new HashSet<>();
    }

    @SuppressWarnings("unchecked")
    private void load(Object root) {
        Map<String, Object> r = (Map<String, Object>) root;
        domain = str(r.getOrDefault("domain", domain));
        mailFilter = r.getOrDefault("mail_filter", mailFilter);
        for (Object o : (List<Object>) r.get("accounts")) {
            Map<String, Object> a = (Map<String, Object>) o;
            Account acc = newAccount(str(a.get("email")), str(a.get("password")), str(a.get("name")));
            acc.type = str(a.getOrDefault("type", "mail"));
            acc.settings = (Map<?, ?>) a.get("server_settings");
            acc.pending = acc.settings != null ? "server_settings" : Boolean.TRUE.equals(a.get("external_registration")) ? "registration" : null;
            for (Object f : (List<Object>) a.getOrDefault("folders", Collections.emptyList())) {
                Map<String, Object> m = (Map<String, Object>) f;
                acc.folders.add(new Folder(num(m.get("id")), str(m.get("name")),
                        m.containsKey("parent") ? num(m.get("parent")) : -1, (String) m.get("password")));
            }
            acc.contacts.addAll((List<Object>) a.getOrDefault("contacts", Collections.emptyList()));
            for (Object x : (List<Object>) a.getOrDefault("messages", Collections.emptyList())) {
                Map<String, Object> m = (Map<String, Object>) x;
                Msg msg = new Msg();
                msg.folder = num(m.getOrDefault("folder", 0L));
                msg.from = str(m.get("from"));
                msg.to = str(m.getOrDefault("to", full(acc)));
                msg.cc = str(m.getOrDefault("cc", ""));
                msg.subject = str(m.get("subject"));
                msg.body = str(m.get("body"));
                msg.html = Boolean.TRUE.equals(m.get("html"));
                msg.date = num(m.get("date"));
                msg.unread = Boolean.TRUE.equals(m.get("unread"));
                msg.flagged = Boolean.TRUE.equals(m.get("flagged"));
                for (Object y : (List<Object>) m.getOrDefault("attachments", Collections.emptyList())) {
                    Map<String, Object> at = (Map<String, Object>) y;
                    Att att = new Att();
                    att.name = str(at.get("name"));
                    att.type = str(at.get("type"));
                    List<Object> png = (List<Object>) at.get("png");
                    att.data = png != null
                            ? Png.solid((int) num(png.get(0)), (int) num(png.get(1)), Integer.parseInt(str(png.get(2)).substring(1), 16))
                            : str(at.get("text")).getBytes(StandardCharsets.UTF_8);
                    msg.atts.add(att);
                }
                acc.msgs.add(msg);
            }
            // ids grow with arrival, as the app's list order (newest first) relies on
            acc.msgs.sort((x, y) -> Long.compare(x.date, y.date));
            for (Msg msg : acc.msgs) {
                msg.id = newId();
                number(msg);
            }
        }
    }

    private Account newAccount(String email, String password, String name) {
        Account acc = new Account();
        acc.email = email;
        acc.password = password;
        acc.name = name;
        for (int i = 0; i < SYSTEM.length; i++) {
            acc.folders.add(new Folder(SYSTEM[i], SYSTEM_NAMES[i], -1, null));
        }
        accounts.put(email.toLowerCase(Locale.ROOT), acc);
        return acc;
    }

    private String newId() {
        return String.valueOf(++nextId);
    }

    private String hex(int digits) {
        StringBuilder b = new StringBuilder();
        while (b.length() < digits) {
            b.append(Integer.toHexString(random.nextInt(16)));
        }
        return b.toString();
    }

    /** Gives the attachments of a stored message their part ids ("msg;0;n") and file ids. */
    private void number(Msg msg) {
        for (int i = 0; i < msg.atts.size(); i++) {
            msg.atts.get(i).partId = msg.id + ";0;" + (i + 1);
            if (msg.atts.get(i).fileId == null) {
                msg.atts.get(i).fileId = "f" + newId();
            }
        }
    }

    private Account account(String email) {
        return email == null ? null : accounts.get(email.trim().toLowerCase(Locale.ROOT));
    }

    private static Folder folder(Account a, long id) {
        for (Folder f : a.folders) {
            if (f.id == id) {
                return f;
            }
        }
        return null;
    }

    private static boolean locked(Session s, Folder f) {
        return f != null && f.password != null && !s.unlocked.contains(f.id);
    }

    private static List<Msg> inFolder(Account a, long folder) {
        List<Msg> list = new ArrayList<>();
        for (Msg m : a.msgs) {
            if (m.folder == folder) {
                list.add(m);
            }
        }
        // newest first; messages of the same second in the order they came, as their ids grow
        list.sort(Comparator.comparingLong((Msg m) -> m.date).thenComparingLong(m -> Long.parseLong(m.id)).reversed());
        return list;
    }

    private static Msg message(Account a, String id) {
        for (Msg m : a.msgs) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    private static String full(Account a) {
        return a.name == null || a.name.isEmpty() ? a.email : "\"" + a.name + "\" <" + a.email + ">";
    }

    private static List<String> addresses(String text) {
        List<String> list = new ArrayList<>();
        Matcher m = ADDRESS.matcher(text == null ? "" : text);
        while (m.find()) {
            list.add(m.group());
        }
        return list;
    }

    /** Display name of "Name <addr>", or the address. */
    private static String name(String full) {
        int lt = full == null ? -1 : full.indexOf('<');
        String n = lt > 0 ? full.substring(0, lt).replace("\"", "").trim() : "";
        return n.isEmpty() && full != null ? full.replaceAll("[<>\"]", "").trim() : n;
    }

    // ---------------------------------------------------------------- HTTP

    static final class Req {
        String method, path;
        final Map<String, String> headers = new HashMap<>();
        final Map<String, List<String>> params = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String p(String key) {
            List<String> v = params.get(key);
            return v == null ? null : v.get(0);
        }

        List<String> all(String key) {
            return params.getOrDefault(key, Collections.emptyList());
        }

        String header(String key) {
            return headers.get(key.toLowerCase(Locale.ROOT));
        }

        String cookie(String name) {
            for (String part : String.valueOf(header("cookie")).split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
                    return part.substring(eq + 1).trim();
                }
            }
            return null;
        }
    }

    static final class Res {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int code) {
            this.code = code;
        }

        Res(Object json) {
            body = Json.write(json).getBytes(StandardCharsets.UTF_8);
        }

        Res(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }

        Res header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            c.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return;
            }
            String[] parts = line.split(" ");
            Req r = new Req();
            r.method = parts[0];
            String target = parts[1].replaceFirst("^https?://[^/]*", "");
            int q = target.indexOf('?');
            r.path = decode((q < 0 ? target : target.substring(0, q)).replace("+", "%2B")).replaceAll("/+", "/");
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                int colon = h.indexOf(':');
                r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(r.header("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            if ("chunked".equalsIgnoreCase(r.header("transfer-encoding"))) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                    body.write(readN(in, n));
                }
                readLine(in);
                r.body = body.toByteArray();
            } else if (r.header("content-length") != null) {
                r.body = readN(in, Integer.parseInt(r.header("content-length")));
            }
            parseParams(q < 0 ? "" : target.substring(q + 1), r.params);
            if (!String.valueOf(r.header("content-type")).startsWith("multipart")) {
                parseParams(new String(r.body, StandardCharsets.UTF_8), r.params);
            }
            Res res;
            try {
                synchronized (this) {
                    res = handle(r);
                }
            } catch (RuntimeException e) {
                res = new Res("text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                res.code = 500;
            }
            StringBuilder h = new StringBuilder("HTTP/1.1 ").append(res.code).append(res.code == 200 ? " OK" : " Status").append("\r\n");
            res.headers.forEach((k, v) -> h.append(k).append(": ").append(v).append("\r\n"));
            h.append("Content-Type: ").append(res.type).append("\r\nContent-Length: ").append(res.body.length)
                    .append("\r\nConnection: close\r\n\r\n");
            out.write(h.toString().getBytes(StandardCharsets.UTF_8));
            out.write(res.body);
            out.flush();
        } catch (IOException | RuntimeException ignored) {
            // a broken request or a client that went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                return b.size() == 0 ? null : b.toString("UTF-8");
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString("UTF-8");
    }

    private static byte[] readN(InputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        for (int got = 0, k; got < n; got += k) {
            if ((k = in.read(data, got, n - got)) < 0) {
                throw new IOException("body cut short");
            }
        }
        return data;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseParams(String text, Map<String, List<String>> params) {
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    // ---------------------------------------------------------------- routes

    private Res handle(Req r) {
        switch (r.path) {
            case "/cgi-bin/auth": return login(r);
            case "/oauth2_google_token": case "/oauth2_outlook_token": return oauthLogin(r);
            case "/o/oauth2/auth": return authorize(r);
            case "/o/oauth2/token": return oauthToken(r);
            case "/oauth2/v1/userinfo": case "/v5.0/me": return userInfo(r);
            case "/stat/authstat": return new Res("text/plain", new byte[0]);
            case "/cgi-bin/get_save_image": return captcha(r);
            case "/cgi-bin/avatar": return avatar(r);
            case "/api/v1/user/exists": return userExists(r);
            case "/api/v1/user/signup": return signup(r);
            case "/api/v1/user/signup/confirm": return confirmSignup(r);
            case "/api/v1/tokens/send": return sendCode(r);
            case "/api/v1/user/external/collector": return collector(r);
            case "/api/v1/user/external": return externalName(r);
            case "/set_settings": return pushSettings(r);
            case "/mail_filter": return new Res(mailFilter);
            case "/ss/unsubscribe_by_account": return unsubscribe(r);
            case "/cgi-bin/logout": return logout(r);
            default:
        }
        if (r.path.startsWith("/cgi-bin/oauth_agent/")) {
            Account a = agents.remove(r.path.substring(r.path.lastIndexOf('/') + 1));
            return a == null ? new Res(Arrays.asList("Ok=0")) : loginOk(a);
        }
        Session s = sessions.get(r.cookie("Mpop"));
        if (r.path.startsWith("/cgi-bin/readmsg/")) {
            // binary replies are not status-checked by the app; 302 without Location reads as NO_AUTH
            return s == null ? new Res(302) : download(s, r);
        }
        switch (r.path) {
            case "/api/v1/tokens": return apiToken(s, r);
            case "/api/v1/ab": return addressBook(s, r);
            default:
        }
        if (s == null) {
            return env("NoAuth", new LinkedHashMap<>());
        }
        switch (r.path) {
            case "/cgi-bin/checknew": return checknew(s, r);
            case "/cgi-bin/readmsg": return readmsg(s, r);
            case "/cgi-bin/movemsg": return movemsg(s, r);
            case "/cgi-bin/spamabuse": return moveAll(s.account, r.all("id"), SPAM);
            case "/cgi-bin/clearfolder": return clearFolder(s, r);
            case "/cgi-bin/folderlogin": return folderLogin(s, r);
            case "/cgi-bin/sentmsg": return sentmsg(s, r);
            case "/cgi-bin/attach_upload2": return removeAttachment(s, r);
            case "/cgi-bin/gosearch": return search(s, r);
            case "/cgi-bin/gosearch_ajax": return suggest(s, r);
            case "/cgi-bin/abjs": return abjs(s, r);
            default: return new Res(404);
        }
    }

    private static Res env(String status, Object payload, Object... more) {
        List<Object> list = new ArrayList<>(Arrays.asList("AjaxResponse", status, payload));
        list.addAll(Arrays.asList(more));
        return new Res(list);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static boolean tokensOk(Session s, Req r, int pair) {
        return s.tokens[2 * pair].equals(r.p("form_sign")) && s.tokens[2 * pair + 1].equals(r.p("form_token"));
    }

    private Map<String, Object> tokens(Session s) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < 6; i++) {
            m.put(TOKEN_NAMES[i], s.tokens[i]);
        }
        return m;
    }

    // ---------------------------------------------------------------- sign-in

    private Res login(Req r) {
        Account a = account(r.p("Login"));
        if (a != null && "google".equals(a.type)) {
            return new Res(Collections.emptyList()).header("X-SWA-STATUS", "802");
        }
        if (a != null && "outlook".equals(a.type)) {
            return new Res(Collections.emptyList()).header("X-SWA-STATUS", "805");
        }
        if (a != null && "server_settings".equals(a.pending)) {
            // the service cannot check the password before it knows the mail server
            return new Res(Collections.emptyList()).header("X-SWA-STATUS", "708")
                    .header("X-SWA-CAPTCHA-REQUIRED", a.wrongPasswords >= WRONG_BEFORE_CAPTCHA ? "1" : "0");
        }
        if (a == null || !a.password.equals(r.p("Password"))) {
            return new Res(Arrays.asList("Ok=0"));
        }
        if ("registration".equals(a.pending)) {
            String ukey = hex(24);
            ukeys.put(ukey, a);
            return new Res(Collections.emptyList()).header("X-SWA-STATUS", "801").header("X-SWA-UKEY", ukey)
                    .header("X-SWA-CAPTCHA-REQUIRED", "1");
        }
        return loginOk(a);
    }

    /**
     * Mail server settings of an outside address (or the captcha of its external registration),
     * checked against the seed as a collector that connects to the server would find them: wrong
     * settings are refused by field, a wrong password by the server; once they are right the
     * account signs in. A captcha is required for registration and after repeated wrong passwords.
     */
    private Res collector(Req r) {
        String email = str(r.p("email")).trim().toLowerCase(Locale.ROOT);
        Account a = account(email);
        if (email.endsWith("@" + domain) || a != null && a.pending == null) {
            return reg(500, "exists_domain");
        }
        if (a != null && ("registration".equals(a.pending) || a.wrongPasswords >= WRONG_BEFORE_CAPTCHA)) {
            Matcher key = Pattern.compile("[?&]key=(\\w+)").matcher(str(r.p("captcha_id")));
            String code = key.find() ? captchas.remove(key.group(1)) : null;
            if (code == null || !code.equals(r.p("code"))) {
                return reg(429, "captcha");
            }
        }
        Map<String, Object> errors = new LinkedHashMap<>();
        if (a != null && a.settings != null) {
            for (Map.Entry<?, ?> e : a.settings.entrySet()) {
                if (!str(e.getValue()).equalsIgnoreCase(str(r.p(str(e.getKey()))).trim())) {
                    errors.put(str(e.getKey()), map("error", "invalid"));
                }
            }
        }
        if (!errors.isEmpty()) {
            return reg(400, errors);
        }
        if (a == null || !a.password.equals(r.p("password"))) {
            if (a != null) {
                a.wrongPasswords++;
            }
            return reg(403, "The mail server refused this email and password");
        }
        a.pending = null;
        a.wrongPasswords = 0;
        return reg(200, "");
    }

    /** The name of the account an external registration (its ukey) is for. */
    private Res externalName(Req r) {
        Account a = ukeys.get(r.p("signup_token"));
        if (a == null) {
            return new Res(map("status", 404, "body", map()));
        }
        String[] name = (a.name + " ").split(" ", 2);
        return new Res(map("status", 200, "body", map("name", map("first", name[0], "last", name[1].trim()))));
    }

    private Res loginOk(Account a) {
        Session s = new Session();
        s.account = a;
        s.cookie = hex(32);
        for (int i = 0; i < 6; i++) {
            s.tokens[i] = hex(16);
        }
        sessions.put(s.cookie, s);
        return new Res(Arrays.asList("Ok=1", a.email, "", Json.write(tokens(s)))).header("Set-cookie", "Mpop=" + s.cookie + "; path=/");
    }

    private Res logout(Req r) {
        sessions.remove(r.cookie("Mpop"));
        return env("OK", new LinkedHashMap<>());
    }

    /** OAuth consent page: a sign-in form; a right password redirects to redirect_uri with a code. */
    private Res authorize(Req r) {
        Account a = account(r.p("email"));
        String redirect = r.p("redirect_uri");
        // Only the e-mail and password decide here: client_id, scope and response_type are never
        // checked, and any redirect_uri is followed, whereas a real OAuth authorization server
        // refuses a client or redirect address that was not registered for it.
        if ("POST".equals(r.method) && a != null && a.password.equals(r.p("password")) && redirect != null) {
            String code = hex(24);
            codes.put(code, a);
            String state = r.p("state") == null ? "" : "&state=" + encode(r.p("state"));
            return new Res(302).header("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + state);
        }
        StringBuilder form = new StringBuilder("<html><body><form method=\"post\">");
        if ("POST".equals(r.method)) {
            form.append("<p>Wrong e-mail or password</p>");
        }
        String hint = r.p("login_hint") != null ? r.p("login_hint") : r.p("email");
        form.append("<input name=\"email\" value=\"").append(hint == null ? "" : hint.replace("\"", "")).append("\">")
                .append("<input name=\"password\" type=\"password\">");
        for (String key : new String[]{"client_id", "redirect_uri", "scope", "state"}) {
            if (r.p(key) != null) {
                form.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"").append(r.p(key).replace("\"", "&quot;")).append("\">");
            }
        }
        form.append("<button>Sign in</button></form></body></html>");
        return new Res("text/html; charset=utf-8", form.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Res oauthToken(Req r) {
        // No client authentication is asked for, and redirect_uri is not compared with the one
        // given at consent, unlike a standard OAuth 2.0 token endpoint, which checks both before
        // it redeems a code; a code is still usable once only, since remove takes it out of codes.
        Account a = "refresh_token".equals(r.p("grant_type")) ? refreshTokens.get(r.p("refresh_token")) : codes.remove(String.valueOf(r.p("code")));
        if (a == null) {
            Res res = new Res(map("error", "invalid_grant"));
            res.code = 400;
            return res;
        }
        String access = hex(32);
        accessTokens.put(access, a);
        // expires_in is a fixed 3600, but nothing here ever drops an entry of accessTokens, so a
        // token keeps working until the server stops, while a real provider refuses it once the
        // stated seconds have passed.
        Map<String, Object> m = map("access_token", access, "token_type", "Bearer", "expires_in", 3600);
        if (!"refresh_token".equals(r.p("grant_type"))) {
            String refresh = hex(32);
            refreshTokens.put(refresh, a);
            m.put("refresh_token", refresh);
        }
        return new Res(m);
    }

    private Res userInfo(Req r) {
        String auth = String.valueOf(r.header("authorization"));
        Account a = accessTokens.get(auth.startsWith("Bearer ") ? auth.substring(7) : r.p("access_token"));
        if (a == null) {
            Res res = new Res(map("error", map("code", 401, "message", "invalid token")));
            res.code = 401;
            return res;
        }
        // Both replies give the e-mail address as id; the real userinfo services put an account id
        // of their own there, which is not the address.
        return new Res(r.path.startsWith("/v5.0") ? map("id", a.email, "name", a.name, "emails", map("account", a.email, "preferred", a.email))
                : map("id", a.email, "email", a.email, "verified_email", true, "name", a.name));
    }

    /** Refresh token to a one-time login path, named in X-Auth-URI. */
    private Res oauthLogin(Req r) {
        Account a = refreshTokens.get(r.p("refresh_token"));
        if (a == null) {
            return new Res(403);
        }
        String agent = hex(24);
        agents.put(agent, a);
        return new Res(map("email", a.email)).header("X-Auth-URI", "/cgi-bin/oauth_agent/" + agent);
    }

    private Res apiToken(Session s, Req r) {
        if (s == null || !s.account.email.equalsIgnoreCase(r.p("email"))) {
            return new Res(map("status", "403", "body", map()));
        }
        s.apiToken = hex(24);
        return new Res(map("status", "200", "body", map("token", s.apiToken)));
    }

    // ---------------------------------------------------------------- folders and messages

    private List<Object> folderList(Account a) {
        List<Object> list = new ArrayList<>();
        for (Folder f : a.folders) {
            List<Msg> in = inFolder(a, f.id);
            list.add(Arrays.asList(f.id, f.name, unread(in), in.size(), f.password != null ? 1 : 0, 0,
                    f.parent >= 0 ? 1 : 0, f.parent));
        }
        return list;
    }

    private static int unread(List<Msg> list) {
        int n = 0;
        for (Msg m : list) {
            n += m.unread ? 1 : 0;
        }
        return n;
    }

    private static List<Object> header(Msg m) {
        boolean outgoing = m.folder == SENT || m.folder == DRAFTS;
        List<String> from = addresses(m.from), to = addresses(m.to);
        return Arrays.asList(m.id, m.unread ? 1 : 0, 0, m.replied ? 1 : 0, m.forwarded ? 1 : 0, m.body.length(),
                m.atts.isEmpty() ? 0 : 1, outgoing ? "" : name(m.from), "", m.subject, m.date, 0, 0, 0, 0,
                m.flagged ? 1 : 0, m.folder, 0, 0, from.isEmpty() ? "" : from.get(0), m.from,
                to.isEmpty() ? "" : name(m.to), m.to);
    }

    private Res checknew(Session s, Req r) {
        Account a = s.account;
        long fid = r.p("folder") == null ? INBOX : Long.parseLong(r.p("folder"));
        if (locked(s, folder(a, fid))) {
            return env("Redirect", "/cgi-bin/folderlogin?folder=" + fid);
        }
        List<Msg> list = inFolder(a, fid);
        int start = Math.min(list.size(), Math.max(0, r.p("start_msg") == null ? 0 : Integer.parseInt(r.p("start_msg"))));
        int count = r.p("count") == null ? 0 : Integer.parseInt(r.p("count"));
        List<Object> page = new ArrayList<>();
        for (Msg m : list.subList(start, Math.min(list.size(), start + Math.max(0, count)))) {
            page.add(header(m));
        }
        return env("OK", a.email, fid, list.size(), start, count, unread(list), folderList(a), page);
    }

    private List<Object> attachments(List<Att> atts) {
        List<Object> list = new ArrayList<>();
        for (Att t : atts) {
            list.add(map("PartID", t.partId, "FileId", t.fileId, "FileName", t.name, "FileNameShow", t.name,
                    "FileSize", String.valueOf(kilobytes(t.data)), "URLFileName", encode(t.name), "ContentType", t.type,
                    "ShowThumbnail", t.type.startsWith("image/") ? 1 : 0));
        }
        return list;
    }

    /** Sizes are told in whole kilobytes, as the app reads them; a started kilobyte counts. */
    private static int kilobytes(byte[] data) {
        return (data.length + 1023) / 1024;
    }

    /** The text of an HTML body: tags dropped, character references turned into their characters. */
    private static String text(String html) {
        Matcher m = Pattern.compile("&(#\\d+|#[xX][0-9a-fA-F]+|lt|gt|amp|quot|apos|nbsp);").matcher(html.replaceAll("<[^>]*>", ""));
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            int c = e.startsWith("#x") || e.startsWith("#X") ? Integer.parseInt(e.substring(2), 16) : e.startsWith("#")
                    ? Integer.parseInt(e.substring(1)) : "<>&\"'\u00a0".charAt(Arrays.asList("lt", "gt", "amp", "quot", "apos", "nbsp").indexOf(e));
            m.appendReplacement(b, Matcher.quoteReplacement(new String(Character.toChars(c))));
        }
        return m.appendTail(b).toString();
    }

    private Res readmsg(Session s, Req r) {
        Account a = s.account;
        Msg m = message(a, r.p("id"));
        if (m == null) {
            return env("OK", Arrays.asList(map("NoMSG", 1)));
        }
        if (locked(s, folder(a, m.folder))) {
            return env("OK", map("IsSecure", 1, "FolderId", m.folder));
        }
        List<Msg> list = inFolder(a, m.folder);
        int i = list.indexOf(m);
        List<String> others = new ArrayList<>(addresses(m.from + "," + m.to));
        others.removeIf(x -> x.equalsIgnoreCase(a.email));
        List<String> cc = new ArrayList<>(addresses(m.cc));
        cc.removeIf(x -> x.equalsIgnoreCase(a.email));
        String plain = m.html ? text(m.body) : m.body;
        String html = m.html ? m.body : m.body.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>");
        Map<String, Object> o = map("Id", m.id, "FolderId", m.folder,
                "NextId", i + 1 < list.size() ? list.get(i + 1).id : "0", "PrevId", i > 0 ? list.get(i - 1).id : "0",
                "Unread", m.unread ? 1 : 0, "Flagged", m.flagged ? 1 : 0, "Reply", m.replied ? 1 : 0,
                "Forward", m.forwarded ? 1 : 0, "DateFull", m.date, "To", m.to, "From", name(m.from), "Cc", m.cc,
                "ToList", m.to, "FromFull", m.from, "Subject", m.subject, "ReplyTo", m.from,
                "ReplyAllTo", String.join(", ", others), "ReplyAllCC", String.join(", ", cc),
                "SubjectRe", "Re: " + m.subject, "SubjectFwd", "Fwd: " + m.subject, "let_body", html,
                "let_body_converted", plain, "quote_string", "> ", "style_for_message", "", "Attachment_html", "",
                "has_html_part", m.html ? 1 : 0, "AttachmentHost", r.header("host"), "Attachments", attachments(m.atts));
        o.putAll(tokens(s));
        return env("OK", Arrays.asList(o));
    }

    private Res download(Session s, Req r) {
        for (Msg m : s.account.msgs) {
            for (Att t : m.atts) {
                if (t.partId.equals(r.p("id")) && !locked(s, folder(s.account, m.folder))
                        && !("1".equals(r.p("preview")) && !t.type.startsWith("image/"))) {
                    SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    f.setTimeZone(TimeZone.getTimeZone("GMT"));
                    return new Res(t.type, t.data).header("Expires", f.format(new Date(System.currentTimeMillis() + 3 * 86400000L)));
                }
            }
        }
        return new Res(404);
    }

    private Res movemsg(Session s, Req r) {
        if (!tokensOk(s, r, 1)) {
            return env("NoAuth", map());
        }
        if ("1".equals(r.p("mark"))) {
            String t = String.valueOf(r.p("markmessage"));
            for (String id : r.all("id")) {
                Msg m = message(s.account, id);
                if (m != null) {
                    switch (t) {
                        case "1": m.unread = true; break;
                        case "2": m.unread = false; break;
                        case "6": m.flagged = true; break;
                        case "7": m.flagged = false; break;
                        default:
                    }
                }
            }
            return env("OK", map("Ids", r.all("id")));
        }
        long dest = "1".equals(r.p("nospam")) ? INBOX : Long.parseLong(r.p("folder"));
        if (dest == -1 && "1".equals(r.p("remove"))) {
            s.account.msgs.removeIf(m -> r.all("id").contains(m.id));
            return env("OK", map("Ids", r.all("id")));
        }
        return moveAll(s.account, r.all("id"), dest);
    }

    private static Res moveAll(Account a, List<String> ids, long dest) {
        if (folder(a, dest) != null) {
            for (String id : ids) {
                Msg m = message(a, id);
                if (m != null) {
                    m.folder = dest;
                }
            }
        }
        return env("OK", map("Ids", ids, "Folder", dest));
    }

    private Res clearFolder(Session s, Req r) {
        long fid = Long.parseLong(r.p("folder"));
        if (locked(s, folder(s.account, fid))) {
            return env("AccessDenied", map());
        }
        // spam and trash are emptied, other folders go to the trash
        for (Msg m : inFolder(s.account, fid)) {
            if (fid == SPAM || fid == TRASH) {
                s.account.msgs.remove(m);
            } else {
                m.folder = TRASH;
            }
        }
        return env("OK", map());
    }

    private Res folderLogin(Session s, Req r) {
        if ("1".equals(r.p("logout_all_folders"))) {
            s.unlocked.clear();
            return env("OK", map());
        }
        Folder f = folder(s.account, r.p("folder") == null ? -2 : Long.parseLong(r.p("folder")));
        if (f == null) {
            return env("NotFound", map());
        }
        if (f.password != null && !f.password.equals(r.p("password"))) {
            return env("InvalidPassword", map());
        }
        s.unlocked.add(f.id);
        return env("OK", map());
    }

    // ---------------------------------------------------------------- compose

    private Res sentmsg(Session s, Req r) {
        if (!tokensOk(s, r, 0)) {
            return env("NoAuth", map());
        }
        Account a = s.account;
        String func = String.valueOf(r.p("func_name"));
        if (func.equals("get_params")) {
            Msg source = message(a, r.p("id"));
            if (source != null && locked(s, folder(a, source.folder))) {
                return env("OK", map("IsSecure", 1, "FolderId", source.folder));
            }
            String bundle = hex(8);
            Map<String, Object> o = map("MessageId", bundle);
            if (source != null) {
                List<Att> copy = new ArrayList<>();
                for (Att t : source.atts) {
                    // The copies keep the original's part ids: the app removes an original it was
                    // told to leave out by its part id.
                    Att c = copy(t);
                    c.fileId = t.partId;
                    c.partId = t.partId;
                    copy.add(c);
                }
                bundles.put(a.email + "/" + bundle, copy);
                o.put("Attachments", attachments(copy));
            }
            return env("OK", o);
        }
        if (func.equals("upload")) {
            return upload(a, r);
        }
        if (!func.equals("send") && !func.equals("message_to_draft")) {
            return env("Error", map("Error", "unknown func_name"));
        }
        boolean draft = func.equals("message_to_draft");
        String to = String.valueOf(r.p("To") == null ? "" : r.p("To"));
        String cc = r.p("CC") == null ? "" : r.p("CC"), bcc = r.p("BCC") == null ? "" : r.p("BCC");
        if (!draft && addresses(to + "," + cc + "," + bcc).isEmpty()) {
            return env("OK", map("Error", "No recipients", "ShowSecurityImage", 0));
        }
        Msg m = new Msg();
        m.id = newId();
        m.folder = draft ? DRAFTS : SENT;
        m.from = full(a);
        m.to = to;
        m.cc = cc;
        m.subject = r.p("Subject") == null ? "" : r.p("Subject");
        m.body = r.p("Body") == null ? "" : r.p("Body");
        m.html = "1".equals(r.p("HTMLMessage"));
        m.date = System.currentTimeMillis() / 1000;
        List<Att> atts = bundles.remove(a.email + "/" + r.p("message"));
        if (atts != null) {
            m.atts = atts;
        }
        number(m);
        a.msgs.add(m);
        Msg old = message(a, r.p("draft_msg"));
        if (old != null && old.folder == DRAFTS) {
            a.msgs.remove(old);
        }
        if (!draft) {
            Msg re = message(a, r.p("re_msg")), fwd = message(a, r.p("fwd_msg"));
            if (re != null) {
                re.replied = true;
            }
            if (fwd != null) {
                fwd.forwarded = true;
            }
            // Only recipients with an account on this server receive a copy; any other address
            // gets nothing and no bounce comes back, whereas a real mail service passes the
            // message on to the recipient's own mail server.
            for (String address : new HashSet<>(addresses(to + "," + cc + "," + bcc))) {
                Account b = account(address);
                if (b != null) {
                    Msg in = new Msg();
                    in.id = newId();
                    in.folder = INBOX;
                    in.from = m.from;
                    in.to = m.to;
                    in.cc = m.cc;
                    in.subject = m.subject;
                    in.body = m.body;
                    in.html = m.html;
                    in.date = m.date;
                    in.unread = true;
                    for (Att t : m.atts) {
                        in.atts.add(copy(t));
                    }
                    number(in);
                    b.msgs.add(in);
                }
            }
        }
        return env("OK", map("Error", "", "MessageId", m.id, "ShowSecurityImage", 0));
    }

    private static Att copy(Att t) {
        Att c = new Att();
        c.name = t.name;
        c.type = t.type;
        c.data = t.data;
        return c;
    }

    private Res upload(Account a, Req r) {
        String ct = String.valueOf(r.header("content-type"));
        int at = ct.indexOf("boundary=");
        if (at < 0) {
            return env("Error", map("Error", "no file"));
        }
        byte[] delimiter = ("\r\n--" + ct.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        int headEnd = body.indexOf("\r\n\r\n");
        int end = body.indexOf(new String(delimiter, StandardCharsets.ISO_8859_1), headEnd);
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(body.substring(0, Math.max(0, headEnd)));
        if (headEnd < 0 || end < 0 || !name.find()) {
            return env("Error", map("Error", "no file"));
        }
        Att t = new Att();
        t.name = new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        t.data = Arrays.copyOfRange(r.body, headEnd + 4, end);
        String lower = t.name.toLowerCase(Locale.ROOT);
        t.type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : lower.endsWith(".txt") ? "text/plain" : "application/octet-stream";
        t.fileId = "f" + newId();
        t.partId = t.fileId;
        bundles.computeIfAbsent(a.email + "/" + r.p("message"), k -> new ArrayList<>()).add(t);
        return env("OK", map("FileId", t.fileId, "FileName", t.name, "FileSize", kilobytes(t.data)));
    }

    private Res removeAttachment(Session s, Req r) {
        if (!tokensOk(s, r, 2)) {
            return env("NoAuth", map());
        }
        String data = String.valueOf(r.all("data").isEmpty() ? "" : r.all("data").get(r.all("data").size() - 1));
        String fileId = data.startsWith("-") ? data.substring(1) : data;
        List<Att> atts = bundles.get(s.account.email + "/" + r.p("message"));
        if (atts != null) {
            atts.removeIf(t -> t.fileId.equals(fileId));
        }
        return env("OK", map("FileId", fileId));
    }

    // ---------------------------------------------------------------- search and contacts

    private Res search(Session s, Req r) {
        String q = r.p("q_query") == null ? "" : r.p("q_query").toLowerCase(Locale.ROOT);
        String type = String.valueOf(r.p("type"));
        List<Msg> hits = new ArrayList<>();
        if (!q.isEmpty() || type.equals("flagged") || type.equals("unread")) {
            for (Msg m : s.account.msgs) {
                boolean text = q.isEmpty() || (m.subject + "\n" + m.from + "\n" + m.to + "\n" + m.body).toLowerCase(Locale.ROOT).contains(q);
                boolean kind = type.equals("flagged") ? m.flagged : !type.equals("unread") || m.unread;
                if (text && kind && !locked(s, folder(s.account, m.folder))) {
                    hits.add(m);
                }
            }
        }
        hits.sort((x, y) -> Long.compare(y.date, x.date));
        int count = r.p("count") == null ? 0 : Math.max(0, Integer.parseInt(r.p("count")));
        int page = r.p("page") == null ? 1 : Math.max(1, Integer.parseInt(r.p("page")));
        List<Object> list = new ArrayList<>();
        for (int i = (page - 1) * count; i < Math.min(hits.size(), page * count); i++) {
            list.add(header(hits.get(i)));
        }
        return env("OK", Arrays.asList(q, hits.size(), list));
    }

    private Res suggest(Session s, Req r) {
        Object data = Json.parse(String.valueOf(r.p("data")));
        String q = data instanceof List && !((List<?>) data).isEmpty() ? String.valueOf(((List<?>) data).get(0)).toLowerCase(Locale.ROOT) : "";
        Map<String, Integer> words = new TreeMap<>();
        for (Msg m : s.account.msgs) {
            for (String w : (m.subject + " " + name(m.from)).split("[^\\p{L}\\p{N}]+")) {
                if (!q.isEmpty() && w.toLowerCase(Locale.ROOT).startsWith(q)) {
                    words.merge(w.toLowerCase(Locale.ROOT), 1, Integer::sum);
                }
            }
        }
        List<Object> list = new ArrayList<>();
        words.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue()).limit(10)
                .forEach(e -> list.add(map("word", e.getKey(), "freq", e.getValue())));
        return env("OK", map("response", list));
    }

    private Res abjs(Session s, Req r) {
        String hash = Integer.toHexString(Json.write(s.account.contacts).hashCode());
        if (r.p("now") != null) {
            return new Res(map("AbjsHash", hash));
        }
        List<Object> list = new ArrayList<>();
        for (Object o : s.account.contacts) {
            Map<?, ?> c = (Map<?, ?>) o;
            String n = (str(c.get("first")) + " " + str(c.get("last"))).trim();
            for (Object e : (List<?>) c.get("emails")) {
                list.add(n.isEmpty() ? e : n + " <" + e + ">");
            }
        }
        return new Res(list);
    }

    private Res addressBook(Session s, Req r) {
        if (s == null || s.apiToken == null || !s.apiToken.equals(r.p("token")) || !s.account.email.equalsIgnoreCase(r.p("email"))) {
            return new Res(map("status", "403", "body", map()));
        }
        List<Object> list = new ArrayList<>();
        for (Object o : s.account.contacts) {
            Map<?, ?> c = (Map<?, ?>) o;
            list.add(map("priority", c.get("priority") == null ? 0L : c.get("priority"),
                    "name", map("first", str(c.get("first")), "last", str(c.get("last"))),
                    "nick", str(c.get("nick")), "emails", c.get("emails")));
        }
        return new Res(map("status", "200", "body", map("contacts", list)));
    }

    // ---------------------------------------------------------------- images

    /**
     * A new captcha is a redirect to its own address (the sign-in form sends that address as the
     * captcha's id), whose picture also sets the cookie that names it (the registration sends that).
     */
    private Res captcha(Req r) {
        String key = r.p("key");
        if (key == null) {
            key = hex(20);
            captchas.put(key, digits(6));
            return new Res(302).header("Location", "http://" + r.header("host") + "/cgi-bin/get_save_image?key=" + key);
        }
        String code = captchas.get(key);
        return code == null ? new Res(404) : new Res("image/png", Png.digits(code)).header("Set-cookie", "captcha=" + key + "; path=/");
    }

    private String digits(int count) {
        StringBuilder code = new StringBuilder();
        while (code.length() < count) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }

    private Res avatar(Req r) {
        int size = Math.max(8, Math.min(256, r.p("size") == null ? 64 : Integer.parseInt(r.p("size"))));
        int hash = String.valueOf(r.p("email")).toLowerCase(Locale.ROOT).hashCode();
        int rgb = 0x404040 | (hash & 0xBFBFBF);
        return new Res("image/png", Png.solid(size, size, rgb));
    }

    // ---------------------------------------------------------------- push

    private Res pushSettings(Req r) {
        Object list;
        try {
            list = Json.parse(new String(r.body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return new Res(map("error", map("code", 1, "message", "bad json")));
        }
        if (!(list instanceof List)) {
            return new Res(map("error", map("code", 1, "message", "array expected")));
        }
        for (Object o : (List<?>) list) {
            Map<?, ?> item = (Map<?, ?>) o;
            Session s = sessions.get(str(item.get("mpop")));
            if (s == null || !s.account.email.equalsIgnoreCase(str(item.get("account")))) {
                return new Res(401);
            }
            s.account.push = item;
        }
        return new Res(map("error", map("code", 0)));
    }

    private Res unsubscribe(Req r) {
        Account a = account(r.p("account"));
        if (a == null) {
            return new Res(404);
        }
        a.push = null;
        return new Res(map("error", map("code", 0)));
    }

    // ---------------------------------------------------------------- registration

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(String json) {
        try {
            Object o = Json.parse(json);
            return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
        } catch (RuntimeException e) {
            return new LinkedHashMap<>();
        }
    }

    private static Res reg(int status, Object body, Object... more) {
        Map<String, Object> m = map("status", status, "body", body instanceof String ? body : Json.write(body));
        m.putAll(map(more));
        return new Res(m);
    }

    private static void require(Map<String, Object> errors, String field, Object value) {
        if (value == null || str(value).trim().isEmpty()) {
            errors.put(field, map("error", "required"));
        }
    }

    private Res userExists(Req r) {
        Map<String, Object> name = obj(r.p("name")), birthday = obj(r.p("birthday")), errors = new LinkedHashMap<>();
        require(errors, "name.first", name.get("first"));
        require(errors, "name.last", name.get("last"));
        require(errors, "birthday.year", birthday.get("year"));
        String email = r.p("email");
        if (email != null && addresses(email).isEmpty()) {
            errors.put("email", map("error", "invalid"));
        }
        if (!errors.isEmpty()) {
            return reg(400, errors, "email", email == null ? "" : email);
        }
        String first = latin(str(name.get("first"))), last = latin(str(name.get("last")));
        String dom = email != null ? email.substring(email.indexOf('@') + 1) : domain;
        List<String> alternatives = new ArrayList<>();
        for (String login : new String[]{first + "." + last, last + "." + first, first + "_" + last,
                first + "." + last + str(birthday.get("year")), first.charAt(0) + "." + last + str(birthday.get("day"))}) {
            if (account(login + "@" + dom) == null) {
                alternatives.add(login + "@" + dom);
            }
        }
        boolean exists = email != null && account(email) != null;
        return reg(200, map("alternatives", alternatives, "exists", exists),
                "email", email != null ? email : alternatives.isEmpty() ? "" : alternatives.get(0));
    }

    private static String latin(String s) {
        String l = s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        return l.isEmpty() ? "user" : l;
    }

    private Res signup(Req r) {
        Map<String, Object> name = obj(r.p("name")), restore = obj(r.p("restore")), errors = new LinkedHashMap<>();
        String login = r.p("login"), password = r.p("password");
        String dom = r.p("domain") == null || r.p("domain").isEmpty() ? domain : r.p("domain");
        require(errors, "name.first", name.get("first"));
        require(errors, "name.last", name.get("last"));
        require(errors, "login", login);
        require(errors, "password", password);
        if (login != null && !login.isEmpty() && !login.matches("[A-Za-z0-9._-]{2,}")) {
            errors.put("login", map("error", "invalid"));
        } else if (login != null && account(login + "@" + dom) != null) {
            errors.put("login", map("error", "exists"));
        }
        if (password != null && !password.isEmpty() && !errors.containsKey("password")) {
            String why = password.matches("\\d+") ? "invalid_only_digits" : password.equalsIgnoreCase(login) ? "invalid_as_username"
                    : password.equals(restore.get("secret_answer")) ? "invalid_as_secret"
                    : login != null && !login.isEmpty() && password.toLowerCase(Locale.ROOT).contains(login.toLowerCase(Locale.ROOT)) ? "invalid_like_username"
                    : password.length() < 6 ? "invalid_weak" : null;
            if (why != null) {
                errors.put("password", map("error", why));
            }
        }
        String phone = null;
        if (r.p("phones") != null) {
            List<?> phones = (List<?>) Json.parse(r.p("phones"));
            phone = phones.isEmpty() ? "" : str(((Map<?, ?>) phones.get(0)).get("phone"));
            if (!phone.matches("\\+\\d{10,15}")) {
                errors.put("phones[0].phone", map("error", "invalid"));
            }
        }
        if (!errors.isEmpty()) {
            return reg(400, errors);
        }
        String id = hex(16);
        signups.put(id, map("email", login + "@" + dom, "password", password,
                "name", (str(name.get("first")) + " " + str(name.get("last"))).trim(), "phone", phone));
        return reg(200, id);
    }

    /** Sends a signup by phone its code: "by SMS" is a line on the console (and smsCode(phone)). */
    private Res sendCode(Req r) {
        Map<String, Object> token = obj(r.p("reg_token"));
        Map<String, Object> pending = signups.get(str(token.get("id")));
        if (pending == null || !str(pending.get("email")).equalsIgnoreCase(str(r.p("email")))) {
            return reg(400, map("reg_token.id", map("error", "invalid")));
        }
        if (!"phone".equals(token.get("transport")) || pending.get("phone") == null || !pending.get("phone").equals(token.get("address"))) {
            return reg(400, map("reg_token.address", map("error", "invalid")));
        }
        String code = digits(6);
        pending.put("code", code);
        smsCodes.put(str(pending.get("phone")), code);
        System.out.println("mailserver: SMS to " + pending.get("phone") + ": your code is " + code);
        return reg(200, "");
    }

    /** Confirms a signup by its SMS code (reg_token) or by the captcha of its cookie (reg_anketa). */
    private Res confirmSignup(Req r) {
        String form = r.p("reg_token") != null ? "reg_token" : "reg_anketa";
        Map<String, Object> fields = obj(r.p(form));
        Map<String, Object> pending = signups.get(str(fields.get("id")));
        if (pending == null) {
            return reg(400, map(form + ".id", map("error", "invalid")));
        }
        if (form.equals("reg_token")) {
            if (pending.get("code") == null || !pending.get("code").equals(str(fields.get("value")))) {
                return reg(400, map("reg_token.value", map("error", "invalid")));
            }
        } else {
            String cookie = String.valueOf(r.header("cookie"));
            String key = null;
            for (String k : captchas.keySet()) {
                if (cookie.contains(k)) {
                    key = k;
                }
            }
            if (key == null || !captchas.remove(key).equals(str(fields.get("capcha")))) {
                return reg(400, map("reg_anketa.capcha", map("error", "invalid")));
            }
        }
        signups.remove(str(fields.get("id")));
        if (account(str(pending.get("email"))) != null) {
            return reg(400, map("login", map("error", "exists")));
        }
        newAccount(str(pending.get("email")), str(pending.get("password")), str(pending.get("name"))).type = "mail";
        return reg(200, map("email", pending.get("email")));
    }

    // ---------------------------------------------------------------- helpers

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o));
    }
}
