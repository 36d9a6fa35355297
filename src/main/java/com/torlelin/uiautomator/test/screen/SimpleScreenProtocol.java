package com.torlelin.uiautomator.test.screen;

import android.util.Log;

import com.torlelin.uiautomator.test.DataMonitor;
import com.torlelin.uiautomator.test.activity.ActivityBlock;
import com.torlelin.uiautomator.test.recycle.RecycledMonitorData;

import java.io.IOException;

/**
 * Sends each screen frame as a SimpleScreenDraw and keeps the last draw as the base for the next
 * frame.
 */
public class SimpleScreenProtocol extends ScreenProtocolImpl
{
 public SimpleScreenProtocol()
 {
 }
 
 @Override
 public void initAndSendScreen(ScreenData sd ,int quality,int index,String appName,ActivityBlock ab,int deviceOrientation, boolean takeScreenShot, String visibleActivity ) throws IOException
 {
  SimpleScreenDraw scr = new SimpleScreenDraw();
  
  // A missing or recycled bitmap is skipped, so the frame still carries orientation, app and
  // activity data but no image.
  if(sd != null && sd.getBitmap()!=null && !sd.getBitmap().isRecycled())
  {
   scr.initFromBitmap(sd, previosDraw, quality, index);

  }
  scr.setOrientation(deviceOrientation);
  
  if (ab != null) {
   scr.setRestrictAction(ab.getAction());
   scr.setRestrictActivity(ab.getActivityText());
  }
     RecycledMonitorData mdata = DataMonitor.getInstance().getMonitorData();
     scr.setMonitorData(mdata ==null ? null : mdata.getIfNotPurged());
   scr.setCurrentApp(appName);
   scr.setActivity(visibleActivity);

      scr.write(getOut());
     // Becomes the base passed to initFromBitmap for the next frame, only once the client has it.
     previosDraw=scr;
      
      // ScreenData and the monitor reference count are released only after the frame has been
      // written.
      if(sd!=null)
      {
       sd.release();
      }
      
      if(mdata!=null)
      {
       // A failed decrement is only logged, so frame sending is never stopped by monitor data
       // bookkeeping.
       try{
        mdata.decrementRefCount();
       }
       catch (Exception e) {
           Log.e("Auto", "Exception caught", e);
        }
      }
 }

 private SimpleScreenDraw previosDraw;
 
 @Override
 public void alternetGetScreen(ScreenData sc) throws Exception
 {
 }
 
 @Override
 public boolean isPrimery()
 {
  return true;
 }
 
}
