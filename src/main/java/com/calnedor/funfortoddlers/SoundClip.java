/*
 * Plays one WAV raw resource through a static-mode AudioTrack. The constructor parses the header,
 * writes all sample bytes into the track once and can set it to loop. After that, start, pause,
 * resume, setRate and setVolume control that single track until release frees it. The playing
 * flag, set by start and cleared by release, gates pause, resume and the stop in release.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.InputStream;

public class SoundClip 
{
	private AudioTrack audioTrack;
	private int sampleRate;
	private int channelCount;
	private int bytesPerSample;
	private final Context context;
	private final int resourceId;
	public float rate;
	private boolean playing;
	
	/**
	 * Defaults to full volume and endless looping.
	 */
	public SoundClip(Context context, int resourceId)
	{
		this(context, resourceId, 1, true);
	}
	
	public SoundClip(Context context,  int resourceId, float volume, boolean loop)
	{
		this.context = context;
		this.resourceId = resourceId;
		loadSound(loop);
		this.rate = 1;
		playing = false;
		// Runs after loadSound because it needs audioTrack to exist.
		setVolume(volume);
	}
	
	private void loadSound(boolean loop) 
	{

		// Fixed at 2 to match ENCODING_PCM_16BIT below; the loop end is computed from it.
		bytesPerSample = 2;

		InputStream wavStream = context.getResources().openRawResource(resourceId);
		byte[] data = new byte[0];

		WavHeader wavHeader = null;
		try {
			wavHeader = WavHeader.parse(wavStream);
			data = readData(wavHeader, wavStream);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				wavStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		channelCount = wavHeader.mono ? 1 : 2;
		sampleRate =  wavHeader.sampleRate;
		audioTrack = new AudioTrack(
				AudioManager.STREAM_MUSIC,
				sampleRate, 
				wavHeader.channelConfig(), 
				AudioFormat.ENCODING_PCM_16BIT, 
				data.length,
				AudioTrack.MODE_STATIC);

		audioTrack.write(data, 0, data.length);
		// Loop points count frames, not bytes: 88200 bytes of stereo 16-bit data gives 88200 / (2
		// * 2) = 22050 frames.
		if(loop)
		{
			// -1 loops forever
			audioTrack.setLoopPoints(0, (data.length) / (channelCount *  bytesPerSample), -1);
		}
	}

	
	public static byte[] readData(WavHeader header, InputStream stream) throws IOException 
	{
		int dataSize = header.dataSize;
		byte[] data = new byte[dataSize];
		stream.read(data, 0, dataSize);
		return data;
	}
	
	public synchronized void pause() 
	{
		// Does nothing before start; pause leaves playing true, so a later resume plays again.
		if( playing )
		{
			audioTrack.pause();    
		}
	}
	
	public synchronized void resume()
	{
		if( playing )
		{
			audioTrack.play();    
		}
	}

	
	/**
	 * After this the track is released and this clip cannot be played again.
	 */
	public synchronized void release() 
	{
		if( playing )
		{
			audioTrack.stop();    
		}
	   
	    audioTrack.release();
	    playing = false;
	}

	public synchronized void setSpeed(float speed) { setRate(speed); }
	
	public synchronized void setRate(float r) 
	{
		rate = r;
        // The rate is given in Hz, so a 22050 Hz clip at r = 1.5 plays at 33075 Hz.
        audioTrack.setPlaybackRate((int)(sampleRate * r));
    }
	
	public void setVolume(float v)
	{
		// Clamps to 0..1 before applying, so 1.4 becomes 1 and -0.2 becomes 0.
		if( v > 1 )
		{
			v = 1;
		}
		else if( v < 0)
		{
			v = 0;
		}
		ScreenUtils.setTrackVolume(audioTrack, v);
	}
		
	public synchronized void start()
	{
		audioTrack.play();    
		playing = true;
	}

}
