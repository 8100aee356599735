/*
 * Loads the address book after first getting an auth token. The constructor adds the token
 * request. Its onDone adds the fetch request only when the status is OK. The fetch request's
 * onDone copies the fetched contacts into this command's contacts before calling super.onDone.
 */
package ru.pelraro.mailbox.cmd.contacts;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.AddressBookFetchCommand;
import ru.pelraro.mailbox.cmd.server.AuthGetTokenCommand;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.contact.Contact;

public class ContactsLoadCommand extends AuthorizedServerRequest {
    /**
     * Starts as an empty list and holds that until a fetch completes, so getContacts is empty when
     * the token step fails.
     */
    private List<Contact> contacts=new ArrayList<Contact>();
    public ContactsLoadCommand(Context context, ApiHandler api, MailboxContext params) {
        super(context, api, params);
        addCommand(new ContactsStartRequest(params));
    }

    public List<Contact> getContacts(){
        return contacts;
    }

    private class ContactsFetchRequest extends AddressBookFetchCommand {

        protected ContactsFetchRequest() {
            super(ContactsLoadCommand.this.mContext, ContactsLoadCommand.this.mHandler,
                    ContactsLoadCommand.this.getMailboxContext());
        }

        @Override
        protected void onDone() {
            // Replaces the whole list with the fetch result rather than appending to it.
            ContactsLoadCommand.this.contacts=this.getContacts();
            super.onDone();
        }
    }

    private class ContactsStartRequest extends AuthGetTokenCommand {
        public ContactsStartRequest(MailboxContext params) {
            super(ContactsLoadCommand.this.mContext, ContactsLoadCommand.this.mHandler, params);
        }

        @Override
        protected void onDone() {
            // A failed token request ends the load here, and no fetch is ever added.
            if (getStatus() == ServerRequest.Status.OK) {
                ContactsLoadCommand.this.addCommand(new ContactsFetchRequest());
            }
            super.onDone();
        }
    }
}
