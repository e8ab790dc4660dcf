/*
 * Manages up to four video windows. It keeps one VideoSurfaceView per window and forwards each
 * window's state (device name, channel, handles, play and save flags, times) to that view after
 * checking the index. Decoded frames come from the application's native calls, are converted by
 * BMPImage and wait in a bounded RGBQueue for each window until drawRGBImg hands them to the
 * view's DrawImg. The start methods must create the queues before the loader and drawer threads
 * run. Display type and the selected window are shared by all windows, and cancelThread ends every
 * loop through one volatile flag.
 */
package com.dorneria.display;

import com.dorneria.www.NVRApplication;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_Time;

/**
 * Class description 显示视频的画布管理 软解码器显示和实时流通用代码 属于视频底层显示
 * 这个类充当VideoSurfaceView与NVR功能相关的接口
 */
public class VideoSurfaceViewMgr 
{
	private static final String logtag = "VideoSurfaceViewMgr";
	/** 窗格数量 */  
	public static final int MAX_WND_NUM = 4;
	/**
	 * Capacity given to each RGBQueue when a start method creates it. getRGBInfo adds frames only
	 * while a queue holds fewer than its maximum size.
	 */
	public static final int MAX_QUEUE_SIZE = 3;
	/** 设备类型 */  
	public static final int TYPE_PCDVR = 0;
	/**
	 * setStrDeviceName sets these codes from the device's type string, and getRGBInfo uses them to
	 * pick the native decode call.
	 */
	public static final int TYPE_DHIPC = 1;
	
	/** 显示类型未定义 */ 
	public static final int DISPLAY_TYPE_UNDEFINE = -1;
	/** 实时流显示 */
	public static final int DISPLAY_TYPE_REALSTREAM = 0;
	/** 录像文件流显示 */
	public static final int DISPLAY_TYPE_FILESTREAM = 1;
	/** 本地文件显示 */
	public static final int DISPLAY_TYPE_LOCALFILE = 2;
	/** 显示类型 */ 
	private int mDisplayType = DISPLAY_TYPE_UNDEFINE;
	
	/**
	 * Only stored and returned here. Index checks throughout use MAX_WND_NUM, not this value.
	 */
	private int miMaxDisplayNum = MAX_WND_NUM;	/** 最大显示数 */
	/**
	 * Stays within 0..3 because setCurSelWndIndex ignores other values. drawRGBImg compares it
	 * with the window being drawn to pass the selected flag.
	 */
	private int miCurSleWndIndex = 0;	/** 当前被选择的窗口索引 */
	
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * Overwritten by every setStrDeviceName call, so it holds the lookup for the latest call,
	 * whichever window that was.
	 */
	private DevInfo devInfo = null;
	
	/** 视频画布数组 */
	private VideoSurfaceView mVideoSurfaceView[] = null;
	private NVRApplication mNvrApplication = null;
	
	/**
	 * Slots stay null until startFilePlayThread or StartDrawVideoThread fills them, and
	 * emptyElement sets them back to null.
	 */
	private RGBQueue rgbQueue[] = null;
	/**
	 * Shared scratch field written by getRGBInfo. Each result is moved into a new RGBInfo straight
	 * after conversion.
	 */
	private byte bmpBuf[] = null;
	/**
	 * volatile, so a flag set by cancelThread on one thread is seen by the loops on the others.
	 * Only the constructor sets it false, so after cancelThread, threads started later by this
	 * instance stop at their first check.
	 */
	private volatile boolean mCancelThread = false;	/** 结束绘图线程 */
	
	public VideoSurfaceViewMgr(NVRApplication NvrApplication)
	{
		mNvrApplication =  NvrApplication;
		mCancelThread = false;
		// Views stay null until setSurfaceView, and the per-window forwarders dereference them
		// without a null check, so a view must be attached before any other call for that window.
		mVideoSurfaceView = new VideoSurfaceView[MAX_WND_NUM];
		rgbQueue = new RGBQueue[MAX_WND_NUM];
	}
	
