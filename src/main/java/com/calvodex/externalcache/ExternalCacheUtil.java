/*
 * Converts text to a deflated, Base64 encoded form and back, using UTF-8 on both sides, so
 * compressString and uncompressString are inverses.
 */
package com.calvodex.externalcache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Cached rows and the stored Redis password are kept deflated and Base64 encoded.
 */
public class ExternalCacheUtil
{
	private ExternalCacheUtil()
	{
	}

	public static String compressString( String value ) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream finishes the deflate data, so the bytes are read only after the block
		// ends.
		try ( OutputStream out = new DeflaterOutputStream( bytes ) )
		{
			out.write( value.getBytes( StandardCharsets.UTF_8 ) );
		}
		return Base64.getEncoder().encodeToString( bytes.toByteArray() );
	}

	public static String uncompressString( String value ) throws IOException
	{
		// Text that is not Base64 throws IllegalArgumentException, and bytes that are not deflate
		// data throw ZipException.
		try ( InputStream in = new InflaterInputStream( new ByteArrayInputStream( Base64.getDecoder().decode( value ) ) ) )
		{
			return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
		}
	}
}
