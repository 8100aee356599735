package ru.pelraro.mailapp;

import android.content.Context;
import android.text.TextUtils;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.auth.request.MailServerParametersRequest.ENUM_INVALID_FIELD;

/**
 * Texts for the answers of the service to mail server settings (MailServerParametersRequest).
 */
public class ServerErrorMessages {

    /**
     * Returns null when there is no text for the answer; the caller then shows a general one.
     */
    public static String getMessage(Context context, int errorCode, String info, List<ENUM_INVALID_FIELD> invalidFields) {
        switch (errorCode) {
            case 400:
                // A 400 that marks the CODE field invalid is a wrong captcha; any other 400 reads
                // as an unknown domain. invalidFields must not be null here.
                return context.getString(invalidFields.contains(ENUM_INVALID_FIELD.CODE)
                        ? R.string.error_code_captcha : R.string.error_code_unknow_domain_400);
            case 429:
                return context.getString(R.string.error_code_captcha);
            default:
                // Other codes show the server's own text. Empty or null text gives null.
                return TextUtils.isEmpty(info) ? null : info;
        }
    }
}