	/**
	 * @param iWndIndex
	 * @return 指定窗口的画布，索引越界时返回null
	 */
	public VideoSurfaceView getSurfaceView(int iWndIndex)
	{
		if(iWndIndex >= 0 && iWndIndex < MAX_WND_NUM)
			return mVideoSurfaceView[iWndIndex];
		else 
			return null;
	}
	
	/**
	 * @param iWndIndex
	 * @param videosurfaceview
	 *            设置我们需要显示的视频的画布
	 *            注意：重新setSurfaceView后drawRGB会随着改变
	 */
	public void setSurfaceView(int iWndIndex, VideoSurfaceView videosurfaceview)
	{
		if(iWndIndex >= 0 && iWndIndex < MAX_WND_NUM)
		{
			mVideoSurfaceView[iWndIndex] = videosurfaceview;
			// The application's background bitmap is applied each time a view is attached.
			mVideoSurfaceView[iWndIndex].setBGBitmap(mNvrApplication.mBitmapVideoBackground);
		}
	}
	
	public String getStrDeviceName(int iWndIndex)
	{
		if(iWndIndex >= 0 && iWndIndex < MAX_WND_NUM)
			return mVideoSurfaceView[iWndIndex].getStrDeviceName();
		else
			return "";
	}
	
	/** 设置连接当前窗口的设备名称 */
	public void setStrDeviceName(int iWndIndex, String strDevName)
	{
		if(iWndIndex >= 0 && iWndIndex < MAX_WND_NUM)
		{
			// The lookup is by name. A null result still reaches the view through setDevInfo, but
			// the device type then stays as it was.
			devInfo = mNvrApplication.getDevInfoFromMap(strDevName);/** 查找对应设备信息 */
			mVideoSurfaceView[iWndIndex].setStrDeviceName(strDevName);
			mVideoSurfaceView[iWndIndex].setDevInfo(devInfo);
			if(devInfo != null)
			{
				// Only these two exact strings set a type. Any other value keeps the view's
				// previous type, and if that matches neither code, getRGBInfo decodes nothing for
				// the window.
				if(devInfo.getDevType().equals("Hybrid NDVR"))
				{
					mVideoSurfaceView[iWndIndex].setDeviceType(TYPE_PCDVR);
				}
				else if(devInfo.getDevType().equals("Embedded DVR/IPC"))
				{
					mVideoSurfaceView[iWndIndex].setDeviceType(TYPE_DHIPC);
				}
			}
		}
	}
	
	public void emptyStrDeviceName(int iWndIndex)
	{
		if(iWndIndex >= 0 && iWndIndex < MAX_WND_NUM)
			mVideoSurfaceView[iWndIndex].setStrDeviceName("");
	}
	
	/** 获得设备类型 */
	public int getDeviceType(int iWndIndex)
	{
		if(iWndIndex >= 0 && iWndIndex < MAX_WND_NUM)
		{
			return mVideoSurfaceView[iWndIndex].getDeviceType();
		}else 
		{
			// -1 is returned for an index outside 0..3 and cannot be confused with the codes 0 and
			// 1.
			return -1;
		}
	}
	
	/** 获得实际打开通道 */
	public int getiChannel(int iWndIndex)
	{
		if(iWndIndex >= 0 && iWndIndex < MAX_WND_NUM)
		{
			return mVideoSurfaceView[iWndIndex].getiChannel();
		}else 
		{
			return -1;
		}
	}
	
	/** 设置实际打开通道 */
	public void setiChannel(int iWndIndex, int iChannel)
	{
		if(iWndIndex >= 0 && iWndIndex < MAX_WND_NUM)
		{
			mVideoSurfaceView[iWndIndex].setiChannel(iChannel);
		}
	}
	
	/** 获得预览句柄 */  
	public AV_HANDLE getDhRealplay(int iWndIndex)
	{
		if((iWndIndex >= 0) &&(iWndIndex < MAX_WND_NUM ))
		{
			return mVideoSurfaceView[iWndIndex].getDhRealplay();
		}else 
		{
			return null;
		}
		
	}
	/** 设置预览句柄 */  
	public void setDhRealplay(int iWndIndex,AV_HANDLE dhRealplay)
	{
		if((iWndIndex >= 0) &&(iWndIndex < MAX_WND_NUM ))
		{
			mVideoSurfaceView[iWndIndex].setDhRealplay(dhRealplay);
		}
	}
	
