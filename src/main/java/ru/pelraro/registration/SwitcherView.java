package ru.pelraro.registration;

/**
 * The activity that shows one confirmation step at a time.
 */
public interface SwitcherView {
    void showConfirmFragment();

    void showRegistrationFragment();

    void switchToPhone();
}
