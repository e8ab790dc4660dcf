/*
 * Carries decoder parse state: a 3,072,000-byte buffer allocated with every instance, plus frame
 * size, type, position, count and time fields. All of these start at -1, and bRemoveData starts
 * false.
 */
package com.dorneria.www;

public class tParseInfo 
{
	public static final int DECODE_BUFFER_SIZE = 3072000;
	public byte[] buffer;
	public int iWidth;
	public int iHeight;
	public int frameType;
	public int iBufferLen;
	public int dataPos;
	public int frameCount;
	public int iUsedLen;
	public boolean bRemoveData;
	public int streamType;
	public long frameTime;

	tParseInfo() 
	{
		buffer = new byte[DECODE_BUFFER_SIZE];
		
		iWidth = -1;
		iHeight = -1;
		frameType = -1;
		iBufferLen = -1;
		dataPos = -1;
		frameCount = -1;
		iUsedLen = -1;
		bRemoveData = false;
		streamType = -1;
		frameTime = -1;
	}

}
