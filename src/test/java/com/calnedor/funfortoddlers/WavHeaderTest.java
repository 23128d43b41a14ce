/*
 * Checks WavHeader.parse against small RIFF/WAVE byte arrays built in memory. Good mono and stereo
 * headers must yield the channel config, sample rate and data size, and must leave the stream at
 * the first sample. Wrong tags and truncated input must throw IOException.
 */
package com.calnedor.funfortoddlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.media.AudioFormat;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class WavHeaderTest {
    private static final int FIRST_SAMPLE = 0x5A;

    /** RIFF/WAVE with a fmt chunk of fmtSize bytes, optionally an odd-sized LIST chunk, then 4 data bytes. */
    private static byte[] wav(String riff, String wave, int channels, int rate, int fmtSize, boolean list) {
        // Little-endian because RIFF stores its sizes and fmt fields that way; 100 bytes holds the
        // largest case built here, which is 64 bytes.
        ByteBuffer b = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
        b.put(riff.getBytes(StandardCharsets.US_ASCII)).putInt(0).put(wave.getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(fmtSize);
        // PCM format 1 with 16-bit samples, so stereo at 44100 gives a byte rate of 176400 and a
        // block align of 4.
        b.putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16);
        b.put(new byte[fmtSize - 16]);
        if (list) {
            // Declares 5 bytes but writes 6, since RIFF pads odd-sized chunks to an even length;
            // the parser has to skip the pad byte to find the data chunk.
            b.put("LIST".getBytes(StandardCharsets.US_ASCII)).putInt(5).put(new byte[6]);
        }
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(4).put(new byte[]{FIRST_SAMPLE, 1, 2, 3});
        return Arrays.copyOf(b.array(), b.position());
    }

    private static void assertGood(byte[] bytes, int channelConfig, int rate) throws IOException {
        InputStream in = new ByteArrayInputStream(bytes);
        WavHeader header = WavHeader.parse(in);
        assertEquals(channelConfig, header.channelConfig());
        assertEquals(rate, header.sampleRate);
        assertEquals(4, header.dataSize);
        // The next byte must be the first sample, so parse consumed exactly the header and nothing
        // more.
        assertEquals(FIRST_SAMPLE, in.read());
    }

    @Test
    public void readsMonoAndStereoHeadersUpToTheFirstSample() throws IOException {
        assertGood(wav("RIFF", "WAVE", 1, 22050, 16, false), AudioFormat.CHANNEL_OUT_MONO, 22050);
        assertGood(wav("RIFF", "WAVE", 2, 44100, 18, true), AudioFormat.CHANNEL_OUT_STEREO, 44100);
    }

    @Test
    public void brokenHeadersThrow() {
        // This array is 62 bytes: 12 of RIFF header, 24 of fmt chunk, 14 of LIST chunk (body at 44
        // to 50), then 12 of data chunk.
        byte[] good = wav("RIFF", "WAVE", 1, 22050, 16, true);
        assertThrows(IOException.class, () -> WavHeader.parse(new ByteArrayInputStream(wav("RIFX", "WAVE", 1, 22050, 16, false))));
        assertThrows(IOException.class, () -> WavHeader.parse(new ByteArrayInputStream(wav("RIFF", "AVI ", 1, 22050, 16, false))));
        assertThrows(IOException.class, () -> WavHeader.parse(new ByteArrayInputStream(Arrays.copyOf(good, 8))));
        // ends inside the LIST chunk, then right after it
        assertThrows(IOException.class, () -> WavHeader.parse(new ByteArrayInputStream(Arrays.copyOf(good, 46))));
        assertThrows(IOException.class, () -> WavHeader.parse(new ByteArrayInputStream(Arrays.copyOf(good, 50))));
    }
}
