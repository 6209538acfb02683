package org.lorvaren.bonsai;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Byte-level BPE: split regex, GPT-2 byte to unicode mapping, greedy BPE by lowest merge rank,
 * special tokens matched before splitting. Decoding maps pieces back to raw bytes; [Decoder]
 * turns streamed bytes into text that never splits a codepoint across pushes.
 */
public final class Tokenizer {
    private final String[] vocab;
    private final Map<String, Integer> ids = new HashMap<>();
    private final Map<String, Integer> ranks = new HashMap<>();
    private final Map<String, Integer> specials = new HashMap<>();
    private final Map<String, int[]> cache = new HashMap<>();
    // Unicode whitespace, spelled out because Java's \s only matches ASCII whitespace.
    private static final String WS = "\\t\\n\\x0B\\f\\r\\x20\\x85\\xA0\\x{1680}\\x{2000}-\\x{200A}\\x{2028}\\x{2029}\\x{202F}\\x{205F}\\x{3000}";
    // Letters include combining marks ([\p{L}\p{M}]+).
    private static final Pattern SPLIT = Pattern.compile(
        "(?i:'s|'t|'re|'ve|'m|'ll|'d)|[^\\r\\n\\p{L}\\p{N}]?[\\p{L}\\p{M}]+|\\p{N}| ?[^" + WS + "\\p{L}\\p{M}\\p{N}]+[\\r\\n]*|["
            + WS + "]*[\\r\\n]+|[" + WS + "]+(?![^" + WS + "])|[" + WS + "]+");
    private static final String[] SPECIALS = {
        "<|endoftext|>", "<|im_start|>", "<|im_end|>", "<|object_ref_start|>", "<|object_ref_end|>",
        "<|box_start|>", "<|box_end|>", "<|quad_start|>", "<|quad_end|>", "<|vision_start|>",
        "<|vision_end|>", "<|vision_pad|>", "<|image_pad|>", "<|video_pad|>", "<tool_call>",
        "</tool_call>", "<|fim_prefix|>", "<|fim_middle|>", "<|fim_suffix|>", "<|fim_pad|>",
        "<|repo_name|>", "<|file_sep|>", "<tool_response>", "</tool_response>", "<think>", "</think>",
    };

    // GPT-2 byte<->unicode tables: printable bytes map to themselves, the rest to U+0100+.
    private static final char[] BYTE_TO_CHAR = new char[256];
    /**
     * 68 bytes are not printable and map to U+0100 through U+0143, so 512 entries cover every
     * mapped char. For example, byte 0 becomes U+0100 and space becomes U+0120.
     */
    private static final int[] CHAR_TO_BYTE = new int[512];
    static {
        Arrays.fill(CHAR_TO_BYTE, -1);
        for (int b = 0, extra = 256; b < 256; b++) {
            boolean direct = (b >= '!' && b <= '~') || (b >= 0xA1 && b <= 0xAC) || (b >= 0xAE && b <= 0xFF);
            // Extras are handed out in ascending byte order, so the mapping is fixed.
            char c = direct ? (char) b : (char) (extra++);
            BYTE_TO_CHAR[b] = c;
            CHAR_TO_BYTE[c] = b;
        }
    }

    /**
     * Builds the encoder from pieces and merge lines, checking every special token is a single
     * vocab entry.
     *
     * @param vocab  piece strings indexed by token id
     * @param merges "piecea pieceb" lines in rank order
     */
    public Tokenizer(String[] vocab, String[] merges) {
        this.vocab = vocab;
        // If a piece string repeats, the later id wins.
        for (int i = 0; i < vocab.length; i++) ids.put(vocab[i], i);
        // A merge's rank is its line index, and a lower rank merges first. A repeated line keeps
        // its later index.
        for (int i = 0; i < merges.length; i++) ranks.put(merges[i], i);
        for (var special : SPECIALS) {
            Integer id = ids.get(special);
            if (id == null) throw new IllegalStateException("special token missing from vocabulary: " + special);
            specials.put(special, id);
        }
    }

    /** Unpacks the wire format: little-endian 32-bit piece length plus UTF-8 bytes, repeated. */
    public static String[] unpack(byte[] blob) {
        ByteBuffer buf = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        var pieces = new ArrayList<String>();
        while (buf.remaining() >= 4) {
            int length = buf.getInt();
            // A trailing remainder shorter than 4 bytes is ignored. A length running past the blob
            // makes the String constructor throw.
            pieces.add(new String(blob, buf.position(), length, StandardCharsets.UTF_8));
            buf.position(buf.position() + length);
        }
        return pieces.toArray(new String[0]);
    }

    /** Resolves a token string to its id; throws when the token is absent. */
    public int id(String token) {
        Integer id = ids.get(token);
        if (id == null) throw new IllegalArgumentException("not a token: " + token);
        return id;
    }

