/*
 * Captures what the app would display so tests can check it. record uses reflection to put a
 * Frames in place of one window's queue in the manager's private rgbQueue array. Its put keeps a
 * copy of each frame, then hands the frame on as that queue would. Tests read frames through next,
 * settled or latest, which poll the list under this object's monitor, so record must come before
 * the frames to be checked are queued.
 */
package com.dorneria.www;

import com.dorneria.display.RGBInfo;
import com.dorneria.display.RGBQueue;
import com.dorneria.display.VideoSurfaceViewMgr;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Takes the place of one window's frame queue and keeps a copy of every frame the loader queues. */
public class Frames extends RGBQueue {
	/** One queued frame: its size as queued and its 24-bit BMP bytes. */
	public static class Frame {
		public final int width, height;
		final byte[] bmp;

		Frame(RGBInfo info) {
			width = info.getmDecodeInfo()[0];
			height = info.getmDecodeInfo()[1];
			// Cloned so the kept frame holds these bytes even if the buffer is reused later.
			bmp = info.getBMPBuffer().clone();
		}

		/** The colour at x, y counted from the top left, as 0xRRGGBB. */
		public int pixel(int x, int y) {
			// Pixel data follows the 54-byte BMP headers, with rows bottom-up at 3 bytes per pixel
			// in blue, green, red order: for 320x240, x 0, y 0 is at 54 + 239 * 960 = 229494.
			int o = 54 + ((height - 1 - y) * width + x) * 3;
			return ((bmp[o + 2] & 0xff) << 16) | ((bmp[o + 1] & 0xff) << 8) | (bmp[o] & 0xff);
		}

		public int background() {
			return pixel(0, 0);
		}

		/** The centre of the white mark that shows the camera's position, as x * 10000 + y. */
		public int mark() {
			// Bounding box of pure white pixels: white at x 100-110, y 50-60 gives 1050055. With
			// no white pixel the box stays inverted, giving 1590119 for 320x240.
			int minX = width, maxX = -1, minY = height, maxY = -1;
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					if (pixel(x, y) == 0xffffff) {
						minX = Math.min(minX, x); maxX = Math.max(maxX, x);
						minY = Math.min(minY, y); maxY = Math.max(maxY, y);
					}
			return (minX + maxX) / 2 * 10000 + (minY + maxY) / 2;
		}
	}

	private final List<Frame> frames = new ArrayList<Frame>();

	public Frames() {
		super(VideoSurfaceViewMgr.MAX_QUEUE_SIZE);
	}

	public static Frames record(VideoSurfaceViewMgr manager, int window) throws Exception {
		Field f = VideoSurfaceViewMgr.class.getDeclaredField("rgbQueue");
		f.setAccessible(true);
		Frames frames = new Frames();
		((RGBQueue[]) f.get(manager))[window] = frames;
		return frames;
	}

	@Override
	public synchronized void put(Object o) {
		frames.add(new Frame((RGBInfo) o));
		super.put(o);
	}

	public synchronized int count() {
		return frames.size();
	}

	/** Forgets what came so far and waits for the next frame. */
	public Frame next() throws Exception {
		synchronized (this) {
			frames.clear();
		}
		return latest();
	}

	/** Waits for a frame that was taken after this call: the next one queued may be older. */
	public Frame settled() throws Exception {
		next();
		return next();
	}

	/** The newest frame, waiting up to ten seconds for one. */
	public Frame latest() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Polls every 20 ms and sleeps outside the lock, so put isn't held off while waiting; the
		// AssertionError fails the test after 10 s.
		while (System.currentTimeMillis() < end) {
			synchronized (this) {
				if (!frames.isEmpty())
					return frames.get(frames.size() - 1);
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no frame queued");
	}
}
