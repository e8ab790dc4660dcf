/*
 * Holds a camera count and up to 64 camera description strings; the count starts at 0 and the
 * entries start null.
 */
package com.dorneria.www;

public class tagCameraInfo 
{
	public final static int MAX_CAMERANUM = 64;
	public int iCameraNum;
	public String[] chCameraDes = new String[MAX_CAMERANUM];
	
	public tagCameraInfo()
	{
		iCameraNum = 0;
		chCameraDes = new String[MAX_CAMERANUM];
	}
}
