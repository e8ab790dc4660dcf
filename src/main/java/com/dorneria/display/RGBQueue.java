package com.dorneria.display;

import java.util.LinkedList;

/**
 * FIFO with a fixed capacity that favors old entries. The loader thread puts while a draw thread
 * or the UI thread takes, so each method holds the queue's lock.
 */
public class RGBQueue {
	private LinkedList<Object> linkedList = new LinkedList<Object>();

	private int iMaxSize = 0;

	public RGBQueue(int iMaxSize) {
		linkedList.clear();
		this.iMaxSize = iMaxSize;
	}

	/**
	 * When full, the new item is discarded rather than evicting the oldest. A max size of 0 or
	 * less drops everything.
	 */
	public synchronized void put(Object o) {
		if (linkedList.size() < iMaxSize) {
			linkedList.addLast(o);
		}
	}

	/**
	 * Returns null when empty, so a stored null cannot be told apart from an empty queue.
	 */
	public synchronized Object get() {
		Object o = null;
		if (linkedList.size() > 0) {
			o = linkedList.removeFirst();
		}
		return o;
	}

	public synchronized boolean isEmpty() {
		return linkedList.isEmpty();
	}

	public synchronized int size() {
		return linkedList.size();
	}

	public int getMaxSize() {
		return iMaxSize;
	}

	public synchronized void clear() {
		linkedList.clear();
	}
}
