package ru.pelraro.cloud.utils;

/**
 * An unsigned 64-bit value (sizes, storage versions), kept in the bits of a long.
 */
public class UInteger64 {

    /**
     * Values above Long.MAX_VALUE read as negative longs, so compare them as unsigned.
     */
    private final long mValue;

    public UInteger64(long value) {
        mValue = value;
    }

    public long longValue() {
        return mValue;
    }
}
