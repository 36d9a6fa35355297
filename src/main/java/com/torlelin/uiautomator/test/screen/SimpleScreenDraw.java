/*
 * Builds a full-frame update from a captured bitmap and writes it as a length-prefixed JSON header
 * followed by JPEG bytes. initFromBitmap records size, rate, quality and index, then compresses
 * the whole bitmap into a single reset instruction. write() sends a 4-byte big-endian header
 * length, the header, and then the JPEG data. The "instractions" list is always empty, since every
 * frame carries the complete image.
 */
package com.torlelin.uiautomator.test.screen;

import android.graphics.Bitmap;
import android.util.Log;

import com.torlelin.uiautomator.test.scr.DrawInstraction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;

public class SimpleScreenDraw extends ScreenDrawImpl {
    /**
     * With no bitmap nothing is set, and the frame keeps whatever fields it had.
     */
    public void initFromBitmap(ScreenData screenData, SimpleScreenDraw previosDraw,
                               int quality, int index) {
        // Local switch; setting it to true logs the timing of each step.
        boolean DEBUG_PERFORMANCE = false;

        if (screenData != null && screenData.getBitmap() != null) {
            long start;
            start = System.currentTimeMillis();
            Bitmap inBitmap = screenData.getBitmap();
            setRate(screenData.getRate());
            setQuality(quality);
            setIndex(index);
            int width = inBitmap.getWidth();
            setWidth(width);
            int height = inBitmap.getHeight();
            setHeight(height);
            start = System.currentTimeMillis();
            if (DEBUG_PERFORMANCE) {
                Log.w("Auto","Pices time: " + (System.currentTimeMillis() - start));
            }
            start = System.currentTimeMillis();
            initResetInstraction(inBitmap, quality, width,
                    height);
            if (DEBUG_PERFORMANCE) {
                Log.w("Auto","Compare time: " + (System.currentTimeMillis() - start));
            }
            setScreenShot(true);

        } else {
            if (DEBUG_PERFORMANCE) {
                Log.w("Auto","screenData is null");
            }
        }
    }

    /**
     * Layout: a 4-byte big-endian length of the JSON header, the header in the platform default
     * encoding, then the raw JPEG bytes with no length prefix of their own. Example: a 180-byte
     * header gives the prefix 00 00 00 B4. A makeJSON failure is logged and the frame is still
     * written.
     */
    public void write(OutputStream out) throws IOException {
        String message = "";
        try {
            message = makeJSON(this);
        } catch (Exception e) {
            Log.i("Auto", "makeJSON exception :- " + e.getMessage());
        }
        byte[] js = message.getBytes();
        byte[] jsSize = ByteBuffer.allocate(4).putInt(js.length).array();

        out.write(jsSize);
        out.write(js);

        if (this.getResetInstraction() != null) {
            if (this.getResetInstraction().getData() != null) {
                out.write(getResetInstraction().getData());
            }
        }

        out.flush();
    }

    /**
     * Creates one instruction covering the whole bitmap from (0,0). same is false and reset is
     * true, so the client redraws everything.
     */
    private void initResetInstraction(Bitmap inBitmap,
                                                int quality, int width, int height) {
        setReset(true);
        setOrientation(orientation);
        DrawInstraction resetInstraction = new DrawInstraction();
        resetInstraction.setBitmap(inBitmap);
        resetInstraction.setX(0);
        resetInstraction.setY(0);
        resetInstraction.setWidth(width);
        resetInstraction.setHeight(height);
        resetInstraction.setSame(false);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // quality is the JPEG quality (0 to 100) chosen by the client or the manager.
        inBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        byte[] screen = stream.toByteArray();
        try {
            stream.close();
        } catch (IOException e) {

        }


        resetInstraction.setData(screen);
        this.setResetInstraction(resetInstraction);
    }

    /**
     * Hand-built JSON. Optional fields appear only when non-null, and each ends with a comma.
     * Width comes last with no comma, so the object always closes correctly. bearsScreenShot is
     * written as a quoted "true" or "false", while reset and same are bare booleans.
     */
    private String makeJSON(SimpleScreenDraw sd) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"bearsScreenShot\":\"").append(doesBearsScreenShot()).append("\",");
        if (this.restrictActivity != null)
            sb.append("\"restrictActivity\":\"").append(getRestrictActivity()).append("\",");
        if (this.restrictAction != null)
            sb.append("\"restrictAction\":\"").append(getRestrictAction()).append("\",");
        if (this.currentApp != null)
            sb.append("\"currentApp\":\"").append(getCurrentApp()).append("\",");
        if (this.activity != null)
            sb.append("\"activity\":\"").append(getActivity()).append("\",");
        if (this.getResetInstraction() != null)
            sb.append("\"resetInstraction\":{")
                    .append("\"height\":").append(this.getResetInstraction().getHeight())
                    .append(",")
                    .append("\"same\":").append(this.getResetInstraction().isSame())
                    .append(",")
                    .append("\"size\":").append(this.getResetInstraction().getSize())
                    .append(",")
                    .append("\"width\":").append(this.getResetInstraction().getWidth())
                    .append(",")
                    .append("\"x\":").append(this.getResetInstraction().getX())
                    .append(",")
                    .append("\"y\":").append(this.getResetInstraction().getY())
                    .append("},");

        if (this.monitorData != null) {
            Map<String, Double> data = this.monitorData.getData();
            sb.append("\"data\": {");


            // The first flag places commas only between entries. Example: two entries give
            // {"a":1.0,"b":2.0}.
            boolean first = true;

            for (Map.Entry<String, Double> entry : data.entrySet()) {
                if (!first) {
                    sb.append(",");
                }

                first = false;

                sb.append("\"" + entry.getKey() + "\":");
                double value = entry.getValue();
                sb.append(value);
            }

            sb.append("},");
        }

        // Always empty, since the JPEG travels as the reset instruction's data.
        sb.append("\"instractions\":[");
        sb.append("],");
        sb.append("\"index\":").append(this.getIndex()).append(",");
        sb.append("\"orientation\":").append(this.getOrientation()).append(",");
        sb.append("\"quality\":").append(this.getQuality()).append(",");
        sb.append("\"reset\":").append(this.reset).append(",");
        sb.append("\"rate\":").append(this.getRate()).append(",");
        sb.append("\"height\":").append(this.getHeight()).append(",");
        sb.append("\"width\":").append(this.getWidth());
        sb.append("}");
        return sb.toString();
    }


}
