package org.lorvaren.bonsai.chat;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Where the app keeps its files; chat and the tuner share them. */
final class AppFiles {
  private AppFiles() {}

  /** The downloaded model; its ".ok" and ".part" files sit beside it. */
  static File model(Context context) {
    return new File(new File(context.getFilesDir(), "model"), "model.gguf");
  }

  /** The tuner's verified report. */
  static File choice(Context context) {
    return new File(context.getFilesDir(), "choice.json");
  }

  /** The tuner's report so far, while its full check runs. */
  static File provisional(Context context) {
    return new File(context.getFilesDir(), "provisional.json");
  }

  /** The cached batch-policy report. */
  static File batchChoice(Context context) {
    return new File(context.getFilesDir(), "batch-choice.json");
  }

  /** A folder the runtime may keep built engines in. */
  static File engineCache(Context context) {
    File folder = new File(context.getFilesDir(), "engines");
    folder.mkdirs();
    return folder;
  }

  /** Copies a packaged asset to a file, since the runtime reads it by path. */
  static String asset(Context context, String name) throws IOException {
    File file = new File(new File(context.getFilesDir(), "assets"), name);
    file.getParentFile().mkdirs();
    try (InputStream in = context.getAssets().open(name);
        OutputStream out = new FileOutputStream(file)) {
      in.transferTo(out);
    }
    return file.getPath();
  }

  static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Replaces the file whole: chat polls these files while the tuner writes them, so a reader
   * never sees half a report.
   */
  static void write(File file, String text) throws IOException {
    File temporary = new File(file.getPath() + ".tmp");
    Files.write(temporary.toPath(), text.getBytes(StandardCharsets.UTF_8));
    if (!temporary.renameTo(file)) throw new IOException("cannot replace " + file);
  }

  /** The marker that the tuner holds while a tune of this install runs. */
  static File tuneMarker(Context context) {
    return new File(context.getFilesDir(), "tune.running");
  }

  static boolean tuneRunning(Context context) {
    return tuneMarker(context).exists();
  }

  /** The marker is present while chat generates, so the tuner times engines only while chat is idle. */
  static File chatMarker(Context context) {
    return new File(context.getFilesDir(), "chat.busy");
  }

  static void chatBusy(Context context, boolean busy) {
    try {
      if (busy) chatMarker(context).createNewFile();
      else chatMarker(context).delete();
    } catch (IOException e) {
      android.util.Log.w("Bonsai", "chat marker", e);
    }
  }
}
