package ru.pelraro.registration;

/**
 * Checks a field's text; a failing check reports its own message.
 */
public interface CheckValidator {
    /**
     * Returns false when the field's text fails the check.
     */
    boolean validate(CheckEditText text);
}