	/** 获得回放句柄 */ 
	public AV_HANDLE getDhPlayback(int iWndIndex)
	{
		if((iWndIndex >= 0) &&(iWndIndex < MAX_WND_NUM ))
		{
			return mVideoSurfaceView[iWndIndex].getDhPlayback();
		}else 
		{
			return null;
		}
	}
	
	/** 设置回放句柄 */
	public void setDhPlayback(int iWndIndex, AV_HANDLE dhPlayback)
	{
		if((iWndIndex >= 0) &&(iWndIndex < MAX_WND_NUM ))
		{
			mVideoSurfaceView[iWndIndex].setDhPlayback(dhPlayback);
		}
	}
	
	/** 获得打开视频本地文件索引 */
	public int getMiFileLocalIndex(int iWndIndex)
	{
		if((iWndIndex >= 0) &&(iWndIndex < MAX_WND_NUM ))
		{
			return mVideoSurfaceView[iWndIndex].getMiFileLocalIndex();
		}else 
		{
			return -1;
		}
	}
	/**设置打开视频本地文件索引 */
	public void setMiFileLocalIndex(int iWndIndex,int miFileLocalIndex)
	{
		if((iWndIndex >= 0) &&(iWndIndex < MAX_WND_NUM ))
		{
			mVideoSurfaceView[iWndIndex].setMiFileLocalIndex(miFileLocalIndex);
		}
	}
	
	public boolean isPlaying(int iWndIndex)
	{
		
		if((iWndIndex >= 0) &&(iWndIndex < MAX_WND_NUM ))
		{
			return mVideoSurfaceView[iWndIndex].isPlaying();
		}else
		{
			return false;
		}
	}
	
	public void setPlaying(int iWndIndex, boolean bPlay)
	{
		if((iWndIndex >= 0) &&(iWndIndex < MAX_WND_NUM ))
		{
			mVideoSurfaceView[iWndIndex].setPlaying(bPlay);
		}
	}
	
	public void setDrawBK(int iWndIndex, boolean bDrawBK)
	{
		if((iWndIndex >= 0) &&(iWndIndex < MAX_WND_NUM ))
		{
			mVideoSurfaceView[iWndIndex].setDrawBK(bDrawBK);
		}
	}
	
	/** 当前窗口是否在保存视频 **/
	public boolean isSaving(int iWndIndex)
	{
		if((iWndIndex >= 0) &&(iWndIndex < MAX_WND_NUM ))
		{
			return mVideoSurfaceView[iWndIndex].isSaving();
		}else 
		{
			return false;
		}
	}
	
	public void setSaving(int iWndIndex,boolean bSave)
	{
		if((iWndIndex >= 0) &&(iWndIndex < MAX_WND_NUM ))
		{
			mVideoSurfaceView[iWndIndex].setSaving(bSave);
		}
	}
	
	public boolean isInitSave(int iWndIndex)
	{
		if((iWndIndex >= 0) &&(iWndIndex < MAX_WND_NUM ))
		{
			return mVideoSurfaceView[iWndIndex].isInitSave();
		}else 
		{
			return false;
		}
	}
	
	public void setInitSave(int iWndIndex,boolean bInit)
	{
		if((iWndIndex >= 0) &&(iWndIndex < MAX_WND_NUM ))
		{
			mVideoSurfaceView[iWndIndex].setInitSave(bInit);
		}
	}
	
	public boolean isConflict(int iWndIndex)
	{
		if((iWndIndex >= 0) &&(iWndIndex < MAX_WND_NUM ))
		{
			return mVideoSurfaceView[iWndIndex].isConflict();
		}else 
		{
			return false;
		}
	}
	
	public void setConflict(int iWndIndex, boolean bConflict)
	{
		if((iWndIndex >= 0) &&(iWndIndex < MAX_WND_NUM ))
		{
			mVideoSurfaceView[iWndIndex].setConflict(bConflict);
		}
	}
	
	/** 设置开始时间 */
	public void setSTime(int iWndIndex, AV_Time sTime)
	{
		if((iWndIndex >= 0) &&(iWndIndex < MAX_WND_NUM ))
		{
			mVideoSurfaceView[iWndIndex].setsTime(sTime);
		}
	}
	
