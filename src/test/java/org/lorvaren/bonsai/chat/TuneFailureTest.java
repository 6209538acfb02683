/*
 * Places a model and a tune-error.txt file in the app's files, then starts the app. The status
 * must report that text as a benchmark failure, and no tuning screen may start.
 */
package org.lorvaren.bonsai.chat;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TuneFailureTest {
  @Test
  public void aFailedTuneIsReportedInsteadOfTunedAgain() throws Exception {
    Phone phone = new Phone();
    phone.placeModel();
    // Written before start so the error is already present when the app first looks for it.
    AppFiles.write(new File(phone.app.getFilesDir(), "tune-error.txt"), "no engine could be built");
    phone.start();
    phone.pump(() -> phone.status().startsWith("Error"));
    assertTrue(phone.status(), phone.status().contains("benchmark failed: no engine could be built"));
    assertNull(shadowOf(phone.app).getNextStartedActivity());
  }
}
