package org.lorvaren.bonsai;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reader for a batch policy report; engine ids stay strings, and {@code pick} chooses between a
 * benchmarked batched offer and serial service.
 */
public final class BatchPlan {
    /**
     * Batch policy choice for one arrival shape.
     * Invariant:
     * <ul>
     *   <li>{@code batched == false} collapses to serial service with {@link #slots} == 1,
     *       {@code engine == null}, and {@code variant == null}</li>
     *   <li>{@code batched == true} names one benchmarked offer and a lane count no larger than
     *       {@link #measuredBatch}</li>
     * </ul>
     */
    public static final class Pick {
        public final boolean batched;
        /** Registry engine id to bind when {@link #batched} is true; otherwise null. */
        public final String engine;
        /**
         * Variant to bind with engine; null when serial.
         */
        public final String variant;
        /** Lane width to pass to the batch engine; 1 means serial service. */
        public final int slots;
        /** Policy entry batch used for reporting; not necessarily equal to {@link #slots}. */
        public final int measuredBatch;
        /**
         * The benchmark aggregate when batched, otherwise the serial rate passed to pick.
         */
        public final double aggregateTokS;

        private Pick(boolean batched, String engine, String variant, int slots, int measuredBatch, double aggregate) {
            this.batched = batched; this.engine = engine; this.variant = variant;
            this.slots = slots; this.measuredBatch = measuredBatch; this.aggregateTokS = aggregate;
        }

        @Override public String toString() {
            // Locale.US keeps the decimal point fixed whatever the default locale is.
            return batched
                ? String.format(Locale.US, "%s:%s × %d (measured %.1f tok/s at batch %d)",
                                engine, variant, slots, aggregateTokS, measuredBatch)
                : String.format(Locale.US, "serial on the chat engines (%.1f tok/s)", aggregateTokS);
        }
    }

    /**
     * Single benchmarked engine+variant candidate at one batch width.
     * Invariant:
     * <ul>
     *   <li>{@code engine} and {@code variant} name the benchmarked offer; both are null for serial rows</li>
     *   <li>{@code aggregate} is the benchmark aggregate throughput compared against the serial rate</li>
     * </ul>
     */
    private static final class Entry {
        final int batch;
        final String engine, variant;
        final double aggregate;
        Entry(int batch, String engine, String variant, double aggregate) {
            this.batch = batch; this.engine = engine; this.variant = variant; this.aggregate = aggregate;
        }
    }

    private final List<Entry> entries;

    private BatchPlan(List<Entry> entries) { this.entries = entries; }

    /** Parses a batch-policy report ({@code kind == "batch"}); rejects any other kind. */
    public static BatchPlan parse(String json) throws JSONException {
        var report = new JSONObject(json);
        // getString throws JSONException when kind is absent, before the kind test runs.
        if (!"batch".equals(report.getString("kind")))
            throw new IllegalArgumentException("not a batch report: " + report.getString("kind"));
        var choice = report.getJSONArray("choice");
        var entries = new ArrayList<Entry>();
        // Sizes must strictly increase from at least 1. pick relies on this: the first covering
        // entry is the smallest, and the last entry is the largest.
        int last = 0;
        for (int i = 0; i < choice.length(); i++) {
            var row = choice.getJSONObject(i);
            int batch = row.getInt("batch");
            if (batch <= last) throw new IllegalArgumentException("batch sizes out of order at " + batch);
            last = batch;
            switch (row.getString("mode")) {
                // Serial rows carry no engine and a zero aggregate, so pick always turns them into
                // serial service.
                case "serial", "none" -> entries.add(new Entry(batch, null, null, 0.0));
                case "batched" -> entries.add(new Entry(batch, row.getString("engine"),
                        row.getString("variant"), row.getDouble("aggregate_tok_s")));
                default -> throw new IllegalArgumentException("unknown batch mode " + row.getString("mode"));
            }
        }
        if (entries.isEmpty()) throw new IllegalArgumentException("batch report has no sizes");
        return new BatchPlan(entries);
    }

    /**
     * Selects the smallest policy batch covering the requested lanes, falling back to the largest benchmarked entry when
     * no entry covers them. When that entry is serial or its aggregate does not exceed the serial rate, the result is
     * serial service. {@code streams < 1} throws.
     *
     * @param serialAggregateTokS measured serial throughput to beat
     */
    public Pick pick(int streams, double serialAggregateTokS) {
        if (streams < 1) throw new IllegalArgumentException("streams must be at least 1");
        // The first size covering the asked lanes; past the largest, use the largest.
        Entry sized = entries.get(entries.size() - 1);
        // With sizes 1, 4 and 8, streams 3 picks 4 and streams 12 falls back to 8.
        for (var entry : entries) if (entry.batch >= streams) { sized = entry; break; }
        // An aggregate equal to the serial rate also yields serial service; batching must strictly
        // win.
        if (sized.engine == null || sized.aggregate <= serialAggregateTokS)
            return new Pick(false, null, null, 1, sized.batch, serialAggregateTokS);
        // Lanes never exceed the measured size: streams 5 against batch 8 gives 5 slots, and
        // streams 12 gives 8.
        return new Pick(true, sized.engine, sized.variant,
                Math.min(streams, sized.batch), sized.batch, sized.aggregate);
    }
}
