/*
 * Converts three kinds of game sound stream. Each entry point returns a new array or null when
 * nothing applies, and never writes to its input. bank and request patch fixed words in a clone.
 * wave walks the RIFF chunks, decodes 16-bit PCM or MS-ADPCM (through msadpcm) into per-channel
 * short arrays, resamples them to RATE with resample when the rates differ, and hands them to
 * encode. encode lays out the headers and calls frames for each channel; frames picks coefficients
 * and shifts. decode is the shared rebuild step that lets frames follow what a decoder would
 * reconstruct, and COEF feeds both the headers and the search.
 */
package io.github.ixlavan.ge3port;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Rewrites the game's sound data:
 * <ul>
 *   <li>in SBKR banks, every {@value #WAVE_PC} tag becomes {@value #WAVE_NX};</li>
 *   <li>in SRQR requests, the word at offset 28 is zeroed;</li>
 *   <li>RIFF/WAVE streams (16-bit PCM or MS-ADPCM) are resampled to
 *       {@value #RATE} Hz and re-encoded as 4-bit ADPCM frames.</li>
 * </ul>
 */
final class SoundPort {
    static final int BANK = 0x15D782FB;
    /**
     * Little-endian 32-bit tags that bank matches and writes.
     */
    static final int WAVE_PC = 0x724DF879;
    static final int WAVE_NX = 0x79C47B59;
    static final int REQUEST = 0x1BCC4966;

    /**
     * Target rate for resampling, and the rate written into every encoded header.
     */
    static final int RATE = 48000;

    private SoundPort() {
    }

    /**
     * The patched bank, or null when the stream isn't an SBKR or carries no
     * {@value #WAVE_PC} tag.
     */
    static byte[] bank(byte[] body) {
        if (body.length < 8 || body[0] != 'S' || body[1] != 'B'
                || body[2] != 'K' || body[3] != 'R') {
            return null;
        }
        // The clone is made lazily on the first match, so a stream with no tag costs no copy and
        // yields null.
        byte[] out = null;
        // Starting at 4 skips the magic. The bound keeps the four-byte read in range.
        for (int i = 4; i + 4 <= body.length; i++) {
            // Check the low byte before the four-byte read.
            if ((body[i] & 0xFF) != (WAVE_PC & 0xFF)) {
                continue;
            }
            // Matches are read from the untouched body and need a zero byte just before the tag.
            if (le32(body, i) == WAVE_PC && body[i - 1] == 0) {
                if (out == null) {
                    out = body.clone();
                }
                ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(i, WAVE_NX);
                // Together with the loop's i++, this resumes right after the rewritten tag, so
                // tags never overlap.
                i += 3;
            }
        }
        return out;
    }

    /**
     * The request with its word at offset 28 zeroed, or null when the stream
     * isn't an SRQR or that word is already zero.
     */
    static byte[] request(byte[] body) {
        // 32 bytes are needed for the word at 28..31.
        if (body.length < 32 || body[0] != 'S' || body[1] != 'R'
                || body[2] != 'Q' || body[3] != 'R') {
            return null;
        }
        // An already-zero word returns null, meaning there is nothing to change.
        if (le32(body, 28) == 0) {
            return null;
        }
        byte[] out = body.clone();
        out[28] = 0;
        out[29] = 0;
        out[30] = 0;
        out[31] = 0;
        return out;
    }

    /**
     * A RIFF/WAVE stream (16-bit PCM or MS-ADPCM) re-encoded by
     * {@link #encode}, carrying over the first 8 bytes of its "tIME" chunk, or
     * null when the stream isn't one that can be converted.
     */
    static byte[] wave(byte[] body) {
        if (body.length < 12 || le32(body, 0) != 0x46464952
                || le32(body, 8) != 0x45564157) {
            return null;
        }
        // -1 marks a chunk that was not found.
        int fmt = -1, fmtLen = 0, data = -1, dataLen = 0;
        byte[] stamp = new byte[8];
        for (int pos = 12; pos + 8 <= body.length;) {
            int id = le32(body, pos);
            int len = le32(body, pos + 4);
            // A length that is negative as signed, or that runs past the end, is cut to what
            // remains. For example, pos 100 claiming 4000 in a 1000-byte body gives len 892.
            if (len < 0 || pos + 8 + (long) len > body.length) {
                len = body.length - pos - 8;
            }
            // A repeated chunk overwrites the earlier offset, so the last one wins. A tIME chunk
            // shorter than 8 bytes is ignored.
            if (id == 0x20746D66) {
                fmt = pos + 8;
                fmtLen = len;
            } else if (id == 0x61746164) {
                data = pos + 8;
                dataLen = len;
            } else if (id == 0x454D4974 && len >= 8) {
                System.arraycopy(body, pos + 8, stamp, 0, 8);
            }
            // Odd-length chunks carry one pad byte: len 13 advances 8+13+1 = 22.
            pos += 8 + len + (len & 1);
        }
        if (fmt < 0 || data < 0 || fmtLen < 16) {
            return null;
        }
        // The slice makes the offsets below relative to the fmt body, and absolute gets past
        // fmtLen throw instead of reading the next chunk.
        ByteBuffer info = ByteBuffer.wrap(body, fmt, fmtLen).slice()
                .order(ByteOrder.LITTLE_ENDIAN);
        int tag = info.getShort(0) & 0xFFFF;
        int channels = info.getShort(2) & 0xFFFF;
        int rate = info.getInt(4);
        int block = info.getShort(12) & 0xFFFF;
        int bits = info.getShort(14) & 0xFFFF;
        if (channels < 1 || channels > 8 || rate <= 0) {
            return null;
        }
        short[][] pcm;
        if (tag == 2 && fmtLen >= 22) {
            int perBlock = info.getShort(18) & 0xFFFF;
            int count = info.getShort(20) & 0xFFFF;
            // Each coefficient pair takes 4 bytes from offset 22, so count 7 needs fmtLen ≥ 50.
            // Each block must hold a 7-byte header per channel.
            if (count < 1 || fmtLen < 22 + 4 * count || block < 7 * channels) {
                return null;
            }
            int[][] coef = new int[count][2];
            for (int i = 0; i < count; i++) {
                // getShort is signed, so negative coefficients keep their sign.
                coef[i][0] = info.getShort(22 + 4 * i);
                coef[i][1] = info.getShort(24 + 4 * i);
            }
            pcm = msadpcm(body, data, dataLen, channels, block, perBlock, coef);
        } else if (tag == 1 && bits == 16) {
            // Trailing bytes short of a whole frame are dropped: 1001 stereo bytes give 250
            // frames.
            int frames = dataLen / (2 * channels);
            pcm = new short[channels][frames];
            for (int f = 0; f < frames; f++) {
                for (int ch = 0; ch < channels; ch++) {
                    // The high byte is sign-extended and the cast keeps the 16-bit
                    // two's-complement value.
                    pcm[ch][f] = (short) ((body[data + (f * channels + ch) * 2] & 0xFF)
                            | (body[data + (f * channels + ch) * 2 + 1] << 8));
                }
            }
        } else {
            return null;
        }
        int frames = pcm[0].length;
        if (rate != RATE && frames > 0) {
            // Example: 22050 frames at 22050 Hz become round(22050·48000/22050) = 48000 frames,
            // stepping 0.459375 input samples per output sample.
            int n = (int) Math.round(frames * (double) RATE / rate);
            for (int ch = 0; ch < channels; ch++) {
                pcm[ch] = resample(pcm[ch], n, rate / (double) RATE);
            }
            frames = n;
        }
        return encode(pcm, frames, stamp);
    }

    /**
     * Decodes MS-ADPCM to per-channel arrays: each block's per-channel header
     * carries the predictor index, the delta and two seed samples (which are
     * output directly, seed 2 first), followed by nibble pairs, high nibble
     * first. Decoding stops at a block shorter than its header.
     */
    static short[][] msadpcm(byte[] body, int data, int dataLen, int channels, int block,
                             int perBlock, int[][] coef) {
        // A partial trailing block gives 2 seed samples plus two per byte per channel. Example,
        // mono: block 256, perBlock 500, dataLen 600 gives blocks 2, tail 88, alloc 1000 + 2 +
        // (88−7)·2 = 1164.
        int blocks = dataLen / block;
        int tail = dataLen % block;
        int alloc = blocks * perBlock
                + (tail >= 7 * channels ? 2 + (tail - 7 * channels) * 2 / channels : 0);
        short[][] pcm = new short[channels][alloc];
        int[] type = new int[channels];
        int[] delta = new int[channels];
        int[] old = new int[channels];
        int[] older = new int[channels];
        int at = 0;
        // b runs to blocks inclusive to decode the tail. When the tail is 0 that pass breaks at
        // the header check.
        for (int b = 0; b <= blocks && at < alloc; b++) {
            int base = data + b * block;
            int limit = Math.min(data + dataLen, base + block);
            if (limit - base < 7 * channels) {
                break;
            }
            for (int ch = 0; ch < channels; ch++) {
                // Predictor indices past the table use its last pair.
                type[ch] = Math.min(coef.length - 1, body[base + ch] & 0xFF);
            }
            int p = base + channels;
            for (int ch = 0; ch < channels; ch++) {
                // Delta and both seeds are signed 16-bit little-endian.
                delta[ch] = (short) ((body[p] & 0xFF) | (body[p + 1] << 8));
                p += 2;
            }
            for (int ch = 0; ch < channels; ch++) {
                old[ch] = (short) ((body[p] & 0xFF) | (body[p + 1] << 8));
                p += 2;
            }
            for (int ch = 0; ch < channels; ch++) {
                older[ch] = (short) ((body[p] & 0xFF) | (body[p + 1] << 8));
                p += 2;
            }
            for (int ch = 0; ch < channels; ch++) {
                pcm[ch][at] = (short) older[ch];
            }
            if (at + 1 < alloc) {
                for (int ch = 0; ch < channels; ch++) {
                    pcm[ch][at + 1] = (short) old[ch];
                }
            }
            at += 2;
            int ch = 0;
            while (p < limit && at < alloc) {
                for (int half = 0; half < 2 && at < alloc; half++) {
                    // High nibble first; the low nibble is used as-is and masked below.
                    int nibble = ((half == 0 ? body[p] >> 4 : body[p]) & 0x0F);
                    // Sign-extends the 4-bit code: 0xF becomes −1 and 8 becomes −8.
                    int magnitude = nibble >= 8 ? nibble - 16 : nibble;
                    // The >> 8 scales the coefficients as fixed point with 256 = 1.0.
                    int prediction = (old[ch] * coef[type[ch]][0]
                            + older[ch] * coef[type[ch]][1]) >> 8;
                    int sample = Math.max(-32768, Math.min(32767,
                            prediction + magnitude * delta[ch]));
                    older[ch] = old[ch];
                    old[ch] = sample;
                    // ADAPT is indexed by the unsigned nibble, and the step never drops below 16.
                    delta[ch] = Math.max(16, ADAPT[nibble] * delta[ch] >> 8);
                    pcm[ch][at] = (short) sample;
                    // Nibbles interleave channels, and the frame index advances once every channel
                    // has a sample; in stereo each byte holds left high, right low.
                    if (++ch == channels) {
                        ch = 0;
                        at++;
                    }
                }
                p++;
            }
        }
        return pcm;
    }

    /**
     * Cubic (Catmull-Rom) interpolation to {@code out} samples, stepping
     * {@code ratio} input samples per output sample; taps past the ends repeat
     * the first or last sample, and results are clamped to 16 bits.
     */
    static short[] resample(short[] in, int out, double ratio) {
        short[] r = new short[out];
        for (int i = 0; i < out; i++) {
            // Example: with ratio 0.5, i = 3 gives src 1.5, so p = 1 and frac 0.5, and the taps
            // are in[0..3].
            double src = i * ratio;
            int p = (int) src;
            double frac = src - p;
            // Only this tap can go below zero (p − 1 = −1 at i = 0); the others only need the
            // upper clamp.
            double p0 = in[Math.max(0, Math.min(in.length - 1, p - 1))];
            double p1 = in[Math.min(in.length - 1, p)];
            double p2 = in[Math.min(in.length - 1, p + 1)];
            double p3 = in[Math.min(in.length - 1, p + 2)];
            // At frac 0 the polynomial returns p1 exactly, so aligned positions copy the input.
            double v = ((((p3 - p0) * 0.5 + (p1 - p2) * 1.5) * frac
                    + (p0 - 2.5 * p1 + 2.0 * p2 - p3 * 0.5)) * frac
                    + (p2 - p0) * 0.5) * frac + p1;
            r[i] = (short) Math.max(-32768, Math.min(32767, Math.round(v)));
        }
        return r;
    }

    /**
     * Packs per-channel samples into 4-bit ADPCM: a 28-byte header, a 96-byte
     * header per channel (coefficients, sample count, rate, last sample index),
     * then each channel's 8-byte frames of 14 samples, padded to 256 bytes.
     */
    static byte[] encode(short[][] pcm, int frames, byte[] stamp) {
        int channels = pcm.length;
        // Example: 100 frames give 8 blocks with tail 2, dataLen 1 + 7·8 + 1 = 58 (a header byte
        // plus one packed byte for the last frame) and stride 256. 98 frames give 7 blocks and
        // dataLen 56.
        int blocks = (frames + 13) / 14;
        int tail = frames % 14;
        int dataLen = tail == 0 ? blocks * 8 : (tail + 1) / 2 + (blocks - 1) * 8 + 1;
        int stride = ((8 * blocks + 0xFF) & ~0xFF);
        // A 28-byte common header is followed by one 96-byte header per channel. Each channel's
        // data then starts stride bytes after the previous one.
        int dataOff = 28 + 96 * channels;
        byte[] out = new byte[dataOff + stride * channels];
        ByteBuffer buf = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(0, 2);
        out[4] = (byte) channels;
        out[7] = 1;
        // Duration in seconds as a float at 12, the 8 carried-over bytes at 16..23, and the rate
        // at 24.
        buf.putInt(8, dataLen).putFloat(12, frames / (float) RATE);
        System.arraycopy(stamp, 0, out, 16, 8);
        buf.putInt(24, RATE);
        for (int ch = 0; ch < channels; ch++) {
            // Offsets here are relative to 96·ch, so this channel's header starts at 28 + 96·ch.
            // The coefficients fill its first 32 bytes, the frame count sits at +72, the rate at
            // +76 and the last index at +88.
            int header = 96 * ch;
            for (int i = 0; i < 8; i++) {
                buf.putShort(header + 28 + 4 * i, COEF[i][0])
                        .putShort(header + 30 + 4 * i, COEF[i][1]);
            }
            buf.putInt(header + 100, frames).putInt(header + 104, RATE)
                    .putInt(header + 116, Math.max(0, frames - 1));
            frames(pcm[ch], frames, out, dataOff + stride * ch);
        }
        return out;
    }

    /**
     * Encodes one channel, 14 samples per 8-byte frame: for each frame every
     * coefficient pair and three shifts are tried, and the one with the least
     * squared error is kept.
     */
    private static void frames(short[] pcm, int frames, byte[] out, int base) {
        int[] cand = new int[14];
        int[] codes = new int[14];
        // The history holds decoded samples, not originals, so each frame is predicted from what a
        // decoder will have reconstructed.
        int h1 = 0, h2 = 0;
        int block = 0;
        for (int base14 = 0; base14 < frames; base14 += 14) {
            int n = Math.min(14, frames - base14);
            int bestShift = 0, bestCoef = 0, bestH1 = 0, bestH2 = 0;
            long bestErr = Long.MAX_VALUE;
            for (int f = 0; f < 8; f++) {
                int a1 = COEF[f][0], a2 = COEF[f][1];
                // Largest prediction residual, predicting from the original samples.
                int s1 = h1, s2 = h2;
                int peak = 0;
                for (int i = 0; i < n; i++) {
                    // Subtraction binds before >>, so the residual is shifted down to sample units
                    // before abs.
                    peak = Math.max(peak, Math.abs(pcm[base14 + i] * 2048 - (a1 * s1 + a2 * s2) >> 11));
                    s2 = s1;
                    s1 = pcm[base14 + i];
                }
                int need = 0;
                // The smallest shift whose ±7 range covers the peak: a peak of 100 gives 7, 14,
                // 28, 56, 112, so need = 4 and shifts 3..5 are tried.
                while (need < 11 && (7 << need) < peak) {
                    need++;
                }
                // Try the shifts around the smallest one that covers the peak.
                for (int shift = Math.max(0, need - 1); shift <= Math.min(11, need + 1); shift++) {
                    long err = 0;
                    int pH1 = h1, pH2 = h2;
                    // A candidate stops once its error reaches the best so far. Since only a
                    // strictly smaller total wins, the first of equal candidates is kept.
                    for (int i = 0; i < n && err < bestErr; i++) {
                        int pred = a1 * pH1 + a2 * pH2;
                        long step = 2048L << shift;
                        int target = pcm[base14 + i];
                        int code = Math.max(-8, Math.min(7,
                                (int) Math.floorDiv(target * 2048L - pred - 1024L + (step >> 1), step)));
                        int sample = decode(code, shift, pred);
                        // The neighbouring code may land closer after rounding and clamping.
                        int other = code + (sample < target ? 1 : -1);
                        if (other >= -8 && other <= 7) {
                            int alt = decode(other, shift, pred);
                            if (Math.abs(alt - target) < Math.abs(sample - target)) {
                                sample = alt;
                                code = other;
                            }
                        }
                        cand[i] = code;
                        long d = sample - target;
                        err += d * d;
                        pH2 = pH1;
                        pH1 = sample;
                    }
                    if (err < bestErr) {
                        System.arraycopy(cand, 0, codes, 0, n);
                        bestShift = shift;
                        bestCoef = f;
                        bestErr = err;
                        bestH1 = pH1;
                        bestH2 = pH2;
                    }
                }
            }
            int at = base + block * 8;
            // High nibble is the coefficient index, low nibble the shift (at most 11).
            out[at] = (byte) ((bestCoef << 4) | bestShift);
            for (int i = 0; i < 14; i++) {
                // Even positions fill the high nibble and clear the low one; odd positions OR in
                // the low nibble. Slots past n are padded with 0.
                int v = i < n ? codes[i] & 0xF : 0;
                if ((i & 1) == 0) {
                    out[at + 1 + i / 2] = (byte) (v << 4);
                } else {
                    out[at + 1 + i / 2] |= v;
                }
            }
            // The winner's last two decoded samples seed the next frame.
            h1 = bestH1;
            h2 = bestH2;
            block++;
        }
    }

    /**
     * One decoded sample: the code scaled by the shift plus the prediction
     * (both in 1/2048 units), rounded with an arithmetic shift and clamped.
     */
    static int decode(int code, int shift, int pred) {
        int ds = code << shift;
        // + binds before >>, so the sum is floored by 2048. Example: code 3, shift 2, pred 0 gives
        // (24576 + 1024) >> 11 = 12, and code −1, shift 0 gives −1024 >> 11 = −1.
        return Math.max(-32768, Math.min(32767, (ds << 11) + 1024 + pred >> 11));
    }

    private static final int[] ADAPT = {   // MS-ADPCM's own adaptation table
            230, 230, 230, 230, 307, 409, 512, 614,
            768, 614, 512, 409, 307, 230, 230, 230};
    // Predictor coefficient pairs (fixed point, 2048 = 1.0), written to each
    // channel header and tried for every frame.
    static final short[][] COEF = {{2048, 0}, {4096, -2048}, {0, 0}, {1536, 512},
            {1920, 0}, {3680, -1664}, {3136, -1856}, {3584, -1536}};

    private static int le32(byte[] b, int i) {
        // The top byte needs no mask because shifting by 24 pushes its sign bits out.
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16
                | b[i + 3] << 24;
    }
}
