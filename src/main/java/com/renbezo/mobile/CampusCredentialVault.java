/*
 * Keeps a single username and password pair, encrypted with an AES-GCM key held in the Android
 * keystore, in a private preferences file together with the realm and IV. save creates the key on
 * first use and overwrites the one stored slot. load returns null when the realm differs, nothing
 * is stored or decryption fails. clear removes the stored entries and then the key, and all three
 * methods are synchronized on the class so they never interleave.
 */
package com.renbezo.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;

public final class CampusCredentialVault {
  /**
   * Names both the keystore entry and the preferences file.
   */
  private static final String ALIAS = "campus_core_mobile_signin_v1";

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE);
  }
  private static KeyStore store() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore"); keyStore.load(null); return keyStore;
  }
  /**
   * Returns null only when the key is absent and create is false; a generated key is limited to
   * GCM with no padding, matching the cipher transformation used below.
   */
  private static SecretKey key(boolean create) throws Exception {
    KeyStore keyStore = store();
    if (!keyStore.containsAlias(ALIAS)) {
      if (!create) return null;
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(ALIAS,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build());
      generator.generateKey();
    }
    return (SecretKey) keyStore.getKey(ALIAS, null);
  }
  public static synchronized void save(Context context, String realm, String username,
                                       String password) throws Exception {
    if (realm == null || username == null || password == null) throw new IllegalArgumentException("Secure storage unavailable");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is supplied, so the cipher generates a fresh one for each save; it is read back
    // through getIV and stored.
    cipher.init(Cipher.ENCRYPT_MODE, key(true));
    // The realm is authenticated data, so the ciphertext only decrypts for the same realm.
    cipher.updateAAD(realm.getBytes(StandardCharsets.UTF_8));
    // A JSON array lets any characters in either value round-trip, with the username at index 0
    // and the password at index 1.
    byte[] plain = new JSONArray().put(username).put(password).toString().getBytes(StandardCharsets.UTF_8);
    byte[] encrypted = cipher.doFinal(plain); Arrays.fill(plain, (byte) 0);
    // commit writes synchronously and reports failure, unlike apply.
    boolean saved = prefs(context).edit()
        .putString("realm", realm)
        .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
        .putString("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
        .commit();
    if (!saved) throw new IOException("Credential storage unavailable");
  }
  public static synchronized String[] load(Context context, String realm) throws Exception {
    if (realm == null) return null;
    SharedPreferences preferences = prefs(context);
    // With nothing stored or a different realm saved, this returns null and leaves the key and
    // stored data untouched.
    if (!realm.equals(preferences.getString("realm", ""))) return null;
    // Passing false means load never creates a key.
    SecretKey stored = key(false);
    if (stored == null) return null;
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, stored, new GCMParameterSpec(128,
          Base64.decode(preferences.getString("iv", ""), Base64.NO_WRAP)));
      cipher.updateAAD(realm.getBytes(StandardCharsets.UTF_8));
      // doFinal throws if the data, IV or realm differ from what save used.
      byte[] plain = cipher.doFinal(Base64.decode(preferences.getString("data", ""), Base64.NO_WRAP));
      JSONArray credentials = new JSONArray(new String(plain, StandardCharsets.UTF_8));
      Arrays.fill(plain, (byte) 0); return new String[] { credentials.getString(0), credentials.getString(1) };
    } catch (Exception ignored) {
      // Unreadable or tampered entries are wiped together with the key.
      clear(context); return null;
    }
  }
  public static synchronized void clear(Context context) throws Exception {
    // Preferences are cleared first, so a failed commit throws before the key is deleted; if this
    // fails inside load, the exception escapes load.
    if (!prefs(context).edit().clear().commit()) throw new IOException("Credential removal unavailable");
    KeyStore keyStore = store();
    // The alias check lets clear succeed when no key exists.
    if (keyStore.containsAlias(ALIAS)) keyStore.deleteEntry(ALIAS);
  }
}
