package ru.pelraro.registration;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.my.mail.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.pelraro.BaseUrlBuilder;
import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.Command;

/**
 * Loads a captcha picture from the registration host and keeps the cookie that names it; the
 * confirm step sends that cookie back with the typed code. Each run loads a new picture.
 */
@Log.LogConfig(level = Log.Level.D, tag = "CaptchaRequest")
public class CaptchaRequest extends Command {
    private static final Log LOG = Log.getLog(CaptchaRequest.class);
    private final Context mContext;
    private Bitmap mBitmap;
    private String mKey;

    /**
     * @param size length of the code in the picture, which the server draws
     */
    public CaptchaRequest(Context context, int size) {
        // The application context, so the command does not hold an activity.
        mContext = context.getApplicationContext();
    }

    @Override
    protected void onExecute() {
        // The host and scheme come from BaseUrlBuilder, with the string resources as defaults.
        String url = new BaseUrlBuilder(mContext, "registration", R.string.registration_default_scheme,
                R.string.registration_default_host).createUriBuilder()
                .appendPath("cgi-bin").appendPath("get_save_image").build().toString();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            // decodeStream returns null if the response is not an image. getBitmap then returns
            // null.
            mBitmap = BitmapFactory.decodeStream(in);
            in.close();
            String cookie = connection.getHeaderField("Set-Cookie");
            // Only the part before the first ";" is kept, which drops the cookie's attributes.
            mKey = cookie == null ? null : cookie.split(";")[0];
        } catch (IOException e) {
            // Failures are only logged. The getters then return null unless an earlier run set
            // them.
            LOG.d("captcha not loaded: " + e);
        } finally {
            if (connection != null) {
                // Disconnected on every outcome, including failure.
                connection.disconnect();
            }
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * The cookie ("name=value") that ties the typed code to this picture.
     */
    public String getKey() {
        return mKey;
    }
}
