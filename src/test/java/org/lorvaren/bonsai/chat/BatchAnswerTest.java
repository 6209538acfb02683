/*
 * Drives the Batch dialog's first item twice. With an empty box it asks for one question per line,
 * and with three lines typed it answers each line as its own exchange.
 */
package org.lorvaren.bonsai.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BatchAnswerTest {
  @Test
  public void everyLineIsAnsweredAsItsOwnExchange() throws Exception {
    Phone phone = new Phone();
    phone.startDecided();
    phone.tap("Batch");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    phone.pump(() -> phone.status().equals("Batch: write one question per line in the message box"));
    // The blank line is skipped and the spaces around "Name a colour." are trimmed, leaving three
    // questions. Each reply repeats its turn because the runtime under test echoes the user.
    phone.type("What is two plus two?\n\n  Name a colour. \nCafé?");
    phone.tap("Batch");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    phone.pump(phone::idle);
    String transcript = phone.transcript();
    assertTrue(transcript, transcript.startsWith("[Batch of 3 · "));
    assertTrue(transcript, transcript.contains("\nYou: What is two plus two?\n\nSeinari: What is two plus two?\n"
        + "\nYou: Name a colour.\n\nSeinari: Name a colour.\n\nYou: Café?\n\nSeinari: Café?\n"));
  }
}
