/*
 * Stand-in for the missing Windows native library of com.zalvonor, which needs Windows' DirectSound
 * and a sound card: the natives of DirectSound, Device and PlayBuffer over ALSA. The JVM takes it
 * with -agentpath:, so DirectSound's own loading stays as it is. Sizes and counts are in bytes.
 */
#include <jni.h>
#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <alsa/asoundlib.h>

typedef struct {
	snd_pcm_t			*o_Pcm;
	int					intFrameSize;
	snd_pcm_uframes_t	intBufferFrames;
} PlayRecord;

enum { START, STOP, DRAIN, FLUSH, RUNNING, AVAILABLE, FILLED, SIZE, CLOSE };

static int				boolDebug;
static int				intSampleRate;
static int				intBitsPerSample;
static int				intCount;
static char				**m_Names;
static char				**m_Descriptions;


// One line to standard error while debug is on: the native's name (after "Java_com_zalvonor_"),
// its arguments and its result.
static void trace( const char *p_Function, const char *p_Format, ... )
{
	va_list	o_Args;

	if ( boolDebug ) {

		va_start( o_Args, p_Format );
		fputs( p_Function + 18, stderr );
		vfprintf( stderr, p_Format, o_Args );
		fputc( '\n', stderr );
		va_end( o_Args );
	}
}


static jfieldID field( JNIEnv *p_Env, jobject o_Object, const char *p_Name, const char *p_Signature )
{
	return	( *p_Env )->GetFieldID( p_Env, ( *p_Env )->GetObjectClass( p_Env, o_Object ), p_Name, p_Signature );
}


static jlong getLong( JNIEnv *p_Env, jobject o_Object, const char *p_Name )
{
	return	( *p_Env )->GetLongField( p_Env, o_Object, field( p_Env, o_Object, p_Name, "J" ) );
}


static void setLong( JNIEnv *p_Env, jobject o_Object, const char *p_Name, jlong intValue )
{
	( *p_Env )->SetLongField( p_Env, o_Object, field( p_Env, o_Object, p_Name, "J" ), intValue );
}


static int getInt( JNIEnv *p_Env, jobject o_Object, const char *p_Name )
{
	return	( *p_Env )->GetIntField( p_Env, o_Object, field( p_Env, o_Object, p_Name, "I" ) );
}


static void setInt( JNIEnv *p_Env, jobject o_Object, const char *p_Name, int intValue )
{
	( *p_Env )->SetIntField( p_Env, o_Object, field( p_Env, o_Object, p_Name, "I" ), intValue );
}


static void setString( JNIEnv *p_Env, jobject o_Object, const char *p_Name, const char *p_Value )
{
	( *p_Env )->SetObjectField( p_Env, o_Object, field( p_Env, o_Object, p_Name, "Ljava/lang/String;" ),
								( *p_Env )->NewStringUTF( p_Env, p_Value != NULL ? p_Value : "" ) );
}


static void fail( JNIEnv *p_Env, int intError )
{
	( *p_Env )->ThrowNew( p_Env, ( *p_Env )->FindClass( p_Env, "java/lang/IllegalStateException" ), snd_strerror( intError ) );
}


JNIEXPORT jint JNICALL Agent_OnLoad( JavaVM *o_Vm, char *p_Options, void *p_Reserved )
{
	return	JNI_OK;
}


JNIEXPORT void JNICALL Java_com_zalvonor_DirectSound_setDebugOn( JNIEnv *p_Env, jclass o_Class, jboolean boolDebugOn )
{
	boolDebug = 1;
	trace( __func__, "( %d )", boolDebugOn );
	boolDebug = boolDebugOn;
}


JNIEXPORT jint JNICALL Java_com_zalvonor_DirectSound_refreshDevices( JNIEnv *p_Env, jclass o_Class )
{
	void	**o_Hints;
	void	**o_Hint;
	char	*p_Io;

	while ( intCount > 0 ) {

		intCount--;
		free( m_Names[ intCount ] );
		free( m_Descriptions[ intCount ] );
	}

	if ( snd_device_name_hint( -1, "pcm", &o_Hints ) == 0 ) {

		for ( o_Hint = o_Hints; *o_Hint != NULL; o_Hint++ ) {

			p_Io = snd_device_name_get_hint( *o_Hint, "IOID" );

			if ( p_Io == NULL || strcmp( p_Io, "Input" ) != 0 ) {

				m_Names						= realloc( m_Names, ( intCount + 1 ) * sizeof( char * ) );
				m_Descriptions				= realloc( m_Descriptions, ( intCount + 1 ) * sizeof( char * ) );
				m_Names[ intCount ]			= snd_device_name_get_hint( *o_Hint, "NAME" );
				m_Descriptions[ intCount++ ]	= snd_device_name_get_hint( *o_Hint, "DESC" );
			}
			free( p_Io );
		}
		snd_device_name_free_hint( o_Hints );
	}

	trace( __func__, "() = %d", intCount );
	return	intCount;
}


