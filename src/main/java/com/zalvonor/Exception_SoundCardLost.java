/*
 * Checked exception whose message prefixes the caller's position text with "PlayBuffer lost at ".
 */
package com.zalvonor;

public class Exception_SoundCardLost extends Exception
{
	public Exception_SoundCardLost( String p_Pos )
	{
		super( "PlayBuffer lost at " + p_Pos );
	}
}
