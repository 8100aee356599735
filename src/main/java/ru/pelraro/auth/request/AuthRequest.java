/*
 * Login requests share this response handling. After the request runs, handleResponse reads the
 * numeric X-SWA-STATUS header and maps it to a ResponseStatus. When that header is missing or not
 * a number, it parses the body text instead. Subclasses supply the URI, and the base adds a
 * User-Agent header. On status 801 it runs follow-up requests for a captcha image and, when a
 * preference is on, the user's name. Results are stored in fields during handleResponse and read
 * through getters afterwards; until then they keep their defaults (null, false, 0).
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.BaseUrlBuilder;
import ru.pelraro.UriBuilderProvider;
import ru.pelraro.app.res.ResourceIds;

/**
 * Абстрактный класс для авторизационных запросов
 *
 */
public abstract class AuthRequest extends NetworkRequest {

    /**
     * Header carrying the numeric status code that handleResponse switches on; 999 is reserved
     * internally for "absent or unparsable".
     */
    private static final String STATUS_HEADER = "X-SWA-STATUS";
    private static final String CAPTCHA_REQUIRED_HEADER = "X-SWA-CAPTCHA-REQUIRED";
    private static final String UKEY_HEADER = "X-SWA-UKEY";

    private final Context context;

    private String token;

    private boolean captchaRequired;
    private String mpopCookie;
    private String sessionId;
    private Bitmap captchaImage;
    private String doregName;
    private String doregSurname;
    private String captchaUrl;
    /**
     * Set only for 712, 713 and codes not listed in the switch; stays 0 for every other outcome,
     * including the body-parsing path.
     */
    private int errorCode;

