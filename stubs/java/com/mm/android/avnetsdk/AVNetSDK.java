/*
 * Stand-in for the cameras' vendor SDK, which can't be had here; written for this app from its
 * calls. A device is any TCP listener: a login holds a connection to it, and the device's channels
 * are made up here. Every buffer handed to a data listener is a 32-byte packet header followed by
 * one frame block, the frame format shared with the native stand-in (stubs/native/ClientManager.c):
 *   "NVRF", width u16, height u16, red, green, blue, 0, pan s16, tilt s16, zoom s16, 0 s16,
 *   time in ms s64, all little-endian (28 bytes).
 * Live frames show the channel's pan/tilt/zoom position, which AV_ControlPTZ moves; recordings
 * exist for every hour and show the home position.
 */
package com.mm.android.avnetsdk;

import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_MediaInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_RealPlay;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.param.IAV_DataListener;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AVNetSDK {
	private static final int CHANNEL_COUNT = 4;
	private static final int HEADER_SIZE = 32;
	private static final int FRAME_SIZE = 28;
	/** One colour per channel, the same table as the native stand-in's. */
	private static final int[] CHANNEL_COLOURS = { 0xE53935, 0x43A047, 0x1E88E5, 0xFDD835, 0x8E24AA, 0x00ACC1, 0xFB8C00, 0x6D4C41 };
	private static final int LIVE_INTERVAL_MS = 100;
	private static final int PLAYBACK_INTERVAL_MS = 10;
	private static final int POSITION_LIMIT = 100;

	private static boolean started = false;

	/** A login: its connection and the pan/tilt/zoom state of each channel. */
	static class Login extends AV_HANDLE {
		final AV_IN_Login param;
		final Socket socket;
		volatile boolean loggedOut = false;
		final int[][] position = new int[CHANNEL_COUNT][3];
		final int[] moveType = new int[CHANNEL_COUNT];
		final int[] moveSpeed = new int[CHANNEL_COUNT];
		final long[] moveSince = new long[CHANNEL_COUNT];

		Login(AV_IN_Login param, Socket socket) {
			this.param = param;
			this.socket = socket;
		}

		boolean isOpen() {
			return !loggedOut && !socket.isClosed();
		}

		synchronized int[] positionAt(int channel, long now) {
			int[] p = position[channel].clone();
			if (moveSpeed[channel] > 0) {
				int delta = (int) ((now - moveSince[channel]) * moveSpeed[channel] / 1000);
				switch (moveType[channel]) {
				case 0: p[1] += delta; break;
				case 1: p[1] -= delta; break;
				case 2: p[0] -= delta; break;
				case 3: p[0] += delta; break;
				case 4: p[2] += delta; break;
				case 5: p[2] -= delta; break;
				default: break;
				}
			}
			p[0] = Math.max(-POSITION_LIMIT, Math.min(POSITION_LIMIT, p[0]));
			p[1] = Math.max(-POSITION_LIMIT, Math.min(POSITION_LIMIT, p[1]));
			p[2] = Math.max(0, Math.min(POSITION_LIMIT, p[2]));
			return p;
		}

		synchronized void move(int channel, int type, int speed, boolean stop) {
			long now = System.currentTimeMillis();
			position[channel] = positionAt(channel, now);
			moveType[channel] = type;
			moveSpeed[channel] = stop ? 0 : speed;
			moveSince[channel] = now;
		}
	}

	/** A live or recorded stream that a thread of its own sends to the data listener. */
	static class Stream extends AV_HANDLE implements Runnable {
		final Login login;
		final int channel;
		final int width;
		final int height;
		final IAV_DataListener listener;
		final Object userParam;
		final boolean live;
		long cursorMs;
		final long endMs;
		volatile boolean running = true;
		final Thread thread = new Thread(this, "avnetsdk-stream");

		Stream(Login login, int channel, boolean subStream, IAV_DataListener listener, Object userParam, long startMs, long endMs, boolean live) {
			this.login = login;
			this.channel = channel;
			this.width = subStream ? 160 : 320;
			this.height = subStream ? 120 : 240;
			this.listener = listener;
			this.userParam = userParam;
			this.cursorMs = startMs;
			this.endMs = endMs;
			this.live = live;
		}

		public void run() {
			while (running && login.isOpen()) {
				// A seek waits for the block being handed over, so no block from before it follows it.
				synchronized (this) {
					long time;
					int[] p;
					if (live) {
						time = System.currentTimeMillis();
						p = login.positionAt(channel, time);
					} else {
						time = cursorMs;
						if (time > endMs)
							break;
						cursorMs = time + 1000;
						p = new int[3];
					}
					byte[] buffer = packet(width, height, CHANNEL_COLOURS[channel % CHANNEL_COLOURS.length], p, time);
					listener.onData(this, buffer, 0, buffer.length, new AV_MediaInfo(), userParam);
				}
				try {
					Thread.sleep(live ? LIVE_INTERVAL_MS : PLAYBACK_INTERVAL_MS);
				} catch (InterruptedException e) {
					break;
				}
			}
		}

		void stop() {
			running = false;
			if (Thread.currentThread() != thread) {
				try {
					thread.join(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	static byte[] packet(int width, int height, int colour, int[] position, long timeMs) {
		ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE + FRAME_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		b.put(new byte[] { 'P', 'K', 'T', '0' }).putInt(FRAME_SIZE);
		b.position(HEADER_SIZE);
		b.put(new byte[] { 'N', 'V', 'R', 'F' }).putShort((short) width).putShort((short) height);
		b.put((byte) (colour >> 16)).put((byte) (colour >> 8)).put((byte) colour).put((byte) 0);
		b.putShort((short) position[0]).putShort((short) position[1]).putShort((short) position[2]).putShort((short) 0);
		b.putLong(timeMs);
		return b.array();
	}

	public static boolean AV_Startup(String appName) {
		started = true;
		return true;
	}

	/** Connects to the device; null when its address and port can't be reached. */
	public static AV_HANDLE AV_Login(AV_IN_Login in, AV_OUT_Login out) {
		if (!started)
			return null;
		final Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(in.strDevIP, in.nDevPort), 3000);
		} catch (IOException e) {
			return null;
		}
		final Login login = new Login(in, socket);
		out.nChannelCount = CHANNEL_COUNT;
		Thread watcher = new Thread(new Runnable() {
			public void run() {
				try {
					InputStream is = socket.getInputStream();
					while (is.read() >= 0) {
					}
				} catch (IOException e) {
				}
				try {
					socket.close();
				} catch (IOException e) {
				}
				if (!login.loggedOut && login.param.connStatusListener != null)
					login.param.connStatusListener.onConnectStatus(login, false, login.param.strDevIP, login.param.nDevPort, login.param.refUserParam);
			}
		}, "avnetsdk-login");
		watcher.setDaemon(true);
		watcher.start();
		return login;
	}

	public static boolean AV_Logout(AV_HANDLE handle) {
		if (!(handle instanceof Login))
			return false;
		Login login = (Login) handle;
		login.loggedOut = true;
		try {
			login.socket.close();
		} catch (IOException e) {
		}
		return true;
	}

	/** nType 7 asks for the serial number. */
	public static boolean AV_QuerrySystemInfo(AV_HANDLE handle, AV_IN_SysInfo in, AV_OUT_SysInfo out) {
		Login login = openLogin(handle);
		if (login == null || in.nType != 7)
			return false;
		out.val = String.format("DH%08X", (login.param.strDevIP + ":" + login.param.nDevPort).hashCode());
		return true;
	}

	/** The stand-in devices keep no channel names, so value stays null. */
	public static boolean AV_GetDeviceConfig(AV_HANDLE handle, AV_IN_Config in, AV_OUT_Config out) {
		out.value = null;
		return false;
	}

	public static AV_HANDLE AV_RealPlay(AV_HANDLE handle, AV_IN_RealPlay in, AV_OUT_RealPlay out) {
		Login login = openLogin(handle);
		if (login == null || !validChannel(in.nChannelID))
			return null;
		return start(new Stream(login, in.nChannelID, in.nSubType == 1, in.dataListener, in.objUserParam, 0, 0, true));
	}

	public static boolean AV_StopRealPlay(AV_HANDLE handle) {
		return stop(handle);
	}

	/** nSubType 2 asks for the sub stream. */
	public static AV_HANDLE AV_PlayBackByTime(AV_HANDLE handle, AV_IN_PlayBackByTime in, Object out) {
		Login login = openLogin(handle);
		if (login == null || !validChannel(in.nChannelID))
			return null;
		long start = ProtocolDefine.getSeconds(in.stuStartTime) * 1000;
		long end = ProtocolDefine.getSeconds(in.stuEndTime) * 1000;
		if (end < start)
			return null;
		return start(new Stream(login, in.nChannelID, in.nSubType == 2, in.dataListener, in.pUserParam, start, end, false));
	}

	public static int AV_SeekPlayBack(AV_HANDLE handle, AV_IN_Seek in, Object out) {
		if (!(handle instanceof Stream) || ((Stream) handle).live || !((Stream) handle).running)
			return -1;
		synchronized (handle) {
			((Stream) handle).cursorMs = ProtocolDefine.getSeconds(in.stuPlayPos) * 1000;
		}
		return 0;
	}

	public static boolean AV_StopPlayBack(AV_HANDLE handle) {
		return stop(handle);
	}

	/** Types 0-3 tilt up, tilt down, pan left, pan right and 4-5 zoom in, out, at nParam2 * 12 a second. */
	public static boolean AV_ControlPTZ(AV_HANDLE handle, AV_IN_PTZ in, AV_OUT_PTZ out) {
		Login login = openLogin(handle);
		if (login == null || !validChannel(in.nChannelID))
			return false;
		login.move(in.nChannelID, in.nType, in.nParam2 * 12, in.bStop);
		return true;
	}

	private static Login openLogin(AV_HANDLE handle) {
		return (handle instanceof Login && ((Login) handle).isOpen()) ? (Login) handle : null;
	}

	private static boolean validChannel(int channel) {
		return channel >= 0 && channel < CHANNEL_COUNT;
	}

	private static Stream start(Stream stream) {
		stream.thread.setDaemon(true);
		stream.thread.start();
		return stream;
	}

	private static boolean stop(AV_HANDLE handle) {
		if (!(handle instanceof Stream))
			return false;
		((Stream) handle).stop();
		return true;
	}
}
