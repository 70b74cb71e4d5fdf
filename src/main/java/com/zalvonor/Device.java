/*
 * Java-side handle for one audio output device, passed by reference to static native methods that
 * close it and attach a PlayBuffer. Its descriptive fields are reset by the constructor and read
 * through getters. getAudioFormat builds a signed little-endian PCM format from the channel,
 * sample-rate and bit-depth fields. createPlayBuffer builds the PlayBuffer wrapper first, hands
 * both objects to the native call, and keeps the buffer only when that call returns 0.
 */
package com.zalvonor;

import javax.sound.sampled.AudioFormat;

public class Device {

	/**
	 * Handle value held for native code; the Java code here only ever sets it to 0, and
	 * getNativeDeviceExist counts only values above zero as an existing device.
	 */
	private long					nativePointer;
	private String					GUID;
	private String					m_Name;
	private String					m_Description;
	private int						m_Channels;

	private int						m_SampleRate;
	private int						m_BitsPerSample;

	private AudioFormat				m_AudioFormat;
	private PlayBuffer				m_PlayBuffer;


	public Device() {
		this.initMembers();
	}


	private void initMembers() {

		this.nativePointer	 = 0;
		this.GUID			 = "";
		this.m_Description	 = "";
		this.m_Channels	 	 = 0;

		this.m_PlayBuffer	 = null;
		this.m_AudioFormat	 = null;
	}

	
	public void close() {

		Device.closeDevice(this);
	}

	static public native	int				closeDevice ( Device		o_Device );


	public long getNativePointer() {

		return this.nativePointer;
	}


	public String getGUID() {

		return this.GUID;
	}


	public String getName() {

		return this.m_Name;
	}


	public String getDescription() {

		return this.m_Description;
	}


	public int getChannels() {

		return this.m_Channels;
	}


	public AudioFormat getAudioFormat() {

		// Built once on first call and reused, so later changes to the channel, rate or bit fields
		// do not reach it. Frame size is channels times bits divided by 8, e.g. 2 × 16 / 8 = 4
		// bytes, and frame rate equals sample rate.
		if ( this.m_AudioFormat == null ) {

			this.m_AudioFormat = new AudioFormat(	AudioFormat.Encoding.PCM_SIGNED,
													this.m_SampleRate,
													this.m_BitsPerSample,
													this.m_Channels,
													( this.m_Channels * this.m_BitsPerSample / 8 ),
													this.m_SampleRate,
													false
												);
		}

		return this.m_AudioFormat;
	}


	public boolean getNativeDeviceExist() {

		if ( nativePointer <= 0 ) {

			return false;
		}

		return true;
	}


	public PlayBuffer createPlayBuffer( int intMinBufSizeInFrames, int intUseBufSizeTmInFrames ) 
	throws Exception_SoundCardLost {

		int			intResult;		
		PlayBuffer	o_PlayBuffer;

		o_PlayBuffer = new PlayBuffer( this );

		try {

			intResult = Device.createPlayBuffer( this, o_PlayBuffer, intMinBufSizeInFrames, intUseBufSizeTmInFrames );

		} catch ( Exception	o_Ex ) {

			// A native exception or a nonzero result both clear the remembered buffer, so
			// getPlayBuffer returns null after a failed attempt even if an earlier buffer had been
			// stored.
			this.m_PlayBuffer = null;

			throw new Exception_SoundCardLost( "Device createPlayBuffer " + o_Ex.getMessage() );
		}

		if ( intResult != 0 ) {

			this.m_PlayBuffer = null;

			throw new Exception_SoundCardLost( "Device createPlayBuffer" );
		}

		this.m_PlayBuffer = o_PlayBuffer;

		return	o_PlayBuffer;
	}


	static public native	int		createPlayBuffer ( Device	o_Device,
													   PlayBuffer	o_PlayBuffer,
													   int		intMinBufSizeInFrames,
													   int		intUseBufSizeTmInFrames ) 
													   throws
													   Exception;


	public PlayBuffer getPlayBuffer() {

		return	this.m_PlayBuffer;
	}

}
