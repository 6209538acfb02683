package org.lorvaren.bonsai;

/** Stateless native entry points that do not take a session handle. */
public final class Native {
    static { System.loadLibrary("bonsai_jni"); }

    /** Runs one JSON request through the native library and returns its JSON reply. */
    public static native String runJson(String engine, String command, String input, int timeoutMs);

    /** Runs a native main entry with the given arguments and returns its exit code. */
    public static native int runMain(String engine, String command, String[] args, String cwd, String stdin, String device);

    /**
     * Holds static entry points only. The JVM ignores a second load of the same library, such as
     * the one from Runtime.
     */
    private Native() {}
}
