/*
 * Declares cache-hold and display-hold counting, which BitmapSource implements.
 */
package ru.pelraro.util.bitmapfun.upgrade;

public interface PressedStateListener {
    void setCacheHold(boolean b);

    void setDisplayHold(boolean b);
}
