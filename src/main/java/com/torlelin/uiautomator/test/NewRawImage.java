/*
 * Wraps one raw screen capture: a byte header of width, height and a third word, followed by
 * 32-bit pixels, decoded into an ARGB_8888 Bitmap. Each instance gets an index from a shared
 * counter, so later captures carry larger indexes.
 */
package com.torlelin.uiautomator.test;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;

/*
 * The image wrapper keeping the index, width, height and a buffered image.
 */
public class NewRawImage {
    static int currentImageIndex = 0;
    int width = -1;
    int height = -1;
    Bitmap image = null;
    public int index = -1;
    byte[] screen = null;
    int[] intArray=null;


    public NewRawImage() {
        currentImageIndex++;
        index = currentImageIndex;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setScreen(byte[] screen) {
        this.screen = screen;
    }

    public void readImageFromByteArray() throws IOException{
        if(image == null) {
            MyBuffer buf = new MyBuffer(screen);
            width = buf.next(false);
            height = buf.next(false);
            
            // The pixel array is kept and reused across decodes. It grows only when too small and
            // is sized with 10 spare ints.
            if(intArray == null || intArray.length < width * height){
                intArray = new int[width * height + 10];
            }
            
            // skip the third header word
            buf.next(false);

            // Fills the whole array, spare slots included, so screen must hold at least 12 + 4 ×
            // intArray.length bytes.
            for(int i = 0; i < intArray.length; i++){
                intArray[i] = buf.next(true);
            }

            // A zero-sized header produces no bitmap and leaves image null.
            if (width == 0 && height == 0) {
                Log.i("Auto", "Width: " + width + " Height: " + height);
                free();
            } else {
                image = Bitmap.createBitmap(intArray, width, height, Bitmap.Config.ARGB_8888);
            }
        }
    }

    /**
     * Recycles the bitmap and clears the reference, so a later readImageFromByteArray decodes the
     * bytes again.
     */
    public void free() {
        if (image != null && !image.isRecycled()) {
            image.recycle();
            image = null;
        }
    }

    public Bitmap getBufferedImage() {
        return image;
    }
}
