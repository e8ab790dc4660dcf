/*
 * Draws video frames and a placeholder picture onto a SurfaceView, and stores the device, channel
 * and SDK handles tied to that view. Each constructor registers the view as its own SurfaceHolder
 * callback, so surface creation, change and destruction toggle mbScreenSwitchDone, which gates
 * both drawing methods. DrawImg decodes a complete image file, such as the one BMPImage.getByte
 * builds, letterboxes it on black and draws a gray border over it, plus a red one when asked.
 * DrawBackgroundPic paints the background bitmap only while mbDrawBK is set, then clears that
 * flag.
 */
package com.dorneria.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_Time;

public class VideoSurfaceView extends SurfaceView implements
        SurfaceHolder.Callback
{
    private static final String logtag = "VideoSurfaceView";

    /**
     * Like every field below except mBitmapVideoBackground, mbScreenSwitchDone and mbDrawBK, this
     * is only stored and returned by accessors; the drawing code never reads it.
     */
    private DevInfo devInfo = null;
	private AV_HANDLE dhRealplay = null;

	private AV_HANDLE dhPlayback = null;
	private Bitmap mBitmapVideoBackground = null;
    private String mstrDeviceName = "";
    private int miChannel = -1;
    private int miFileLocalIndex = -1;
    
    private int mDeviceType = -1; 
 
    private boolean mPlaying = false;
    
    private boolean mbInitSave = false;
    
    private boolean mSaving = false;
    /**
     * Starts true, so a draw may be tried before the surface exists; lockCanvas then returns null
     * and both draw methods skip the frame.
     */
    private boolean mbScreenSwitchDone = true;
    private boolean mbConflict = false;
    
    /**
     * Starts true so the first DrawBackgroundPic call paints; that call then sets it false.
     */
    private boolean mbDrawBK = true;
    
    private AV_Time sTime = null; 
    private AV_Time eTime = null;
           
    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        getHolder().addCallback(this);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public VideoSurfaceView(Context context)
    {
        super(context);
        getHolder().addCallback(this);
    }
    
    public void setBGBitmap(Bitmap mBG) {
        mBitmapVideoBackground = mBG;
	}

	public DevInfo getDevInfo() {
		return devInfo;
	}
	
	public void setDevInfo(DevInfo mDevInfo)
	{
		this.devInfo = mDevInfo;
	}

    public String getStrDeviceName() {
		return mstrDeviceName;
	}

	public void setStrDeviceName(String mstrDeviceName) {
		this.mstrDeviceName = mstrDeviceName;
	}

	public int getiChannel() {
		return miChannel;
	}

	public void setiChannel(int mChannel) {
		this.miChannel = mChannel;
	}

	public int getDeviceType() {
		return mDeviceType;
	}

	public void setDeviceType(int mDeviceType) {
		this.mDeviceType = mDeviceType;
	}

	public int getMiFileLocalIndex() {
		return miFileLocalIndex;
	}

	public void setMiFileLocalIndex(int miFileLocalIndex) {
		this.miFileLocalIndex = miFileLocalIndex;
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	public void setPlaying(boolean mPlaying) {
		this.mPlaying = mPlaying;
	}

	public boolean isConflict() {
		return mbConflict;
	}

	public void setConflict(boolean mbConflict) {
		this.mbConflict = mbConflict;
	}

	public boolean isDrawBK() {
		return mbDrawBK;
	}

	public void setDrawBK(boolean mbDrawBK) {
		this.mbDrawBK = mbDrawBK;
	}

	@Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    	// The surface is usable again after a size or format change, so frames may be drawn.
    	mbScreenSwitchDone = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {    	           
    	mbScreenSwitchDone = true;    		            
    }

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Once the surface is gone, both draw methods do nothing until it is created again.
		mbScreenSwitchDone = false;
	}
    
    /**
     * iWidth and iHeight give the source image size and are used only for the aspect-ratio math,
     * so they must be positive. A null-decoding or unreadable buffer makes the method return
     * without drawing.
     */
    public void DrawImg(byte[] bmpBuf, int iWidth, int iHeight, boolean bDrawFrame) throws Exception
    {
        if(mbScreenSwitchDone)
        {
            Bitmap bmp;            

            try {
				bmp = BitmapFactory.decodeByteArray(bmpBuf, 0, bmpBuf.length);
				if (bmp == null) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
           
            Canvas canvas = this.getHolder().lockCanvas();
            if (canvas == null) {
                  // Nothing can be drawn, so the decoded bitmap is freed here and not after
                  // drawing.
                  bmp.recycle();                  
                Log.e(logtag,"DrawRGB()  canvas == null !");
            } else {
            	int viewWidth = this.getWidth();
	            int viewHeight = this.getHeight();
	
            	Rect viewRect = new Rect(0, 0, viewWidth, viewHeight);
	            Rect destRect;

            	// Fits the image to the view: full width first, otherwise full height. Example: a
            	// view of 800x600 and an image of 352x288 give iScaleHeight 654, which is over
            	// 600, so iScaleWidth 733 is used and the picture spans x 33 to 766 at full
            	// height.
            	int iScaleHeight = (int) ((iHeight) * ((float) viewWidth / iWidth));
	            int iScaleWidth = (int) ((iWidth) * ((float) viewHeight / iHeight));

	            if (iScaleHeight <= viewHeight) {
	               	int iOriginY = (viewHeight - iScaleHeight) / 2;
	               	destRect = new Rect(0, iOriginY, viewWidth, iOriginY + iScaleHeight);
	            } else {
	               	int iOriginX = (viewWidth - iScaleWidth) / 2;
	               	destRect = new Rect(iOriginX, 0, iOriginX + iScaleWidth, viewHeight);
	            }

	            if(canvas != null) {
	                Paint p = new Paint();
	                // The black fill covers the bars left beside or above and below the
	                // letterboxed picture.
	                canvas.drawColor(Color.BLACK);
	                canvas.drawBitmap(bmp, null, destRect, p);
	                if (bmp != null) {
	                    // Freed right after drawing because each call decodes a new bitmap; the
	                    // border lines below don't use it.
	                    bmp.recycle();
	                }

	                DrawFrame(canvas, p, viewRect);

	                // Drawn after the gray border with the same Paint, so the red lines cover the
	                // gray ones.
	                if(bDrawFrame) {
	                	DrawSelectedFrame(canvas, p, viewRect);
	                }
	            }

                this.getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }

    public void DrawBackgroundPic(boolean bDrawFrame)
    {
        if(mbScreenSwitchDone && isDrawBK()) {
            Canvas canvas = this.getHolder().lockCanvas(); 
            if(canvas != null) {
	            Paint p = new Paint();
	            Rect destRect = new Rect(0, 0, this.getWidth(), this.getHeight());
	            // mBitmapVideoBackground must have been set through setBGBitmap before this runs.
	            canvas.drawBitmap(mBitmapVideoBackground, null, destRect, p);
	            
	            DrawFrame(canvas, p, destRect);
	            if(bDrawFrame) {
	            	DrawSelectedFrame(canvas, p, destRect);
	            }
	            this.getHolder().unlockCanvasAndPost(canvas);
	            // Cleared only after posting, so if lockCanvas fails the background stays pending
	            // for the next call.
	            mbDrawBK = false;
            }
        }
    }
    
    public void DrawSelectedFrame(Canvas canvas, Paint p, Rect destRect) 
    {
        p.setColor(Color.RED);
        
        p.setStrokeWidth(5);
        
        // The 5-pixel stroke is centered on the view edges, so part of each line falls outside the
        // canvas.
        canvas.drawLine(0, 0, destRect.right, 0, p);
        canvas.drawLine(destRect.right, 0, destRect.right, destRect.bottom, p);
        canvas.drawLine(destRect.right, destRect.bottom, 0, destRect.bottom, p);
        canvas.drawLine(0, destRect.bottom, 0, 0, p);
    }
    
    public void DrawFrame(Canvas canvas, Paint p, Rect destRect) 
    {
        p.setColor(Color.GRAY);
        
        p.setStrokeWidth(5);
        
        // Same rectangle as DrawSelectedFrame, only gray; the caller draws this one first.
        canvas.drawLine(0, 0, destRect.right, 0, p);
        canvas.drawLine(destRect.right, 0, destRect.right, destRect.bottom, p);
        canvas.drawLine(destRect.right, destRect.bottom, 0, destRect.bottom, p);
        canvas.drawLine(0, destRect.bottom, 0, 0, p);
    }
  
	public AV_HANDLE getDhRealplay() {
		return dhRealplay;
	}

	public void setDhRealplay(AV_HANDLE dhRealplay) {
		this.dhRealplay = dhRealplay;
	}

	public AV_HANDLE getDhPlayback() {
		return dhPlayback;
	}

	public void setDhPlayback(AV_HANDLE dhPlayback) {
		this.dhPlayback = dhPlayback;
	}

	public boolean isSaving() {
		return mSaving;
	}

	public void setSaving(boolean mSaving) {
		this.mSaving = mSaving;
	}

	public boolean isInitSave() {
		return mbInitSave;
	}

	public void setInitSave(boolean mbInitSave) {
		this.mbInitSave = mbInitSave;
	}

	public AV_Time getsTime() {
		return sTime;
	}

	public void setsTime(AV_Time sTime) {
		this.sTime = sTime;
	}

	public AV_Time geteTime() {
		return eTime;
	}

	public void seteTime(AV_Time eTime) {
		this.eTime = eTime;
	}
   
}
