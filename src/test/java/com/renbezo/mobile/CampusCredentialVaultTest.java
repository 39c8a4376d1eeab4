/*
 * Checks that CampusCredentialVault keeps one sign-in, a user name and password tagged with a
 * realm, in SharedPreferences, under a key kept in the AndroidKeyStore provider. setUp installs
 * the provider and clears the vault first, because the provider's key map is static and outlives a
 * test. The tamper test changes the stored data and expects load to give null, while also emptying
 * the preferences and deleting the key alias.
 */
package com.renbezo.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.KeyStore;
import java.security.Security;

import devicekeystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 14: one sign-in kept under the (stand-in) device keystore. */
@RunWith(RobolectricTestRunner.class)
public class CampusCredentialVaultTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // If a provider named AndroidKeyStore is already installed, addProvider returns -1 and
        // adds nothing, so repeating it for every test is harmless.
        Security.addProvider(new AndroidKeyStoreProvider());
        CampusCredentialVault.clear(context);
    }

    @Test
    public void job14_savesLoadsAndClearsOneSignIn() throws Exception {
        // Quotes, commas, spaces and non-ASCII characters in both values must come back unchanged.
        CampusCredentialVault.save(context, "campus", "ann \"a\", b", "pä,ss\"词");
        assertArrayEquals(new String[] {"ann \"a\", b", "pä,ss\"词"},
                CampusCredentialVault.load(context, "campus"));
        CampusCredentialVault.clear(context);
        assertNull(CampusCredentialVault.load(context, "campus"));
    }

    @Test
    public void otherRealmGetsNothingAndEntrySurvives() throws Exception {
        CampusCredentialVault.save(context, "campus", "ann", "secret");
        // Asking with the wrong realm gives null and leaves the stored entry readable.
        assertNull(CampusCredentialVault.load(context, "other"));
        assertArrayEquals(new String[] {"ann", "secret"}, CampusCredentialVault.load(context, "campus"));
    }

    @Test
    public void tamperedEntryIsWipedWithItsKey() throws Exception {
        CampusCredentialVault.save(context, "campus", "ann", "secret");
        SharedPreferences prefs = context.getSharedPreferences("campus_core_mobile_signin_v1", Context.MODE_PRIVATE);
        String data = prefs.getString("data", "");
        // Swapping the first character between A and B guarantees the stored text changes. commit
        // writes it at once, before load reads it.
        prefs.edit().putString("data", (data.charAt(0) == 'A' ? "B" : "A") + data.substring(1)).commit();
        assertNull(CampusCredentialVault.load(context, "campus"));
        // Every entry in the file is gone, not just "data".
        assertEquals(0, prefs.getAll().size());
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        assertFalse(store.containsAlias("campus_core_mobile_signin_v1"));
    }

    @Test
    public void saveRefusesMissingValues() {
        // A null user name is refused before anything is stored.
        assertThrows(IllegalArgumentException.class,
                () -> CampusCredentialVault.save(context, "campus", null, "secret"));
    }
}
