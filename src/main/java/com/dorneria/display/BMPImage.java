/*
 * Builds an uncompressed 24-bit BMP file in memory from raw pixel data of three bytes per pixel.
 * getByte sizes a ByteBuffer for the 54-byte header plus the pixels, the two header writers fill
 * in the header in file order, and the pixel bytes are copied after them. intToWord and intToDWord
 * put each header value into the little-endian byte order BMP uses.
 */
package com.dorneria.display;

import java.nio.ByteBuffer;

public class BMPImage
{



    private static final int BITMAPFILEHEADER_SIZE = 14;
    private static final int BITMAPINFOHEADER_SIZE = 40;
    
    private static byte bfType[] = {(byte) 'B', (byte) 'M'};
    private static int bfReserved1 = 0;
    private static int bfReserved2 = 0;
    /**
     * Pixel data starts right after both headers: 14 + 40 = 54, the same 54 that getByte adds when
     * it allocates the buffer.
     */
    private static int bfOffBits = BITMAPFILEHEADER_SIZE + BITMAPINFOHEADER_SIZE;
    private static int biSize = BITMAPINFOHEADER_SIZE;
    private static int biPlanes = 1;
    private static int biBitCount = 24;
    private static int biCompression = 0;
    private static int biXPelsPerMeter = 0;
    private static int biYPelsPerMeter = 0;
    private static int biClrUsed = 0;
    private static int biClrImportant = 0;   
       


    public static byte[] getByte(byte[] Data, int iBufferSize, int iWidth, int iHeight) {	    

		   	System.gc();
			
		    // Example: a 2 x 2 image gives iLength 12 and a 66-byte buffer. Data must hold at
		    // least iLength bytes or the put below throws IndexOutOfBoundsException.
		    int iLength =  iWidth * iHeight * 3 ;	    
		    ByteBuffer bmpBuffer = ByteBuffer.allocate(iLength + 54);	   			
			// The headers must go first because each put advances the buffer position; the pixels
			// then land at offset 54, which matches bfOffBits.
			writeBitmapFileHeader(bmpBuffer,iWidth,iHeight);
			writeBitmapInfoHeader(bmpBuffer,iWidth,iHeight);
			bmpBuffer.put(Data, 0, iLength);			
			return bmpBuffer.array();	

    } 
    
    
    /**
     * Low byte first, as BMP stores integers: 0x1234 becomes {0x34, 0x12}, and bits above the low
     * 16 are dropped.
     */
    public static byte[] intToWord(int parValue)
    {
    	byte[] retValue = new byte[2];
    	retValue[0] = (byte) (parValue & 0x00FF);
    	retValue[1] = (byte) ((parValue >> 8) & 0x00FF);
    	return retValue;
    }
 
    /**
     * Same little-endian order over four bytes, so 54 becomes {54, 0, 0, 0}.
     */
    public static byte[] intToDWord(int parValue)
    {
    	byte[] retValue = new byte[4];
    	retValue[0] = (byte) (parValue & 0x00FF);
    	retValue[1] = (byte) ((parValue >> 8) & 0x000000FF);
    	retValue[2] = (byte) ((parValue >> 16) & 0x000000FF);
    	retValue[3] = (byte) ((parValue >> 24) & 0x000000FF);
    	return retValue;
    }

    
    private static void writeBitmapFileHeader(ByteBuffer bmpBuffer, int iWidth, int iHeight) {
        int bfSize = (iWidth * iHeight * 3) + BITMAPFILEHEADER_SIZE + BITMAPINFOHEADER_SIZE;
        bmpBuffer.put(bfType); 
        bmpBuffer.put(intToDWord(bfSize));
        bmpBuffer.put(intToWord(bfReserved1));
        bmpBuffer.put(intToWord(bfReserved2));
        bmpBuffer.put(intToDWord(bfOffBits));
    }
    
    private static void writeBitmapInfoHeader(ByteBuffer bmpBuffer,int iWidth, int iHeight){
        int biSizeImage = iWidth * iHeight * 3;
        bmpBuffer.put(intToDWord(biSize));
        bmpBuffer.put(intToDWord(iWidth));
        // In the BMP format a positive height like this one marks the rows as stored bottom-up.
        bmpBuffer.put(intToDWord(iHeight));
        bmpBuffer.put(intToWord(biPlanes));
        bmpBuffer.put(intToWord(biBitCount));
        bmpBuffer.put(intToDWord(biCompression));
        bmpBuffer.put(intToDWord(biSizeImage));
        bmpBuffer.put(intToDWord(biXPelsPerMeter));
        bmpBuffer.put(intToDWord(biYPelsPerMeter));
        bmpBuffer.put(intToDWord(biClrUsed));
        bmpBuffer.put(intToDWord(biClrImportant));       
    }	
}
