/*
 * Answers Runtime's calls from plain Java, with no model loaded: open and batchOpen draw handles
 * from one shared counter, each mapping to a Session or a Pool of lane Sessions. Prefill adds
 * tokens to a session's context and precomputes the whole reply: the bytes after the last
 * "<|im_start|>user\n" up to EOS (258, which is "<|im_end|>" here), then EOS, with bytes 0x80-0xFF
 * turned into '?' on the engine that garbles. generate, step and batchStep then hand out that
 * reply one token per call, and each call parks the thread for the engine's per-token
 * microseconds, so every rate comes from real elapsed time. tune walks ENGINES in order and checks
 * each on every fixture. It sends a provisional report after each engine and a verified one at the
 * end, marked complete only when all three engines were timed.
 */
package org.lorvaren.bonsai;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libbonsai_jni, the native LLM runtime that is not in this repository: a Robolectric
 * shadow of {@link Runtime}, registered in robolectric.properties. Its vocabulary is byte-level
 * (ids 0-255 are bytes, then the special tokens), its model says the last user turn back, and its
 * engines differ only in what a token costs: a short sleep stands for the kernels' work, so every
 * rate is measured. One engine garbles bytes past ASCII, as a broken kernel would.
 */
@Implements(value = Runtime.class, isInAndroidSdk = false)
public class ShadowRuntime {
    private static final String[] SPECIALS = {
        "<|endoftext|>", "<|im_start|>", "<|im_end|>", "<|object_ref_start|>", "<|object_ref_end|>",
        "<|box_start|>", "<|box_end|>", "<|quad_start|>", "<|quad_end|>", "<|vision_start|>",
        "<|vision_end|>", "<|vision_pad|>", "<|image_pad|>", "<|video_pad|>", "<tool_call>",
        "</tool_call>", "<|fim_prefix|>", "<|fim_middle|>", "<|fim_suffix|>", "<|fim_pad|>",
        "<|repo_name|>", "<|file_sep|>", "<tool_response>", "</tool_response>", "<think>", "</think>",
    };
    private static final int IM_START = 257;
    private static final int EOS = 258;
    /** What one more lane adds to a batched step, in microseconds. */
    private static final long LANE_MICROS = 20;

    /**
     * An offered engine: microseconds a decoded token (times fastestFactor in mode 1) and a
     * prefilled token.
     */
    private record Engine(String name, long decodeMicros, double fastestFactor, long prefillMicros,
                          boolean garbles) {}

    private static final Engine[] ENGINES = {
        new Engine("gpu:tq1", 150, 0.8, 10, true),
        new Engine("simd:tq2", 400, 0.75, 40, false),
        new Engine("cpu:ref", 1000, 1.3, 20, false),
    };

    /** One context: its tokens, the reply to them, and how far that reply has been decoded. */
    private static final class Session {
        final List<Integer> context = new ArrayList<>();
        Engine prefill = ENGINES[ENGINES.length - 1], decode = ENGINES[ENGINES.length - 1];
        int mode;
        int[] reply = {};
        int cursor;

        int next() { return cursor < reply.length ? reply[cursor++] : EOS; }
    }

    private record Pool(Engine engine, Session[] lanes) {}

    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private static final Map<Long, Pool> pools = new ConcurrentHashMap<>();

    /** Skips Runtime's System.loadLibrary. */
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static long open(String model, String libraryDir, String engineCache, boolean calibrate,
                               String mtpWeights, String mtpPlan) {
        long handle = handles.incrementAndGet();
        sessions.put(handle, new Session());
        return handle;
    }

    @Implementation
    protected static void close(long handle) { sessions.remove(handle); }

