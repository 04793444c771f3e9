/*
 * Checks that launching MainActivity registers the SessionVault and ReminderPush plugins, and that
 * a status call through the bridge succeeds and reports push as inactive when nothing is stored.
 */
package ru.syronor.nezabyt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class AppTest extends AppHost {
  @Test public void launchRegistersBothPluginsAndTheBridgeAnswersStatus() throws Exception {
    assertNotNull(app.get().getBridge().getPlugin("SessionVault"));
    assertNotNull(app.get().getBridge().getPlugin("ReminderPush"));
    JSONObject reply = call("ReminderPush", "status", new JSONObject());
    assertTrue(reply.toString(), reply.getBoolean("success"));
    assertFalse(reply.getJSONObject("data").getBoolean("active"));
  }
}
