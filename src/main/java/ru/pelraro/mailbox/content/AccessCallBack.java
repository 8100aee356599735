package ru.pelraro.mailbox.content;

/**
 * Told by the screen that asked for a login or a folder password how the request ended.
 */
public interface AccessCallBack {

    void onAccessDenied();

    /**
     * Access was granted; implementations usually run their action again.
     */
    void onAccessed();

    boolean onCancelled();
}
