/*
 * Auth request aimed at a path supplied at construction. That path replaces the provider's base
 * path, and AuthRequest's status-header logic handles the reply. The captcha path and access token
 * are plain holders that callers set and read through the accessors.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.UriBuilderProvider;

public class OAuthSendAgentRequest extends AuthRequest {

    private final String sendAgentPath;
    private String captchaPath;
    private String accessToken;

    public OAuthSendAgentRequest(Context context, UriBuilderProvider uriBuilderProvider, String sendAgentPath) {
        super(context, uriBuilderProvider);
        this.sendAgentPath = sendAgentPath;
    }

    @Override
    protected Uri buildUri(UriBuilderProvider uriBuilderProvider) {
        // encodedPath keeps the given path as-is, so escapes such as %2F are not re-encoded. With
        // a null path the status becomes ERROR and null is returned instead of a URI.
        if (sendAgentPath != null) {
            return Uri.parse(uriBuilderProvider.createUriBuilder()
                    .encodedPath(sendAgentPath)
                    .build().toString());
        } else {
            setStatus(ResponseStatus.ERROR);
        }
        return null;
    }

    @Override
    protected String getTag() {
        return "OAuthSendAgentRequest";
    }

    public String getSendAgentPath() {
        return sendAgentPath;
    }

    public String getCaptchaPath() {
        return captchaPath;
    }

    public void setCaptchaPath(String path) {
        captchaPath = path;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }
}