    protected AuthRequest(final Context context, UriBuilderProvider uriBuilderProvider) {
        super(uriBuilderProvider);
        this.context = context;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so a
     * missing header and a garbled one both return 999. A server that really sends 999 is
     * therefore treated the same way, and its body is parsed.
     */
    private int parseStatusHeader() {
        final HttpURLConnection connection = getConnection();
        final String statusHeader = connection.getHeaderField(STATUS_HEADER);
        try {
            return Integer.parseInt(statusHeader);
        } catch (NumberFormatException e) {
            return 999;
        }
    }


    // Проверка на то, надо ли регистрировать внешний ящик
    private boolean isExternalRegistrationRequired() {
        // All three headers must be present. The non-null check on the captcha header is what lets
        // checkCaptchaHeader call trim directly in the 801 branch.
        return getConnection().getHeaderField(STATUS_HEADER) != null &&
                getUkey() != null &&
                getConnection().getHeaderField(CAPTCHA_REQUIRED_HEADER) != null;
    }

    /**
     * Used only when there is no status header. A body containing "Ok=1" means success, and it is
     * checked before "Ok=0", so a body containing both counts as success. On success the Mpop
     * cookie is taken from the connection.
     */
    private void parseResponseBody(String text) {
        if (text.contains("Ok=1")) {
            setStatus(ResponseStatus.OK);
            mpopCookie = extractCookie(getConnection(), "Mpop");
            try {
                // If the body is not a JSON array or has fewer than four elements, the
                // JSONException is caught, sessionId stays null and the status remains OK.
                JSONArray jsonArray = new JSONArray(text);
                sessionId = jsonArray.getString(3);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (text.contains("Ok=0")) {
                setStatus(ResponseStatus.INVALID_LOGIN);
            } else {
                setStatus(ResponseStatus.ERROR);
            }
        }
    }

    @Override
    protected void handleResponse(RawResponse response) {
        // Example: header "706" gives 706 and INVALID_LOGIN, header "712" gives ERROR with
        // errorCode 712, and no header gives 999 so the body is parsed instead.
        int code = parseStatusHeader();
        switch (code) {
            // Заголовок статуса отсутствует или не число — разбираем тело ответа
            case 999:
                parseResponseBody(response.getBodyText());
                break;

            case 713:
            case 712:
                setStatus(ResponseStatus.ERROR);
                errorCode = code;
                break;

            case 706:
                setStatus(ResponseStatus.INVALID_LOGIN);
                break;

            case 708:
                setStatus(ResponseStatus.MAIL_SERVER_SETTINGS_REQUIRED);
                // Here the captcha header may be absent, so the null-safe isCaptchaHeaderSet is
                // used instead of checkCaptchaHeader.
                setCaptchaRequired(isCaptchaHeaderSet());
                break;

            // Информация о внешней регистрации
            case 801:
                if (isExternalRegistrationRequired()) {
                    setStatus(ResponseStatus.EXTERNAL_ACCOUNT_REGISTRATION_REQUIRED);
                    // The X-SWA-UKEY value becomes the token, which fetchDoregName sends as
                    // signup_token, so setToken must run before that call.
                    setToken(getUkey());
                    setCaptchaRequired(checkCaptchaHeader());
                    if (isCaptchaRequired()) {
                        // Runs a second network request synchronously inside this response
                        // handling; captchaImage and captchaUrl are filled only here.
                        fetchDoregCaptcha();
                    }
                    // Name lookup is opt-in through the enable_doreg_name default shared
                    // preference, which defaults to false; when it is off, doregName and
                    // doregSurname stay null.
                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_doreg_name", false)) {
                        fetchDoregName();
                    }
                } else {
                    setStatus(ResponseStatus.ERROR);
                }
                break;

            case 802:
                setStatus(ResponseStatus.OAUTH_REQUIRED);
                break;
            case 805:
                setStatus(ResponseStatus.OAUTH_OUTLOOK_REQUIRED);
                break;

            default:
                setStatus(ResponseStatus.ERROR);
                errorCode = code;
        }
    }

    /**
     * Uses the token set in the 801 branch. If the name request fails to parse, its getters still
     * return empty strings, so the names become "" rather than null.
     */
    private void fetchDoregName() {
        final GetUserNameRequest request = new GetUserNameRequest(
                new BaseUrlBuilder(context, "doreg_name", ResourceIds.DOREG_NAME_SCHEME, ResourceIds.DOREG_NAME_HOST),
                getToken()
        );
        request.execute();
        doregName = request.getFirstName();
        doregSurname = request.getLastName();
    }

    private String getUkey() {
        return getConnection().getHeaderField(UKEY_HEADER);
    }

    /**
     * Assumes the captcha header is non-null, which isExternalRegistrationRequired has already
     * checked. Because of trim, a value of " 1 " counts as set.
     */
    private boolean checkCaptchaHeader() {
        return getConnection().getHeaderField(CAPTCHA_REQUIRED_HEADER).trim().equals("1");
    }

    private boolean isCaptchaHeaderSet() {
        String header = getConnection().getHeaderField(CAPTCHA_REQUIRED_HEADER);
        if (header != null) {
            return header.trim().equals("1");
        } else {
            return false;
        }
    }

    /**
     * captchaUrl is assigned only when a bitmap came back, so a non-null captchaUrl implies a
     * non-null captchaImage.
     */
    private void fetchDoregCaptcha() {
        final AvatarRequest avatarRequest = new AvatarRequest(new BaseUrlBuilder(context, "doreg_captcha", ResourceIds.DOREG_CAPTCHA_SCHEME, ResourceIds.DOREG_CAPTCHA_HOST));
        avatarRequest.execute();
        captchaImage = avatarRequest.getBitmap();
        if (captchaImage != null) {
            captchaUrl = avatarRequest.getUrl();
        }
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        // Base connection setup runs first, then the app's User-Agent is added.
        super.prepareConnection(connection);
        // Add User Agent
        connection.addRequestProperty("User-Agent", getApp().getUserAgent());
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isCaptchaRequired() {
        return captchaRequired;
    }

    public void setCaptchaRequired(boolean captchaRequired) {
        this.captchaRequired = captchaRequired;
    }

    public String getMpopCookie() {
        return mpopCookie;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Bitmap getCaptchaImage() {
        return captchaImage;
    }

    public String getDoregName() {
        return doregName;
    }

    public String getDoregSurname() {
        return doregSurname;
    }

    public String getCaptchaUrl() {
        return captchaUrl;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
