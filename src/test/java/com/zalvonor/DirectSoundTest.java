/*
 * Tests the sound API through its native library by setting it up at 44100 Hz and 16 bits and
 * picking device index 1. They check device listing, play buffer creation, writing, and behavior
 * after release. Played audio is checked by reading target/played.raw back. device() re-runs init
 * and refresh on every call, so each test that uses it starts from a fresh device list. One test
 * instead runs DirectSound's main in a child JVM with the native agent loaded.
 */
package com.zalvonor;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidParameterException;
import java.util.Arrays;

import org.junit.Test;

/**
 * Runs through the stand-in native library (stubs/directsound.c), whose device 1 is the stand-in
 * sound card of stubs/asound.conf, writing what it plays to target/played.raw.
 */
public class DirectSoundTest {

	static Device device() {

		DirectSound.initDirectSound( 44100, 16 );
		DirectSound.refreshDevices();

		return	DirectSound.getDevice( 1 );
	}


	static byte[] played() throws Exception {

		return	Files.readAllBytes( Paths.get( "target/played.raw" ) );
	}


	@Test
	public void demoWritesOneSecondTwiceAndClosesTheDevice() throws Exception {

		File	o_Errors  = new File( "target/demo.err" );
		Process	o_Process = new ProcessBuilder(	Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString(),
												"-agentpath:target/libdirectsound.so", "-cp", System.getProperty( "java.class.path" ),
												"com.zalvonor.DirectSound" ).redirectError( o_Errors ).start();
		String	strOutput = new String( o_Process.getInputStream().readAllBytes() );

		assertEquals( 0, o_Process.waitFor() );
		// 176400 bytes is one second of 44100 frames of 4 bytes, that is 16-bit samples on two
		// channels, and the demo must print it twice before END.
		assertTrue( strOutput.matches( "(?s).*Data written: 176400\\s+Data written: 176400\\s+END\\s*" ) );
		assertTrue( Files.readString( o_Errors.toPath() ).contains( "Device_closeDevice" ) );
		// Two writes of 176400 give 352800 bytes in the played file.
		assertEquals( 352800, played().length );
	}


	@Test
	public void listsFilledDevices() {

		Device	o_Device = device();

		assertTrue( DirectSound.getDeviceCount() >= 2 );
		assertFalse( o_Device.getName().isEmpty() );
		assertFalse( o_Device.getDescription().isEmpty() );
		assertTrue( o_Device.getNativeDeviceExist() );
		// 16-bit samples take 2 bytes per channel, so the frame size is channels times 2.
		assertEquals( o_Device.getChannels() * 2, o_Device.getAudioFormat().getFrameSize() );
		assertFalse( o_Device.getAudioFormat().isBigEndian() );
		// Valid indices run from 0 to count minus 1, so count itself and -1 both yield null.
		assertNull( DirectSound.getDevice( DirectSound.getDeviceCount() ) );
		assertNull( DirectSound.getDevice( -1 ) );
	}


	@Test
	public void createsPlayBufferOnFilledDeviceOnly() throws Exception {

		Device		o_Device	 = device();
		PlayBuffer	o_PlayBuffer = o_Device.createPlayBuffer( 2048, 512 );
		Device		o_Empty		 = new Device();

		assertSame( o_PlayBuffer, o_Device.getPlayBuffer() );
		// The buffer size is given in frames, so the size in bytes is 2048 times the frame size.
		assertEquals( 2048 * o_Device.getAudioFormat().getFrameSize(), o_PlayBuffer.getBufferSize() );
		o_PlayBuffer.close();

		assertThrows( Exception_SoundCardLost.class, () -> o_Empty.createPlayBuffer( 2048, 512 ) );
		assertNull( o_Empty.getPlayBuffer() );
	}


	@Test
	public void playsTheBytesWritten() throws Exception {

		PlayBuffer	o_PlayBuffer = device().createPlayBuffer( 2048, 512 );
		ByteBuffer	o_Bytes		 = ByteBuffer.allocate( 4100 );

		for ( int i = 0; i < 4100; i++ ) {

			// The cast wraps every 256, so the pattern shows any shifted or reordered copy.
			o_Bytes.put( i, (byte) i );
		}

		o_PlayBuffer.start();
		assertEquals( 4000, o_PlayBuffer.write( o_Bytes, 100, 4000 ) );
		o_PlayBuffer.drainStop();

		assertThrows( InvalidParameterException.class, () -> o_PlayBuffer.write( null, 0, 4 ) );
		assertThrows( InvalidParameterException.class, () -> o_PlayBuffer.write( o_Bytes, -4, 4 ) );
		// Offset 100 plus length 4004 reaches 4104, past the 4100-byte buffer.
		assertThrows( InvalidParameterException.class, () -> o_PlayBuffer.write( o_Bytes, 100, 4004 ) );
		o_PlayBuffer.close();

		assertArrayEquals( Arrays.copyOfRange( o_Bytes.array(), 100, 4100 ), played() );
	}


	@Test
	public void answersLostOnceReleased() throws Exception {

		Device		o_Device	 = device();
		PlayBuffer	o_PlayBuffer = o_Device.createPlayBuffer( 2048, 512 );

		o_PlayBuffer.close();
		o_Device.close();

		assertThrows( Exception_SoundCardLost.class, () -> o_PlayBuffer.start() );
		assertFalse( o_PlayBuffer.isRunning() );
		assertEquals( 0, o_PlayBuffer.available() );
		assertFalse( o_Device.getNativeDeviceExist() );
	}
}
