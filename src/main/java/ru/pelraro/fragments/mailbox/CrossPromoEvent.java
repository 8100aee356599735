package ru.pelraro.fragments.mailbox;

import java.io.Serializable;

/**
 * Analytics events of a cross-promo row, named after the code its xml entry gives.
 */
public class CrossPromoEvent implements CrossPromoItem.StatsListener, Serializable {

    private static final long serialVersionUID = 1L;
    private final String code;

    private CrossPromoEvent(String code) {
        this.code = code;
    }

    /** Null for a row without a code, which then sends no events. */
    public static CrossPromoEvent fromCode(String code) {
        return code == null ? null : new CrossPromoEvent(code);
    }

    @Override
    public String getLaunchEvent() {
        // For code "x" this gives "CrossPromo_x_Launch". The code goes in unchanged, and fromCode
        // never builds an instance without one.
        return "CrossPromo_" + code + "_Launch";
    }

    @Override
    public String getMarketEvent() {
        return "CrossPromo_" + code + "_Market";
    }
}
