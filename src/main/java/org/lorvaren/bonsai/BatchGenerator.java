package org.lorvaren.bonsai;

import java.util.Arrays;
import java.util.List;

/**
 * Batch engine driver: continuous batching across {@code slots}. Prompts are supplied up front
 * through {@code run(...)}'s arguments; each finished stream frees its lane for the next queued
 * prompt, and the listener receives every emitted token.
 */
public final class BatchGenerator {
    private BatchGenerator() {}

    /**
     * Invariant per argument:
     * <ul>
     *   <li>{@code model}, {@code engine}, {@code variant}, {@code slots}, and
     *       {@code contextLength} configure the batch session opened below</li>
     *   <li>{@code prompts} are token-id prompts, one entry per request stream</li>
     *   <li>{@code maxNew} is the per-stream generation budget</li>
     *   <li>{@code eos} is the stop token id for each stream</li>
     * </ul>
     * Return behavior:
     * <ul>
     *   <li>a populated {@link Stats} value on successful completion</li>
     *   <li>an {@link IllegalArgumentException} when a prompt is empty or does not fit the fixed context</li>
     * </ul>
     * The session closes on normal completion or exception.
     */
    public static Stats run(long model, String engine, String variant, int slots, int contextLength,
                            List<int[]> prompts, int maxNew, int eos, Listener listener) {
        // Every prompt is checked before the native session opens, so a bad prompt never leaves a
        // pool to release. A prompt plus its full budget must fit one lane's cache: with
        // contextLength 2048 and maxNew 256, a prompt may hold at most 1792 tokens.
        for (int stream = 0; stream < prompts.size(); stream++) {
            if (prompts.get(stream).length == 0 || prompts.get(stream).length + maxNew > contextLength) {
                throw new IllegalArgumentException("prompt " + stream + " has " + prompts.get(stream).length
                        + " tokens; the limit is " + (contextLength - maxNew));
            }
        }
        long pool = Runtime.batchOpen(model, engine, variant, slots, contextLength);
        var scheduler = new Scheduler(pool, slots, prompts, maxNew, eos, listener);
        var started = System.nanoTime();
        try {
            // Prefill runs inside the timed region, so Stats.seconds includes it. A prompt whose
            // first token already finishes it frees the lane at once for the next queued prompt.
            for (int slot = 0; slot < slots; slot++) scheduler.admit(slot);
            while (!scheduler.stop) {
                int active = 0;
                for (int slot = 0; slot < slots; slot++) if (scheduler.stream[slot] >= 0) active++;
                // Lanes refill as soon as they finish, so no occupied lane means the queue is
                // drained too.
                if (active == 0) break;
                // Lanes are packed in ascending slot order; outputs[i] answers slotArg[i].
                var slotArg = new int[active]; var inputs = new int[active]; int index = 0;
                for (int slot = 0; slot < slots; slot++) if (scheduler.stream[slot] >= 0) {
                    slotArg[index] = slot; inputs[index] = scheduler.last[slot]; index++;
                }
                var outputs = Runtime.batchStep(pool, slotArg, inputs);
                scheduler.steps++;
                // Lane ids come from slotArg, not the live table, because emit can hand a finished
                // lane to a new stream mid-loop. Once the listener asks to stop, the rest of this
                // step's outputs are dropped.
                for (int i = 0; i < active && !scheduler.stop; i++) {
                    scheduler.emit(slotArg[i], outputs[i]);
                }
            }
            return new Stats(scheduler.tokens, scheduler.steps, (System.nanoTime() - started) / 1e9);
        } finally { Runtime.batchClose(pool); }
    }

    /**
     * Stream scheduler over the lanes of one batch session; owns the queue, lanes, and emit loop.
     * Invariant:
     * <ul>
     *   <li>each slot is either empty ({@code stream[slot] < 0}) or owned by one stream</li>
     *   <li>prompts are admitted in FIFO order; admitted streams have their first token emitted immediately</li>
     * </ul>
     */
    private static final class Scheduler {
        final long pool; final int[] stream; final int[] last; final int[] emitted;
        final List<int[]> pending; final int maxNew; final int eos; final Listener listener;
        int nextPending; boolean stop; long tokens, steps;

        Scheduler(long pool, int slots, List<int[]> prompts, int maxNew, int eos, Listener listener) {
            this.pool = pool; this.stream = new int[slots]; this.last = new int[slots];
            // -1 marks an empty lane; stream ids are indexes into the prompts list.
            this.emitted = new int[slots]; Arrays.fill(stream, -1);
            this.pending = prompts; this.maxNew = maxNew; this.eos = eos; this.listener = listener;
        }

        /** INVARIANT: assigns waiting streams until {@code slot} is occupied or the pending queue empties. */
        void admit(int slot) {
            // The loop moves to the next prompt when a just-admitted one finishes on its first
            // token. A stop request ends admission.
            while (stream[slot] < 0 && nextPending < pending.size() && !stop) {
                int id = nextPending++;
                stream[slot] = id; emitted[slot] = 0;
                emit(slot, Runtime.batchPrefill(pool, slot, pending.get(id)));
            }
        }

        /** INVARIANT: reports the token, retires finished streams, and admits any waiting stream into the lane. */
        void emit(int slot, int token) {
            // The token is counted and reported before the finish check, so the stop token also
            // reaches the listener. last is what the next batchStep feeds this lane.
            tokens++; stop = listener.onToken(stream[slot], token); last[slot] = token;
            // The prefill token counts toward maxNew. With maxNew 1 a stream ends right after
            // prefill, and every stream emits at least one token.
            if (token != eos && ++emitted[slot] < maxNew) return;
            stream[slot] = -1; admit(slot); // finished; a free lane takes the next queued prompt
        }
    }

    public interface Listener { boolean onToken(int promptIndex, int token); }

    /**
     * Result counters from a batch run.
     * Invariant:
     * <ul>
     *   <li>{@code tokens} counts emitted tokens and {@code steps} counts batch steps</li>
     *   <li>{@code seconds} is wall-clock duration for the whole run</li>
     * </ul>
     */
    public static final class Stats {
        /** Total emitted tokens across all streams. */
        public final long tokens;
        /** Total batch steps run. */
        public final long steps;
        /** Wall-clock duration for the whole run. */
        public final double seconds;

        Stats(long tokens, long steps, double seconds) {
            this.tokens = tokens; this.steps = steps; this.seconds = seconds;
        }

        /** Aggregate throughput across all streams, prefill-inclusive wall-clock. */
        public double aggregateTokS() { return seconds > 0 ? tokens / seconds : 0; }
    }
}
