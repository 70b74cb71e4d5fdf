/*
 * Java handle for one native playback buffer tied to a Device; each instance method delegates to a
 * same-named static native that receives the instance. The control methods start, stop, drainStop,
 * flush and write rethrow any exception as Exception_SoundCardLost, tagged with the operation
 * name. The query methods isRunning, available and filled swallow exceptions and report false or 0
 * instead. The int results of the start, stop, drainStop and flush natives are discarded, so only
 * exceptions signal their failure.
 */
package com.zalvonor;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

public class PlayBuffer
{
	/**
	 * Handle value for native code; the Java code here never assigns it.
	 */
	private long						nativePointer;
	private Device						m_Device;

	public PlayBuffer( Device p_Device )
	{
		this.m_Device = p_Device;
	}


	public void close()
	{
		PlayBuffer.close( this );
	}


	static public native void				close ( PlayBuffer	o_PlayBuffer );


	public long getBufferSize()
	{
		return	PlayBuffer.getBufferSize( this );
	}


	static public native long				getBufferSize ( PlayBuffer	o_PlayBuffer );


	public void start() throws Exception_SoundCardLost
	{
		try
		{
			start( this );

		}
		catch ( Exception	o_Ex )
		{
			throw new Exception_SoundCardLost( "PlayBuffer start " + o_Ex.getMessage() );
		}
	}


	static public native int				start ( PlayBuffer	o_PlayBuffer );


	public void stop() throws Exception_SoundCardLost
	{
		try
		{
			stop( this );
		}
		catch ( Exception	o_Ex )
		{
			throw new Exception_SoundCardLost( "PlayBuffer stop " + o_Ex.getMessage() );
		}
	}


	static public native int				stop ( PlayBuffer	o_PlayBuffer );


	public void drainStop() throws Exception_SoundCardLost
	{
		try
		{
			drainStop( this );
		}
		catch ( Exception	o_Ex )
		{
			throw new Exception_SoundCardLost( "PlayBuffer drain " + o_Ex.getMessage() );
		}
	}


	static public native int				drainStop ( PlayBuffer	o_PlayBuffer );


	public void flush() throws Exception_SoundCardLost
	{
		try
		{
			flush( this );
		}
		catch ( Exception	o_Ex )
		{
			throw new Exception_SoundCardLost( "PlayBuffer flush " + o_Ex.getMessage() );
		}
	}


	static public native int				flush ( PlayBuffer	o_PlayBuffer );


	public boolean isRunning()
	{
		try
		{
			return	PlayBuffer.isRunning( this );
		}
		catch ( Exception	o_Ex )
		{
			return	false;
		}
	}


	static public native boolean				isRunning ( PlayBuffer	o_PlayBuffer );


	public long available()
	{
		try
		{
			return	PlayBuffer.available( this );
		}
		catch ( Exception	o_Ex )
		{
			return	0;
		}
	}


	static public native long				available ( PlayBuffer	o_PlayBuffer );


	public long filled()
	{
		try
		{
			return	PlayBuffer.filled( this );
		}
		catch ( Exception	o_Ex )
		{
			return	0;
		}
	}


	static public native long				filled ( PlayBuffer	o_PlayBuffer );


	public int write( ByteBuffer p_Bytes, final int p_Offset, final int p_Length ) 
			throws Exception_SoundCardLost, InvalidParameterException
	{
		// Rejects a null buffer, a negative offset or length, or a range running past capacity.
		// The check uses capacity, not the buffer's position or limit: with capacity 176400,
		// offset 0 and length 176400 pass, but offset 1 with that length fails.
		boolean	boolErrorParam = false;

		if ( p_Bytes != null ) {

			if ( p_Offset < 0 || p_Length < 0 ) {

				boolErrorParam = true;

			} else if ( p_Offset + p_Length > p_Bytes.capacity()) {

				boolErrorParam = true;
			}
		} else {

			boolErrorParam = true;
		}

		if ( boolErrorParam ) {

			throw new InvalidParameterException( "invalid Parameters in PlayBuffer.write(...)" );
		}

		try {

			// Capacity is passed as well, as the bound the range was checked against, and the
			// native int result is returned unchanged.
			return	PlayBuffer.write( this, p_Bytes, p_Bytes.capacity(), p_Offset, p_Length );

		} catch ( Exception	o_Ex ) {

			throw new Exception_SoundCardLost( "PlayBuffer write " + o_Ex.getMessage() );
		}
	}


	static public native int	write ( PlayBuffer	o_PlayBuffer,
										ByteBuffer		p_Bytes,
										int				p_BytesCapacity,
										int				p_Offset,
										int				p_Length
									  );
}
