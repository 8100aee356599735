package ru.pelraro.registration;

/**
 * Told whether the phone typed so far is a whole number.
 */
public interface PhoneListener {
    void onValidityChanged(boolean valid);
}
