// Stands in for the analytics service: an event only goes to the log.
package ru.pelraro.util;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Analytics event that is filled in on its way through dialogs (it travels in their arguments)
 * and reported once with {@link #send()}.
 */
public class FlurryEvent implements Serializable {
    /**
     * Kept fixed so an event serialized in saved dialog arguments reads back after compatible
     * changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private final String name;
    /**
     * LinkedHashMap logs parameters in the order they were first put.
     */
    private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

    public FlurryEvent(String name) {
        this.name = name;
    }

    protected void put(String key, Object value) {
        // Values are stored as strings so the map stays Serializable; a null value becomes "null".
        params.put(key, String.valueOf(value));
    }

    public void send() {
        Flurry.logEvent(name, params);
    }
}
