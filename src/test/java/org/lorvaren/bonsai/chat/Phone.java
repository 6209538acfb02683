package org.lorvaren.bonsai.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the phone's part under Robolectric: it runs the main looper, starts the screens and the
 * service that the app asks for as the system would, and reads and taps chat's views. The start
 * command (Launch) and the tests share it.
 */
final class Phone {
  final Application app = RuntimeEnvironment.getApplication();
  ActivityController<ChatActivity> chat;

  Phone() {
    // Robolectric counts a bind as a start. Chat binds with flags 0, which on a phone never starts
    // the service, so its bind is declined here.
    shadowOf(app).declareComponentUnbindable(new ComponentName(app, TuneService.class));
  }

  /** Leaves a placeholder model where a finished download leaves it: the file and its marker. */
  void placeModel() throws IOException {
    File model = AppFiles.model(app);
    model.getParentFile().mkdirs();
    Files.writeString(model.toPath(), "placeholder model");
    Files.writeString(new File(model.getPath() + ".ok").toPath(), "placeholder");
  }

  /** Leaves the model and the report of a tune that ran to the limit (0 times every engine). */
  void decide(int kernelLimit) throws IOException {
    placeModel();
    Tuner.run(app, kernelLimit, message -> {});
  }

  /** Opens chat on the report of a tune that timed every engine. */
  void startDecided() throws IOException {
    decide(0);
    start();
    pump(this::ready);
  }

  void start() {
    chat = Robolectric.buildActivity(ChatActivity.class).setup();
  }

  /** Runs the main looper until done holds; threads of the app go on meanwhile. */
  void pump(BooleanSupplier done) {
    long deadline = System.nanoTime() + Duration.ofSeconds(120).toNanos();
    while (!done.getAsBoolean()) {
      if (System.nanoTime() > deadline) throw new AssertionError("timed out; the status says: " + status());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Like pump, and starts each screen and service that the app asks for. */
  void live(BooleanSupplier done) {
    pump(() -> {
      Intent service = shadowOf(app).getNextStartedService();
      if (service != null) Robolectric.buildService(TuneService.class, service).create().startCommand(0, 1);
      Intent screen = shadowOf(app).getNextStartedActivity();
      if (screen != null) tuneScreen(screen);
      return done.getAsBoolean();
    });
  }

  /** Shows the tuning screen over chat until it finishes, then returns to chat. */
  void tuneScreen(Intent intent) {
    chat.pause().stop();
    ActivityController<TuneActivity> tune = Robolectric.buildActivity(TuneActivity.class, intent).setup();
    pump(() -> tune.get().isFinishing());
    tune.pause().stop().destroy();
    chat.restart().resume();
  }

  /** Whether chat shows an engine, with its decode rate. */
  boolean ready() {
    return status().matches("\\S+:\\S+, [0-9.]+ tok/s decode.*");
  }

  String status() {
    return chat == null ? "" : text("status");
  }

  String transcript() {
    return text("chat");
  }

  private String text(String view) {
    return ((TextView) ReflectionHelpers.getField(chat.get(), view)).getText().toString();
  }

  void type(String message) {
    ((TextView) ReflectionHelpers.getField(chat.get(), "input")).setText(message);
  }

  /** Types the message and taps Send; waits until the reply ends. */
  void send(String message) {
    type(message);
    tap("Send");
    live(this::idle);
  }

  boolean idle() {
    return !(boolean) ReflectionHelpers.getField(chat.get(), "busy");
  }

  /** Taps chat's button with this label. */
  void tap(String label) {
    if (!tap(chat.get().getWindow().getDecorView(), label)) throw new AssertionError("no button " + label);
  }

  private static boolean tap(View view, String label) {
    if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return view.performClick();
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (tap(((ViewGroup) view).getChildAt(i), label)) return true;
      }
    }
    return false;
  }
}