    /** Specials are matched literally first; everything else goes through the split-and-BPE pipeline. */
    public int[] encode(String text) {
        var out = new ArrayList<Integer>();
        int start = 0;
        while (start < text.length()) {
            int earliest = text.length();
            String matched = null;
            for (var special : SPECIALS) {
                int at = text.indexOf(special, start);
                // The earliest special wins; at the same position the longer one wins.
                if (at >= 0 && (at < earliest || at == earliest
                    && (matched == null || special.length() > matched.length()))) {
                    earliest = at;
                    matched = special;
                }
            }
            encodeOrdinary(text.substring(start, earliest), out);
            // With no special left, the call above already consumed the rest of the text.
            if (matched == null) break;
            out.add(specials.get(matched));
            start = earliest + matched.length();
        }
        var tokens = new int[out.size()];
        for (int i = 0; i < tokens.length; i++) tokens[i] = out.get(i);
        return tokens;
    }

    // Input is NFC-normalized before splitting, so decomposed input tokenizes as the composed form.
    private void encodeOrdinary(String text, List<Integer> out) {
        if (text.isEmpty()) return;
        // Specials are found in the raw text, and only ordinary segments are normalized.
        var matcher = SPLIT.matcher(Normalizer.normalize(text, Normalizer.Form.NFC));
        while (matcher.find()) {
            String piece = matcher.group();
            int[] cached = cache.get(piece);
            if (cached == null) {
                cached = bpe(piece);
                // The cache stops growing at 50,000 entries and never evicts; later pieces are
                // recomputed on each call. It is a plain HashMap written by encode, so concurrent
                // calls on one instance need outside locking.
                if (cache.size() < 50_000) cache.put(piece, cached);
            }
            for (int id : cached) out.add(id);
        }
    }

    private int[] bpe(String piece) {
        byte[] raw = piece.getBytes(StandardCharsets.UTF_8);
        var parts = new ArrayList<String>(raw.length);
        // The mask keeps bytes of 0x80 and up from indexing negative.
        for (byte b : raw) parts.add(String.valueOf(BYTE_TO_CHAR[b & 0xff]));
        while (parts.size() > 1) {
            int best = -1;
            int bestRank = Integer.MAX_VALUE;
            for (int i = 0; i + 1 < parts.size(); i++) {
                Integer rank = ranks.get(parts.get(i) + " " + parts.get(i + 1));
                // Strict < picks the leftmost pair among equal ranks. If "a b" has rank 5 and "b
                // c" rank 2, then b and c merge first.
                if (rank != null && rank < bestRank) { bestRank = rank; best = i; }
            }
            if (best < 0) break;
            parts.set(best, parts.get(best) + parts.get(best + 1));
            parts.remove(best + 1);
        }
        var tokens = new int[parts.size()];
        for (int i = 0; i < tokens.length; i++) {
            Integer id = ids.get(parts.get(i));
            // Merges must only produce pieces that exist in the vocabulary.
            if (id == null) throw new IllegalStateException("BPE produced an unknown piece: " + parts.get(i));
            tokens[i] = id;
        }
        return tokens;
    }

    /** Raw bytes for a token id (special pieces are their literal UTF-8). */
    public byte[] bytes(int token) {
        String piece = vocab[token];
        if (specials.containsKey(piece)) return piece.getBytes(StandardCharsets.UTF_8);
        var out = new ByteArrayOutputStream(piece.length());
        for (int i = 0; i < piece.length(); i++) {
            char c = piece.charAt(i);
            // A char outside the table makes the whole piece fall back to its UTF-8 bytes, and
            // bytes written so far are dropped.
            int b = c < CHAR_TO_BYTE.length ? CHAR_TO_BYTE[c] : -1;
            if (b < 0) return piece.getBytes(StandardCharsets.UTF_8);
            out.write(b);
        }
        return out.toByteArray();
    }

    /**
     * Streamed byte pieces to text that never splits a codepoint across pushes: an incomplete
     * trailing sequence is held back internally until its continuation bytes arrive.
     */
    public static final class Decoder {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        /** Estimates sequence length from each lead byte in the tail; malformed bytes decode as replacement characters. */
        public String push(byte[] bytes) {
            pending.write(bytes, 0, bytes.length);
            byte[] all = pending.toByteArray();
            int end = all.length;
            // The longest incomplete UTF-8 tail is 3 bytes of a 4-byte sequence. A push of F0 9F
            // returns "" and holds both bytes until 98 80 arrive.
            int start = Math.max(0, end - 3);
            for (int i = start; i < end; i++) {
                int b = all[i] & 0xff;
                // Continuation bytes count as length 1, so only a lead byte can hold back the
                // tail.
                int length = b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : b >= 0xC0 ? 2 : 1;
                if (length > 1 && i + length > all.length) { end = i; break; }
            }
            pending.reset();
            pending.write(all, end, all.length - end);
            try {
                return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                        .onUnmappableCharacter(CodingErrorAction.REPLACE).decode(ByteBuffer.wrap(all, 0, end))
                        .toString();
            } catch (CharacterCodingException e) {
                // With both actions set to REPLACE the decoder reports no coding errors; this only
                // satisfies the checked exception.
                throw new IllegalStateException(e);
            }
        }
    }
}
