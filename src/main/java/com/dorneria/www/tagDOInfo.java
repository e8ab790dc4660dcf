/*
 * Holds a total count and up to 32 output names with one status each; the names start null and the
 * statuses start zero.
 */
package com.dorneria.www;

public class tagDOInfo 
{
	public final static int MAX_DONUM = 32;
	public int iTotalDOCount;
	public String[] szDOName = new String[MAX_DONUM];
	public int[] iDOStatus = new int[MAX_DONUM];
	
	tagDOInfo()
	{
		iTotalDOCount = 0;
		szDOName = new String[MAX_DONUM];
		iDOStatus = new int[MAX_DONUM];
	}
}
