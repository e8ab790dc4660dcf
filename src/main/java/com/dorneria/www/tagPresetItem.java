/*
 * Pairs one preset name, which starts empty, with its number, which starts at -1.
 */
package com.dorneria.www;

public class tagPresetItem 
{
	public String szPreName = null;
	public int nPresetNO = -1;
	
	tagPresetItem()
	{
		szPreName = new String();
		nPresetNO = -1;
	}
}
