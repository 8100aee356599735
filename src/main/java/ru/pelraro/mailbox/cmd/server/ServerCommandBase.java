/*
 * Base for server commands that make one HTTP request and turn the reply into a ServerRequest
 * status. onExecute builds the URL from the subclass's buildUri plus auth parameters, sends it
 * with the active session's cookie and retries I/O failures. It then hands the result to
 * processResult, which for HTTP 200 reads a keyword from the JSON reply and calls handleResponse
 * on success. A missing session or form token becomes NO_AUTH or BAD_SESSION before the connection
 * is made. Nested classes carry the HTTP result, the session exceptions and the form sign/token
 * pairs that subclasses add to their URLs.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.ServerCommandWithStatus;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.Session;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "ServerCommandBase")
public abstract class ServerCommandBase extends ServerCommandWithStatus {

    public static final String API_NAME = "mail_api";

    private static final String REFERER_HEADER = "Referer";
    public static final String USER_AGENT_HEADER = "User-Agent";
    /**
     * Pseudo status codes for failures that have no HTTP reply; being negative, they are distinct
     * from any HTTP status. -1 maps to ERROR_CONNECTION_TIMEOUT, and -2 falls into the generic
     * ERROR case.
     */
    private static final int CONNECTION_TIMEOUT_CODE = -1;
    private static final int MALFORMED_URL_CODE = -2;
    /**
     * Counts extra attempts after the first one, so a request is tried at most three times.
     */
    private static final int MAX_RETRIES = 2;
    private static final int CONNECT_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 30000;
    protected final Context context;
    private final MailboxContext mailboxContext;
    private final AuthUrlBuilder securityParams;
    private final ApiHandler apiHandler;
    /**
     * Holds the connection of the latest attempt, which is disconnected before executeRequest
     * returns.
     */
    private HttpURLConnection connection;
    private String requestUrl;
    private static final Log LOG = Log.getLog(ServerCommandBase.class);

    private Session session;
    /**
     * When true, unrecognised 200 replies and non-200 results are passed to apiHandler.onError.
     */
    private boolean reportErrors = false;

    public ServerCommandBase(Context context, ApiHandler apiHandler, MailboxContext mailboxContext, AuthUrlBuilder securityParams) {
        this.context = context;
        this.mailboxContext = mailboxContext;
        this.apiHandler = apiHandler;
        this.securityParams = securityParams;
    }

    public ServerCommandBase(Context context, ApiHandler apiHandler, MailboxContext mailboxContext) {
        this(context, apiHandler, mailboxContext, new AuthUrlBuilder(context, API_NAME));
    }

    @Override
    protected void onExecute() {
        // A null result means a session exception has already set NO_AUTH or BAD_SESSION, so there
        // is nothing to process. A cancelled command skips processing too.
        HttpResult httpResult = executeWithRetry();

        if (!isCancelled() && httpResult != null) {
            processResult(httpResult);
        }

    }

    protected void processResult(HttpResult httpResult) {
        switch (httpResult.statusCode) {
            case HttpURLConnection.HTTP_OK:
                // Subclasses that return false from checksResponse get OK without the body being
                // decoded. getBodyString then stays null, and they must read getBody.
                if (!checksResponse()) {
                    setOkStatus(httpResult);
                } else {
                    // decodeBody must run first, because applySessionTokens, extractBody and the
                    // Redirect checks read the string form, and the byte body is emptied
                    // afterwards.
                    httpResult.decodeBody();
                    applySessionTokens(httpResult);
                    final String body = extractBody(httpResult.getBodyString());
                    // The checks use contains and run in order, so OK wins over every later
                    // keyword. For a reply ["x","OK"], extractBody returns OK and the status is
                    // OK. A JSON parse failure yields an error text that is checked like any other
                    // keyword.
                    if (body.contains("OK")) {
                        setOkStatus(httpResult);
                    } else if (body.contains("REACH_LIMIT")) {
                        setOkStatus(httpResult);
                    } else if (body.contains("NoAuth") || body.contains("Redirect") && !httpResult.getBodyString().contains("folderlogin")){
                        setNoAuthStatus();
                    } else if (body.contains("InvalidPassword") || body.contains("AccessDenied") || body.contains("Redirect") && httpResult.getBodyString().contains("folderlogin")) {
                        setFolderAccessDeniedStatus();
                    } else {
                    	if (reportErrors) {
                    	    apiHandler.onError(0, new IllegalArgumentException(body == null ? "unknown" : body));
                    	}
                    }
                }
                break;
            case HttpURLConnection.HTTP_MOVED_TEMP:
                setNoAuthStatus();
                break;
            // Covers HTTP errors and the negative pseudo codes. For HTTP errors the exception is
            // null, so onError then receives null.
            default:
                handleErrorCode(httpResult.statusCode);
                if (reportErrors && !isCancelled()) {
                    apiHandler.onError(0, httpResult.exception);
                }
                break;
        }
    }

    private void setNoAuthStatus() {
        setStatus(ServerRequest.Status.NO_AUTH);
    }

    private void setBadSessionStatus() {
        setStatus(ServerRequest.Status.BAD_SESSION);
    }

    private void setOkStatus(HttpResult httpResult) {
        setStatus(ServerRequest.Status.OK);
        handleResponse(httpResult);
    }

    private void setFolderAccessDeniedStatus() {
        setStatus(ServerRequest.Status.FOLDER_ACCESS_DENIED);
        mailboxContext.clearFolderLogin(mailboxContext.getFolderId());
    }

    /**
     * The default separates only the -1 timeout code. Every other code, including -2 and any 4xx
     * or 5xx, becomes ERROR.
     */
    protected void handleErrorCode(int statusCode) {
        if (statusCode == CONNECTION_TIMEOUT_CODE) {
            setStatus(ServerRequest.Status.ERROR_CONNECTION_TIMEOUT);
        } else {
            setStatus(ServerRequest.Status.ERROR);
        }
    }

    private void applySessionTokens(HttpResult httpResult) {
        // Does nothing without a context, profile or active session. Otherwise the whole decoded
        // body, not just the keyword, goes to handleSignsAndTokens.
        if ((mailboxContext != null ? mailboxContext.getProfile() : null) != null) {
            final Session session = mailboxContext.getProfile().getActiveSession();
            if (session != null) session.handleSignsAndTokens(httpResult.getBodyString());
        }
    }

    /**
     * Expects a JSON array and returns its second element as a string. A non-array body, or one
     * with fewer than two elements, yields the error text instead.
     */
    protected String extractBody(String bodyString) {
        try {
            final JSONArray jsonArray = new JSONArray(bodyString);
            return jsonArray.getString(1);
        } catch (JSONException e) {
            return "Error while parsing response " + e.getMessage();
        }
    }

    /**
     * A trace: the first IOException sets attempt to 1 and retries, and the second sets 2 and
     * retries. The third sets 3, which exceeds MAX_RETRIES, so a result with the -1 code and a new
     * IOException is returned. Cancellation stops retrying earlier and also returns that result.
     */
    private HttpResult executeWithRetry() {
        int attempt = 0;
        HttpResult httpResult = null;
        boolean needsRetry = true;
        do {
            try {
                httpResult = executeRequest();
                needsRetry = false;
            } catch (IOException e) {
                attempt++;
                needsRetry = attempt <= MAX_RETRIES && !isCancelled();
                if (!needsRetry) {
                    e = new IOException("Connection time out " + MAX_RETRIES + " times :(");
                    httpResult = new HttpResult(CONNECTION_TIMEOUT_CODE, null, e);
                }
            } catch (BadSignTokenException e) {
                // This catch precedes the BadSessionException one because BadSignTokenException is
                // its subclass. Both leave httpResult null with the status already set.
                setNoAuthStatus();
                needsRetry = false;
            } catch (BadSessionException e) {
                setBadSessionStatus();
                needsRetry = false;
            }
        } while (needsRetry);
        return httpResult;
    }

    private HttpResult executeRequest() throws IOException, BadSessionException {
        InputStream responseStream = null;
        try {
            // Building the URL can throw BadSessionException, in which case no connection is
            // opened.
            requestUrl = buildRequestUrl();
            URL url = new URL(requestUrl);
            connection = (HttpURLConnection) url.openConnection();
            configureConnection(connection);
            connection.connect();
            final int statusCode = connection.getResponseCode();
            // Only a 200 reply is read; other codes get an empty body. Any IOException from
            // connect or reading propagates to executeWithRetry for a retry.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                responseStream = openResponseStream();
                byte[] body = readResponse(responseStream);
                return new HttpResult(statusCode, body, null);
            } else {
                return new HttpResult(statusCode, new byte[0], null);
            }
        } catch (MalformedURLException e) {
            // A malformed URL is not retried. It returns the -2 code, which processResult turns
            // into ERROR.
            return new HttpResult(ServerCommandBase.MALFORMED_URL_CODE, null, e);
        } finally {
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    protected boolean checksResponse() {
        return true;
    }

    protected boolean shouldAppendSecurityParams() {
        return true;
    }

    /**
     * Rebuilds {@link Uri} using the {@link Uri.Builder} instance
     *
     * @return {@link String} request URL
     * @throws BadSessionException
     * @see #buildUri(android.net.Uri.Builder)
     */
    public final String buildRequestUrl() throws BadSessionException {
        // Subclasses fill in the path via buildUri on a builder from securityParams. The auth
        // parameters are appended afterwards, unless shouldAppendSecurityParams returns false.
        Uri uri = buildUri(securityParams.createUriBuilder());
        if (shouldAppendSecurityParams()) {
            Uri.Builder builder = uri.buildUpon();
            securityParams.appendAuthParams(builder);
            uri = builder.build();
        }
        return uri.toString();
    }

    private InputStream openResponseStream() throws IOException {
        // Unwraps gzip only when the Content-Encoding header says so, compared case-insensitively.
        // Any other encoding is read as is.
        return "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(connection.getInputStream()) : connection.getInputStream();
    }

    /**
     * Reads the whole response body; a premature end of the stream
     * is passed on to the caller
     *
     * @return response bytes
     */
    protected byte[] readResponse(InputStream response) throws IOException {
        connection.getContentLength();

        byte[] result = null;
        try {
            // An EOFException while reading is passed on, so the request is retried.
            result = readAllBytes(response);
        } catch (EOFException e) {
            e.printStackTrace();
            throw e;
        }
        return result;
    }

    private byte[] readAllBytes(InputStream response) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        byte[] readBuffer = new byte[4048];
        int read = 0;
        // Reads in 4048-byte chunks until end of stream. If the command is cancelled mid-read, the
        // bytes read so far are returned, and onExecute then skips processing.
        while (!isCancelled() && read != -1) {
            read = response.read(readBuffer, 0, readBuffer.length);
            if (read > 0) {
                dos.write(readBuffer, 0, read);
            }
        }

        return baos.toByteArray();
    }

    private byte[] readFully(InputStream response, int length) throws IOException {
        byte[] result = new byte[length];
        int count = 0;
        int read = 0;
        while ((!isCancelled() && count != length) && read != -1) {
            read = response.read(result, count, length - count);
            count += read;
        }

        return result;
    }

    /**
     * Sets timeouts, the User-Agent header and the session cookie
     *
     * @param connection to configure
     * @throws BadSessionException
     */
    protected void configureConnection(HttpURLConnection connection) throws BadSessionException {
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.addRequestProperty(USER_AGENT_HEADER, securityParams.getUserAgent());
        connection.setDoInput(true);
        // Throws BadSessionException when there is no active session, which executeWithRetry turns
        // into BAD_SESSION.
        applySessionCookie(connection);
    }

    /**
     * Applies current active session {@link ru.pelraro.mailbox.content.Session} cookies to connection session
     *
     * @param connection
     * @throws BadSessionException
     */
    protected void applySessionCookie(URLConnection connection) throws BadSessionException {
        // A null mailbox context also ends in BadSessionException. The stored copy serves
        // getSession, while the header is built from the live session.
        Session session = null;
        if (mailboxContext != null) {
            session = mailboxContext.getProfile().getActiveSession();
        }
        if (session != null) {
            this.session = session.getCopy();
        }

        if (session == null) {
            throw new BadSessionException("session is empty");
        }
        connection.setRequestProperty("Cookie", session.getCookieHeader());
    }

    /**
     * Scans the cookie header values, under either of the two key spellings checked, for one that
     * matches the pattern as a whole. It returns the value between Mpop= and the first semicolon,
     * for example abc from Mpop=abc; path=/. A value with no semicolon, or a header that starts
     * with another cookie, does not match. Null comes back when nothing matches or neither key
     * exists.
     */
    public static String extractMpopCookie(HttpURLConnection httpConnection) {
        String cookieHeader = null;
        final Map<String, List<String>> headerFields = httpConnection.getHeaderFields();
        List<String> cookies = null;
        if (headerFields.containsKey("Set-cookie")) {
            cookies = httpConnection.getHeaderFields().get("Set-cookie");
        } else if (headerFields.containsKey("set-cookie")) {
            cookies = httpConnection.getHeaderFields().get("set-cookie");
        }
        if (cookies == null) {
            return null;
        }

        final Pattern cookiePattern = Pattern.compile("Mpop\\s*=\\s*(.*?);.*?");
        for (String cookie : cookies) {
            Matcher m = cookiePattern.matcher(cookie);
            if (m.matches()) {
                cookieHeader = m.group(1);
                break;
            }
        }
        return cookieHeader;
    }

    /**
     * Called after a successful response
     *
     * @param httpResult HttpResult response data
     */
    protected abstract void handleResponse(HttpResult httpResult);

    /**
     * Builds and appends the patch of the url
     *
     * @param builder to build uri with
     * @return {@link Uri} object including scheme, host and appended path
     */
    protected abstract Uri buildUri(Uri.Builder builder) throws BadSessionException;

    public Context getContext() {
        return context;
    }

    public MailboxContext getRequestMailboxContext() {
        return mailboxContext;
    }

    public ApiHandler getDispatchHandler() {
        return apiHandler;
    }

    public boolean isReportErrors() {
        return reportErrors;
    }

    public void setReportErrors(boolean reportErrors) {
        this.reportErrors = reportErrors;
    }

    protected HttpURLConnection getConnection() {
        return connection;
    }

    @Override
    public ApiHandler getApiHandler() {
        return apiHandler;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * Assumes a mailbox context with a profile; only a missing active session becomes
     * BadSessionException, which SecurityTokens relies on.
     */
    protected Session requireActiveSession() throws BadSessionException {
        Session activeSession = getRequestMailboxContext().getProfile().getActiveSession();
        if (activeSession == null) {
            throw new BadSessionException("Session is null");
        }
        return activeSession;
    }

    /**
     * Container class for incoming http response data
     */
    public static final class HttpResult {

        /**
         * Holds the HTTP status, or -1 or -2 for failures with no reply.
         */
        private int statusCode;

        private byte[] body;

        private Exception exception;

        private String bodyString;

        public HttpResult(int statusCode, byte[] body, Exception exception) {
            this.statusCode = statusCode;
            this.body = body;
            this.exception = exception;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public byte[] getBody() {
            return body;
        }

        public void setBody(byte[] body) {
            this.body = body;
        }

        public Exception getException() {
            return exception;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        /**
         * Converts with the platform default charset and then replaces body with an empty array,
         * so it is meant to run once; a second call leaves bodyString empty. A null body yields an
         * empty string.
         */
        public void decodeBody() {
            if (body == null) {
                bodyString = new String();
            } else {
                bodyString = new String(body);
                body = new byte[0];
            }
        }

        public String getBodyString() {
            return bodyString;
        }
    }

    /**
     * Thrown when no usable session is available.
     */
    public static class BadSessionException extends Exception {

        private static final long serialVersionUID = -3035311927929667680L;

        public BadSessionException() {
            super();
        }

        public BadSessionException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public BadSessionException(String detailMessage) {
            super(detailMessage);
        }

        public BadSessionException(Throwable throwable) {
            super(throwable);
        }

    }

    /**
     * Raised when the form sign or token is missing. As a subclass it is caught first and mapped
     * to NO_AUTH instead of BAD_SESSION.
     */
    public static final class BadSignTokenException extends BadSessionException {
        public BadSignTokenException() {
            super();
        }

        public BadSignTokenException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public BadSignTokenException(String detailMessage) {
            super(detailMessage);
        }

        public BadSignTokenException(Throwable throwable) {
            super(throwable);
        }

    }

    /**
     * When constructed, reads a sign/token pair from the active session through the subclass
     * hooks, and appends both as query parameters. Construction fails with BadSignTokenException
     * if either is empty, which surfaces as NO_AUTH when thrown during buildUri. The hooks run
     * inside this constructor, so they must not depend on subclass fields.
     */
    public abstract class SecurityTokens {
        public static final String FORM_SIGN_PARAM = "form_sign";
        public static final String FORM_TOKEN_PARAM = "form_token";

        private final String formSign;
        private final String formToken;

        private SecurityTokens() throws BadSessionException {
            Session session = requireActiveSession();
            formSign = getSignMessage(session);
            formToken = getTokenMessage(session);
            if (TextUtils.isEmpty(formSign)
                    || TextUtils.isEmpty(formToken)) {
                throw new BadSignTokenException("invalid security tokens"
                        + " formSign=" + formSign + " formToken=" + formToken);
            }
        }

        protected abstract String getSignMessage(Session session);

        protected abstract String getTokenMessage(Session session);

        public final void appendTo(Uri.Builder builder) {
            builder.appendQueryParameter(FORM_SIGN_PARAM, formSign)
                    .appendQueryParameter(FORM_TOKEN_PARAM, formToken);
        }
    }

    public final class SentSecurityTokens extends SecurityTokens {

        public SentSecurityTokens() throws BadSessionException {
            super();
        }

        @Override
        protected String getSignMessage(Session session) {
            return session.getSignSentMsg();
        }

        @Override
        protected String getTokenMessage(Session session) {
            return session.getTokenSentMsg();
        }
    }

    protected final class MoveSecurityTokens extends SecurityTokens {

        public MoveSecurityTokens() throws BadSessionException {
            super();
        }

        @Override
        protected String getSignMessage(Session session) {
            return session.getSignMoveMsg();
        }

        @Override
        protected String getTokenMessage(Session session) {
            return session.getTokenMoveMsg();
        }
    }

    protected final class BounceSecurityTokens extends SecurityTokens {

        public BounceSecurityTokens() throws BadSessionException {
            super();
        }

        @Override
        protected String getSignMessage(Session session) {
            return session.getSignBounceMsg();
        }

        @Override
        protected String getTokenMessage(Session session) {
            return session.getTokenBounceMsg();
        }
    }

}
