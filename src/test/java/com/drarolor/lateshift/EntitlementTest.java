/*
 * Checks MainActivity's entitlement store. saveEntitlement writes the string encrypted to
 * entitlement.txt in the files directory, and restoreEntitlement reads it back. A null save
 * deletes the file, and a damaged file gives null with an error logged under the
 * PURCHASECLIENTGOOGLE tag.
 */
package com.drarolor.lateshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EntitlementTest {
    static final String ENTITLEMENT = "{\"productId\":\"com.drarolor.lateshift.movie\",\"entitled\":true}";

    @Test
    public void savedEntitlementIsEncryptedAndComesBackUntilNullDeletesIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File file = new File(activity.getFilesDir(), "entitlement.txt");
        // Before any save there is no file, so restore gives null rather than failing.
        assertNull(activity.restoreEntitlement());

        assertTrue(activity.saveEntitlement(ENTITLEMENT));
        // ISO-8859-1 maps every byte to one char, so plaintext "entitled" anywhere in the file
        // would show up as that substring.
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("entitled"));
        assertEquals(ENTITLEMENT, activity.restoreEntitlement());

        assertTrue(activity.saveEntitlement(null));
        assertFalse(file.exists());
        assertNull(activity.restoreEntitlement());
    }

    @Test
    public void unreadableEntitlementGivesNullAndLogsError() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.saveEntitlement(ENTITLEMENT));
        File file = new File(activity.getFilesDir(), "entitlement.txt");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Flipping the lowest bit of the last byte damages the encrypted content, so decryption
        // must fail rather than hand back altered text.
        bytes[bytes.length - 1] ^= 1;
        Files.write(file.toPath(), bytes);

        assertNull(activity.restoreEntitlement());
        assertTrue(ShadowLog.getLogsForTag("PURCHASECLIENTGOOGLE").stream().anyMatch(item -> item.type == Log.ERROR));
    }
}
