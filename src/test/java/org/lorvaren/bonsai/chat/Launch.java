package org.lorvaren.bonsai.chat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as a phone would, under Robolectric and the native runtime's stand-in, sends
 * each message and prints the status line and the transcript:
 * mvn -q test -Dtest=Launch -Dmessages="Hello|How are you?" [-Dphone="Pixel 8"].
 * surefire's default run leaves it out, as its name is not a test's.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void launch() throws Exception {
    // A phone that the device lab lists takes the lab start.
    if (System.getProperty("phone") != null) ShadowBuild.setModel(System.getProperty("phone"));
    Phone phone = new Phone();
    phone.placeModel();
    phone.start();
    phone.live(phone::ready);
    System.out.println("status: " + phone.status());
    for (String message : System.getProperty("messages", "").split("\\|")) {
      if (message.isBlank()) continue;
      phone.send(message);
      System.out.println("status: " + phone.status());
    }
    // Chat reports how a background check ended once it stops watching the tuner's files.
    phone.live(() -> !(boolean) ReflectionHelpers.getStaticField(ChatActivity.class, "watching"));
    System.out.println("status: " + phone.status());
    System.out.println(phone.transcript());
  }
}
