package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.impl.MockMailContext;

public class AddressBookCommandTest extends ServerCommandTestBase {

    @Override
    public String getTestAddress() {
        return "addressbook.user@test.example";
    }

    /**
     * OK needs both loadRootMessages and fetchToken first. The account is then expected to hold
     * exactly one contact.
     */
    public void testAddressBookOk() {
        loadRootMessages();
        fetchToken();
        AddressBookFetchCommand fetchCommand = fetchAddressBook();
        assertEquals(ServerRequest.Status.OK, fetchCommand.getStatus());
        assertEquals(1, fetchCommand.getContacts().size());
    }

    /**
     * loadRootMessages alone is not enough; without fetchToken the fetch reports BAD_SESSION.
     */
    public void testAddressBookWithFakeSession() {
        loadRootMessages();
        AddressBookFetchCommand fetchCommand = fetchAddressBook();
        assertEquals(ServerRequest.Status.BAD_SESSION, fetchCommand.getStatus());
    }

    public void testAddressBookWithoutSession() {
        AddressBookFetchCommand fetchCommand = fetchAddressBook();
        assertEquals(ServerRequest.Status.BAD_SESSION, fetchCommand.getStatus());
    }

    private AddressBookFetchCommand fetchAddressBook() {
        // Every fetch uses a MockMailContext built from getTestProfile().
        final AddressBookFetchCommand command = new AddressBookFetchCommand(getInstrumentation().getTargetContext(),
                new EmptyListener(), new MockMailContext(getTestProfile(), 0L));
        command.execute();
        return command;
    }

}
