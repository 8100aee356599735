/*
 * Sends one MailServerParameters as a UTF-8 form POST and turns the JSON answer into a status, the
 * service's own code and, for 400, the list of refused fields. The base request calls buildUri and
 * createEntity to send, then handleResponse with the reply; the getters are read after that. The
 * outcome comes from the "status" number inside the body, not the HTTP code. A body that is not
 * JSON, or that lacks "status", ends as ERROR with errorCode still 0.
 */
package ru.pelraro.auth.request;

import android.net.Uri;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import ru.pelraro.UriBuilderProvider;

/**
 * Posts the mail server settings of an unknown domain to {auth}/api/v1/user/external/collector.
 * The service answers {"status":int,"body":...} as its other account APIs do: 200 accepted; 400
 * with {"&lt;field&gt;":{"error":..}} for the fields it refused; 429 when a captcha is needed; other
 * codes with a text (500 "exists_domain": the domain is known after all).
 */
public class MailServerParametersRequest extends PostRequest {

    /**
     * Each constant is a form field name upper-cased with Locale.US, matching the keys of a 400
     * body; CODE is the captcha answer field.
     */
    public enum ENUM_INVALID_FIELD {
        COLLECT_TYPE, COLLECT_SERVER, COLLECT_PORT, COLLECT_SSL, SMTP_SERVER, SMTP_PORT, SMTP_SSL, CODE
    }

    private final MailServerParameters parameters;
    /**
     * The "status" taken from the body; 0 until a response has been parsed.
     */
    private int errorCode;
    /**
     * The raw "body" text of a non-200 answer: for 400 the JSON object of refused fields,
     * otherwise a message such as "exists_domain".
     */
    private String errorInfo;
    private final List<ENUM_INVALID_FIELD> invalidFields = new ArrayList<ENUM_INVALID_FIELD>();

    public MailServerParametersRequest(UriBuilderProvider provider, MailServerParameters parameters) {
        super(provider);
        this.parameters = parameters;
    }

    @Override
    protected Uri buildUri(UriBuilderProvider provider) {
        // The path parts go after the base the provider's builder already holds, giving
        // {base}/api/v1/user/external/collector.
        return provider.createUriBuilder().appendPath("api").appendPath("v1").appendPath("user")
                .appendPath("external").appendPath("collector").build();
    }

    @Override
    protected StringEntity createEntity() throws UnsupportedEncodingException {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("email", parameters.getLogin()));
        form.add(new BasicNameValuePair("password", parameters.getPassword()));
        // Locale.US keeps the lower-casing independent of the device language.
        form.add(new BasicNameValuePair("collect_type", String.valueOf(parameters.getIncomingType()).toLowerCase(Locale.US)));
        form.add(new BasicNameValuePair("collect_server", parameters.getIncomingHost()));
        form.add(new BasicNameValuePair("collect_port", String.valueOf(parameters.getIncomingPort())));
        form.add(new BasicNameValuePair("collect_ssl", parameters.isIncomingSsl() ? "1" : "0"));
        form.add(new BasicNameValuePair("smtp_server", parameters.getOutgoingHost()));
        form.add(new BasicNameValuePair("smtp_port", String.valueOf(parameters.getOutgoingPort())));
        form.add(new BasicNameValuePair("smtp_ssl", parameters.isOutgoingSsl() ? "1" : "0"));
        // captcha_id and code are sent only once a captcha id has been set.
        if (parameters.getCaptchaId() != null) {
            form.add(new BasicNameValuePair("captcha_id", parameters.getCaptchaId()));
            form.add(new BasicNameValuePair("code", parameters.getCaptchaCode()));
        }
        return new UrlEncodedFormEntity(form, "UTF-8");
    }

    @Override
    protected void handleResponse(RawResponse response) {
        try {
            JSONObject json = new JSONObject(response.getBodyText());
            // getInt throws JSONException when "status" is missing, so such a reply falls to the
            // catch below.
            errorCode = json.getInt("status");
            if (errorCode == 200) {
                setStatus(ResponseStatus.OK);
                return;
            }
            setStatus(ResponseStatus.ERROR);
            // optString gives "" when there is no body, and a nested object comes back as its JSON
            // text, which is parsed again below.
            errorInfo = json.optString("body");
            if (errorCode == 400) {
                // Example: body {"smtp_port":{"error":"x"},"collect_ssl":{...}} adds SMTP_PORT and
                // COLLECT_SSL; only the keys are read, not the error texts.
                JSONObject fields = new JSONObject(errorInfo);
                for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    invalidFields.add(ENUM_INVALID_FIELD.valueOf(keys.next().toUpperCase(Locale.US)));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A key outside the enum makes valueOf throw IllegalArgumentException, which is caught
            // here with the JSON errors, so the status stays ERROR.
            setStatus(ResponseStatus.ERROR);
        }
    }

    @Override
    protected String getTag() {
        return "MailServerParametersRequest";
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public List<ENUM_INVALID_FIELD> getInvalidFields() {
        return invalidFields;
    }
}
