/*
 * Checks that tapping Re-tune is held back while the tune marker file exists. Once the marker is
 * removed, Re-tune opens TuneActivity with the stored choice deleted and the transcript emptied,
 * and chat becomes ready again after that screen decides.
 */
package org.lorvaren.bonsai.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetuneTest {
  @Test
  public void retuneClearsTheDecisionsUnlessACheckRuns() throws Exception {
    Phone phone = new Phone();
    phone.startDecided();
    phone.send("Hi");
    AppFiles.tuneMarker(phone.app).createNewFile();
    phone.tap("Re-tune");
    // Only the marker differs from a normal start, so the status message and the absence of a
    // started screen both come from it.
    phone.pump(() -> phone.status().equals("The engine check is still running"));
    assertNull(shadowOf(phone.app).getNextStartedActivity());
    AppFiles.tuneMarker(phone.app).delete();
    phone.tap("Re-tune");
    // Peeking waits without taking the intent, so the next line can still take it.
    phone.pump(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
    Intent screen = shadowOf(phone.app).getNextStartedActivity();
    assertEquals(TuneActivity.class.getName(), screen.getComponent().getClassName());
    assertFalse(AppFiles.choice(phone.app).exists());
    assertEquals("", phone.transcript());
    // The tuning screen decides again, and chat returns on its choice.
    phone.tuneScreen(screen);
    phone.pump(phone::ready);
  }
}
