/*
 * Checks that New empties the transcript and that a later "Hi" prefills as many tokens as the
 * first one did. The counts are read from the "prefill N tok" part of the status.
 */
package org.lorvaren.bonsai.chat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewChatTest {
  @Test
  public void newClearsTheConversation() throws Exception {
    Phone phone = new Phone();
    phone.startDecided();
    phone.send("Hi");
    String prefilled = phone.status().replaceAll(".*prefill (\\d+) tok.*", "$1");
    phone.tap("New");
    phone.pump(() -> phone.transcript().isEmpty());
    // A fresh conversation prefills the turn alone, without the last reply's pending token.
    phone.send("Hi");
    assertEquals(prefilled, phone.status().replaceAll(".*prefill (\\d+) tok.*", "$1"));
  }
}