	/** 获得开始播放时间 */
	public AV_Time getSTime(int iWndIndex)
	{
		if((iWndIndex >= 0) &&(iWndIndex < MAX_WND_NUM ))
		{
			return mVideoSurfaceView[iWndIndex].getsTime();
		}else 
		{
			return null;
		}
	}
	
	/** 设置结束播放时间 */
	public void setETime(int iWndIndex, AV_Time eTime)
	{
		if((iWndIndex >= 0) &&(iWndIndex < MAX_WND_NUM ))
		{
			mVideoSurfaceView[iWndIndex].seteTime(eTime);
		}
	}
	
	/** 获得结束播放时间 */
	public AV_Time getETime(int iWndIndex)
	{
		if((iWndIndex >= 0) &&(iWndIndex < MAX_WND_NUM ))
		{
			return mVideoSurfaceView[iWndIndex].geteTime();
		}else 
		{
			return null;
		}
	}
	
	/** 清空开始和结束播放时间 */ 
	public void resetTime(int iWndIndex)
	{
		// Unlike the other accessors, this has no index check, so an out-of-range index throws
		// ArrayIndexOutOfBoundsException.
		mVideoSurfaceView[iWndIndex].setsTime(null);
		mVideoSurfaceView[iWndIndex].seteTime(null);
	}
	
	
	public int getmDisplayType()
	{
		return mDisplayType;
	}
	
	public void setmDisplayType(int mDisplayType)
	{
		this.mDisplayType = mDisplayType;
	}
	
	/** 获得视频窗口个数 */ 
	public int getMiMaxDisplayNum()
	{
		return miMaxDisplayNum;
	}
	
	/** 设置视频窗口个数 */ 
	public void setMiMaxDisplayNum(int miMaxDisplayNum)
	{
		this.miMaxDisplayNum = miMaxDisplayNum;
	}
	
	/** 设置当前选择窗口索引 */ 
	public void setCurSelWndIndex(int iWndIndex)
	{
		if(iWndIndex >= 0 &&iWndIndex < MAX_WND_NUM)
		{
			miCurSleWndIndex = iWndIndex;
		}
	}
	
