/*
 * Hosts the address book fragment and acts as its contact picker: picking a contact returns its
 * email and display name to the caller as an OK result and closes the activity.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.AddressBookFragment;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.contact.Contact;

public class AddressBookActivity extends BaseMailActivity implements ContactPickerListener {
    public static final String EXTRA_CONTACT_EMAIL = "contact_email";
    public static final String EXTRA_CONTACT_DISPLAY_NAME = "contact_display_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addressbook);
        addFragment(R.id.fragment_container, AddressBookFragment.newInstance());
    }

    @Override
    public void onContactSelected(Contact contact) {
        Intent data = new Intent();
        // Callers read these two extras back from the result intent.
        data.putExtra(EXTRA_CONTACT_EMAIL, contact.getEmail());
        data.putExtra(EXTRA_CONTACT_DISPLAY_NAME, contact.getDisplayName());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onFolderAccessRetry(MailBoxFolder mailBoxFolder) {
        // A folder access retry just closes the picker without setting a result.
        finish();
    }
}
