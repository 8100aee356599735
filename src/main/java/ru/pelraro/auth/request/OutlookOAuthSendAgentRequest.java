/*
 * Outlook-tagged variant of OAuthSendAgentRequest that changes only the log tag; the hint string
 * becomes the send-agent path.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.UriBuilderProvider;

public class OutlookOAuthSendAgentRequest extends OAuthSendAgentRequest {
    public OutlookOAuthSendAgentRequest(Context context, UriBuilderProvider uriBuilderProvider, String sendAgentHint) {
        super(context, uriBuilderProvider, sendAgentHint);
    }

    @Override
    protected String getTag() {
        return "OutlookOauthSendAgentRequest";
    }
}
