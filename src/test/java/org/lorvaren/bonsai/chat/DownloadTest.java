/*
 * Serves a body that is not the model on every https connection, so the download ends in a
 * checksum failure. The test checks that the error reaches the status and that no partial file,
 * model or ".ok" marker is left.
 */
package org.lorvaren.bonsai.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  @Test
  public void aModelWithTheWrongChecksumIsRefused() {
    byte[] body = "not the model".getBytes();
    // The model's host answers from here; nothing goes out on the network.
    URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
      @Override protected URLConnection openConnection(URL url) {
        return new HttpURLConnection(url) {
          @Override public int getResponseCode() { return HTTP_OK; }
          @Override public long getContentLengthLong() { return body.length; }
          @Override public InputStream getInputStream() { return new ByteArrayInputStream(body); }
          @Override public void connect() {}
          @Override public void disconnect() {}
          @Override public boolean usingProxy() { return false; }
        };
      }
    });
    Phone phone = new Phone();
    phone.start();
    phone.pump(() -> phone.status().startsWith("Error"));
    assertTrue(phone.status(), phone.status().contains("model checksum mismatch"));
    File model = AppFiles.model(phone.app);
    assertFalse(new File(model.getPath() + ".part").exists());
    assertFalse(model.exists());
    assertFalse(new File(model.getPath() + ".ok").exists());
  }
}
