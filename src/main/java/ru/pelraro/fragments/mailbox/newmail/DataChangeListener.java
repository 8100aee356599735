package ru.pelraro.fragments.mailbox.newmail;

/**
 * Told when the add-contact button of a recipient field is tapped.
 */
interface DataChangeListener
{
    void onAddContactClicked();
}
