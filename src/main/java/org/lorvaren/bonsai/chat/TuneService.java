package org.lorvaren.bonsai.chat;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Runs the full tune in the background after chat has opened, and stops when it ends. Chat binds
 * to it only to attach while it runs.
 */
public class TuneService extends Service {
  /** One run at a time; a start while one runs joins it. */
  private volatile boolean running;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (!running) {
      running = true;
      new Thread(() -> {
        Tuner.run(this, 0, message -> android.util.Log.i("Bonsai", "tune: " + message));
        running = false;
        stopSelf();
      }, "tune-service").start();
    }
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new Binder();
  }
}
