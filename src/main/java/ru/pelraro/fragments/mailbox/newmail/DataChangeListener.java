package ru.pelraro.fragments.mailbox.newmail;

/**
 * Callback for components that must react when underlying data changes.
 */
interface DataChangeListener
{
    void onDataChanged();
}
