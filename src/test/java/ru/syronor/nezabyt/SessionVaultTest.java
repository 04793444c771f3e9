/*
 * Checks SessionVault. The token is stored encrypted in the session_vault prefs, and get returns
 * it or no value. clear signs out and drops push state, copyLogin puts a sensitive clip, and
 * commitAutofill resolves.
 */
package ru.syronor.nezabyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;

public class SessionVaultTest extends AppHost {
  @Test public void setStoresTheTokenEncryptedAndGetGivesItBack() throws Exception {
    assertTrue(call("SessionVault", "set", new JSONObject().put("value", "tok-1")).getBoolean("success"));
    String stored = context.getSharedPreferences("session_vault", Context.MODE_PRIVATE).getString("token", "");
    // Stored as two Base64 parts joined by a colon, neither holding the token in plain text. The
    // key comes from the AndroidKeyStore provider that AppHost installs.
    assertTrue(stored, stored.matches("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+") && !stored.contains("tok-1"));
    assertEquals("tok-1", call("SessionVault", "get", new JSONObject()).getJSONObject("data").getString("value"));
  }

  @Test public void setWithoutValueRejectsAndGetWithNothingStoredHasNoValue() throws Exception {
    // A missing value rejects the call.
    assertEquals("Не удалось сохранить вход.", error("SessionVault", "set", new JSONObject()));
    JSONObject reply = call("SessionVault", "get", new JSONObject());
    assertTrue(reply.getBoolean("success"));
    // With nothing stored, get still succeeds; its data simply has no value key.
    assertFalse(reply.getJSONObject("data").has("value"));
  }

  @Test public void clearEndsTheSessionAndThePushState() throws Exception {
    call("SessionVault", "set", new JSONObject().put("value", "tok-1"));
    // clear removes enabled, registration and epoch but keeps installation and sound. The
    // installation id and the chosen chime outlive a sign-out.
    PushSupport.prefs(context).edit().putBoolean("enabled", true).putString("registration", "r1").putString("epoch", "e1").putString("installation", "i1").putInt("sound", 2).commit();
    assertTrue(call("SessionVault", "clear", new JSONObject()).getBoolean("success"));
    assertFalse(call("SessionVault", "get", new JSONObject()).getJSONObject("data").has("value"));
    SharedPreferences push = PushSupport.prefs(context);
    assertFalse(push.contains("enabled") || push.contains("registration") || push.contains("epoch"));
    assertEquals("i1", push.getString("installation", ""));
    assertEquals(2, push.getInt("sound", 0));
  }

  @Test public void copyLoginPutsASensitiveClipAndRefusesOverlongText() throws Exception {
    assertTrue(call("SessionVault", "copyLogin", new JSONObject().put("text", "user@example.org")).getBoolean("success"));
    ClipData clip = context.getSystemService(ClipboardManager.class).getPrimaryClip();
    assertEquals("user@example.org", clip.getItemAt(0).getText().toString());
    // IS_SENSITIVE in the clip's description extras marks the content as sensitive, so Android can
    // hide it in its clipboard preview.
    assertTrue(clip.getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
    // Text of 2049 characters is rejected.
    assertEquals("Нет данных для копирования.", error("SessionVault", "copyLogin", new JSONObject().put("text", "x".repeat(2049))));
  }

  @Test public void commitAutofillResolves() throws Exception {
    assertTrue(call("SessionVault", "commitAutofill", new JSONObject()).getBoolean("success"));
  }
}
