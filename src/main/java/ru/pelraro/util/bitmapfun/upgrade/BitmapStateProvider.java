package ru.pelraro.util.bitmapfun.upgrade;

/**
 * A drawable that knows the load task behind it, so a reused view can be detached from it.
 */
public interface BitmapStateProvider {
    /**
     * The state of the load that produced this drawable.
     */
    BitmapDrawables.BitmapState getBitmapState();
}
