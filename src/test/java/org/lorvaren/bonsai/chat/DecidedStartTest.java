/*
 * Checks that a choice left by a tune stopped after its first exact engine lets chat open on that
 * engine at once, while TuneService carries on the full search.
 */
package org.lorvaren.bonsai.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecidedStartTest {
  @Test
  public void anIncompleteChoiceOpensChatAndResumesTheSearch() throws Exception {
    Phone phone = new Phone();
    // The bounded tune stops after the first exact engine, so its report is incomplete.
    phone.decide(1);
    // The status must begin with the report's decode engine and variant, joined by a colon and
    // followed by a comma.
    JSONObject choice = new JSONObject(AppFiles.read(AppFiles.choice(phone.app))).getJSONObject("choice");
    phone.start();
    phone.pump(phone::ready);
    assertTrue(phone.status(), phone.status().startsWith(
        choice.getString("decode_engine") + ":" + choice.getString("decode_variant") + ", "));
    assertTrue(phone.status(), phone.status().contains("timing the other engines"));
    // The next service intent that Robolectric recorded must name TuneService.
    assertEquals(TuneService.class.getName(), shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
  }
}
