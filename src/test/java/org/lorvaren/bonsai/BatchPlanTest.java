/*
 * Checks how BatchPlan reads a cached batch report and how it chooses between serial and batched
 * serving for a number of questions. report wraps rows in a "batch" report's choice array, and
 * batched builds one batched simd:tq2 row with its aggregate rate.
 */
package org.lorvaren.bonsai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.junit.Test;

public class BatchPlanTest {
    private static String report(String rows) {
        return "{\"kind\": \"batch\", \"choice\": [" + rows + "]}";
    }

    private static String batched(int batch, double aggregate) {
        return "{\"batch\": " + batch + ", \"mode\": \"batched\", \"engine\": \"simd\", \"variant\": \"tq2\","
            + " \"aggregate_tok_s\": " + aggregate + "}";
    }

    @Test
    public void malformedReportsAreRejected() {
        // With no "kind" the JSON read itself fails. A wrong kind, a batch size listed twice, an
        // unknown mode and an empty choice list each fail as an illegal argument.
        assertThrows(JSONException.class, () -> BatchPlan.parse("{\"choice\": []}"));
        assertThrows(IllegalArgumentException.class, () -> BatchPlan.parse("{\"kind\": \"tune\", \"choice\": []}"));
        assertThrows(IllegalArgumentException.class, () -> BatchPlan.parse(report(batched(4, 9) + "," + batched(4, 9))));
        assertThrows(IllegalArgumentException.class, () -> BatchPlan.parse(report("{\"batch\": 1, \"mode\": \"warp\"}")));
        assertThrows(IllegalArgumentException.class, () -> BatchPlan.parse(report("")));
    }

    @Test
    public void pickTakesTheSmallestCoveringSizeWhenItStrictlyBeatsSerial() throws JSONException {
        var plan = BatchPlan.parse(report("{\"batch\": 1, \"mode\": \"serial\"}," + batched(4, 40) + "," + batched(8, 70)));
        // For 3 questions at a serial rate of 10, size 4 is the smallest row of at least 3. Its 40
        // beats 10, so it runs batched, with 3 lanes rather than 4.
        var covering = plan.pick(3, 10);
        assertTrue(covering.batched);
        assertEquals(4, covering.measuredBatch);
        assertEquals(3, covering.slots);
        // Past the largest size, the largest serves, with no more lanes than it was measured at.
        var largest = plan.pick(12, 10);
        assertEquals(8, largest.measuredBatch);
        assertEquals(8, largest.slots);
        // A single question falls on the batch-1 row, which is serial.
        assertFalse(plan.pick(1, 10).batched);
        // A tie with the serial rate stays serial.
        assertFalse(plan.pick(4, 40).batched);
        assertThrows(IllegalArgumentException.class, () -> plan.pick(0, 10));
    }
}
