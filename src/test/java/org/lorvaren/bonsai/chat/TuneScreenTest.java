/*
 * Starts the app with a model but no stored choice and expects it to launch TuneActivity, then
 * drives that screen. The report it writes must be marked incomplete, and once chat is ready its
 * status must begin with the report's decode engine and variant.
 */
package org.lorvaren.bonsai.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TuneScreenTest {
  @Test
  public void withNothingDecidedTheTuningScreenDecides() throws Exception {
    Phone phone = new Phone();
    phone.placeModel();
    phone.start();
    // Peeking waits without taking the intent, so getNextStartedActivity on the next line still
    // returns it.
    phone.pump(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
    Intent screen = shadowOf(phone.app).getNextStartedActivity();
    assertEquals(TuneActivity.class.getName(), screen.getComponent().getClassName());
    phone.tuneScreen(screen);
    // The bounded tune stops at the first exact engine and leaves the rest to TuneService.
    JSONObject report = new JSONObject(AppFiles.read(AppFiles.choice(phone.app)));
    assertFalse(report.getBoolean("complete"));
    phone.pump(phone::ready);
    JSONObject choice = report.getJSONObject("choice");
    // The expected prefix is built from the saved report, so the check holds whichever engine the
    // tune picked.
    assertTrue(phone.status(), phone.status().startsWith(
        choice.getString("decode_engine") + ":" + choice.getString("decode_variant") + ", "));
  }
}
