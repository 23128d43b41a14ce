package com.calnedor.funfortoddlers;

import android.media.AudioFormat;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Header of a 16-bit PCM WAV stream. parse reads up to and including the data chunk header, so
 * the stream is left at the first sample byte.
 */
class WavHeader 
{
	boolean mono;
	int sampleRate;
	int dataSize;

	static WavHeader parse(InputStream stream) throws IOException
	{
		DataInputStream in = new DataInputStream(stream);
		ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		in.readFully(buffer.array(), 0, 12);
		// "RIFF" <size> "WAVE"
		if (buffer.getInt(0) != 0x46464952 || buffer.getInt(8) != 0x45564157)
		{
			throw new IOException("not a WAV stream");
		}
		WavHeader header = new WavHeader();
		while (true)
		{
			in.readFully(buffer.array(), 0, 8);
			int chunkId = buffer.getInt(0);
			int chunkSize = buffer.getInt(4);
			// "data": the samples follow
			if (chunkId == 0x61746164)
			{
				header.dataSize = chunkSize;
				return header;
			}
			// "fmt ": format tag, channels, sample rate, byte rate, block align, bits per sample
			if (chunkId == 0x20746d66)
			{
				in.readFully(buffer.array(), 0, 16);
				header.mono = buffer.getShort(2) == 1;
				header.sampleRate = buffer.getInt(4);
				chunkSize -= 16;
			}
			// Other chunks (LIST, fact, ...) and the rest of fmt are skipped; chunks are padded to
			// an even size.
			int skip = chunkSize + (chunkSize & 1);
			while (skip > 0)
			{
				int skipped = in.skipBytes(skip);
				if (skipped <= 0)
				{
					throw new IOException("truncated WAV stream");
				}
				skip -= skipped;
			}
		}
	}

	int channelConfig()
	{
		return mono ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
	}
}
