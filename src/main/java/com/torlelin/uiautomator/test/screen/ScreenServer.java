/*
 * Streams screen captures to one connected client socket on its own thread, while a second daemon
 * thread reads control messages from the same socket. The reader thread turns newline-delimited
 * JSON into type/value pairs. After an HTTP upgrade request it reads WebSocket frames instead.
 * These pairs choose the framing protocol, pause, resume or single-shot mode, the frame rate,
 * accepted-frame acknowledgements and screenshot mode. run() waits up to 60 seconds for a protocol
 * to be chosen. It then loops: it throttles by the sliding window and the frame interval, blocks
 * while paused, captures screen data and hands it to the protocol together with the current app,
 * activity and any pending activity block. init must be called before start, and the two threads
 * share runMode, screenDelta, acceptedImage and screenProtocol.
 */
package com.torlelin.uiautomator.test.screen;

import android.util.Base64;
import android.util.Log;

import com.torlelin.uiautomator.test.DataMonitor;
import com.torlelin.uiautomator.test.OrientationManager;
import com.torlelin.uiautomator.test.UIExecutor;
import com.torlelin.uiautomator.test.activity.ActivityBlock;
import com.torlelin.uiautomator.test.activity.ActivityMonitor;
import com.torlelin.uiautomator.test.activity.BlockerListener;
import com.torlelin.uiautomator.test.utils.Lullaby;
import com.torlelin.uiautomator.test.utils.Time;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenServer extends Thread implements BlockerListener {

    /**
     * Fixed value that the WebSocket handshake appends to the client's Sec-WebSocket-Key before
     * hashing.
     */
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private OutputStream out;
    private BufferedReader socketReader;
    private UIExecutor uiExecutor;
    private Socket s;

    private boolean takeScreenShot = false;
    /**
     * Base interval in milliseconds between frames; screenDelta is derived from it and becomes
     * eight times it in rate_3000 mode.
     */
    private long imageSendDeltaDefault = 500;
    /**
     * Interval actually used by run(); processScreenMode and setImageSendDeltaDefault both reset
     * it from the default.
     */
    private long screenDelta;

    /**
     * Values of runMode. run() only blocks on RUN_PAUSE, so SET_RATE_500 and SET_RATE_3000 also
     * keep frames flowing.
     */
    private final int RUN_CONTINUES = 0;
    private final int RUN_PAUSE = 1;
    private final int RUN_ONCE = 2;
    private final int SET_RATE_500 = 3;
    private final int SET_RATE_3000 = 4;

    /**
     * volatile because the reader thread writes it while run() polls it.
     */
    private volatile int runMode = RUN_CONTINUES;
    private int quality = 90;
    /**
     * Number of frames allowed past the last acknowledged one; a negative value disables the
     * window.
     */
    private int windowSize = -1;
    /**
     * Index of the last frame the client acknowledged through "screen_accept"; stays -1 until the
     * first ack.
     */
    volatile int acceptedImage = -1;

    /**
     * Stays null until the client sends a "protocol" message; run() polls for it before sending
     * anything.
     */
    private volatile ScreenProtocol screenProtocol = null;

    /**
     * Set by the handshake; from then on every control message is read as a WebSocket frame
     * instead of a text line.
     */
    private boolean webSocketMode = false;
    /**
     * Set through ScreenServersManager.interaptSleep to shorten the current frame wait.
     */
    private boolean shouldInteraptSleep = false;
    private boolean resetImageOnly = false;

    /**
     * Latest activity block reported through applicationBlock; it is sent with the next frame and
     * then cleared.
     */
    private ActivityBlock block = null;

    public ScreenServer() {
        setName("Automator Screen Server");
        ActivityMonitor.getInstance().setBlockerListener(this);
    }

    /**
     * Marks the protocol stopped so run() and slidingWindowWait leave their loops, then closes the
     * socket, which makes the reader thread's blocking read fail and end.
     */
    public void stopServer() {
        Log.i("Auto", "stop screen server");
        if (screenProtocol != null) {
            screenProtocol.setStop(true);
        }
        if (s != null) {
            try {
                s.close();
            } catch (Exception e) {
            }
            s = null;
        }
    }

    /**
     * startInPause makes the first frame wait for a "run" or "once" command. imageSendDelta seeds
     * both the default interval and the current one.
     */
    public void init(UIExecutor uiExecutor, Socket s, boolean startInPause, int quality, int imageSendDelta,
                     int windowSize, boolean resetImageOnly) {

        this.uiExecutor = uiExecutor;
        this.s = s;
        this.windowSize = windowSize;
        Log.i("Auto", "Windows size set to: " + windowSize);

        setDaemon(true);

        if (startInPause)
            runMode = RUN_PAUSE;

        this.quality = quality;
        this.imageSendDeltaDefault = imageSendDelta;
        this.screenDelta = imageSendDeltaDefault;
        this.resetImageOnly = resetImageOnly;

        // Stopped again at the end of run().
        DataMonitor.getInstance().start();
    }


    public int getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    public void run() {
        long lastSendImageTime = -1;
        int index = 0;

        try {
            socketReader = new BufferedReader(new InputStreamReader(s.getInputStream()));
            out = s.getOutputStream();
            // Loops until waitForAck returns null (stream ended or connection reset). A malformed
            // message is logged and skipped without ending the loop.
            Thread t = new Thread("Screen Message Reader") {
                public void run() {

                    while (true) {
                        try {
                            String[] args = waitForAck();
                            if (args == null) break;
                            String type = args[0];
                            String value = args[1];
                            processScreenMode(value, type);

                        } catch (Exception e) {
                            Log.w("Auto", "Screen Mode reader failed. ", e);
                        }

                    }


                }
            };
            t.setDaemon(true);
            t.start();

            // wait for client socket data
            long start = Time.getTimeMilliSec();
            // Polls every 100 ms for the reader thread to install a protocol. After 60 s the
            // RuntimeException reaches the outer catch, which shuts the server down.
            while (screenProtocol == null) {
                Lullaby.sleep(100);
                if (Time.getTimeMilliSec() - start > 60000) {
                    throw new RuntimeException("Protocol was not set by client");
                }
            }
            // The protocol writes to and reads from the same streams the handshake used.
            screenProtocol.setOut(s.getOutputStream());
            screenProtocol.setSocketReader(socketReader);
            screenProtocol.setStop(false);


            while (!screenProtocol.isStop()) {
                // Blocks while too many frames are still unacknowledged.
                slidingWindowWait(index);

                // Wait for internal delta
                long sleepTime = screenDelta - (Time.getTimeMilliSec() - lastSendImageTime);
                // Example: screenDelta 500 with the last frame sent 120 ms ago gives sleepTime
                // 380. That is 19 cycles, and the loop runs i from 19 down to 0, so 20 sleeps of
                // 20 ms, 400 ms in all. A wait under 20 ms is slept in one piece.
                if (sleepTime > 0) {
                    int sleepCycles = (int)(sleepTime / 20);

                    if (sleepCycles < 1) { // no point to break it to too small pieces.
                        Thread.sleep(sleepTime);
                    } else {
                        shouldInteraptSleep = false;

                        for (int i = sleepCycles; i >= 0; i--) {
                            // On interrupt the remaining wait is cut to four more 20 ms sleeps (i
                            // = 3 down to 0), about 80 ms.
                            if (shouldInteraptSleep && i > 3) {
                                i = 3;
                                shouldInteraptSleep = false;
                            }
                            Thread.sleep(20);
                        }
                    }
                }

                // Stamped before the pause wait, so time spent paused counts toward the next
                // interval.
                lastSendImageTime = Time.getTimeMilliSec();

                // wait to be resume
                try {
                    // In pause mode it polls every 50 ms until resumed or stopped.
                    while (!screenProtocol.isStop() && runMode == RUN_PAUSE) {
                        Thread.sleep(50);
                    }

                    // A single-shot request lets exactly this frame through, then falls back to
                    // pause.
                    if (runMode == RUN_ONCE) {
                        runMode = RUN_PAUSE;
                    }

                    ScreenData screenData = ScreenProvider.getInstance().getScreenData(
                            screenProtocol.isPrimery(), quality, isTakeScreenShot());

                    // When capture produced no bitmap and screenshot mode is on, the protocol gets
                    // the (possibly null) data to obtain the screen another way.
                    if (screenData == null || screenData.getBitmap() == null) {
                        if (isTakeScreenShot()) {
                            screenProtocol.alternetGetScreen(screenData);
                        }
                    }

                    // The pending block is taken and cleared here so each block goes out with a
                    // single frame.
                    ActivityBlock ab = block;
                    block = null;
                    int deviceOrientation = OrientationManager.getInstance().getDeviceDefaultOrientation();
                    screenProtocol.initAndSendScreen(screenData, quality, index,
                            ActivityMonitor.getInstance().getCurrentApp(), ab,
                            deviceOrientation, isTakeScreenShot(),
                            ActivityMonitor.getInstance().getActivityShortName());
                    if (index == 0) {
                        Log.i("Auto", "First screen sent");
                    }
                    // Frame counter that slidingWindowWait compares against acceptedImage.
                    index++;

                } catch (Exception e) {
                    Log.w("Auto", "Failed to send screen: " + e.getMessage());
                    if (out != null) {
                        try {
                            out.flush();
                        } catch (Exception ee) {
                        }

                        // A failure on a still-connected socket is rethrown to the outer handler,
                        // which closes everything. A disconnected socket instead stops the
                        // protocol and the automator. Either way run() ends.
                        if (s != null && s.isConnected()) {
                            throw e;
                        } else {
                            Log.e("Auto", "socket is not connected");
                            screenProtocol.setStop(true);

                            if (uiExecutor != null) {
                                uiExecutor.stopAutomator();
                            }
                        }
                    }
                    return;
                }

            }
        } catch (Exception e) {
            // Closes this server's socket and streams; the reader thread then sees the closed
            // stream and ends.
            Log.e("Auto", "Error, will stop server", e);
            stopServer();
            close(out);
            close(socketReader);
            if (s != null) {
                try {
                    s.close();
                } catch (Exception e1) {
                }
                s = null;
            }

            Log.e("Auto", "Error", e);
        }
        Log.w("Auto", "Exit ScreenServer");

        // Balances the DataMonitor start in init.
        DataMonitor.getInstance().stop();
    }

    /**
     * Example: with windowSize 2 and acceptedImage 4, frames up to index 7 go out without waiting.
     * Index 8 waits because 4 + 2 + 1 < 8, until the client acknowledges frame 5 or the protocol
     * stops. Index 0 never waits, since nothing can be acknowledged yet.
     */
    private void slidingWindowWait(int index) throws InterruptedException {
        if (windowSize >= 0) {
            if (index != 0) {
                while (!screenProtocol.isStop() && (acceptedImage + windowSize + 1) < index) {
                    Thread.sleep(20);
                }
            }
        }
    }


    /**
     * Swallows close errors so the remaining cleanup still runs.
     */
    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }

    public long getImageSendDeltaDefault() {
        return imageSendDeltaDefault;
    }

    /**
     * Keeps the slow-rate multiplier when changed during rate_3000 mode: a default of 500 then
     * gives 4000 ms.
     */
    public void setImageSendDeltaDefault(long imageSendDeltaDefault) {
        this.imageSendDeltaDefault = imageSendDeltaDefault;
        this.screenDelta = runMode == SET_RATE_3000 ? imageSendDeltaDefault * 8 : imageSendDeltaDefault;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }



    /**
     * Runs on the reader thread. Every screen_mode value except rate_3000 restores the default
     * interval, so "pause" after "rate_3000" returns to the normal rate. An unknown value leaves c
     * at -1, which becomes runMode; run() does not block on it.
     */
    private void processScreenMode(String value, String type) throws JSONException {


        if ("screen_mode".equals(type)) {
            int c = -1;
            if ("once".equalsIgnoreCase(value)) {
                c = RUN_ONCE;
            } else if ("pause".equalsIgnoreCase(value)) {
                c = RUN_PAUSE;
            } else if ("run".equalsIgnoreCase(value)) {
                c = RUN_CONTINUES;
            } else if ("rate_500".equalsIgnoreCase(value)) {
                c = SET_RATE_500;
            } else if ("rate_3000".equalsIgnoreCase(value)) {
                c = SET_RATE_3000;
            }

            if (c == SET_RATE_3000) {
                screenDelta = imageSendDeltaDefault * 8;
            } else {
                screenDelta = imageSendDeltaDefault;
            }

            runMode = c;

            switch (c) {
                case RUN_PAUSE:
                    Log.i("Auto", "Run mode set to: RUN_PAUSE");
                    break;
                case RUN_ONCE:
                    Log.i("Auto", "Run mode set to: RUN_ONCE");
                    break;
                case RUN_CONTINUES:
                    Log.i("Auto", "Run mode set to: RUN_CONTINUES");
                    break;
                case SET_RATE_500:
                    Log.i("Auto", "Run mode set to: SET_RATE_500");
                    break;
                case SET_RATE_3000:
                    Log.i("Auto", "Run mode set to: SET_RATE_3000");
                    break;
            }

        } else if ("screen_accept".equals(type)) {
            // A non-numeric value throws NumberFormatException, which the reader loop logs before
            // it continues.
            acceptedImage = Integer.parseInt(value);
        } else if ("take_screenShot".equals(type)) {
            setTakeScreenShot(Boolean.parseBoolean(value));
            Log.i("Auto", "takeScreenShotenShot value" + takeScreenShot);
        } else if ("protocol".equals(type)) {
            if ("slices".equals(value)) {
                screenProtocol = new SliceScreenProtocol();
                Log.i("Auto", "Protocol was set to slices");
            } else if ("simple".equals(value)) {
                screenProtocol = new SimpleScreenProtocol();
                Log.i("Auto", "Protocol was set to simple");
            } else if ("base64".equals(value)) {
                screenProtocol = new Base64ScreenProtocol();
                Log.i("Auto", "Protocol was set to base64");
            }
        }
    }

    /**
     * Returns {type, value} from one JSON message, or null when the stream ends or the connection
     * resets, which stops the reader thread. The first line starting with GET is treated as a
     * WebSocket upgrade request; after that only frames are read. Both fields are cast to String,
     * so a non-string value throws ClassCastException.
     */
    public String[] waitForAck() throws Exception {


        String message = null;
        if (!webSocketMode) {
            try {
                message = socketReader.readLine();
            } catch (SocketException e) {
                // Connection reset
            }
            if (message == null) {
                return null;
            }

            if (message.startsWith("GET")) {  // web socket
                message = webSocketHandshake(message);
            }
        } else { // webSocketMode is true
            try {
                message = readWebSocketMessage();
            } catch (SocketException e) {
                // Connection reset
            }
        }
        if (message == null) {
            return null;
        }

        JSONObject jsonObj = new JSONObject(message);

        String type = (String) jsonObj.get("type");
        String value = (String) jsonObj.get("value");

        return new String[]{type, value};

    }



    /**
     * Collects the request line and up to 100 header lines up to a blank line. If a
     * Sec-WebSocket-Key header is present it answers 101 Switching Protocols. It then switches to
     * frame mode, even when no key was found, and returns the text of the first frame.
     */
    private String webSocketHandshake(String message)
            throws IOException, NoSuchAlgorithmException,
            UnsupportedEncodingException {

        StringBuffer buf = new StringBuffer();
        buf.append(message);
        buf.append("\r\n");
        for (int i = 0; i < 100; i++) {
            String s = socketReader.readLine();
            if (s == null || s.isEmpty()) {
                break;
            }
            buf.append(s);
            buf.append("\r\n");
        }

        Log.i("Auto", "Read: " + buf.toString());

        Matcher match = Pattern.compile("Sec-WebSocket-Key: (.*)").matcher(
                buf.toString());

        if (match.find()) {

            String res = "HTTP/1.1 101 Switching Protocols\r\n" + "Connection: Upgrade\r\n" + "Upgrade: websocket\r\n"
                    + "Sec-WebSocket-Accept: " + calcReturnKey(match.group(1)) + "\r\n";
            byte[] response = res.getBytes("UTF-8");
            Log.i("Auto", "Response: " + res);

            out.write(response, 0, response.length);
            out.flush();
        }

        webSocketMode = true;
        String s = readWebSocketMessage();
        Log.i("Auto", "JSon message: " + s);

        return s;

    }

    private boolean isTakeScreenShot() {
        return takeScreenShot;
    }

    private void setTakeScreenShot(boolean takeScreenShot) {
        this.takeScreenShot = takeScreenShot;
    }

    /**
     * Reads one frame straight from the socket stream. The first byte holds the opcode. The second
     * holds the mask bit and a 7-bit length, where 126 means a 2-byte and 127 an 8-byte big-endian
     * length follows. Example: second byte 0xFE sets the mask bit and gives length 126, and
     * following bytes 0x01 0x00 give a 256-byte payload. The opcode is only logged, so every frame
     * type is returned as text.
     */
    private String readWebSocketMessage() throws IOException {
        InputStream in = s.getInputStream();

        // Opcode
        int opcode = in.read();
        if (opcode < 0) { // the client has closed the connection
            return null;
        }
        if ((opcode & 0xf) == 1) {
            Log.i("Auto", "text message");
        }

        // Mask and Length
        int maskAndLength = in.read();

        boolean mask = (maskAndLength & 0x80) > 0;


        long length = maskAndLength & 0x7f;
        int byteCount = 0;
        if (length == 127) {
            byteCount = 8;
        } else if (length == 126) {
            byteCount = 2;
        }

        // Extended payload length, big-endian
        if (byteCount > 0) {
            length = 0;
        }
        while (byteCount-- > 0) {
            byte b = (byte) in.read();
            length = (length << 8) | (b & 0xff);
        }
        // Rejects lengths outside int range, including 8-byte values with the top bit set, since
        // the payload is buffered in one array.
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new IOException("web socket protocol error");
        }

        Log.i("Auto", "Message length: " + length);

        byte[] maskingKey = null;
        if (mask) {
            maskingKey = new byte[] {(byte) in.read(), (byte) in.read(), (byte) in.read(), (byte) in.read()};
        }

        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        long remaining = length;
        // Loops because read may return fewer bytes than asked; end of stream mid-payload is
        // treated as an error.
        while (remaining > 0) {
            int tmp = in.read(chunk, 0, (int) Math.min(chunk.length, remaining));
            if (tmp == -1) {
                throw new IOException("web socket protocol error");
            }
            payload.write(chunk, 0, tmp);
            remaining -= tmp;
        }
        byte[] raw = payload.toByteArray();

        // Unmasks by XORing each byte with the 4-byte key, cycling by position.
        if (mask) {
            for (int i = 0; i < raw.length; i++) {
                raw[i] = (byte) (raw[i] ^ maskingKey[i % 4]);
            }
        }

        // Decoded with the platform default charset.
        String text = new String(raw);
        Log.i("Auto", "websocket message: " + text);
        return text;


    }

    /**
     * The accept value is the Base64 encoding of the SHA-1 digest of the client key followed by
     * GUID.
     */
    private static String calcReturnKey(String key)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        String text = key + GUID;
        md.update(text.getBytes(), 0, text.length());
        byte[] sha1hash = md.digest();
        String sha1Text = Base64.encodeToString(sha1hash, Base64.DEFAULT);
        Log.i("Auto", "sha1: " + sha1Text);
        return sha1Text;
    }

    public boolean isShouldInteraptSleep() {
        return shouldInteraptSleep;
    }

    public void setShouldInteraptSleep(boolean shouldInteraptSleep) {
        this.shouldInteraptSleep = shouldInteraptSleep;
    }


    /**
     * Stores the block for run() to attach to the next frame.
     */
    @Override
    public void applicationBlock(ActivityBlock block) {
        this.block = block;
    }
}
