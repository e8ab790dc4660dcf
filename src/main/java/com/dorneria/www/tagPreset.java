/*
 * Holds up to 64 presets and 8 tour groups as parallel arrays: szPreName[i] pairs with
 * nPresetNO[i], and szTourName[i] pairs with nTourNO[i]. Both item counts start at zero and all
 * names start null.
 */
package com.dorneria.www;

public class tagPreset 
{
	public final static int MAX_PRENUM = 64;
	public final static int MAX_TOUR_GROUP = 8;
	public int nPresetItem;
	public String[] szPreName = new String[MAX_PRENUM];
	public int[] nPresetNO = new int[MAX_PRENUM];
	public int nTourItem;
	public String[] szTourName = new String[MAX_TOUR_GROUP];
	public int[] nTourNO = new int[MAX_TOUR_GROUP];
	
	public tagPreset()
	{
		nPresetItem = 0;
		szPreName = new String[MAX_PRENUM];
		nPresetNO = new int[MAX_PRENUM];
		nTourItem = 0;
		szTourName = new String[MAX_TOUR_GROUP];
		nTourNO = new int[MAX_TOUR_GROUP];
	}
}
