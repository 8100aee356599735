package ru.pelraro.auth.request;

import ru.pelraro.BaseUrlBuilder;
import ru.pelraro.UriBuilderProvider;

/**
 * Base of the sign-in requests: an HttpRequest whose address comes from a BaseUrlBuilder, which
 * also gives the User-Agent they send. Requests to fixed outside addresses pass no builder.
 */
public abstract class NetworkRequest extends HttpRequest {

    protected NetworkRequest(UriBuilderProvider uriBuilderProvider) {
        super(uriBuilderProvider);
    }

    /**
     * This narrows the type for callers; a null from the base passes the cast as null.
     */
    @Override
    public BaseUrlBuilder getApp() {
        return (BaseUrlBuilder) super.getApp();
    }
}
