package ru.pelraro.fragments.view;

/**
 * Fonts shipped in assets/fonts; the ordinal is the value of the "font" attributes.
 */
public enum Fonts {
    /**
     * The order is the attribute values. Reordering or inserting changes the font of every layout
     * that uses them.
     */
    ROBOTO_REGULAR_TTF("Roboto-Regular.ttf"),
    ROBOTO_LIGHT_TTF("Roboto-Light.ttf");

    private final String fileName;

    Fonts(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