JNIEXPORT jint JNICALL Java_com_zalvonor_DirectSound_getDeviceCount( JNIEnv *p_Env, jclass o_Class )
{
	trace( __func__, "() = %d", intCount );
	return	intCount;
}


JNIEXPORT jint JNICALL Java_com_zalvonor_DirectSound_initDirectSound( JNIEnv *p_Env, jclass o_Class, jint p_SampleRate, jint p_BitsPerSample )
{
	intSampleRate	 = p_SampleRate;
	intBitsPerSample = p_BitsPerSample;
	Java_com_zalvonor_DirectSound_refreshDevices( p_Env, o_Class );
	trace( __func__, "( %d, %d ) = 0", p_SampleRate, p_BitsPerSample );
	return	0;
}


JNIEXPORT jint JNICALL Java_com_zalvonor_DirectSound_getDevice( JNIEnv *p_Env, jclass o_Class, jobject o_Device, jint i )
{
	snd_pcm_t			*o_Pcm;
	snd_pcm_hw_params_t	*o_Params;
	unsigned int		intChannels = 2;
	int					intResult	= -ENODEV;

	snd_pcm_hw_params_alloca( &o_Params );

	if ( i >= 0 && i < intCount && ( intResult = snd_pcm_open( &o_Pcm, m_Names[ i ], SND_PCM_STREAM_PLAYBACK, 0 ) ) == 0 ) {

		if ( ( intResult = snd_pcm_hw_params_any( o_Pcm, o_Params ) ) >= 0 ) {

			intResult = snd_pcm_hw_params_set_channels_near( o_Pcm, o_Params, &intChannels );
		}
		snd_pcm_close( o_Pcm );
	}

	if ( intResult >= 0 ) {

		setString( p_Env, o_Device, "GUID", m_Names[ i ] );
		setString( p_Env, o_Device, "m_Name", m_Names[ i ] );
		setString( p_Env, o_Device, "m_Description", m_Descriptions[ i ] );
		setInt( p_Env, o_Device, "m_Channels", intChannels );
		setInt( p_Env, o_Device, "m_SampleRate", intSampleRate );
		setInt( p_Env, o_Device, "m_BitsPerSample", intBitsPerSample );
		setLong( p_Env, o_Device, "nativePointer", (jlong) strdup( m_Names[ i ] ) );
		intResult = 0;
	}

	trace( __func__, "( %d ) = %d", i, intResult );
	return	intResult;
}


JNIEXPORT jint JNICALL Java_com_zalvonor_Device_closeDevice( JNIEnv *p_Env, jclass o_Class, jobject o_Device )
{
	char	*p_Name = (char *) getLong( p_Env, o_Device, "nativePointer" );

	free( p_Name );
	setLong( p_Env, o_Device, "nativePointer", 0 );
	trace( __func__, "( %p ) = 0", p_Name );
	return	0;
}


