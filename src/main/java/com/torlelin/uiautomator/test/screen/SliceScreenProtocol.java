package com.torlelin.uiautomator.test.screen;

import android.util.Log;

import com.torlelin.uiautomator.test.DataMonitor;
import com.torlelin.uiautomator.test.NewRawImage;
import com.torlelin.uiautomator.test.activity.ActivityBlock;
import com.torlelin.uiautomator.test.recycle.RecycledMonitorData;
import com.torlelin.uiautomator.test.scr.ScreenDraw;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gets the screen by running the screencap binary and parsing its raw output, and sends frames as
 * ScreenDraw.
 */
public class SliceScreenProtocol extends ScreenProtocolImpl
{
    final String capPath="/system/bin/screencap";
    
    public SliceScreenProtocol()
    {
    }
    
 @Override
 public boolean isPrimery()
 {
  return true;
 }
 
 @Override
 public void alternetGetScreen(ScreenData sc) throws Exception
 {
     // Each call makes a new NewRawImage over the freshly captured bytes and stores the decoded
     // bitmap in sc.
     nri = new NewRawImage();
     nri.setScreen(getCacPathScreen(capPath));
     nri.readImageFromByteArray();
     sc.setBitmap(nri.getBufferedImage());
    
}

    /**
     * Allocated on first use at 10,000,000 bytes and reused by every capture, so the returned
     * array is overwritten by the next call.
     */
    private byte[] screenBuf=null;
    private byte[] getCacPathScreen(String capPath)throws IOException, InterruptedException {
    Process process=null;
    InputStream reader = null;
    try {
      process = Runtime.getRuntime().exec(new String[] {capPath});      
      reader = process.getInputStream();
      int length = 0;
            if(screenBuf== null)
             screenBuf =  new byte [10000000];

            int index=0;
            // Reading stops at end of stream, when stop is set, or when the buffer is full,
            // because a zero-length read returns 0.
            while(!stop && (length = reader.read(screenBuf,index,screenBuf.length-index))>0){
                index+=length;
            }
            // Closing the output before waiting keeps a child that still writes (a full buffer or
            // stop) from blocking on a full pipe.
            close(reader);
            process.waitFor();
            return screenBuf;
    }
    finally{
        // Runs on every exit path, including exceptions, so no stream or child process outlives
        // the call.
        close(reader);
        if(process!=null)
         process.destroy();
    }
}

    /**
     * Close failures are swallowed so they cannot replace an exception already leaving the try
     * block.
     */
    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    private ScreenDraw previosDraw=null;
    private NewRawImage nri=null;
 
    @Override
    public void initAndSendScreen(ScreenData sc, int quality, int index, String appName, ActivityBlock ab, int deviceOrientation, boolean takeScreenShot, String visibleActivity) throws IOException {

        ScreenDraw scr = new ScreenDraw();
        if(sc != null && sc.getBitmap()!=null && !sc.getBitmap().isRecycled())
            scr.initFromBitmap(sc,previosDraw,quality,index);
        scr.setScreenShot(takeScreenShot);
        RecycledMonitorData mdata = DataMonitor.getInstance().getMonitorData();
        scr.setMonitorData(mdata==null ? null : mdata.getIfNotPurged());
        scr.setCurrentApp(appName);
        scr.setActivity(visibleActivity);
        scr.setOrientation(deviceOrientation);

        if (ab != null) {
            scr.setRestrictAction(ab.getAction());
            scr.setRestrictActivity(ab.getActivityText());
        }
        scr.write(getOut());
        // The base draw is updated only after a successful write, so a failed write keeps the
        // previous base.
        this.previosDraw = scr;
        if(sc!=null){
            sc.release();
            
        }
        
        if(mdata!=null){
            try{
                mdata.decrementRefCount();
            }catch (Exception e) {
                Log.e("Auto", "Exception caught", e);
            }

        }
    }


}
