/*
 * Tests SoundPort's rewriting of bank and request byte blobs and its conversion of RIFF/WAVE
 * streams into 4-bit ADPCM frames. Inputs are built in little-endian ByteBuffers. riff wraps a fmt
 * body and data with a fixed tIME chunk. decodeChannel turns the encoder's frames back into
 * samples with SoundPort.decode and COEF, and the result is compared with SoundPort.resample
 * within a tolerance.
 */
package io.github.ixlavan.ge3port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SoundPortTest {
    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void bankRewritesOnlyTagsAfterAZeroByte() {
        // Tags sit at 4, 9 and 14, after 'R', the zero byte at 8 and a 5; only the one at 9 should
        // become WAVE_NX.
        ByteBuffer b = le(20).put("SBKR".getBytes()).putInt(4, SoundPort.WAVE_PC).putInt(9, SoundPort.WAVE_PC)
                .put(13, (byte) 5).putInt(14, SoundPort.WAVE_PC);
        byte[] in = b.array(), before = in.clone();
        ByteBuffer out = ByteBuffer.wrap(SoundPort.bank(in)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(SoundPort.WAVE_PC, out.getInt(4));  // after the magic's 'R'
        assertEquals(SoundPort.WAVE_NX, out.getInt(9));
        assertEquals(SoundPort.WAVE_PC, out.getInt(14)); // after a 5
        // bank returns a new array and leaves its input as built.
        assertArrayEquals(before, in);
        // With no tag, or under an SRQR magic, bank yields null.
        assertNull(SoundPort.bank(le(20).put("SBKR".getBytes()).array()));
        assertNull(SoundPort.bank(le(20).put("SRQR".getBytes()).putInt(9, SoundPort.WAVE_PC).array()));
    }

    @Test
    public void requestZeroesTheWordAt28() {
        byte[] in = le(32).put("SRQR".getBytes()).putInt(28, 7).array();
        byte[] out = SoundPort.request(in);
        // Zero reads the same in either byte order, so the default big-endian wrap suffices.
        assertEquals(0, ByteBuffer.wrap(out).getInt(28));
        assertEquals(7, in[28]);
        // A word already zero is rejected, as is a 31-byte copy that cannot hold bytes 28 to 31.
        assertNull(SoundPort.request(out));
        assertNull(SoundPort.request(Arrays.copyOf(in, 31)));
    }

    /** A RIFF/WAVE stream: fmt body, a tIME chunk of 1..8, then data. */
    private static byte[] riff(byte[] fmt, byte[] data) {
        // 12 for the header, 8 plus fmt, 16 for tIME with its 8-byte body, 8 plus data; the RIFF
        // size stays 0.
        ByteBuffer b = le(12 + 8 + fmt.length + 16 + 8 + data.length);
        b.putInt(0x46464952).putInt(0).putInt(0x45564157).putInt(0x20746D66).putInt(fmt.length).put(fmt)
                .putInt(0x454D4974).putInt(8).put(new byte[] {1, 2, 3, 4, 5, 6, 7, 8})
                .putInt(0x61746164).putInt(data.length).put(data);
        return b.array();
    }

    /** Decodes one channel of encode()'s frames back to samples. */
    private static short[] decodeChannel(byte[] out, int base, int frames) {
        short[] r = new short[frames];
        int h1 = 0, h2 = 0;
        for (int i = 0; i < frames; i++) {
            // Each 8-byte frame holds 14 samples: a header byte (coefficient index high, scale
            // low), then seven nibble bytes, high nibble first; sample 15 is frame 1, byte at+1,
            // low nibble.
            int at = base + i / 14 * 8, k = i % 14;
            int nibble = (out[at + 1 + k / 2] >> ((k & 1) == 0 ? 4 : 0)) & 0xF;
            short[] c = SoundPort.COEF[(out[at] >> 4) & 0xF];
            // Nibbles 8 to 15 sign-extend to -8 to -1; prediction uses the two previous samples.
            int s = SoundPort.decode(nibble >= 8 ? nibble - 16 : nibble, out[at] & 0xF, c[0] * h1 + c[1] * h2);
            r[i] = (short) s;
            h2 = h1;
            h1 = s;
        }
        return r;
    }

    @Test
    public void pcmWaveIsResampledAndEncoded() {
        int frames = 300;
        ByteBuffer pcm = le(frames * 4);
        short[][] ch = new short[2][frames];
        for (int i = 0; i < frames; i++) {
            ch[0][i] = (short) (8000 * Math.sin(i / 10.0));
            ch[1][i] = (short) (i * 50 - 7000);
            pcm.putShort(ch[0][i]).putShort(ch[1][i]);
        }
        // PCM, 2 channels, 24000 Hz, 96000 bytes/s, 4-byte frames of 16 bits.
        byte[] fmt = le(16).putShort((short) 1).putShort((short) 2).putInt(24000).putInt(96000)
                .putShort((short) 4).putShort((short) 16).array();
        byte[] out = SoundPort.wave(riff(fmt, pcm.array()));
        ByteBuffer o = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2, out[4]);
        assertEquals(SoundPort.RATE, o.getInt(24));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, Arrays.copyOfRange(out, 16, 24));
        // Each channel has a 96-byte header after 28 file bytes; its count at 72 is 600, twice the
        // 300 input frames.
        assertEquals(600, o.getInt(28 + 72));
        assertEquals(600, o.getInt(28 + 96 + 72));
        // 600 samples fill 43 frames, 344 bytes, rounded to 512, so channel 1 data starts at 28 +
        // 192 + 512.
        int stride = (8 * ((600 + 13) / 14) + 0xFF) & ~0xFF;
        for (int c = 0; c < 2; c++) {
            short[] want = SoundPort.resample(ch[c], 600, 0.5);
            short[] got = decodeChannel(out, 28 + 96 * 2 + stride * c, 600);
            for (int i = 0; i < 600; i++) assertTrue(i + ": " + got[i] + " vs " + want[i], Math.abs(got[i] - want[i]) < 400);
        }
    }

    @Test
    public void msAdpcmIsDecoded() {
        short[][] coef = {{256, 0}, {512, -256}, {0, 0}, {192, 64}, {240, 0}, {460, -208}, {392, -232}};
        // MS ADPCM mono, 9-byte blocks, 6 samples per block, 7 coefficient pairs, 50 bytes in all.
        ByteBuffer fmt = le(50).putShort((short) 2).putShort((short) 1).putInt(24000).putInt(12000)
                .putShort((short) 9).putShort((short) 4).putShort((short) 32).putShort((short) 6).putShort((short) 7);
        for (short[] c : coef) fmt.putShort(c[0]).putShort(c[1]);
        byte[] block = {0, 16, 0, 100, 0, 50, 0, 0x10, (byte) 0xF0};
        // Block: predictor 0, delta 16, samples 100 and 50, then nibbles 1, 0, 15, 0; pair (256,
        // 0) predicts 100, nibble 1 adds 16 for 116, and 15 as -1 subtracts 16 for 100.
        short[] want = {50, 100, 116, 116, 100, 100};
        int[][] table = new int[7][];
        for (int i = 0; i < 7; i++) table[i] = new int[] {coef[i][0], coef[i][1]};
        assertArrayEquals(want, SoundPort.msadpcm(block, 0, 9, 1, 9, 6, table)[0]);
        byte[] out = SoundPort.wave(riff(fmt.array(), block));
        // Six decoded samples become 12, so only even outputs are compared.
        assertEquals(12, ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).getInt(28 + 72));
        short[] got = decodeChannel(out, 28 + 96, 12);
        for (int i = 0; i < 6; i++) assertTrue(Math.abs(got[2 * i] - want[i]) <= 8);
    }

    @Test
    public void decodeRoundsAndClamps() {
        // The prediction carries 11 fractional bits: 1024 rounds to 1, 1023 to 0, while 3 shifted
        // by scale 2 gives 12.
        assertEquals(12, SoundPort.decode(3, 2, 0));
        assertEquals(-1, SoundPort.decode(-1, 0, 0));
        assertEquals(1, SoundPort.decode(0, 0, 1024));
        assertEquals(0, SoundPort.decode(0, 0, 1023));
        // Results beyond 16 bits clamp to 32767 and -32768.
        assertEquals(32767, SoundPort.decode(7, 11, 32767 * 2048));
        assertEquals(-32768, SoundPort.decode(-8, 11, -32768 * 2048));
    }
}
