/*
 * A mutable row model for the two-level device tree. Id, title, parent and index are fixed at
 * construction, while level, expansion, the output state and the device's online state can be
 * changed later. Level and parent are stored as given and are not checked against each other.
 */
package com.dorneria.www;

/**
 * One row of a two-level tree: a device (level 0, mhasChild) or one of its cameras or alarm
 * outputs (level 1), whose parent is the device's id. mhasParent is implied by the level and not kept.
 */
public class TreeElement
{
	private String id;
	private String outlineTitle;
	private boolean mhasChild;
	private String parent;
	private int level;
	private int index;
	private boolean expanded;
	private boolean mbDOOpen;
	/**
	 * Set only by the constructor and has no setter.
	 */
	private int miPort;
	/**
	 * Always starts false, whatever else the constructor gets, until setMbServerStatus is called.
	 */
	private boolean mbServerStatus = false;

	public TreeElement(String id, String outlineTitle, boolean mhasParent, boolean mhasChild, String parent,
			int level, int index, boolean expanded, boolean mbDOOpen, int miPort)
	{
		this.id = id;
		this.outlineTitle = outlineTitle;
		this.mhasChild = mhasChild;
		this.parent = parent;
		this.level = level;
		// Kept as given and not checked against the row's place in any list.
		this.index = index;
		this.expanded = expanded;
		this.mbDOOpen = mbDOOpen;
		this.miPort = miPort;
	}

	public String getId() {
		return id;
	}

	public String getOutlineTitle() {
		return outlineTitle;
	}

	public boolean isMhasChild() {
		return mhasChild;
	}

	public String getParent() {
		return parent;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Changes only the level and leaves parent and mhasChild as they were built.
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	public int getIndex() {
		return index;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isMbDOOpen() {
		return mbDOOpen;
	}

	/**
	 * Toggled per row after construction; the constructor sets its starting value.
	 */
	public void setMbDOOpen(boolean mbDOOpen) {
		this.mbDOOpen = mbDOOpen;
	}

	public int getMiPort() {
		return miPort;
	}

	public boolean isMbServerStatus() {
		return mbServerStatus;
	}

	public void setMbServerStatus(boolean mbServerStatus) {
		this.mbServerStatus = mbServerStatus;
	}
}