JNIEXPORT jint JNICALL Java_com_zalvonor_Device_createPlayBuffer( JNIEnv *p_Env, jclass o_Class, jobject o_Device, jobject o_PlayBuffer,
																  jint intMinBufSizeInFrames, jint intUseBufSizeTmInFrames )
{
	char				*p_Name			 = (char *) getLong( p_Env, o_Device, "nativePointer" );
	int					intBits			 = getInt( p_Env, o_Device, "m_BitsPerSample" );
	int					intChannels		 = getInt( p_Env, o_Device, "m_Channels" );
	unsigned int		intRate			 = getInt( p_Env, o_Device, "m_SampleRate" );
	snd_pcm_uframes_t	intBufferFrames	 = intMinBufSizeInFrames;
	snd_pcm_uframes_t	intPeriodFrames	 = intUseBufSizeTmInFrames;
	snd_pcm_t			*o_Pcm;
	snd_pcm_hw_params_t	*o_Params;
	PlayRecord			*o_Record;
	int					intResult		 = -ENODEV;

	snd_pcm_hw_params_alloca( &o_Params );

	if ( p_Name != NULL && ( intResult = snd_pcm_open( &o_Pcm, p_Name, SND_PCM_STREAM_PLAYBACK, 0 ) ) == 0 ) {

		if (	( intResult = snd_pcm_hw_params_any( o_Pcm, o_Params ) ) >= 0 &&
				( intResult = snd_pcm_hw_params_set_access( o_Pcm, o_Params, SND_PCM_ACCESS_RW_INTERLEAVED ) ) >= 0 &&
				( intResult = snd_pcm_hw_params_set_format( o_Pcm, o_Params, snd_pcm_build_linear_format( intBits, intBits, 0, 0 ) ) ) >= 0 &&
				( intResult = snd_pcm_hw_params_set_channels( o_Pcm, o_Params, intChannels ) ) >= 0 &&
				( intResult = snd_pcm_hw_params_set_rate_near( o_Pcm, o_Params, &intRate, NULL ) ) >= 0 &&
				( intResult = snd_pcm_hw_params_set_buffer_size_near( o_Pcm, o_Params, &intBufferFrames ) ) >= 0 &&
				( intResult = snd_pcm_hw_params_set_period_size_near( o_Pcm, o_Params, &intPeriodFrames, NULL ) ) >= 0 &&
				( intResult = snd_pcm_hw_params( o_Pcm, o_Params ) ) >= 0 ) {

			o_Record				= malloc( sizeof( PlayRecord ) );
			o_Record->o_Pcm			= o_Pcm;
			o_Record->intFrameSize	= intChannels * intBits / 8;
			snd_pcm_hw_params_get_buffer_size( o_Params, &o_Record->intBufferFrames );
			setLong( p_Env, o_PlayBuffer, "nativePointer", (jlong) o_Record );
			intResult = 0;

		} else {

			snd_pcm_close( o_Pcm );
		}
	}

	trace( __func__, "( %p, %d, %d ) = %d", p_Name, intMinBufSizeInFrames, intUseBufSizeTmInFrames, intResult );
	return	intResult;
}


// The PlayBuffer natives but write. A buffer without a native record (closed) or an ALSA error
// throws an exception carrying ALSA's text; getBufferSize answers 0 when closed.
static jlong play( JNIEnv *p_Env, jobject o_PlayBuffer, int intOp, const char *p_Function )
{
	PlayRecord		*o_Record = (PlayRecord *) getLong( p_Env, o_PlayBuffer, "nativePointer" );
	snd_pcm_t		*o_Pcm;
	snd_pcm_state_t	intState;
	jlong			intResult;

	if ( o_Record == NULL ) {

		intResult = ( intOp == SIZE ) ? 0 : -EBADFD;

	} else {

		o_Pcm = o_Record->o_Pcm;

		switch ( intOp ) {

		case START:
			intState  = snd_pcm_state( o_Pcm );
			intResult = ( intState == SND_PCM_STATE_SETUP || intState == SND_PCM_STATE_XRUN ) ? snd_pcm_prepare( o_Pcm ) : 0;
			break;
		case STOP:
			intResult = snd_pcm_drop( o_Pcm );
			break;
		case DRAIN:
			intResult = snd_pcm_drain( o_Pcm );
			break;
		case FLUSH:
			if ( ( intResult = snd_pcm_drop( o_Pcm ) ) >= 0 ) {

				intResult = snd_pcm_prepare( o_Pcm );
			}
			break;
		case RUNNING:
			intResult = ( snd_pcm_state( o_Pcm ) == SND_PCM_STATE_RUNNING );
			break;
		case AVAILABLE:
		case FILLED:
			if ( ( intResult = snd_pcm_avail( o_Pcm ) ) >= 0 ) {

				intResult = ( ( intOp == FILLED ) ? (jlong) o_Record->intBufferFrames - intResult : intResult ) * o_Record->intFrameSize;
			}
			break;
		case SIZE:
			intResult = (jlong) o_Record->intBufferFrames * o_Record->intFrameSize;
			break;
		default:
			intResult = snd_pcm_close( o_Pcm );
			free( o_Record );
			setLong( p_Env, o_PlayBuffer, "nativePointer", 0 );
		}
	}

	if ( intResult < 0 ) {

		fail( p_Env, intResult );
	}

	trace( p_Function, "( %p ) = %ld", o_Record, (long) intResult );
	return	intResult;
}


JNIEXPORT jint JNICALL Java_com_zalvonor_PlayBuffer_start( JNIEnv *p_Env, jclass o_Class, jobject o_PlayBuffer )
{
	return	play( p_Env, o_PlayBuffer, START, __func__ );
}


JNIEXPORT jint JNICALL Java_com_zalvonor_PlayBuffer_stop( JNIEnv *p_Env, jclass o_Class, jobject o_PlayBuffer )
{
	return	play( p_Env, o_PlayBuffer, STOP, __func__ );
}


