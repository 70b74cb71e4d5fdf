/*
 * Entry point to the native DirectSound bridge. A static initializer loads the native library.
 * Static natives then switch debug output, initialize with a sample rate and bit depth, refresh
 * and count devices, and look up a Device by index. getDevice wraps that lookup and turns an
 * exception or negative result into null. main runs the calls in this order: enable debug,
 * initialize at 44100 Hz and 16 bits, refresh, then open device 1 and play a zeroed one-second
 * buffer twice through a PlayBuffer on a separate thread.
 */
package com.zalvonor;

import java.awt.EventQueue;
import java.nio.ByteBuffer;

public class DirectSound {

	// The native library is only loaded on 64-bit Windows
	static {

		String	OS = System.getProperty( "os.name" ).toLowerCase();

		// The data model number is appended to the library name, so on a 64-bit JVM the loaded
		// name ends in 64.
		if (	( OS.indexOf( "win" ) >= 0 ) &&
				( Integer.parseInt( System.getProperty( "sun.arch.data.model" ) ) >= 64 )
			 ) {
			System.loadLibrary( "import/LiveSHOW_DirectSound" + System.getProperty( "sun.arch.data.model" ) );
		}
	}

	
	static public native	void			setDebugOn( boolean boolDebugOn );

	static public native	int				getDeviceCount();

	static public Device getDevice( final int i ) {

		Device	o_Device = new Device();
		int		intResult;

		try {

			intResult = DirectSound.getDevice( o_Device, i );

		} catch ( Exception	o_Ex ) {

			return	null;
		}

		if ( intResult < 0 ) {

			return	null;
		}

		return	o_Device;
	}

	static public native	int				refreshDevices();
	static public native	int				getDevice ( Device	o_Device,
														final int		i );

	static public native	int				initDirectSound  (	final int	intSampleRate,
																final int	intBitsPerSample );


	public static void main(String[] args) {


		EventQueue.invokeLater(new Runnable() {

			public void run() {

				DirectSound.setDebugOn( true );
				DirectSound.initDirectSound( 44100, 16 );
				DirectSound.refreshDevices();

				System.out.println( DirectSound.getDeviceCount() );

				Device		o_Device	= DirectSound.getDevice( 1 );

				if ( o_Device != null ) {

					System.out.println( "Device: " + o_Device.getName() + " " + o_Device.getDescription() );
					System.out.println( "     nativePointer: " + o_Device.getNativePointer() );
					System.out.println( "     GUID: " + o_Device.getGUID() );
					System.out.println( "     Channels: " + o_Device.getChannels() );

					// 44100 frames is one second at the 44100 Hz passed to initDirectSound; with 2
					// channels at 16 bits the 4-byte frames give 176400 bytes.
					final  ByteBuffer		o_ByteBuffer =  ByteBuffer.allocate( 44100 * o_Device.getAudioFormat().getFrameSize());

					for ( int x = 0; x < 44100; x++ ) {

						o_ByteBuffer.put( x, (byte)( 0 ) );
					}
					
					try {

						PlayBuffer	o_PlayBuffer	= o_Device.createPlayBuffer( 2048, 512 );
						
						System.out.println( "     BufferSize: " + o_PlayBuffer.getBufferSize() );
						
						// The writer thread starts playback, writes the whole buffer, then calls
						// drainStop; after a 3 second pause it repeats the same start, write and
						// drainStop on the same buffer.
						Thread	o_Thread_Write = new Thread( new Runnable() {
							public void run() {
								try {

									o_PlayBuffer.start();
									
									int		intDataWritten = o_PlayBuffer.write( o_ByteBuffer, 0, 44100 * o_Device.getAudioFormat().getFrameSize() );
									System.out.println( "              Data written: " + intDataWritten );

									o_PlayBuffer.drainStop();
									
									try
									{
										Thread.sleep( 3000);
									}
									catch( Exception e )
									{
										
									}
									
									o_PlayBuffer.start();
									
									intDataWritten = o_PlayBuffer.write( o_ByteBuffer, 0, 44100 * o_Device.getAudioFormat().getFrameSize() );
									System.out.println( "              Data written: " + intDataWritten );
									o_PlayBuffer.drainStop();

								} catch ( Exception	o_Ex ) {

									System.out.println( o_Ex.getMessage() );
								}
							}
						});

						o_Thread_Write.start();

						try {

							// Waits at most 10 seconds for the writer thread, then closes the
							// buffer and the device whether or not the thread has finished.
							o_Thread_Write.join( 10000);

						} catch ( Exception	o_Ex ) {

						}

						o_PlayBuffer.close();

					} catch ( Exception	o_Ex ) {

						System.out.println( o_Ex.getMessage() );
					}

					o_Device.close();
				}
				
				System.out.println( "END" );
			}
		});
	}
}
