/*
 * Singleton that listens on one port and starts a separate ScreenServer for each accepted
 * connection. It keeps every server in a list, so settings and stop requests reach all of them.
 * start() runs the accept loop on a daemon thread and takes effect only once until stopServer() is
 * called. Each new server gets the current quality and window size, and emulator mode starts it
 * paused.
 */
package com.torlelin.uiautomator.test.screen;

import android.util.Log;

import com.torlelin.uiautomator.test.UIExecutor;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class create multipart screen server. For each connection accept, create new server.
 *
 */
public class ScreenServersManager {

    private boolean serverStart = false;
    /**
     * volatile because the accept thread reads it while another thread sets it.
     */
    private volatile boolean stop = false;
    private Thread serverThread = null;
    /**
     * Published by the accept thread so stopServer, called from another thread, can close it and
     * unblock accept().
     */
    private volatile ServerSocket serverSocket = null;
    /**
     * Copy-on-write lets settings loops iterate while the accept thread adds servers, without a
     * lock. Servers are never removed from it.
     */
    private CopyOnWriteArrayList<ScreenServer> screenServers = new CopyOnWriteArrayList<ScreenServer>();
    private static ScreenServersManager manager = new ScreenServersManager();
    private int quality = 90;
    private int windowSize = -1;


    public static ScreenServersManager getInstance() {
        return manager;
    }

    private ScreenServersManager() {
    }

    public void addServer(ScreenServer server) {
        screenServers.add(server);
    }

    /**
     * Closing the listening socket makes accept() throw, which ends the accept loop.
     */
    public void stopServer() {
        stop = true;
        serverStart = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception e) {
            }
        }
        if (screenServers != null) {
            for (ScreenServer server : screenServers) {
                server.stopServer();
            }
        }
    }

    /**
     * Each server shortens its current frame wait to about 80 ms.
     */
    public void interaptSleep() {
        Log.i("Auto", "interapt sleep");
        for (ScreenServer server : screenServers) {
            server.setShouldInteraptSleep(true);
        }
    }

    public void setQuality(int quality) {
        this.quality = quality;
        for (ScreenServer server : screenServers) {
            server.setQuality(quality);
        }
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
        for (ScreenServer server : screenServers) {
            server.setWindowSize(windowSize);
        }
    }

    /**
     * Not stored here, so servers created later use the imageSendDelta given to start.
     */
    public void setImageSendDeltaDefault(int imageSendDeltaDefault) {
        for (ScreenServer server : screenServers) {
            server.setImageSendDeltaDefault(imageSendDeltaDefault);
        }
    }

    public void start(final UIExecutor executor, final int screenServerPort,
                      final int quality, final int winSize, final boolean emulator, final int imageSendDelta, final boolean resetImageOnly) {


        // A second call is ignored until stopServer resets the flag.
        if (serverStart) {
            return;
        }
        serverStart = true;
        stop = false;
        this.quality = quality;
        this.windowSize = winSize;

        serverThread = new Thread("Screen Server Thread") {

            public void run() {
                Log.i("Auto", "Wait for connection on port: " + screenServerPort);
                try (ServerSocket ss = new ServerSocket(screenServerPort)){
                    serverSocket = ss;
                    Socket s = null;
                    while (!stop) {
                        try {
                            Log.i("Auto", "Wait on port: " + screenServerPort);
                            s = ss.accept();
                            s.setTcpNoDelay(true);
                            Log.i("Auto", "Socket was accepted");
                        } catch (Exception e) {
                            Log.e("Auto", "Unable to accept screen server socket", e);
                            break;
                        }
                        Log.i("Auto", "Connection accept for SS");


                        ScreenServer screenServer = new ScreenServer();
                        // emulator is passed as startInPause, so emulator connections wait for a
                        // run command before sending frames.
                        screenServer.init(executor, s, emulator, getQuality(), imageSendDelta, getWindowSize(), resetImageOnly);

                        screenServer.start();
                        addServer(screenServer);

                    }

                } catch (Exception e) {
                    Log.e("Auto", "Unable to open screen server socket", e);
                }
            }
        };
        serverThread.setDaemon(true);
        serverThread.start();

    }



    public int getQuality() {
        return quality;
    }

    public int getWindowSize() {
        return windowSize;
    }

}
