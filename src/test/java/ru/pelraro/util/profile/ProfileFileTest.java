/*
 * Checks under Robolectric that two mail profiles saved by ProfileStore load back with their
 * titles, addresses and order, and that the saved file does not contain an address as plain text.
 */
package ru.pelraro.util.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileFileTest {

    @Test
    public void savedProfilesLoadBackFromTheEncryptedFile() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Vector<MailProfile> profiles = new Vector<MailProfile>();
        profiles.add(new MailProfile("Work", "ivan@example.org"));
        profiles.add(new MailProfile("Home", "anna@example.org"));
        ProfileStore.saveProfiles(profiles, ctx);

        byte[] file = Files.readAllBytes(new File(ctx.getDir("settings", Context.MODE_PRIVATE), "mailprofiles").toPath());
        // ISO-8859-1 turns each byte into one char, so any bytes decode and a plain address would
        // appear as a substring.
        assertFalse(new String(file, "ISO-8859-1").contains("ivan@example.org"));

        Vector<MailProfile> loaded = ProfileStore.loadProfiles(ctx);
        // Indexes 0 and 1 are checked, so loading must keep the saved order.
        assertEquals(2, loaded.size());
        assertEquals("Work", loaded.get(0).getTitle());
        assertEquals("ivan@example.org", loaded.get(0).getMail());
        assertEquals("Home", loaded.get(1).getTitle());
        assertEquals("anna@example.org", loaded.get(1).getMail());
    }
}
