/*
 * Pairs a base URL string with a factory for new Uri.Builder instances.
 */
package ru.pelraro;

import android.net.Uri;

public interface UriBuilderProvider {

    public String getBaseUrl();

    public Uri.Builder createUriBuilder();

}
