package org.lorvaren.bonsai.chat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.lorvaren.bonsai.BatchGenerator;
import org.lorvaren.bonsai.BatchPlan;
import org.lorvaren.bonsai.Tokenizer;

/**
 * Chat screen over the native runtime. It uses the engine choice the tuner writes
 * ({@link TuneActivity} starts it, {@link TuneService} keeps extending it); without a
 * choice, chat stays off.
 */
public class ChatActivity extends Activity {

  /**
   * Context positions the runtime may hold before a conversation is reset.
   */
  private static final int MAX_CONTEXT = 4096;
  /**
   * Reply tokens per turn; this much room is kept free in the context.
   */
  private static final int MAX_REPLY = 1024;
  private static final String MODEL_SHA256 =
      "36061ad406df8a4903a6db005be350c50fabfaf717f9ef0acf4b76adcd9929fa";
  private static final String MODEL_URL =
      "https://huggingface.co/prism-ml/Ternary-Bonsai-2-2B-gguf/resolve/683f7be2629342a50987627b40881e54761a2430/Ternary-Bonsai-2-2B-PTQ1_0.gguf";

  /**
   * One static thread runs every runtime call (startup, replies, adoption, batch, reset), so these
   * never overlap, even across recreated Activities.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler ui = new Handler(Looper.getMainLooper());

  private TextView chat;
  private ScrollView scroll;
  private EditText input;
  private Button send;
  private TextView status;

  /**
   * The screen on show. Work on the static worker outlives a recreated Activity, so it reports to
   * this screen's views.
   */
  private static ChatActivity shown;

  /** Static, like the worker, so a recreated screen stays busy and its Stop reaches the work. */
  private static volatile boolean busy;
  /** Set by a tap on Stop; ends the reply or batch in progress. */
  private static volatile boolean stop;

  /** Handle of the resident native runtime, or 0 when none is open. */
  private static long runtime;

  private static Tokenizer tokenizer;
  private static int eos;
  private static JSONObject choice;
  private static String report;
  /**
   * The last generated token, not yet fed to the runtime; -1 when none is waiting.
   */
  private static int pending = -1;
  /**
   * Static so the text outlives a recreated Activity; onCreate shows it again.
   */
  private static final StringBuilder transcript = new StringBuilder();
  /**
   * Whether the current choice has not yet passed the full check. Static because the
   * Activity is recreated on rotation while the runtime outlives it.
   */
  private static boolean provisional;
  /** True while startup runs, so a recreated Activity does not load again. */
  private static volatile boolean starting;
  /**
   * lastModified of the decided file last adopted.
   */
  private static long choiceStamp;
  /**
   * lastModified of the provisional file last adopted.
   */
  private static long provisionalStamp;
  /** Set when a verified choice waits for the next fresh conversation. */
  private static boolean reselect;
  private static boolean watching;
  /**
   * When this process last started the tuner; used for the grace period in the watch.
   */
  private static long tuneStartedAt;

  private boolean bound;
  private final ServiceConnection tuneConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {}

