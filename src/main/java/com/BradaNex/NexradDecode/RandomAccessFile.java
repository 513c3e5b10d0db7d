package com.BradaNex.NexradDecode;

import java.io.IOException;

/**
 * The buffered random access file that the decoders read: cdm's RandomAccessFile, whose order(0)
 * makes the reads big-endian as NEXRAD files need.
 */
public class RandomAccessFile extends ucar.unidata.io.RandomAccessFile
{
	protected RandomAccessFile(int bufferSize)
	{	super(bufferSize);	}

	public RandomAccessFile(String location, String mode) throws IOException
	{	super(location, mode);	}
}
