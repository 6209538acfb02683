package org.lorvaren.bonsai.chat;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tuning screen that chat opens when nothing is decided. It runs the bounded tune once and
 * finishes, so that chat beneath it loads the choice or shows the failure.
 */
public class TuneActivity extends Activity {
  /** Static so a recreated Activity joins the run in progress instead of starting another. */
  private static volatile boolean running;
  /** The Activity on screen; the run reports to it, even after a recreation. */
  private static volatile TuneActivity shown;

  private final Handler ui = new Handler(Looper.getMainLooper());
  private TextView status;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    int pad = (int) (12 * getResources().getDisplayMetrics().density);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(pad, pad, pad, pad);
    root.setFitsSystemWindows(true);

    TextView title = new TextView(this);
    title.setText("Finding this phone's fastest exact engine");
    title.setTextSize(20);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    root.addView(title);

    status = new TextView(this);
    status.setTextSize(12);
    status.setText("Starting…");
    root.addView(status);
    setContentView(root);

    shown = this;
    if (running) return;
    running = true;
    new Thread(() -> {
      Tuner.run(getApplicationContext(), 1, message -> ui.post(() -> shown.status.setText(message)));
      running = false;
      ui.post(() -> shown.finish());
    }, "tune").start();
  }
}
