/*
 * Builds tiny tokenizers in which each piece's id is its index, with the class's private special
 * tokens appended after the pieces. The tests check merge order, Unicode composition, the bytes of
 * each token, packed string lists and streaming decode.
 */
package org.lorvaren.bonsai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class TokenizerTest {
    private static final String[] SPECIALS = ReflectionHelpers.getStaticField(Tokenizer.class, "SPECIALS");

    /** Pieces are GPT-2 byte pieces: Ġ is the space, Ã and © the two bytes of é. */
    private static Tokenizer tokenizer(String[] merges, String... pieces) {
        var vocab = new ArrayList<>(Arrays.asList(pieces));
        vocab.addAll(Arrays.asList(SPECIALS));
        return new Tokenizer(vocab.toArray(new String[0]), merges);
    }

    @Test
    public void specialsAreMatchedBeforeSplittingAndMergesGoByRank() {
        // Merge ranks follow list order: "b c" is 0, "a b" 1 and "a a" 2. The pieces a to aa take
        // ids 0 to 6.
        var t = tokenizer(new String[] {"b c", "a b", "a a"}, "a", "b", "c", "Ġ", "ab", "bc", "aa");
        // "b c" outranks "a b", so abc is a + bc; at equal ranks the leftmost pair merges first.
        assertArrayEquals(new int[] {0, 5}, t.encode("abc"));
        assertArrayEquals(new int[] {6, 0}, t.encode("aaa"));
        // The special stands whole, even where the split would cut "<|" from the word before it.
        assertArrayEquals(new int[] {0, t.id("<|im_end|>"), 3, 0}, t.encode("a<|im_end|> a"));
    }

    @Test
    public void decomposedTextEncodesAsComposed() {
        var t = tokenizer(new String[0], "Ã", "©");
        // NFC composition turns e plus the combining accent into é. Its two UTF-8 bytes map to
        // pieces 0 and 1.
        assertArrayEquals(new int[] {0, 1}, t.encode("e\u0301"));
        assertArrayEquals(t.encode("é"), t.encode("e\u0301"));
    }

    @Test
    public void bytesOfSpecialAndOrdinaryPieces() {
        var t = tokenizer(new String[0], "Ġ", "Ã©");
        assertArrayEquals(new byte[] {' '}, t.bytes(0));
        assertArrayEquals("é".getBytes(StandardCharsets.UTF_8), t.bytes(1));
        assertArrayEquals("<|im_end|>".getBytes(StandardCharsets.UTF_8), t.bytes(t.id("<|im_end|>")));
    }

    @Test
    public void unpackIgnoresAShortTail() {
        // Each string is a four-byte count, low byte first, followed by its bytes. The count 2
        // gives "hi" and 1 gives "x", and the last two bytes are too few to hold a count.
        byte[] blob = {2, 0, 0, 0, 'h', 'i', 1, 0, 0, 0, 'x', 9, 9};
        assertArrayEquals(new String[] {"hi", "x"}, Tokenizer.unpack(blob));
    }

    @Test
    public void decoderHoldsBackAnIncompleteTail() {
        var decoder = new Tokenizer.Decoder();
        // F0 9F opens a four-byte UTF-8 sequence, so only "a" comes out until the 80 byte
        // completes the emoji.
        assertEquals("a", decoder.push(new byte[] {'a', (byte) 0xF0, (byte) 0x9F}));
        assertEquals("", decoder.push(new byte[] {(byte) 0x98}));
        assertEquals("😀", decoder.push(new byte[] {(byte) 0x80}));
    }

    @Test
    public void missingSpecialsAndUnknownMergesAreRefused() {
        // A vocabulary without the specials fails when the tokenizer is built. A merge whose
        // joined piece "ab" is not in the vocabulary fails only when encoding uses it.
        assertThrows(IllegalStateException.class, () -> new Tokenizer(new String[] {"a"}, new String[0]));
        var t = tokenizer(new String[] {"a b"}, "a", "b");
        assertThrows(IllegalStateException.class, () -> t.encode("ab"));
    }
}