	public int getScreenWidth()
	{
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth)
	{
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight()
	{
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight)
	{
		this.screenHeight = screenHeight;
	}
	
	/** 清空队列 */
	public void emptyElement()
	{
		// Releases the frame buffers of every queue and then nulls each slot. getRGBInfo discards
		// frames and drawRGBImg draws nothing until a start method creates the queues again.
		for(int i = 0; i < MAX_WND_NUM; i++)
		{
			if(rgbQueue[i] != null)
			{
				for(int j = 0; j < rgbQueue[i].size(); j++)
				{
					RGBInfo rgbInfo = (RGBInfo) rgbQueue[i].get();
					if(rgbInfo != null)
					{
						rgbInfo.setBMPBuffer(null);
					}
				}
				rgbQueue[i].clear();
				rgbQueue[i] = null;
			}
		}
	}
	
	/** 清空单个窗口的队列 */  
	public void emptyQueue(int iWndIndex)
	{
		// Keeps the queue object, unlike emptyElement, so loading and drawing for this window
		// carry on afterwards.
		if(rgbQueue[iWndIndex] != null)
		{
			for(int j = 0; j < rgbQueue[iWndIndex].size(); j++)
			{
				RGBInfo rgbInfo = (RGBInfo) rgbQueue[iWndIndex].get();
				if(rgbInfo != null)
				{
					rgbInfo.setBMPBuffer(null);
				}
			}
			rgbQueue[iWndIndex].clear();
		}
	}
	
	public void cancelThread()
	{
		mCancelThread = true;
	}
	
	/** 获得设备信息本地数据库类 */
	public DevInfo getDevInfo(int iWndIndex)
	{
		// No index check, so the index must be in 0..3 and that window's view must be attached.
		return mVideoSurfaceView[iWndIndex].getDevInfo();
	}
	

	/**
	 * @param iWndIndex 窗口索引
	 * getRGBInfo 根据显示类型和设备类型取得解码数据并放入该窗口的队列
	 */
	public void getRGBInfo(int iWndIndex)
	{
		int iBufferSize = 0;
		// A window that is not playing is not decoded. The call only sleeps.
		if(isPlaying(iWndIndex) == true)
		{
			// Local file display is checked first, whatever the device type. For example, with
			// LOCALFILE and a DHIPC device, native_P_getRGBData is used and no device name or
			// channel is passed.
			if(getmDisplayType() == DISPLAY_TYPE_LOCALFILE)
			{
				// Every branch writes into the application's shared rgbBuffer and mdecodeInfo. The
				// return value is the data length passed on to BMPImage, and zero or less means
				// there is nothing to queue.
				iBufferSize = mNvrApplication.native_P_getRGBData(mNvrApplication.rgbBuffer,
						mNvrApplication.DECODE_BUFFER_SIZE, mNvrApplication.mdecodeInfo,
						4);
			}else if(getDeviceType(iWndIndex) == TYPE_PCDVR)
			{
				switch(getmDisplayType())
				{
				case DISPLAY_TYPE_REALSTREAM:
					iBufferSize = mNvrApplication.native_R_getRGBData(
							mVideoSurfaceView[iWndIndex].getStrDeviceName(),
							mVideoSurfaceView[iWndIndex].getiChannel(), mNvrApplication.rgbBuffer,
							mNvrApplication.DECODE_BUFFER_SIZE, mNvrApplication.mdecodeInfo,
							4);
					break;
				case DISPLAY_TYPE_FILESTREAM:
					iBufferSize = mNvrApplication.native_B_getRGBData(mVideoSurfaceView[iWndIndex].getStrDeviceName(),
							mVideoSurfaceView[iWndIndex].getiChannel(),
							mVideoSurfaceView[iWndIndex].getMiFileLocalIndex(), mNvrApplication.rgbBuffer, 
							mNvrApplication.DECODE_BUFFER_SIZE, mNvrApplication.mdecodeInfo, 4);
					break;
				default:
					break;
				}
			}else if(getDeviceType(iWndIndex) == TYPE_DHIPC)
			{
				switch(getmDisplayType())
				{
				case DISPLAY_TYPE_REALSTREAM:
				// The DHIPC branch uses the same native call for real-time and recorded streams.
				case DISPLAY_TYPE_FILESTREAM:
					iBufferSize = mNvrApplication.native_D_dahuaGetDecData(
							mVideoSurfaceView[iWndIndex].getStrDeviceName(),
							mVideoSurfaceView[iWndIndex].getiChannel(), mNvrApplication.rgbBuffer,
							mNvrApplication.DECODE_BUFFER_SIZE, mNvrApplication.mdecodeInfo,
							4);
					break;
				default:
					break;
				}
			}
				
			// The queue for a window is null until a start method creates it, and again after
			// emptyElement(). Until then, decoded data for that window is thrown away. The queue is
			// read once, as emptyElement may clear the slot from another thread meanwhile.
			RGBQueue queue = rgbQueue[iWndIndex];
			if(iBufferSize > 0 && queue != null)
			{
				// A full queue drops the new frame and keeps the ones already waiting. With
				// capacity 3 and three frames queued, the fourth is dropped until the drawer takes
				// one.
				if(queue.size() < queue.getMaxSize())
				{
					try {
						// Conversion uses the first two entries of mdecodeInfo. drawRGBImg later
						// passes the same two entries to DrawImg from the frame's own copy.
						bmpBuf = BMPImage.getByte(
								mNvrApplication.rgbBuffer, iBufferSize,
								mNvrApplication.mdecodeInfo[0], mNvrApplication.mdecodeInfo[1]);
						if(bmpBuf == null)
						{
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					// Each queued frame gets its own holder and size, so a window never draws a
					// frame or size that the loader took for another window.
					RGBInfo rgbInfo = new RGBInfo();
					rgbInfo.setBMPBuffer(bmpBuf);
					rgbInfo.setmDecodeInfo(mNvrApplication.mdecodeInfo.clone());
					rgbInfo.setmWndIndex(iWndIndex);
					queue.put(rgbInfo);
				}
				// Runs after each pass that decoded data, whether or not the frame was queued.
				System.gc();
			}
		}
		
		try 
		{
			// The 10 ms pause paces each loop. Catching InterruptedException clears the thread's
			// interrupt status, so the loops' isInterrupted check does not see it, and
			// mCancelThread remains the way to stop them.
			Thread.sleep(10);
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}
	public void drawRGBImg(int iWndIndex)
	{
		if(isPlaying(iWndIndex) == true)
		{
			try 
			{
				// Draws only when a frame is waiting. If the queue is missing or empty, nothing is
				// drawn in this pass.
				if(rgbQueue[iWndIndex] != null)
				{
					if(!rgbQueue[iWndIndex].isEmpty())
					{
						RGBInfo rgbInfo = (RGBInfo) rgbQueue[iWndIndex].get();
						mVideoSurfaceView[iWndIndex].DrawImg(rgbInfo.getBMPBuffer(),
								rgbInfo.getmDecodeInfo()[0], rgbInfo.getmDecodeInfo()[1], 
								miCurSleWndIndex == iWndIndex);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			// A window that is not playing redraws its background on every pass.
			mVideoSurfaceView[iWndIndex].DrawBackgroundPic(miCurSleWndIndex == iWndIndex);
		}
		
		
		
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One thread polls all four windows in turn. Each getRGBInfo call sleeps 10 ms, so a full
	 * round takes at least 40 ms.
	 */
	class LoadAllImgThread extends Thread
	{
		@Override
		public void run()
		{
			while(!currentThread().isInterrupted() && !mCancelThread)
			{
				for(int i = 0; i < MAX_WND_NUM; i++)
				{
					getRGBInfo(i);
				}
			}
		}
	}
	/**
	 * Each of the four drawer classes drains one fixed window: 0, 1, 2 or 3.
	 */
	class DrawImgThreadWnd1 extends Thread
	{
		@Override
		public void run()
		{
			while(!currentThread().isInterrupted() && !mCancelThread)
			{
				drawRGBImg(0);
			}
		}
	}
	
	class DrawImgThreadWnd2 extends Thread
	{
		@Override
		public void run()
		{
			while(!currentThread().isInterrupted() && !mCancelThread)
			{
				drawRGBImg(1);
			}
		}
	}
	
	class DrawImgThreadWnd3 extends Thread
	{
		@Override
		public void run()
		{
			while(!currentThread().isInterrupted() && !mCancelThread)
			{
				drawRGBImg(2);
			}
		}
	}
	
	class DrawImgThreadWnd4 extends Thread
	{
		@Override
		public void run()
		{
			while(!currentThread().isInterrupted() && !mCancelThread)
			{
				drawRGBImg(3);
			}
		}
	}
	
	/**
	 * Creates the queue for window 0 only, leaves the other slots as they are, and starts one
	 * loader and one drawer for that window.
	 */
	public void startFilePlayThread()
	{
		rgbQueue[0] = new RGBQueue(MAX_QUEUE_SIZE);
		new LoadImgThreadWnd1().start();
		new DrawImgThreadWnd1().start();
	}
	
	class LoadImgThreadWnd1 extends Thread
	{
		@Override
		public void run()
		{
			while(!currentThread().isInterrupted() && !mCancelThread)
			{
				getRGBInfo(0);
			}
		}
	}
	
	/**
	 * Replaces all four queues with new empty ones, so frames still waiting in earlier queues are
	 * dropped. It then starts one shared loader and four drawers. Each call starts a new set of
	 * threads.
	 */
	public void StartDrawVideoThread()
	{
		rgbQueue[0] = new RGBQueue(MAX_QUEUE_SIZE);
		rgbQueue[1] = new RGBQueue(MAX_QUEUE_SIZE);
		rgbQueue[2] = new RGBQueue(MAX_QUEUE_SIZE);
		rgbQueue[3] = new RGBQueue(MAX_QUEUE_SIZE);
		new LoadAllImgThread().start();
		new DrawImgThreadWnd1().start();
		new DrawImgThreadWnd2().start();
		new DrawImgThreadWnd3().start();
		new DrawImgThreadWnd4().start();
	}
}
