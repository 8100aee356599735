/*
 * Fills an ArrayAdapter from AddressbookAutoCompleteAdapter.queryContacts when the view is
 * created, and again whenever the contacts content URI changes. A ContentObserver on the main
 * looper triggers the reload; it is registered in onCreateView after the adapter exists and
 * unregistered in onDestroyView, so reloads happen only while the view is alive. Row taps pass the
 * contact to the host activity, which must implement ContactPickerListener.
 */
package ru.pelraro.fragments.mailbox;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.ui.ContactPickerListener;

/**
 * The stored address book of the current account; a tapped contact goes to the hosting
 * {@link ContactPickerListener}. The list follows changes the contacts sync makes.
 */
public class AddressBookFragment extends Fragment {
    private ArrayAdapter<Contact> adapter;
    /**
     * The handler on the main looper makes onChange run on the UI thread, where the adapter may be
     * changed.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            loadContacts();
        }
    };

    public static AddressBookFragment newInstance() {
        return new AddressBookFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.addressbook_fragment, container, false);
        // simple_list_item_2 has text1 and text2. text1 is the field the base adapter fills, and
        // then both fields are overwritten with the contact's name and email.
        adapter = new ArrayAdapter<Contact>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Contact contact = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(contact.getDisplayName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(contact.getEmail());
                return row;
            }
        };
        ListView list = (ListView) view.findViewById(R.id.contacts_list);
        list.setEmptyView(view.findViewById(R.id.contacts_empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ((ContactPickerListener) getActivity()).onContactSelected(adapter.getItem(position));
            }
        });
        loadContacts();
        // Passing true also reports changes to URIs beneath Contact.CONTENT_URI.
        getActivity().getContentResolver().registerContentObserver(Contact.CONTENT_URI, true, observer);
        return view;
    }

    @Override
    public void onDestroyView() {
        getActivity().getContentResolver().unregisterContentObserver(observer);
        super.onDestroyView();
    }

    private void loadContacts() {
        // clear and addAll each notify the list, and the query runs on the calling thread, which
        // here is the main one.
        adapter.clear();
        adapter.addAll(AddressbookAutoCompleteAdapter.queryContacts(getActivity()));
    }
}