JNIEXPORT jint JNICALL Java_com_zalvonor_PlayBuffer_drainStop( JNIEnv *p_Env, jclass o_Class, jobject o_PlayBuffer )
{
	return	play( p_Env, o_PlayBuffer, DRAIN, __func__ );
}


JNIEXPORT jint JNICALL Java_com_zalvonor_PlayBuffer_flush( JNIEnv *p_Env, jclass o_Class, jobject o_PlayBuffer )
{
	return	play( p_Env, o_PlayBuffer, FLUSH, __func__ );
}


JNIEXPORT jboolean JNICALL Java_com_zalvonor_PlayBuffer_isRunning( JNIEnv *p_Env, jclass o_Class, jobject o_PlayBuffer )
{
	return	play( p_Env, o_PlayBuffer, RUNNING, __func__ ) > 0;
}


JNIEXPORT jlong JNICALL Java_com_zalvonor_PlayBuffer_available( JNIEnv *p_Env, jclass o_Class, jobject o_PlayBuffer )
{
	return	play( p_Env, o_PlayBuffer, AVAILABLE, __func__ );
}


JNIEXPORT jlong JNICALL Java_com_zalvonor_PlayBuffer_filled( JNIEnv *p_Env, jclass o_Class, jobject o_PlayBuffer )
{
	return	play( p_Env, o_PlayBuffer, FILLED, __func__ );
}


JNIEXPORT jlong JNICALL Java_com_zalvonor_PlayBuffer_getBufferSize( JNIEnv *p_Env, jclass o_Class, jobject o_PlayBuffer )
{
	return	play( p_Env, o_PlayBuffer, SIZE, __func__ );
}


JNIEXPORT void JNICALL Java_com_zalvonor_PlayBuffer_close( JNIEnv *p_Env, jclass o_Class, jobject o_PlayBuffer )
{
	play( p_Env, o_PlayBuffer, CLOSE, __func__ );
}


// Writes bytes p_Offset to p_Offset + p_Length of a heap buffer (its array) or a direct one (its
// address) until all is written, recovering from an underrun; returns the bytes written.
JNIEXPORT jint JNICALL Java_com_zalvonor_PlayBuffer_write( JNIEnv *p_Env, jclass o_Class, jobject o_PlayBuffer, jobject p_Bytes,
														   jint p_BytesCapacity, jint p_Offset, jint p_Length )
{
	PlayRecord			*o_Record = (PlayRecord *) getLong( p_Env, o_PlayBuffer, "nativePointer" );
	jbyte				*p_Data	  = ( *p_Env )->GetDirectBufferAddress( p_Env, p_Bytes );
	jbyteArray			o_Array	  = NULL;
	snd_pcm_sframes_t	intFrames;
	snd_pcm_sframes_t	intDone	  = 0;
	snd_pcm_sframes_t	intResult = -EBADFD;

	if ( o_Record != NULL && p_Data == NULL ) {

		o_Array = ( *p_Env )->CallObjectMethod( p_Env, p_Bytes,
					( *p_Env )->GetMethodID( p_Env, ( *p_Env )->GetObjectClass( p_Env, p_Bytes ), "array", "()[B" ) );
		p_Data	= ( o_Array != NULL ) ? ( *p_Env )->GetByteArrayElements( p_Env, o_Array, NULL ) : NULL;
	}

	if ( o_Record != NULL && p_Data != NULL ) {

		intFrames = p_Length / o_Record->intFrameSize;

		for ( intResult = 0; intDone < intFrames && intResult >= 0; ) {

			intResult = snd_pcm_writei( o_Record->o_Pcm, p_Data + p_Offset + intDone * o_Record->intFrameSize, intFrames - intDone );

			if ( intResult < 0 ) {

				intResult = snd_pcm_recover( o_Record->o_Pcm, intResult, 1 );

			} else {

				intDone += intResult;
			}
		}

		if ( o_Array != NULL ) {

			( *p_Env )->ReleaseByteArrayElements( p_Env, o_Array, p_Data, JNI_ABORT );
		}
	}

	if ( intResult < 0 && !( *p_Env )->ExceptionCheck( p_Env ) ) {

		fail( p_Env, intResult );
	}

	intResult = ( intResult < 0 ) ? intResult : intDone * o_Record->intFrameSize;
	trace( __func__, "( %p, %d, %d, %d ) = %ld", o_Record, p_BytesCapacity, p_Offset, p_Length, (long) intResult );
	return	intResult;
}
