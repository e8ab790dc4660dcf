/*
 * Mutable holder for per-stream settings: a device name, a channel index and a window index that
 * both start at -1, and two flags that start false. Nothing here reads or links the fields;
 * callers set and read them only through the accessors.
 */
package com.dorneria.display;

public class DaHuaUserParam
{
	
	private String devName = "";
	private int iChannelIndex = -1;
	private int iWndIndex = -1;
	private boolean bAddedHeader = false;
	private boolean bStartSave = false;

	public int getiWndIndex() {
		return iWndIndex;
	}

	public void setiWndIndex(int iWndIndex) {
		this.iWndIndex = iWndIndex;
	}

	public String getDevName() {
		return devName;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public int getiChannelIndex() {
		return iChannelIndex;
	}

	public void setiChannelIndex(int iChannelIndex) {
		this.iChannelIndex = iChannelIndex;
	}

	public boolean isbAddedHeader() {
		return bAddedHeader;
	}

	public void setbAddedHeader(boolean bAddedHeader) {
		this.bAddedHeader = bAddedHeader;
	}

	public boolean isbStartSave() {
		return bStartSave;
	}

	public void setbStartSave(boolean bStartSave) {
		this.bStartSave = bStartSave;
	}	
	
}
