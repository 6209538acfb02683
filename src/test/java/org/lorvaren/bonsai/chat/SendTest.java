package org.lorvaren.bonsai.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SendTest {
  @Test
  public void repliesStreamIntoTheTranscript() throws Exception {
    Phone phone = new Phone();
    phone.startDecided();
    phone.send("   ");
    assertEquals("", phone.transcript());
    // The model says the message back.
    phone.send("Hello, café");
    assertEquals("You: Hello, café\n\nSeinari: Hello, café", phone.transcript());
    assertTrue(phone.status(), phone.status().matches(".* · prefill \\d+ tok in [0-9.]+s · decode [0-9.]+ tok/s \\(\\d+ tokens\\)"));
    // Stop, tapped at once, ends the reply after its first tokens.
    phone.type("word ".repeat(100));
    phone.tap("Send");
    phone.tap("Stop");
    phone.pump(phone::idle);
    assertTrue(phone.transcript(), phone.transcript().endsWith("Seinari: wo"));
    // A rotation while a reply waits on the worker: the new screen shows Stop, and Stop reaches it.
    CountDownLatch hold = new CountDownLatch(1);
    ((ExecutorService) ReflectionHelpers.getStaticField(ChatActivity.class, "worker")).execute(() -> {
      try {
        hold.await();
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    });
    phone.type("more ".repeat(100));
    phone.tap("Send");
    phone.chat.recreate();
    phone.tap("Stop");
    hold.countDown();
    phone.pump(phone::idle);
    assertTrue(phone.transcript(), phone.transcript().endsWith("Seinari: mo"));
    // This turn fits an empty context but not beside the last two.
    assertFalse(phone.transcript().contains("[context full"));
    phone.send("word ".repeat(550));
    assertTrue(phone.transcript().contains("[context full, started a new conversation]\n"));
  }
}