        @Override
        public void onServiceDisconnected(ComponentName name) {}
      };

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // The screen stays on during long downloads and generation.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // 12 dp in pixels; for example, density 2.75 gives 33 px.
    int pad = (int) (12 * getResources().getDisplayMetrics().density);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(pad, pad, pad, pad);
    // Keep the entry row clear of the system bars.
    root.setFitsSystemWindows(true);

    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    TextView title = new TextView(this);
    title.setText("Seinari 2B");
    title.setTextSize(20);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    bar.addView(button("New", v -> newChat()));
    bar.addView(button("Engines", v -> showReport()));
    bar.addView(button("Re-tune", v -> retune()));
    bar.addView(button("Batch", v -> batchMenu()));
    root.addView(bar);

    status = new TextView(this);
    status.setTextSize(12);
    root.addView(status);

    chat = new TextView(this);
    chat.setTextSize(16);
    chat.setTextIsSelectable(true);
    scroll = new ScrollView(this);
    scroll.addView(chat);
    // Height 0 with weight 1 gives the transcript all the remaining space.
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    LinearLayout entry = new LinearLayout(this);
    entry.setGravity(Gravity.CENTER_VERTICAL);
    input = new EditText(this);
    input.setHint("Message");
    input.setInputType(
        android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    input.setImeOptions(EditorInfo.IME_ACTION_SEND);
    // Weight 1 lets the input take the row's free width.
    entry.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    send = button(busy ? "Stop" : "Send", v -> onSend());
    entry.addView(send);
    root.addView(entry);

    setContentView(root);
    shown = this;
    chat.setText(transcript);
    // After recreation the runtime is already open, so only the status is restored.
    if (runtime != 0) showChoice();
  }

  private Button button(String label, android.view.View.OnClickListener click) {
    Button b = new Button(this);
    b.setText(label);
    b.setAllCaps(false);
    b.setOnClickListener(click);
    return b;
  }

  private void setStatus(String text) {
    android.util.Log.i("Bonsai", "status: " + text);
    ui.post(() -> shown.status.setText(text));
  }

  private void append(String piece) {
    ui.post(
        () -> {
          transcript.append(piece);
          shown.chat.append(piece);
          shown.scroll.post(() -> shown.scroll.fullScroll(ScrollView.FOCUS_DOWN));
        });
  }

  private java.io.File modelFile() {
    return AppFiles.model(this);
  }

  /**
   * Fetch the model bytes once, verified against a fixed SHA-256. A ".ok" marker
   * next to the model records a verified download.
   */
  private void download() throws Exception {
    java.io.File target = modelFile();
    java.io.File ok = new java.io.File(target.getPath() + ".ok");
    java.io.File part = new java.io.File(target.getPath() + ".part");
    target.getParentFile().mkdirs();
    HttpURLConnection connection =
        (HttpURLConnection) new URL(MODEL_URL).openConnection();
    // Timeouts of 20 s to connect and 60 s between reads.
    connection.setConnectTimeout(20_000);
    connection.setReadTimeout(60_000);
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      String failure = "model download: HTTP " + connection.getResponseCode();
      connection.disconnect();
      throw new IllegalStateException(failure);
    }
    long total = connection.getContentLengthLong();
    java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
    try (java.io.InputStream in = connection.getInputStream();
        java.io.OutputStream out = new java.io.FileOutputStream(part)) {
      // The copy uses a 1 MiB buffer.
      byte[] buffer = new byte[1 << 20];
      long read = 0;
      long reported = 0;
      int n;
      // The loop ends when read returns -1 at end of stream.
      while ((n = in.read(buffer)) > 0) {
        out.write(buffer, 0, n);
        digest.update(buffer, 0, n);
        read += n;
        // Progress is reported after each 8 MB or more. If the server sends no length, total is -1
        // and the total shows as -1 MB, since -1 >> 20 is -1.
        if (read - reported > (8 << 20)) {
          reported = read;
          setStatus(String.format(java.util.Locale.US, "Downloading the model (one time): %d / %d MB", read >> 20, total >> 20));
        }
      }
    } finally {
      connection.disconnect();
    }
    StringBuilder hex = new StringBuilder();
    // Masking gives 0..255, so each byte becomes exactly two lowercase hex digits to compare with
    // MODEL_SHA256.
    for (byte b : digest.digest()) hex.append(String.format("%02x", b & 0xff));
    if (!hex.toString().equals(MODEL_SHA256)) {
      // The partial file is removed so the next attempt starts empty.
      part.delete();
      throw new IllegalStateException("model checksum mismatch; please retry");
    }
    // The download is renamed into place only after the checksum matches, and the ".ok" marker is
    // written last. A failure anywhere before leaves no marker, so the next startup downloads
    // again.
    if (!part.renameTo(target)) throw new IllegalStateException("cannot store the model");
    try (java.io.OutputStream out = new java.io.FileOutputStream(ok)) {
      out.write(MODEL_SHA256.getBytes("UTF-8"));
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Flag 0 binds without creating the service, so this only attaches while the tuner already
    // runs.
    bound = bindService(new Intent(this, TuneService.class), tuneConnection, 0);
  }

  @Override
  protected void onStop() {
    if (bound) unbindService(tuneConnection);
    bound = false;
    super.onStop();
  }

  private void applyChoice(java.io.File file) throws Exception {
    report = AppFiles.read(file);
    JSONObject root = new JSONObject(report);
    if (root.isNull("choice")) {
      throw new IllegalStateException("no engine produced exact output on this phone");
    }
    choice = root.getJSONObject("choice");
    // "fastest" maps to mode 1; any other decode_mode maps to greedy, 0.
    org.lorvaren.bonsai.Runtime.select(runtime, choice.getString("prefill_engine"), choice.getString("prefill_variant"),
        choice.getString("decode_engine"), choice.getString("decode_variant"),
        "fastest".equals(choice.getString("decode_mode")) ? 1 : 0);
    // A new choice drops the token waiting from the last turn, so the next turn is not prefixed
    // with it, and any waiting reselect is cleared.
    pending = -1;
    reselect = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The runtime is static, so a recreated Activity reuses it instead of loading again.
    if (runtime != 0 || starting) return;
    starting = true;
    worker.execute(this::startup);
  }

  private void startup() {
    try {
      java.io.File model = modelFile();
      // Both the model and its marker must exist; a model without a marker counts as unverified.
      boolean cached = model.exists() && new java.io.File(model.getPath() + ".ok").exists();
      if (!cached) {
        download();
      }
      setStatus("Loading…");
      String mtpWeights = AppFiles.asset(this, "MTP.bin");
      String mtpPlan = AppFiles.asset(this, "MTP.json");
      java.io.File decided = AppFiles.choice(this);
      java.io.File guess = AppFiles.provisional(this);
      java.io.File error = new java.io.File(getFilesDir(), "tune-error.txt");
      boolean thisInstall = AppFiles.tuneRunning(this);
      // A provisional choice from a check that is still running is adopted
      // instead of starting over.
      boolean resumeProvisional = !decided.exists() && guess.exists() && thisInstall;
      // A failed check with nothing decided and nothing running is reported.
      if (!decided.exists() && !resumeProvisional && error.exists()) {
        throw new IllegalStateException("benchmark failed: " + AppFiles.read(error));
      }
      long loadStarted = System.nanoTime();
      runtime = org.lorvaren.bonsai.Runtime.open(model.getPath(),
          getApplicationInfo().nativeLibraryDir, AppFiles.engineCache(this).getPath(), false, mtpWeights, mtpPlan);
      tokenizer = new Tokenizer(
          Tokenizer.unpack(org.lorvaren.bonsai.Runtime.strings(
              runtime, "tokenizer.ggml.tokens")),
          Tokenizer.unpack(org.lorvaren.bonsai.Runtime.strings(
              runtime, "tokenizer.ggml.merges")));
      eos = org.lorvaren.bonsai.Runtime.eos(runtime);

      if (!decided.exists() && !resumeProvisional) {
        // Nothing decided yet: open on the lab's engine for this phone when its
        // spot check passes, otherwise hand over to the tuning screen.
        AppFiles.provisional(this).delete();
        // The early return skips the reset of starting at the end of startup, so it is cleared
        // here; otherwise a later onResume would never load again.
        if (!labStart(loadStarted)) {
          org.lorvaren.bonsai.Runtime.close(runtime);
          runtime = 0;
          choice = null;
          ui.post(() -> shown.startActivity(new Intent(shown, TuneActivity.class)));
          starting = false;
          return;
        }
        // This install now runs a check, so the watch below is started.
        startTuneService();
        thisInstall = true;
      } else if (resumeProvisional) {
        adoptProvisional(guess);
      } else {
        applyChoice(decided);
        // The stamp is recorded so the watch does not adopt this same file again.
        choiceStamp = decided.lastModified();
        provisional = false;
        // Resume an unfinished search in the background.
        boolean whole = new JSONObject(report).optBoolean("complete", true);
        if (!whole && !thisInstall) {
          startTuneService();
          thisInstall = true;
        }
      }
      showChoice();
      // The watch is posted to the UI thread; its adoptions go back to the worker.
      if (thisInstall) ui.post(this::watchVerification);
    } catch (Throwable e) {
      android.util.Log.e("Bonsai", "startup failed", e);
      setStatus("Error: " + e);
    }
    starting = false;
  }


  /**
   * Adopt an engine from the device lab's hints for this phone once a bounded spot
   * check (32 tokens) matches, so chat opens before any full check runs. At most two
   * offered hints are tried. The full check runs afterward and supersedes this
   * choice through the provisional path.
   */
  private boolean labStart(long openStarted) throws Exception {
    java.util.List<String> offered = java.util.Arrays.asList(org.lorvaren.bonsai.Runtime.offers(runtime));
    int tried = 0;
    for (String offer : Tuner.labHints(this)) {
      if (!offered.contains(offer)) continue;
      // Only hints the runtime offers are counted. The first two are tried, and the third offered
      // hint sees tried == 2 and ends the loop.
      if (tried++ == 2) break;
      String[] pair = offer.split(":", 2);
      setStatus("Checking " + offer + ", this phone's engine from the device lab…");
      JSONObject spot;
      try {
        // The same engine does both prefill and decode, and mode 0 is greedy; only "fastest" maps
        // to 1.
        org.lorvaren.bonsai.Runtime.select(runtime, pair[0], pair[1], pair[0], pair[1], 0);
        spot = new JSONObject(org.lorvaren.bonsai.Runtime.spotCheck(runtime, AppFiles.asset(this, "fixtures.tsv"), SPOT_TOKENS));
      } catch (IllegalStateException rejected) {
        // An engine the loaded runtime rejects falls through to the next hint.
        android.util.Log.w("Bonsai", "lab choice " + offer + " failed to start", rejected);
        continue;
      }
      android.util.Log.i("Bonsai", "lab choice " + offer + " spot check: " + spot);
      if (spot.getBoolean("matched")) {
        // prefill_tok_s is 0, so showChoice leaves out the prefill rate for a lab choice.
        choice = new JSONObject()
            .put("decode_engine", pair[0]).put("decode_variant", pair[1])
            .put("decode_mode", "greedy").put("decode_qualified", "provisional")
            .put("decode_tok_s", spot.getDouble("tok_s"))
            .put("greedy_tok_s", spot.getDouble("tok_s"))
            .put("prefill_engine", pair[0]).put("prefill_variant", pair[1])
            .put("prefill_tok_s", 0);
        // The candidate list is empty, so the Engines dialog shows no rows rather than the raw
        // text.
        report = new JSONObject().put("schema", 1).put("provisional", true).put("lab_spot_check", spot).put("candidates", new org.json.JSONArray()).put("choice", choice).toString();
        pending = -1;
        reselect = false;
        provisional = true;
        android.util.Log.i("Bonsai", String.format(java.util.Locale.US,
            "chat ready on the lab choice %s after %.1f s", offer,
            (System.nanoTime() - openStarted) / 1e9));
        return true;
      }
    }
    return false;
  }

  private void startTuneService() {
    tuneStartedAt = System.currentTimeMillis();
    startService(new Intent(this, TuneService.class));
  }

  private boolean searching() {
    try {
      // No report, or one that fails to parse, counts as not searching.
      return report != null && !new JSONObject(report).optBoolean("complete", true);
    } catch (Exception e) {
      return false;
    }
  }

  private void showChoice() {
    if (choice == null) {
      if (provisional) {
        setStatus("The lab's engine for this phone failed the full check; timing the others…");
      }
      return;
    }
    setStatus(
        String.format(
            java.util.Locale.US,
            "%s:%s, %.1f tok/s decode%s%s%s",
            choice.optString("decode_engine"), choice.optString("decode_variant"),
            choice.optDouble("decode_tok_s"),
            choice.optDouble("prefill_tok_s") > 0 ? String.format(java.util.Locale.US, ", %.0f tok/s prefill", choice.optDouble("prefill_tok_s")) : "",
            choice.optString("prefill_engine").equals(choice.optString("decode_engine")) ? "" : " (prefill on " + choice.optString("prefill_engine") + ")",
            provisional ? " · checking it on every fixture in the background"
                : reselect ? " · a faster engine takes over with your next conversation"
                    : searching() ? " · exact on every fixture · timing the other engines while you're idle"
                        : ""));
  }

  /** Poll the tuner's files every second while it runs, adopting a new provisional
   * or verified choice as it lands, and report how the check ended. */
  private void watchVerification() {
    // This is static, so one poll loop at most runs across recreated Activities.
    if (watching) return;
    watching = true;
    ui.postDelayed(new Runnable() {
      @Override public void run() {
        // A recreated screen takes the loop over, so it shows the outcome and the old one is freed.
        if (shown != ChatActivity.this) {
          watching = false;
          shown.watchVerification();
          return;
        }
        // Adoption runs on the worker, not on the UI thread.
        try {
          boolean tuning = AppFiles.tuneRunning(ChatActivity.this)
              || (System.currentTimeMillis() - tuneStartedAt < 10000);
          java.io.File decided = AppFiles.choice(ChatActivity.this);
          java.io.File guess = AppFiles.provisional(ChatActivity.this);
          // The stamps only detect a changed file here. The adopt methods check the stamp again on
          // the worker, so a second queued adoption for the same file returns at once.
          if (decided.exists() && decided.lastModified() != choiceStamp) {
            worker.execute(() -> adoptVerified());
          } else if (provisional && tuning && guess.exists()
              && guess.lastModified() != provisionalStamp) {
            worker.execute(() -> adoptProvisional(guess));
          } else if (!tuning) {
            // The check has ended; report its outcome.
            watching = false;
            java.io.File failed = new java.io.File(getFilesDir(), "tune-error.txt");
            if (failed.exists()) {
              setStatus("Engine check failed: " + AppFiles.read(failed));
            } else if (provisional) {
              setStatus("Engine check was interrupted; it runs again at the next start");
            } else {
              showChoice();
            }
            // The loop ends without rescheduling once the outcome is shown.
            return;
          }
        } catch (Exception e) {
          android.util.Log.e("Bonsai", "verification watch", e);
        }
        // The next poll is scheduled even after an exception.
        ui.postDelayed(this, 1000);
      }
    }, 1000);
  }

  /** Adopt the tuner's provisional choice. With the same engines only the report
   * changes (and, before a conversation starts, the decode mode); otherwise the new
   * choice is applied and an open conversation is told that the next message starts
   * a new one. */
  private void adoptProvisional(java.io.File guess) {
    try {
      // Repeated posts for the same file do nothing.
      if (guess.lastModified() == provisionalStamp) return;
      provisionalStamp = guess.lastModified();
      String text = AppFiles.read(guess);
      JSONObject next = new JSONObject(text);
      // Positions above zero mean the runtime holds an open conversation.
      boolean talking = choice != null
          && org.lorvaren.bonsai.Runtime.positions(runtime) > 0;
      provisional = true;
      // A null choice turns chat off until another provisional or verified choice lands.
      if (next.isNull("choice")) {
        choice = null;
        report = text;
        if (talking) {
          append("\n[the engine failed its full check; chat pauses for a few seconds while another is chosen]\n");
        }
      } else if (choice != null && same(next.getJSONObject("choice"), choice,
          "decode_engine", "decode_variant", "prefill_engine", "prefill_variant")) {
        report = text;
        // The decode mode changes only when no conversation is open.
        if (!talking) {
          adoptMode(next.getJSONObject("choice"));
        }
      } else {
        applyChoice(guess);
        if (talking) {
          append("\n[switched engines; the next message starts a new conversation]\n");
        }
      }
      showChoice();
    } catch (Throwable e) {
      android.util.Log.e("Bonsai", "adopting the provisional choice failed", e);
      setStatus("Error: " + e);
    }
  }

  /** Switch the runtime to the choice's decode mode and take the choice as current. */
  private static void adoptMode(JSONObject next) {
    org.lorvaren.bonsai.Runtime.mode(runtime, "fastest".equals(next.optString("decode_mode")) ? 1 : 0);
    choice = next;
  }

  private static boolean same(JSONObject a, JSONObject b, String... fields) {
    for (String field : fields) {
      if (!a.optString(field).equals(b.optString(field))) return false;
    }
    return true;
  }

  /** Adopt the background verification's choice. While a conversation is open and
   * the previous choice was settled or shares the decode engine, the switch waits
   * for the next fresh conversation. */
  private void adoptVerified() {
    try {
      java.io.File file = AppFiles.choice(this);
      if (file.lastModified() == choiceStamp) return;
      choiceStamp = file.lastModified();
      String text = AppFiles.read(file);
      JSONObject next = new JSONObject(text);
      // Read before provisional is cleared: wasSettled is true only for an earlier verified choice.
      boolean wasSettled = !provisional && choice != null;
      provisional = false;
      if (next.isNull("choice")) {
        choice = null;
        report = text;
        setStatus("Error: no engine produced exact output on this phone");
        append("\n[the engine check failed on every engine; chat is off]\n");
        return;
      }
      JSONObject verified = next.getJSONObject("choice");
      boolean sameDecode = choice != null
          && same(verified, choice, "decode_engine", "decode_variant");
      boolean sameMode = sameDecode && same(verified, choice, "decode_mode");
      boolean talking = choice != null && org.lorvaren.bonsai.Runtime.positions(runtime) > 0;

      // Same decode engine, mode and prefill engine: only the report and the numbers are replaced.
      if (sameMode && same(verified, choice, "prefill_engine", "prefill_variant")) {
        report = text;
        choice = verified;
      } else if (!talking && sameDecode
          && same(verified, choice, "prefill_engine", "prefill_variant")) {
        // Only the decode mode differs and no conversation is open.
        report = text;
        adoptMode(verified);
      } else if (talking && (sameDecode || wasSettled)) {
        // The open conversation keeps its engines; the new choice takes over at
        // the next fresh conversation.
        report = text;
        reselect = true;
        // The note is added only when the decode engine itself changes.
        if (!sameDecode) {
          append(String.format(java.util.Locale.US,
              "\n[a faster engine passed the full check (%s:%s, %.1f tok/s); it takes over with your next conversation]\n",
              verified.optString("decode_engine"), verified.optString("decode_variant"),
              verified.optDouble("decode_tok_s")));
        }
      } else {
        // In every other case the new choice is applied at once, which clears pending.
        applyChoice(file);
        if (talking && !sameMode) {
          append("\n[the engine check picked another engine; the next message starts a new conversation]\n");
        }
      }
      showChoice();
    } catch (Throwable e) {
      android.util.Log.e("Bonsai", "adopting the verified choice failed", e);
      setStatus("Error: " + e);
    }
  }

  private void onSend() {
    // While busy, Send works as Stop.
    if (busy) {
      stop = true;
      return;
    }
    String message = input.getText().toString().trim();
    // Blank input is ignored, and so is any input before a runtime and a choice exist.
    if (message.isEmpty() || runtime == 0 || choice == null) return;
    input.setText("");
    busy = true;
    stop = false;
    send.setText("Stop");
    // The blank-line separator is added only after earlier text.
    append((transcript.length() > 0 ? "\n\n" : "") + "You: " + message + "\n\nSeinari: ");
    worker.execute(() -> reply(message));
  }

  private void reply(String message) {
    AppFiles.chatBusy(this, true);
    try {
      // The deferred choice is applied only on an empty runtime, so an open conversation never
      // changes engines midway.
      if (reselect && org.lorvaren.bonsai.Runtime.positions(runtime) == 0) {
        // Only at a fresh conversation: the waiting verified choice takes over here.
        reselect = false;
        applyChoice(AppFiles.choice(this));
        showChoice();
      }
      String turn = turn(message);
      // The last generated token was never fed, so it opens this turn. When it was
      // not EOS the previous reply was cut short, and <|im_end|> is added as text.
      String head = pending < 0 ? "" : pending == eos ? "\n" : "<|im_end|>\n";
      int[] tokens = tokenizer.encode(head + turn);
      // The pending id is prepended as a raw token rather than re-encoded, so the runtime is fed
      // exactly the token it generated.
      if (pending >= 0) {
        int[] joined = new int[tokens.length + 1];
        joined[0] = pending;
        System.arraycopy(tokens, 0, joined, 1, tokens.length);
        tokens = joined;
      }
      // Room for a full reply is reserved before prefilling. For example, 3000 positions + 200
      // prompt tokens + 1024 = 4224 > 4096, so the conversation is reset and only this turn is
      // encoded, without the pending head.
      if (org.lorvaren.bonsai.Runtime.positions(runtime) + tokens.length + MAX_REPLY > MAX_CONTEXT) {
        org.lorvaren.bonsai.Runtime.reset(runtime);
        tokens = tokenizer.encode(turn);
        append("[context full, started a new conversation]\n");
      }
      long started = System.nanoTime();
      int first = org.lorvaren.bonsai.Runtime.prefill(runtime, tokens);
      double prefillSeconds = (System.nanoTime() - started) / 1e9;
      // This is set before the EOS check, so an immediate EOS is still remembered and the next
      // turn opens with "\n" rather than "<|im_end|>\n".
      pending = first;
      Tokenizer.Decoder decoder = new Tokenizer.Decoder();
      if (first == eos) {
        done(tokens.length, prefillSeconds, null);
        return;
      }
      append(decoder.push(tokenizer.bytes(first)));
      long[] stats = org.lorvaren.bonsai.Runtime.generate(runtime, first, MAX_REPLY, produced -> {
        StringBuilder text = new StringBuilder();
        boolean ended = false;
        for (int token : produced) {
          // The last token produced is not fed yet; it is kept for the next turn.
          pending = token;
          if (token == eos) {
            ended = true;
            break;
          }
          text.append(decoder.push(tokenizer.bytes(token)));
        }
        if (text.length() > 0) append(text.toString());
        // Returning true ends generation, either on EOS or after a tap on Stop; the EOS token
        // itself is never shown.
        return ended || stop;
      });
      done(tokens.length, prefillSeconds, stats);
    } catch (Throwable e) {
      android.util.Log.e("Bonsai", "reply failed", e);
      append("\n[error: " + e + "]");
      done(0, 0, null);
    }
  }

  private void done(int prompt, double prefillSeconds, long[] stats) {
    AppFiles.chatBusy(this, false);
    // stats[0] is the token count and stats[4] the elapsed nanoseconds; the > 0 test avoids a
    // division by zero. For example, 300 tokens over 6e9 ns gives 50.0 tok/s.
    if (stats != null && stats[4] > 0) {
      setStatus(
          String.format(
              java.util.Locale.US,
              "%s:%s · prefill %d tok in %.2fs · decode %.1f tok/s (%d tokens)",
              choice.optString("decode_engine"), choice.optString("decode_variant"),
              prompt, prefillSeconds, stats[0] / (stats[4] / 1e9), stats[0]));
    }
    ui.post(
        () -> {
          busy = false;
          shown.send.setText("Send");
        });
  }

  private void newChat() {
    // A reset during a reply is refused; the reset itself runs on the worker after any queued
    // work.
    if (busy || runtime == 0) return;
    worker.execute(() -> {
      org.lorvaren.bonsai.Runtime.reset(runtime);
      pending = -1;
      // The transcript is cleared on the UI thread, where append also modifies it.
      ui.post(() -> { transcript.setLength(0); shown.chat.setText(""); });
    });
  }

  /** The chat template for one user turn, with the thinking block left empty. */
  private static String turn(String message) {
    // The thinking block is closed empty, so the reply starts as the answer itself.
    return "<|im_start|>user\n" + message + "<|im_end|>\n<|im_start|>assistant\n<think>\n\n</think>\n\n";
  }

  // --- Parallel batch ---

  private static final int[] BATCH_SIZES = {1, 4, 16, 44};
  private static final int SPOT_TOKENS = 32;
  private static final int BATCH_CONTEXT = 512;
  private static final int BATCH_REPLY = 256;

  private void batchMenu() {
    // Batch needs a loaded runtime and a choice, and is refused while busy.
    if (busy || runtime == 0 || choice == null) return;
    if (provisional) {
      // Batch is offered only once the full check has finished.
      setStatus("Batch is available once the engine check finishes");
      return;
    }
    new android.app.AlertDialog.Builder(this)
        .setTitle("Batch")
        .setItems(
            new String[] {
              "Answer every line of the message box at once",
              "Measure batching on this phone"
            },
            (dialog, which) -> {
              if (which == 0) batchGenerate();
              else batchBenchmark();
            })
        .show();
  }

  /** Benchmark the batch sizes in {@link #BATCH_SIZES} on this runtime, cache the
   * result, and restore chat's own engine choice. */
  private String measureBatch() throws Exception {
    String raw =
        org.lorvaren.bonsai.Runtime.batchBenchmark(runtime, AppFiles.asset(this, "fixtures.tsv"),
            BATCH_SIZES, SPOT_TOKENS, new java.io.File(getFilesDir(), "batch.journal").getPath(),
            progress -> setStatus("Batch benchmark: " + progress));
    // Parsing first means a malformed result is never written to the cache.
    BatchPlan.parse(raw);
    AppFiles.write(AppFiles.batchChoice(this), raw);
    // Restore chat's own engine choice after the benchmark.
    applyChoice(AppFiles.choice(this));
    return raw;
  }

  private void batchBenchmark() {
    busy = true;
    worker.execute(
        () -> {
          AppFiles.chatBusy(this, true);
          try {
            String raw = measureBatch();
            StringBuilder text =
                new StringBuilder("\nBatch benchmark (aggregate / per-stream tok/s, every stream exact):\n");
            org.json.JSONArray rows = new JSONObject(raw).getJSONArray("choice");
            for (int i = 0; i < rows.length(); i++) {
              JSONObject row = rows.getJSONObject(i);
              text.append(String.format(java.util.Locale.US, "  batch %2d: %7.1f / %5.1f  %s %s:%s%n",
                  row.getInt("batch"), row.getDouble("aggregate_tok_s"),
                  row.getDouble("per_stream_tok_s"), row.getString("mode"),
                  row.getString("engine"), row.getString("variant")));
            }
            showChoice();
            append(text.toString());
          } catch (Throwable e) {
            android.util.Log.e("Bonsai", "batch benchmark failed", e);
            setStatus("Batch benchmark error: " + e);
          }
          AppFiles.chatBusy(this, false);
          ui.post(() -> busy = false);
        });
  }

  /** Answer every non-blank line of the message box in one batch (or one after
   * another when the plan picks a single stream), and append each as its own
   * exchange. The next message starts a new conversation. */
  private void batchGenerate() {
    java.util.List<String> prompts = new java.util.ArrayList<>();
    // Blank lines are dropped and each line is trimmed; one prompt per line.
    for (String line : input.getText().toString().split("\n")) {
      if (!line.trim().isEmpty()) prompts.add(line.trim());
    }
    if (prompts.isEmpty()) {
      setStatus("Batch: write one question per line in the message box");
      return;
    }
    input.setText("");
    busy = true;
    stop = false;
    send.setText("Stop");
    worker.execute(
        () -> {
          AppFiles.chatBusy(this, true);
          final int streams = prompts.size();
          final StringBuilder[] answers = new StringBuilder[streams];
          try {
            java.io.File batchChoice = AppFiles.batchChoice(this);
            // The batch plan is measured only once, before the first batch.
            if (!batchChoice.exists()) measureBatch();
            BatchPlan plan = BatchPlan.parse(AppFiles.read(batchChoice));
            BatchPlan.Pick pick = plan.pick(streams, choice.getDouble("decode_tok_s"));
            java.util.List<int[]> streamPrompts = new java.util.ArrayList<>();
            final Tokenizer.Decoder[] decoders = new Tokenizer.Decoder[streams];
            for (int i = 0; i < streams; i++) {
              // The ordinary chat turn for each prompt.
              streamPrompts.add(tokenizer.encode(turn(prompts.get(i))));
              answers[i] = new StringBuilder();
              decoders[i] = new Tokenizer.Decoder();
            }
            setStatus(String.format(java.util.Locale.US, "Batch of %d: %s", streams, pick));
            final long[] fed = {0};
            final long t0 = System.nanoTime();
            BatchGenerator.Listener collect =
                (stream, token) -> {
                  // EOS is not decoded into the answer; the return value still carries Stop.
                  if (token == eos) return stop;
                  answers[stream].append(decoders[stream].push(tokenizer.bytes(token)));
                  // Status refreshes every 64 tokens across all streams.
                  if (++fed[0] % 64 == 0) {
                    setStatus(String.format(java.util.Locale.US, "Batch of %d: %d tokens, %.1f tok/s · %s",
                        streams, fed[0], fed[0] / ((System.nanoTime() - t0) / 1e9), pick));
                  }
                  return stop;
                };
            if (pick.batched) {
              BatchGenerator.run(runtime, pick.engine, pick.variant,
                  pick.slots, BATCH_CONTEXT, streamPrompts, BATCH_REPLY, eos, collect);
            } else {
              // Single-stream winner: serve sequentially, still one exchange per line.
              serial(streamPrompts, collect);
            }
            double seconds = (System.nanoTime() - t0) / 1e9;
            StringBuilder reply =
                new StringBuilder(String.format(java.util.Locale.US,
                    "%s[Batch of %d · %s · %d tokens in %.1f s = %.1f tok/s]%n",
                    transcript.length() > 0 ? "\n\n" : "", streams, pick, fed[0],
                        seconds, fed[0] / seconds));
            for (int i = 0; i < streams; i++) {
              reply.append("\nYou: ").append(prompts.get(i))
                  .append("\n\nSeinari: ").append(answers[i]).append("\n");
            }
            setStatus(String.format(java.util.Locale.US, "Batch of %d: %.1f tok/s aggregate · %s",
                streams, fed[0] / seconds, pick));
            append(reply.toString());
          } catch (Throwable e) {
            android.util.Log.e("Bonsai", "batch failed", e);
            append("\n[batch error: " + e + "]");
          }
          // This runs whether the batch succeeded or failed.
          try {
            // Restore chat's own engine choice after the batch.
            applyChoice(AppFiles.choice(this));
          } catch (Throwable e) {
            setStatus("Error: " + e);
          }
          append("\n[the next message starts a new conversation]\n");
          AppFiles.chatBusy(this, false);
          ui.post(() -> { busy = false; shown.send.setText("Send"); });
        });
  }

  /** Serve the prompts one after another on the chat runtime, resetting it before
   * each. */
  private void serial(java.util.List<int[]> prompts, BatchGenerator.Listener collect) {
    // The runtime is reset before each prompt and the loop stops early after a tap on Stop.
    for (int i = 0; i < prompts.size() && !stop; i++) {
      org.lorvaren.bonsai.Runtime.reset(runtime);
      int first = org.lorvaren.bonsai.Runtime.prefill(runtime, prompts.get(i));
      // The first token already went through the listener; generation is skipped when it asked to
      // stop or the token was EOS.
      if (collect.onToken(i, first) || first == eos) continue;
      final int slot = i;
      // One token is already spent on the first, so 1 + 255 keeps each answer at BATCH_REPLY = 256
      // tokens.
      org.lorvaren.bonsai.Runtime.generate(runtime, first, BATCH_REPLY - 1, produced -> {
        for (int token : produced) {
          if (collect.onToken(slot, token) || token == eos) return true;
        }
        return false;
      });
    }
  }

  private void retune() {
    if (busy || runtime == 0) return;
    // A re-tune is refused while any check is still pending.
    if (provisional || AppFiles.tuneRunning(this)) {
      setStatus("The engine check is still running");
      return;
    }
    busy = true;
    worker.execute(
        () -> {
          try {
            // All cached decisions and the batch plan are removed, so the tuning screen starts
            // from nothing.
            AppFiles.choice(this).delete();
            AppFiles.provisional(this).delete();
            AppFiles.batchChoice(this).delete();
            // Clear the old failure so the next check starts clean.
            new java.io.File(getFilesDir(), "tune-error.txt").delete();
            // The runtime is closed here, so onResume loads it again when chat returns.
            org.lorvaren.bonsai.Runtime.close(runtime);
            runtime = 0;
            choice = null;
          } catch (Throwable e) {
            setStatus("Error: " + e);
          }
          ui.post(
              () -> {
                busy = false;
                transcript.setLength(0);
                shown.chat.setText("");
                shown.startActivity(new Intent(shown, TuneActivity.class));
              });
        });
  }

  private void showReport() {
    if (report == null) return;
    String text;
    try {
      JSONObject payload = new JSONObject(report);
      StringBuilder out = new StringBuilder();
      org.json.JSONArray rows = payload.getJSONArray("candidates");
      for (int i = 0; i < rows.length(); i++) {
        JSONObject row = rows.getJSONObject(i);
        out.append(String.format(
            java.util.Locale.US,
            "%s:%s  %s  greedy %.1f  fastest %.1f  prefill %.0f tok/s%s\n",
            row.getString("engine"), row.getString("variant"),
            row.getBoolean("exact_all") ? "exact" : row.getBoolean("exact_first") ? "fixture 1 exact" : "disqualified",
            row.getDouble("greedy_tok_s"), row.getDouble("fastest_tok_s"), row.getDouble("prefill_tok_s"),
            row.getString("error").isEmpty() ? "" : "\n    " + row.getString("error")));
      }
      text = out.toString();
    } catch (Exception e) {
      text = report;
    }
    // The copy uses the report as it was when the dialog opened.
    final String copyText = report;
    new android.app.AlertDialog.Builder(this)
        .setTitle("Engines on this phone")
        .setMessage(text)
        .setPositiveButton(
            "Copy report",
            (dialog, which) -> {
              android.content.ClipboardManager clip =
                  (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
              clip.setPrimaryClip(android.content.ClipData.newPlainText("bonsai engine report", copyText));
            })
        .setNegativeButton("Close", null)
        .show();
  }
}
