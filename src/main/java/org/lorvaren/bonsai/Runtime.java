package org.lorvaren.bonsai;

/**
 * Thin wrapper over the JNI entry points; native sessions are addressed by the handle that
 * {@link #open} returns.
 */
public final class Runtime {
    static { System.loadLibrary("bonsai_jni"); }

    /** Per-generation token callback; returns {@code true} to stop decoding. */
    public interface TokenListener { boolean onTokens(int[] tokens); }

    /** Callback for native operations that may run long. */
    public interface ProgressListener {
        /** Reports one human-readable operation step. */
        void onProgress(String message);
    }

    /** Progress, report, and quiescence callbacks for {@link #tune}. */
    public interface TuneListener {
        void onProgress(String message);
        void onProvisional(String report);
        void onVerified(String report);
        long quiet(boolean required);
    }

    /**
     * Holds static JNI entry points only.
     */
    private Runtime() {}

    /**
     * Opens one native session for an engine.
     * Invariant:
     * <ul>
     *   <li>the returned handle must be closed by the caller</li>
     * </ul>
     */
    public static native long open(String model, String libraryDir, String engineCache, boolean calibrate,
                                   String mtpWeights, String mtpPlan);

    /** Decodes after feeding [first], passing newly generated ids to the listener, which may stop decoding. */
    public static native long[] generate(long handle, int first, int maxNew, TokenListener listener);

    /** Feeds [tokens] into the session's cache. */
    public static native int prefill(long handle, int[] tokens);

    /** Runs a batch benchmark and returns its JSON report; [listener] watches progress. */
    public static native String batchBenchmark(long handle, String fixturesPath, int[] sizes, int tokens,
                                               String journalPath, ProgressListener listener);

    /** Runs a tune and returns its JSON report; [listener] receives progress and report callbacks. */
    public static native String tune(long handle, String allowEngines, String fixturesPath, int kernelLimit,
                                     int measureRounds, int roundingSplit, boolean roundingSweep,
                                     String devicesJson, String overrides, String[] boundedOptions,
                                     TuneListener listener);

    /** Greedy decode of up to [maxNew] tokens for a fixture from [fixturesPath]. */
    public static native String spotCheck(long handle, String fixturesPath, int maxNew);

    public static native void mode(long handle, int mode);

    public static native void reset(long handle);

    public static native byte[] strings(long handle, String key);

    public static native int eos(long handle);

    public static native String[] offers(long handle);

    public static native String deviceJson(long handle);

    public static native void select(long handle, String prefillEngine, String prefillVariant,
                                     String decodeEngine, String decodeVariant, int mode);

    public static native int positions(long handle);

    /**
     * Releases a session from open; the caller is required to close every handle it opens.
     */
    public static native void close(long handle);

    /** Opens a batch session over [slots] lanes, each with a [ctx]-position cache. */
    public static native long batchOpen(long handle, String engine, String variant, int slots, int ctx);

    /** Prefills prompt [tokens] into [slot]'s cache and returns its first generated token. */
    public static native int batchPrefill(long pool, int slot, int[] tokens);

    /** One batched decode step for the active lanes only: feed `slots[i]`'s `last[i]` and return its next token. */
    public static native int[] batchStep(long pool, int[] slots, int[] last);

    /**
     * BatchGenerator calls this from a finally block, so a pool is released even when a step or
     * the listener throws.
     */
    public static native void batchClose(long pool);
}
