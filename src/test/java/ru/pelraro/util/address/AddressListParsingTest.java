/*
 * Parses a comma-separated address list holding one entry with a quoted display name and one bare
 * address, and checks the names and addresses. It also checks that an empty string gives an empty
 * array.
 */
package ru.pelraro.util.address;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressListParsingTest {

    @Test
    public void splitsNamesFromAddressesAndSkipsEmptyInput() {
        Address[] parsed = AddressParser.parse("\"Ivan Petrov\" <ivan@example.org>, anna@example.org");
        assertEquals(2, parsed.length);
        assertEquals("Ivan Petrov", parsed[0].getPersonal());
        assertEquals("ivan@example.org", parsed[0].getAddress());
        assertEquals("anna@example.org", parsed[1].getAddress());
        assertEquals(0, AddressParser.parse("").length);
    }
}
