package ru.pelraro.ui;

import ru.pelraro.mailbox.content.contact.Contact;

/**
 * The screen that receives the contact picked from the address book.
 */
public interface ContactPickerListener {
    void onContactSelected(Contact contact);
}
