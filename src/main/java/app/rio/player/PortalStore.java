/*
 * Each account id maps to one stored string holding a JSON record with user, pass and expiry. save
 * and read both fetch the key through key(), which generates it under a fixed alias on first use
 * and reuses it afterwards. has and remove work on the stored string alone and never touch the
 * key.
 */
package app.rio.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Stores portal account credentials encrypted with an AES-GCM key from the AndroidKeyStore,
 * bound to the account id as associated data.
 */
class PortalStore {
    private final SharedPreferences prefs;

    PortalStore(Context context) {
        prefs = context.getSharedPreferences("rio_portal_accounts", Context.MODE_PRIVATE);
    }

    /**
     * Returns true whenever an entry exists, even one that can no longer be decrypted.
     */
    boolean has(String accountId) {
        return prefs.contains(accountId);
    }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias("rio_portal_credentials_v1"))
            return (SecretKey) store.getKey("rio_portal_credentials_v1", null);
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("rio_portal_credentials_v1",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    void save(String accountId, String user, String password, String expiry) throws Exception {
        JSONObject plain = new JSONObject().put("user", user).put("pass", password).put("expiry", expiry);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(accountId.getBytes(StandardCharsets.UTF_8));
        // Stored as Base64(IV) + ":" + Base64(ciphertext with tag). The IV is the one the cipher
        // chose during init, read back here so read can reuse it.
        String value = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8)),
                        Base64.NO_WRAP);
        // commit is used so that a failed write surfaces as an IOException and is not lost.
        if (!prefs.edit().putString(accountId, value).commit())
            throw new IOException();
    }

    JSONObject read(String accountId) throws Exception {
        String value = prefs.getString(accountId, null);
        if (value == null)
            return null;
        String[] parts = value.split(":", 2);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Decryption needs the stored IV, a 128-bit tag length and the same account id as
        // associated data. A record saved under another id, or altered in storage, fails in
        // doFinal.
        cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        cipher.updateAAD(accountId.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                StandardCharsets.UTF_8));
    }

    void remove(String accountId) {
        prefs.edit().remove(accountId).apply();
    }
}
