/*
 * Keeps the session token encrypted with an AES-GCM key held in the Android Keystore under a fixed
 * alias. The token is stored in the private "session_vault" preferences as base64 IV, a colon, and
 * base64 ciphertext. set writes this format, and both get and the static readToken, which other
 * classes use, decrypt it. Other methods copy login text to the clipboard marked as sensitive and
 * commit autofill. clear first resets push state and then wipes the vault preferences.
 */
package ru.syronor.nezabyt;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PersistableBundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.autofill.AutofillManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "SessionVault")
public class SessionVaultPlugin extends Plugin {
    /**
     * The key is looked up only by this alias, so a different alias would leave tokens already
     * stored undecryptable.
     */
    private static final String ALIAS = "nezabyt_session_v1";

    /**
     * Static synchronized, so two first-time callers in this process cannot both see the alias
     * missing and generate keys at once.
     */
    private static synchronized SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            );
            // GCM with no padding, matching the "AES/GCM/NoPadding" transformation used for
            // encryption and decryption.
            generator.init(
                new KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            );
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("session_vault", Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void set(PluginCall call) {
        try {
            String value = call.getString("value");
            // A missing value is routed to the catch block and rejected.
            if (value == null) throw new Exception();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher creates a fresh one, which getIV reads back for
            // storage.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // Base64 output never contains ':', so splitting the stored value on ':' gives back
            // exactly the IV and the ciphertext; NO_WRAP keeps newlines out.
            String stored =
                Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) +
                ":" +
                Base64.encodeToString(
                    cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)),
                    Base64.NO_WRAP
                );
            if (!prefs().edit().putString("token", stored).commit()) throw new Exception();
            call.resolve();
        } catch (Exception error) {
            call.reject("Не удалось сохранить вход.");
        }
    }

    /**
     * Returns "" when no token is stored; a corrupt value or a key that no longer matches makes it
     * throw, and callers treat that as no usable session.
     */
    static String readToken(Context context) throws Exception {
        String stored = context
            .getSharedPreferences("session_vault", Context.MODE_PRIVATE)
            .getString("token", null);
        if (stored == null) return "";
        String[] parts = stored.split(":");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP))
        );
        return new String(
            cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
            StandardCharsets.UTF_8
        );
    }

    @PluginMethod
    public void get(PluginCall call) {
        try {
            String stored = prefs().getString("token", null);
            JSObject result = new JSObject();
            // With nothing stored, the call resolves with an empty object and no "value" key.
            if (stored != null) {
                String[] parts = stored.split(":");
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    key(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP))
                );
                result.put(
                    "value",
                    new String(
                        cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                        StandardCharsets.UTF_8
                    )
                );
            }
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Не удалось восстановить вход.");
        }
    }

    @PluginMethod
    public void copyLogin(PluginCall call) {
        String value = call.getString("text");
        // Null text or text longer than 2048 characters is rejected before touching the clipboard.
        if (value == null || value.length() > 2048) {
            call.reject("Нет данных для копирования.");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                ClipData clip = ClipData.newPlainText(
                    "Не забыть — данные входа",
                    value
                );
                PersistableBundle extras = new PersistableBundle();
                // This ClipDescription extra marks the clip as sensitive, so the system can hide
                // its contents in clipboard previews.
                extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
                clip.getDescription().setExtras(extras);
                getContext()
                    .getSystemService(ClipboardManager.class)
                    .setPrimaryClip(clip);
                call.resolve();
            } catch (Exception error) {
                call.reject("Не удалось скопировать данные.");
            }
        });
    }

    @PluginMethod
    public void commitAutofill(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                AutofillManager manager = getActivity().getSystemService(AutofillManager.class);
                // When the autofill service is not available, the call still resolves.
                if (manager != null) manager.commit();
                call.resolve();
            } catch (Exception error) {
                call.reject("Не удалось открыть сохранение данных.");
            }
        });
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // Push state is cleared before the vault, so a failed commit rejects after push has
        // already been reset.
        PushSupport.clear(getContext());
        if (!prefs().edit().clear().commit()) {
            call.reject("Не удалось завершить вход.");
            return;
        }
        call.resolve();
    }
}
