/*
 * Hosts implement this to open details for a chosen contact.
 */
package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.ContactInfoFragment;

public interface ContactInfoListener {

    void onContactInfoSelected(ContactInfoFragment.ContactInfo contact);

}
