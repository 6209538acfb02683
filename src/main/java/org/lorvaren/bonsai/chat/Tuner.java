package org.lorvaren.bonsai.chat;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.lorvaren.bonsai.Runtime;

/** The engine search that {@link TuneActivity} and {@link TuneService} share. */
final class Tuner {
  private Tuner() {}

  /**
   * The device lab's hints for this phone, "engine:variant", best first; empty when the lab has
   * not listed this phone.
   */
  static List<String> labHints(Context context) {
    List<String> hints = new ArrayList<>();
    try (BufferedReader in = new BufferedReader(new InputStreamReader(
        context.getAssets().open("lab-hints.tsv"), StandardCharsets.UTF_8))) {
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        // Each line is <Build.MODEL><TAB><engine:variant>.
        String[] fields = line.split("\t", 2);
        if (fields.length == 2 && fields[0].equals(Build.MODEL)) hints.add(fields[1].trim());
      }
    } catch (IOException e) {
      android.util.Log.w("Bonsai", "no lab hints", e);
    }
    return hints;
  }

  /**
   * Runs one tune on a session of its own. kernelLimit 1 stops after the first engine exact on
   * every fixture, so the report stays incomplete; 0 times every engine. A failure is left in
   * tune-error.txt, where chat reads it.
   */
  static void run(Context context, int kernelLimit, Runtime.ProgressListener progress) {
    File marker = AppFiles.tuneMarker(context);
    File error = new File(context.getFilesDir(), "tune-error.txt");
    long handle = 0;
    try {
      marker.createNewFile();
      // An earlier failure would otherwise be reported as this run's outcome.
      error.delete();
      handle = Runtime.open(AppFiles.model(context).getPath(),
          context.getApplicationInfo().nativeLibraryDir, AppFiles.engineCache(context).getPath(), false,
          AppFiles.asset(context, "MTP.bin"), AppFiles.asset(context, "MTP.json"));
      Runtime.tune(handle, "", AppFiles.asset(context, "fixtures.tsv"), kernelLimit, 0, 0, false,
          null, null, null, new Runtime.TuneListener() {
            @Override public void onProgress(String message) {
              progress.onProgress(message);
            }

            @Override public void onProvisional(String report) {
              save(AppFiles.provisional(context), report);
            }

            @Override public void onVerified(String report) {
              save(AppFiles.choice(context), report);
            }

            /** Engines are timed only while chat is idle, when the runtime requires it. */
            @Override public long quiet(boolean required) {
              long started = System.nanoTime();
              try {
                while (required && AppFiles.chatMarker(context).exists()) Thread.sleep(100);
              } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
              }
              return (System.nanoTime() - started) / 1_000_000;
            }
          });
    } catch (Throwable e) {
      android.util.Log.e("Bonsai", "tune failed", e);
      save(error, String.valueOf(e.getMessage()));
    } finally {
      if (handle != 0) Runtime.close(handle);
      marker.delete();
    }
  }

  private static void save(File file, String text) {
    try {
      AppFiles.write(file, text);
    } catch (IOException e) {
      throw new IllegalStateException("cannot write " + file, e);
    }
  }
}
