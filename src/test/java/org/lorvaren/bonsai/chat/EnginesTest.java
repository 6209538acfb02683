/*
 * Opens the Engines dialog on a fully tuned choice and checks its rows. It then checks that the
 * positive button puts the whole choice report on the clipboard.
 */
package org.lorvaren.bonsai.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EnginesTest {
  @Test
  public void theDialogListsTheCandidatesAndCopiesTheReport() throws Exception {
    Phone phone = new Phone();
    phone.startDecided();
    phone.tap("Engines");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    String rows = shadowOf(dialog).getMessage().toString();
    // gpu:tq1 is exact on fixture 1 but differs on fixture 2, so its row lists the fixtures one by
    // one. simd:tq2 and cpu:ref are exact on all of them and show a single "exact".
    assertTrue(rows, rows.matches("(?s)gpu:tq1  fixture 1 exact  greedy .*\n    fixture 2 differs.*"));
    assertTrue(rows, rows.contains("\nsimd:tq2  exact  greedy "));
    assertTrue(rows, rows.contains("\ncpu:ref  exact  greedy "));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ClipboardManager clip = (ClipboardManager) phone.app.getSystemService(ClipboardManager.class);
    assertEquals(AppFiles.read(AppFiles.choice(phone.app)), clip.getPrimaryClip().getItemAt(0).getText().toString());
  }
}