    /** The vocabulary, packed as Tokenizer.unpack reads it; there are no merges. */
    @Implementation
    protected static byte[] strings(long handle, String key) {
        var pieces = new ArrayList<String>();
        if (key.equals("tokenizer.ggml.tokens")) {
            // GPT-2's byte pieces: printable bytes stand for themselves, the others for U+0100 on.
            for (int b = 0, extra = 256; b < 256; b++) {
                boolean direct = (b >= '!' && b <= '~') || (b >= 0xA1 && b <= 0xAC) || b >= 0xAE;
                pieces.add(String.valueOf((char) (direct ? b : extra++)));
            }
            pieces.addAll(Arrays.asList(SPECIALS));
        } else if (!key.equals("tokenizer.ggml.merges")) {
            throw new IllegalArgumentException("no strings under " + key);
        }
        var out = new ByteArrayOutputStream();
        for (String piece : pieces) {
            byte[] utf8 = piece.getBytes(StandardCharsets.UTF_8);
            out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(utf8.length).array());
            out.writeBytes(utf8);
        }
        return out.toByteArray();
    }

    @Implementation
    protected static int eos(long handle) { return EOS; }

    @Implementation
    protected static String[] offers(long handle) {
        return Arrays.stream(ENGINES).map(Engine::name).toArray(String[]::new);
    }

    @Implementation
    protected static void select(long handle, String prefillEngine, String prefillVariant,
                                 String decodeEngine, String decodeVariant, int mode) {
        Session session = sessions.get(handle);
        session.prefill = engine(prefillEngine, prefillVariant);
        session.decode = engine(decodeEngine, decodeVariant);
        session.mode = mode;
    }

    @Implementation
    protected static void mode(long handle, int mode) { sessions.get(handle).mode = mode; }

    @Implementation
    protected static void reset(long handle) {
        Session session = sessions.get(handle);
        session.context.clear();
        session.reply = new int[0];
    }

    @Implementation
    protected static int positions(long handle) { return sessions.get(handle).context.size(); }

    @Implementation
    protected static int prefill(long handle, int[] tokens) { return prefill(sessions.get(handle), tokens); }

    /** Feeds the pending token, then decodes until the listener stops, eos comes or maxNew is reached. */
    @Implementation
    protected static long[] generate(long handle, int token, int maxNew, Runtime.TokenListener listener) {
        Session session = sessions.get(handle);
        long started = System.nanoTime();
        long produced = 0;
        while (produced < maxNew) {
            token = step(session, token);
            produced++;
            if (listener.onTokens(new int[] {token}) || token == EOS) break;
        }
        return new long[] {produced, 0, 0, 0, System.nanoTime() - started};
    }

    /** Decodes the first fixture on the selected engines and compares it with the exact reply. */
    @Implementation
    protected static String spotCheck(long handle, String fixturesPath, int maxNew) throws JSONException {
        Session session = sessions.get(handle);
        String fixture = fixtures(fixturesPath).get(0);
        long started = System.nanoTime();
        int[] out = decode(session.prefill, session.decode, session.mode, fixture, maxNew);
        return new JSONObject().put("matched", exact(fixture, out))
            .put("tok_s", rate(out.length, started)).toString();
    }

    @Implementation
    protected static String tune(long handle, String allowEngines, String fixturesPath, int kernelLimit,
                                 int measureRounds, int roundingSplit, boolean roundingSweep,
                                 String devicesJson, String overrides, String[] boundedOptions,
                                 Runtime.TuneListener listener) throws JSONException {
        List<String> fixtures = fixtures(fixturesPath);
        var candidates = new JSONArray();
        JSONObject bestDecode = null, bestPrefill = null;
        int exactEngines = 0;
        for (Engine engine : ENGINES) {
            // kernelLimit 0 times every engine; n stops after the n-th engine exact on every fixture.
            if (kernelLimit > 0 && exactEngines == kernelLimit) break;
            listener.quiet(true);
            boolean exactFirst = true, exactAll = true;
            String error = "";
            for (int i = 0; i < fixtures.size() && exactAll; i++) {
                if (!exact(fixtures.get(i), decode(engine, engine, 0, fixtures.get(i), Integer.MAX_VALUE))) {
                    exactFirst = i > 0;
                    exactAll = false;
                    error = "fixture " + (i + 1) + " differs from the exact reply";
                }
            }
            String first = fixtures.get(0);
            double greedy = decodeRate(engine, 0, first), fastest = decodeRate(engine, 1, first);
            long started = System.nanoTime();
            int[] prompt = template(first);
            prefill(scratch(engine, engine, 0), prompt);
            double prefill = rate(prompt.length, started);
            String[] pair = engine.name().split(":", 2);
            var row = new JSONObject().put("engine", pair[0]).put("variant", pair[1])
                .put("exact_first", exactFirst).put("exact_all", exactAll)
                .put("greedy_tok_s", greedy).put("fastest_tok_s", fastest).put("prefill_tok_s", prefill)
                .put("error", error);
            candidates.put(row);
            if (exactAll) {
                exactEngines++;
                if (bestDecode == null || Math.max(greedy, fastest) > decodeTokS(bestDecode)) bestDecode = row;
                if (bestPrefill == null || prefill > bestPrefill.getDouble("prefill_tok_s")) bestPrefill = row;
            }
            listener.onProgress(String.format(java.util.Locale.US, "%s: %s, %.1f tok/s greedy, %.1f tok/s fastest",
                engine.name(), exactAll ? "exact" : error, greedy, fastest));
            listener.onProvisional(report(candidates, bestDecode, bestPrefill, false));
        }
        String report = report(candidates, bestDecode, bestPrefill, candidates.length() == ENGINES.length);
        listener.onVerified(report);
        return report;
    }

    private static String report(JSONArray candidates, JSONObject decode, JSONObject prefill,
                                 boolean complete) throws JSONException {
        Object choice = JSONObject.NULL;
        if (decode != null) {
            boolean fastest = decode.getDouble("fastest_tok_s") > decode.getDouble("greedy_tok_s");
            choice = new JSONObject()
                .put("prefill_engine", prefill.getString("engine")).put("prefill_variant", prefill.getString("variant"))
                .put("decode_engine", decode.getString("engine")).put("decode_variant", decode.getString("variant"))
                .put("decode_mode", fastest ? "fastest" : "greedy").put("decode_tok_s", decodeTokS(decode))
                .put("greedy_tok_s", decode.getDouble("greedy_tok_s"))
                .put("prefill_tok_s", prefill.getDouble("prefill_tok_s"));
        }
        return new JSONObject().put("schema", 1).put("complete", complete).put("candidates", candidates)
            .put("choice", choice).toString();
    }

    private static double decodeTokS(JSONObject row) throws JSONException {
        return Math.max(row.getDouble("greedy_tok_s"), row.getDouble("fastest_tok_s"));
    }

    @Implementation
    protected static long batchOpen(long handle, String engine, String variant, int slots, int ctx) {
        var lanes = new Session[slots];
        for (int slot = 0; slot < slots; slot++) lanes[slot] = new Session();
        long pool = handles.incrementAndGet();
        pools.put(pool, new Pool(engine(engine, variant), lanes));
        return pool;
    }

    @Implementation
    protected static int batchPrefill(long pool, int slot, int[] tokens) {
        Pool lanes = pools.get(pool);
        Session lane = scratch(lanes.engine(), lanes.engine(), 0);
        lanes.lanes()[slot] = lane;
        return prefill(lane, tokens);
    }

    /** One step costs the engine's time for a token plus a small share for each lane. */
    @Implementation
    protected static int[] batchStep(long pool, int[] slots, int[] last) {
        Pool lanes = pools.get(pool);
        pause(lanes.engine().decodeMicros() + LANE_MICROS * slots.length);
        var next = new int[slots.length];
        for (int i = 0; i < slots.length; i++) {
            Session lane = lanes.lanes()[slots[i]];
            lane.context.add(last[i]);
            next[i] = lane.next();
        }
        return next;
    }

    @Implementation
    protected static void batchClose(long pool) { pools.remove(pool); }

    /**
     * Times each batch size over fixture streams: size 1 serially on the selected decode engine,
     * larger sizes batched on each engine whose streams all come out exact, keeping the fastest.
     */
    @Implementation
    protected static String batchBenchmark(long handle, String fixturesPath, int[] sizes, int tokens,
                                           String journalPath, Runtime.ProgressListener listener)
            throws JSONException {
        Session session = sessions.get(handle);
        List<String> fixtures = fixtures(fixturesPath);
        var rows = new JSONArray();
        for (int size : sizes) {
            listener.onProgress("batch " + size);
            if (size == 1) {
                long started = System.nanoTime();
                int[] out = decode(session.prefill, session.decode, session.mode, fixtures.get(0), tokens);
                double rate = rate(out.length, started);
                rows.put(row(size, "serial", session.decode.name(), rate, rate));
                continue;
            }
            JSONObject best = row(size, "none", ":", 0, 0);
            for (Engine engine : ENGINES) {
                String[] pair = engine.name().split(":", 2);
                long pool = batchOpen(handle, pair[0], pair[1], size, 512);
                long started = System.nanoTime();
                var slots = new int[size];
                var last = new int[size];
                var streams = new int[size][tokens];
                for (int slot = 0; slot < size; slot++) {
                    slots[slot] = slot;
                    last[slot] = streams[slot][0] = batchPrefill(pool, slot, template(fixtures.get(slot % fixtures.size())));
                }
                for (int t = 1; t < tokens; t++) {
                    last = batchStep(pool, slots, last);
                    for (int slot = 0; slot < size; slot++) streams[slot][t] = last[slot];
                }
                double aggregate = rate(size * tokens, started);
                batchClose(pool);
                boolean exact = true;
                for (int slot = 0; slot < size; slot++) exact &= exact(fixtures.get(slot % fixtures.size()), streams[slot]);
                if (exact && aggregate > best.getDouble("aggregate_tok_s")) {
                    best = row(size, "batched", engine.name(), aggregate, aggregate / size);
                }
            }
            rows.put(best);
        }
        return new JSONObject().put("kind", "batch").put("choice", rows).toString();
    }

    private static JSONObject row(int batch, String mode, String engine, double aggregate, double perStream)
            throws JSONException {
        String[] pair = engine.split(":", 2);
        return new JSONObject().put("batch", batch).put("mode", mode).put("engine", pair[0])
            .put("variant", pair[1]).put("aggregate_tok_s", aggregate).put("per_stream_tok_s", perStream);
    }

    private static Engine engine(String engine, String variant) {
        for (Engine offered : ENGINES) if (offered.name().equals(engine + ":" + variant)) return offered;
        throw new IllegalStateException("engine not offered: " + engine + ":" + variant);
    }

    private static Session scratch(Engine prefill, Engine decode, int mode) {
        var session = new Session();
        session.prefill = prefill;
        session.decode = decode;
        session.mode = mode;
        return session;
    }

    /** Adds the tokens to the context and returns the first token of the reply to it. */
    private static int prefill(Session session, int[] tokens) {
        pause(session.prefill.prefillMicros() * tokens.length);
        for (int token : tokens) session.context.add(token);
        session.reply = reply(session.context, session.decode);
        session.cursor = 0;
        return session.next();
    }

    /** Feeds the pending token and decodes the next. */
    private static int step(Session session, int token) {
        Engine engine = session.decode;
        pause(session.mode == 1 ? (long) (engine.decodeMicros() * engine.fastestFactor()) : engine.decodeMicros());
        session.context.add(token);
        return session.next();
    }

    /** The model: the last user turn of the context said back, then eos, as the engine decodes it. */
    private static int[] reply(List<Integer> context, Engine engine) {
        byte[] user = "user\n".getBytes(StandardCharsets.US_ASCII);
        int start = -1;
        for (int i = context.size() - 1; i >= 0 && start < 0; i--) {
            boolean header = context.get(i) == IM_START && i + user.length < context.size();
            for (int j = 0; header && j < user.length; j++) header = context.get(i + 1 + j) == user[j];
            if (header) start = i + 1 + user.length;
        }
        if (start < 0) return new int[] {EOS};
        int end = start;
        while (end < context.size() && context.get(end) != EOS) end++;
        var out = new int[end - start + 1];
        for (int i = start; i < end; i++) {
            int token = context.get(i);
            out[i - start] = engine.garbles() && token >= 0x80 && token < 256 ? '?' : token;
        }
        out[out.length - 1] = EOS;
        return out;
    }

    /** A fixture as one chat turn, in this vocabulary's ids. */
    private static int[] template(String fixture) {
        var ids = new ArrayList<Integer>();
        ids.add(IM_START);
        for (byte b : ("user\n" + fixture).getBytes(StandardCharsets.UTF_8)) ids.add(b & 0xff);
        ids.add(EOS);
        ids.add((int) '\n');
        ids.add(IM_START);
        for (byte b : "assistant\n".getBytes(StandardCharsets.UTF_8)) ids.add(b & 0xff);
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Decodes a fixture on a scratch session, up to maxNew tokens or eos. */
    private static int[] decode(Engine prefill, Engine decode, int mode, String fixture, int maxNew) {
        Session session = scratch(prefill, decode, mode);
        var out = new ArrayList<Integer>();
        out.add(prefill(session, template(fixture)));
        while (out.get(out.size() - 1) != EOS && out.size() < maxNew) out.add(step(session, out.get(out.size() - 1)));
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    private static double decodeRate(Engine engine, int mode, String fixture) {
        long started = System.nanoTime();
        return rate(decode(engine, engine, mode, fixture, Integer.MAX_VALUE).length, started);
    }

    /** Whether the tokens match the fixture's exact reply (its bytes, then eos) as far as they go. */
    private static boolean exact(String fixture, int[] tokens) {
        byte[] bytes = fixture.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i] != (i < bytes.length ? bytes[i] & 0xff : EOS)) return false;
        }
        return true;
    }

    private static List<String> fixtures(String path) {
        try {
            var lines = new ArrayList<String>();
            for (String line : Files.readAllLines(Path.of(path), StandardCharsets.UTF_8)) {
                if (!line.isBlank()) lines.add(line);
            }
            return lines;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read fixtures " + path, e);
        }
    }

    private static double rate(long tokens, long startedNanos) {
        return tokens / ((System.nanoTime() - startedNanos) / 1e9);
    }

    private static void pause(long micros) { LockSupport.parkNanos(micros * 1000); }
}
