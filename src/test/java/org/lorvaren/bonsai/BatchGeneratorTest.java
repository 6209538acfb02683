package org.lorvaren.bonsai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the generator on the native runtime's stand-in, whose replies say the user's turn back. */
@RunWith(RobolectricTestRunner.class)
public class BatchGeneratorTest {
    private long model;
    private Tokenizer tokenizer;
    private int eos;
    /** Each token the listener saw: its stream, then the token. */
    private final List<int[]> seen = new ArrayList<>();

    @Before
    public void open() {
        model = Runtime.open("model", "", "", false, "", "");
        tokenizer = new Tokenizer(Tokenizer.unpack(Runtime.strings(model, "tokenizer.ggml.tokens")),
                Tokenizer.unpack(Runtime.strings(model, "tokenizer.ggml.merges")));
        eos = Runtime.eos(model);
    }

    @After
    public void close() { Runtime.close(model); }

    private int[] turn(String message) {
        return tokenizer.encode("<|im_start|>user\n" + message + "<|im_end|>\n<|im_start|>assistant\n");
    }

    private BatchGenerator.Stats run(int slots, int maxNew, int stopAfter, int[]... prompts) {
        return BatchGenerator.run(model, "simd", "tq2", slots, 64, List.of(prompts), maxNew, eos,
                (stream, token) -> { seen.add(new int[] {stream, token}); return seen.size() == stopAfter; });
    }

    @Test
    public void freedLanesTakeQueuedPromptsInOrder() {
        // The empty turn ends on its first token and frees its lane at once.
        var stats = run(2, 16, -1, turn("abc"), turn(""), turn("de"), turn("f"));
        var firsts = new ArrayList<Integer>();
        for (int[] token : seen) if (!firsts.contains(token[0])) firsts.add(token[0]);
        assertEquals(List.of(0, 1, 2, 3), firsts);
        // Each stream said back its turn and ended on eos: abc+eos, eos, de+eos, f+eos.
        assertEquals(4 + 1 + 3 + 2, stats.tokens);
        // The streams end when abc's lane ends: prefill, then three steps.
        assertEquals(3, stats.steps);
    }

    @Test
    public void maxNewEndsAStream() {
        run(1, 2, -1, turn("abc"), turn("de"));
        assertEquals(4, seen.size());
        assertEquals(1, seen.get(2)[0]);
    }

    @Test
    public void aStopDropsTheRestOfItsStep() {
        // Two lanes prefill (two tokens), and the stop comes with the first output of the first step.
        run(2, 16, 3, turn("abc"), turn("de"));
        assertEquals(3, seen.size());
    }

    @Test
    public void aBadPromptIsRejectedBeforeAnyStreamStarts() {
        assertThrows(IllegalArgumentException.class, () -> run(1, 16, -1, turn("abc"), new int[0]));
        assertThrows(IllegalArgumentException.class, () -> run(1, 16, -1, turn("a".repeat(60))));
        assertEquals(0, seen.size());
    }
}
