/*
 * Each character is handled on its own: a lower-case letter in the 32-letter run from FIRST takes
 * the table entry at its offset, ё takes "e", a capital takes the same spelling with only its
 * first letter raised, and anything else is copied.
 */
package ru.pelraro.util;

/**
 * Writes Russian letters in Latin ones, so that a name typed in Latin letters finds its Cyrillic
 * spelling ("Юрий" gives "Yuriy"). Other characters pass unchanged.
 */
public final class Transliterator {
    private static final char FIRST = '\u0430';
    private static final String[] LATIN = {
            "a", "b", "v", "g", "d", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p",
            "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "sch", "", "y", "", "e", "yu", "ya"};
    private static final Transliterator INSTANCE = new Transliterator();

    private Transliterator() {
    }

    public static Transliterator getInstance() {
        return INSTANCE;
    }

    public String transliterate(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char lower = Character.toLowerCase(c);
            // For "Ю" the lower case is 30 past FIRST, giving "yu", and because c differs from
            // lower it is written "Yu".
            String latin = lower == '\u0451' ? "e" : lower >= FIRST && lower < FIRST + LATIN.length
                    ? LATIN[lower - FIRST] : null;
            if (latin == null) {
                result.append(c);
            } else if (c != lower && latin.length() > 0) {
                result.append(Character.toUpperCase(latin.charAt(0))).append(latin, 1, latin.length());
            } else {
                result.append(latin);
            }
        }
        return result.toString();
    }
}
