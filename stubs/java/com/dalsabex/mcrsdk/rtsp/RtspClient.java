// Plain stand-in for the cameras' media-gateway RTSP client (a device protocol that can't be had):
// a live start asks the media gateway at the URL's host and port for the stream (HTTP GET
// /mag/stream?url=, the stand-in gateway's side of it); playback starts ask nothing. Each started
// engine runs its own thread that delivers a stream header (data type 1), then data packets
// (type 2) until stopped. The stream format, shared with the player stand-in
// (org.MediaPlayer.PlayM4.Player), all numbers big-endian:
//   header: "STHD", u16 width, u16 height
//   packet: "STFR", s64 frame time in ms since the epoch; one frame per 100 ms
// Live packets carry the current time and come at that pace. Playback packets cover begin..end and
// come as fast as the callback takes them; then message 256 ends the playback.
// Errors (getLastError): 1 no such engine, 2 bad argument, 3 already started, 4 gateway not reached,
// else the gateway's refusal status (404 no such camera, 503 camera offline).
package com.dalsabex.mcrsdk.rtsp;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class RtspClient {
    private static final RtspClient INSTANCE = new RtspClient();
    private final Map<Integer, Engine> engines = new HashMap<>();
    private int nextId = 0;
    private volatile int lastError = 0;

    public static boolean initLib() {
        return true;
    }

    public static RtspClient getInstance() {
        return INSTANCE;
    }

    public int getLastError() {
        return lastError;
    }

    public synchronized int createRtspClientEngine(RtspClientCallback callback, int type) {
        if (callback == null) {
            lastError = 2;
            return -1;
        }
        engines.put(nextId, new Engine(nextId, callback));
        return nextId++;
    }

    public boolean startRtspProc(int id, String url, String user, String pwd) {
        int refused = engine(id) == null ? 1 : askGateway(url);
        if (refused != 0) {
            lastError = refused;
            return false;
        }
        return start(id, url, 0, 0);
    }

    /** 0 when the gateway at the URL's host and port serves the stream, else the error. */
    private static int askGateway(String url) {
        try {
            URI rtsp = new URI(String.valueOf(url));
            if (!"rtsp".equals(rtsp.getScheme()) || rtsp.getPort() < 0) {
                return 2;
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http", rtsp.getHost(), rtsp.getPort(),
                    "/mag/stream?url=" + URLEncoder.encode(url, "UTF-8")).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            int status = c.getResponseCode();
            c.disconnect();
            return status == 200 ? 0 : status;
        } catch (java.net.URISyntaxException e) {
            return 2;
        } catch (java.io.IOException e) {
            return 4;
        }
    }

    public boolean playbackByTime(int id, String url, String user, String pwd, ABS_TIME begin, ABS_TIME end) {
        if (begin == null || end == null || millis(begin) >= millis(end)) {
            lastError = 2;
            return false;
        }
        return start(id, url, millis(begin), millis(end));
    }

    public boolean stopRtspProc(int id) {
        Engine e = engine(id);
        if (e != null) {
            e.halt();
        }
        return e != null;
    }

    public boolean releaseRtspClientEngineer(int id) {
        Engine e;
        synchronized (this) {
            e = engines.remove(id);
        }
        if (e == null) {
            lastError = 1;
            return false;
        }
        e.halt();
        return true;
    }

    public boolean pause(int id) {
        return setPaused(id, true);
    }

    public boolean resume(int id) {
        return setPaused(id, false);
    }

    public String generatePlaybackUrl(PlaybackInfo info) {
        if (info.playbackUrl == null || info.playbackUrl.isEmpty()) {
            return "";
        }
        return info.playbackUrl.startsWith("rtsp://") ? info.playbackUrl
                : "rtsp://" + info.magIp + ":" + info.magPort + "/" + info.playbackUrl;
    }

    private synchronized Engine engine(int id) {
        Engine e = engines.get(id);
        if (e == null) {
            lastError = 1;
        }
        return e;
    }

    private synchronized boolean start(int id, String url, long begin, long end) {
        Engine e = engine(id);
        if (e == null) {
            return false;
        }
        if (url == null || !url.startsWith("rtsp://")) {
            lastError = 2;
            return false;
        }
        if (e.thread != null) {
            lastError = 3;
            return false;
        }
        e.begin = begin;
        e.end = end;
        e.running = true;
        e.thread = new Thread(e, "rtsp-" + id);
        e.thread.start();
        return true;
    }

    private boolean setPaused(int id, boolean paused) {
        Engine e = engine(id);
        if (e == null || e.thread == null) {
            lastError = e == null ? 1 : 2;
            return false;
        }
        e.paused = paused;
        return true;
    }

    private static long millis(ABS_TIME t) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(t.year, t.month - 1, t.day, t.hour, t.minute, t.second);
        return c.getTimeInMillis();
    }

    private static void nap(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static class Engine implements Runnable {
        final int id;
        final RtspClientCallback callback;
        volatile Thread thread;
        volatile boolean running;
        volatile boolean paused;
        long begin;
        long end; // 0 for live

        Engine(int id, RtspClientCallback callback) {
            this.id = id;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (!running) {
                return;
            }
            byte[] head = ByteBuffer.allocate(8).put("STHD".getBytes()).putShort((short) 704).putShort((short) 576).array();
            callback.onDataCallBack(id, 1, head, head.length, 0, 0, 0);
            long time = begin;
            while (running) {
                if (paused) {
                    nap(20);
                    continue;
                }
                if (end == 0) {
                    nap(100);
                    time = System.currentTimeMillis();
                } else if (time >= end) {
                    callback.onMessageCallBack(id, 256, (int) ((time - begin) / 1000), 0, 0);
                    return;
                }
                if (!running) {
                    return;
                }
                byte[] packet = ByteBuffer.allocate(12).put("STFR".getBytes()).putLong(time).array();
                callback.onDataCallBack(id, 2, packet, packet.length, 0, 0, 0);
                time += 100;
            }
        }

        /** After this returns no more callbacks come (unless called from a callback itself). */
        void halt() {
            running = false;
            Thread t = thread;
            if (t != null && t != Thread.currentThread()) {
                try {
                    t.join(3000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            thread = null;
        }
    }
}
