/*
 * Runs one AvatarRequest on the AsyncTask worker thread, then reports to the listener on the main
 * thread. When an image came back, the listener gets the bitmap and the request's URL; otherwise
 * it gets the failure call.
 */
package ru.pelraro.mailapp;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import ru.pelraro.UriBuilderProvider;
import ru.pelraro.auth.request.AvatarRequest;

/**
 * Loads the captcha image of the sign-in form off the main thread; its address names it.
 */
public class AccountAvatarLoadTask extends AsyncTask<Void, Void, AvatarRequest> {

    public interface AvatarLoadListener {
        void onAvatarLoaded(Bitmap image, String captchaFreeId);

        void onAvatarLoadFailed();
    }

    private final AvatarLoadListener listener;
    private final UriBuilderProvider urlBuilder;

    public AccountAvatarLoadTask(AvatarLoadListener listener, UriBuilderProvider urlBuilder) {
        this.listener = listener;
        this.urlBuilder = urlBuilder;
    }

    @Override
    protected AvatarRequest doInBackground(Void... params) {
        // The whole executed request is returned so that onPostExecute can read both its bitmap
        // and its URL.
        AvatarRequest request = new AvatarRequest(urlBuilder);
        request.execute();
        return request;
    }

    @Override
    protected void onPostExecute(AvatarRequest request) {
        // A null bitmap is the only failure case checked here; the URL is passed as the listener's
        // second argument.
        if (request.getBitmap() != null) {
            listener.onAvatarLoaded(request.getBitmap(), request.getUrl());
        } else {
            listener.onAvatarLoadFailed();
        }
    }
}
