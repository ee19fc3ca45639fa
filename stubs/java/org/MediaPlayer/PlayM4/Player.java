// Plain stand-in for the decoder/renderer library (a renderer that can't be had): nothing is decoded
// or drawn. A port reads the stand-ins' own stream format (written by com.dalsabex.mcrsdk.rtsp.
// RtspClient), big-endian: header "STHD", u16 width, u16 height; packets "STFR", s64 frame time in
// ms since the epoch. A recording is the packets alone, which openFile reads. After play, a thread
// per port shows the frames at the pace of their times (changed by fast/slow), calls onDisplay for
// each, keeps the last one's time for getSystemTime, and calls onPlayEnd once the stream's end
// marker or the file's last frame is reached. getJPEG gives a mid-grey JPEG of the picture size.
// Errors (getLastError): 1 bad argument, 2 wrong order, 3 no such or free port, 4 file unreadable,
// 5 buffer full, 6 no frame shown yet.
package org.MediaPlayer.PlayM4;

import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Player {
    private static final Player INSTANCE = new Player();
    private static final int PORTS = 32;
    private static final int QUEUE = 25;
    private final Port[] ports = new Port[PORTS];
    private volatile int lastError = 0;

    public static class MPInteger {
        public int value;
    }

    public static class MPRect {
        public int left, top, right, bottom;
    }

    public static class MPSystemTime {
        public int year, month, day, hour, min, sec;
    }

    public static Player getInstance() {
        return INSTANCE;
    }

    public synchronized int getPort() {
        for (int i = 0; i < PORTS; i++) {
            if (ports[i] == null) {
                ports[i] = new Port(i);
                return i;
            }
        }
        lastError = 3;
        return -1;
    }

    public boolean freePort(int p) {
        Port o = port(p);
        if (o == null) {
            return false;
        }
        o.halt();
        synchronized (this) {
            ports[p] = null;
        }
        return true;
    }

    public int getLastError(int p) {
        return lastError;
    }

    /**
     * Fixed at 1 in this stub; the real library reports its own version number.
     */
    public int getSdkVersion() {
        return 1;
    }

    public int getDecoderType(int p) {
        return 0;
    }

    public boolean setStreamOpenMode(int p, int mode) {
        return port(p) != null;
    }

    public boolean setDisplayBuf(int p, int frames) {
        return port(p) != null;
    }

    /**
     * The key is ignored and packets are read just as they arrive, while the real library uses the
     * key to decrypt an encrypted stream.
     */
    public boolean setSecretKey(int p, int type, byte[] key, int bits) {
        return port(p) != null;
    }

    public boolean setHardDecode(int p, int on) {
        return port(p) != null;
    }

    public boolean skipErrorData(int p, int on) {
        return port(p) != null;
    }

    public boolean syncToAudio(int p, int on) {
        return port(p) != null;
    }

    /**
     * Returns true for any open port but no sound is ever played, whereas the real library starts
     * audio output for the port's stream here.
     */
    public boolean playSound(int p) {
        return port(p) != null;
    }

    public boolean stopSound() {
        return true;
    }

    public boolean setDisplayRegion(int p, int region, MPRect rect, SurfaceHolder holder, int enable) {
        return port(p) != null;
    }

    /**
     * The holder is ignored here, as it is in play and setDisplayRegion, so no surface ever shows
     * a picture; the real library renders the decoded video into this surface.
     */
    public boolean setVideoWindow(int p, int region, SurfaceHolder holder) {
        return port(p) != null;
    }

    public boolean setFileRefCB(int p, PlayerCallBack.PlayerFileRefCB callback) {
        return port(p) != null;
    }

    public boolean setDisplayCB(int p, PlayerCallBack.PlayerDisplayCB callback) {
        Port o = port(p);
        if (o != null) {
            o.displayCb = callback;
        }
        return o != null;
    }

    public boolean setFileEndCB(int p, PlayerCallBack.PlayerPlayEndCB callback) {
        Port o = port(p);
        if (o != null) {
            o.endCb = callback;
        }
        return o != null;
    }

    public boolean setPreRecordFlag(int p, boolean on) {
        Port o = port(p);
        if (o != null) {
            o.preRecord = on;
        }
        return o != null;
    }

    public boolean setPreRecordCallBack(int p, PlayerCallBack.PlayerPreRecordCB callback) {
        Port o = port(p);
        if (o != null) {
            o.preRecordCb = callback;
        }
        return o != null;
    }

    public boolean openStream(int p, byte[] head, int len, int bufSize) {
        Port o = port(p);
        if (o == null) {
            return false;
        }
        if (head == null || len < 8 || !at(head, 0, "STHD")) {
            return fail(1);
        }
        if (o.stream || o.file != null) {
            return fail(2);
        }
        ByteBuffer b = ByteBuffer.wrap(head, 4, 4);
        o.width = b.getShort() & 0xffff;
        o.height = b.getShort() & 0xffff;
        o.stream = true;
        return true;
    }

    public boolean closeStream(int p) {
        Port o = port(p);
        if (o == null) {
            return false;
        }
        o.halt();
        synchronized (o) {
            o.stream = false;
            o.eof = false;
            o.queue.clear();
        }
        return true;
    }

    /** data null with len -1 marks the end of the stream; false means full, try again. */
    public boolean inputData(int p, byte[] data, int len) {
        Port o = port(p);
        if (o == null) {
            return false;
        }
        if (!o.stream) {
            return fail(2);
        }
        if (data == null) {
            if (len != -1) {
                return fail(1);
            }
            o.eof = true;
            return true;
        }
        List<Long> frames = frames(data, Math.min(len, data.length));
        synchronized (o) {
            if (!o.queue.isEmpty() && o.queue.size() + frames.size() > QUEUE) {
                return fail(5);
            }
            o.queue.addAll(frames);
        }
        PlayerCallBack.PlayerPreRecordCB cb = o.preRecordCb;
        if (o.preRecord && cb != null) {
            cb.onPreRecord(p, data, len);
        }
        return true;
    }

    public boolean openFile(int p, String path) {
        Port o = port(p);
        if (o == null) {
            return false;
        }
        if (o.stream || o.file != null) {
            return fail(2);
        }
        File f = new File(path == null ? "" : path);
        byte[] data = new byte[(int) f.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            in.readFully(data);
        } catch (IOException e) {
            return fail(4);
        }
        List<Long> frames = frames(data, data.length);
        if (frames.isEmpty()) {
            return fail(4);
        }
        synchronized (o) {
            o.file = frames;
            o.index = 0;
        }
        return true;
    }

    public boolean closeFile(int p) {
        Port o = port(p);
        if (o == null) {
            return false;
        }
        o.halt();
        o.file = null;
        return true;
    }

    public boolean play(int p, SurfaceHolder holder) {
        Port o = port(p);
        if (o == null) {
            return false;
        }
        if (!o.stream && o.file == null) {
            return fail(2);
        }
        synchronized (o) {
            if (o.thread == null) {
                o.running = true;
                o.thread = new Thread(o, "player-" + p);
                o.thread.start();
            }
        }
        return true;
    }

    public boolean stop(int p) {
        Port o = port(p);
        if (o != null) {
            o.halt();
        }
        return o != null;
    }

    public boolean pause(int p, int pause) {
        Port o = port(p);
        if (o != null) {
            o.paused = pause == 1;
        }
        return o != null;
    }

    public boolean fast(int p) {
        return changeSpeed(p, 1);
    }

    public boolean slow(int p) {
        return changeSpeed(p, -1);
    }

    public boolean getPictureSize(int p, MPInteger width, MPInteger height) {
        Port o = port(p);
        if (o == null) {
            return false;
        }
        width.value = o.width;
        height.value = o.height;
        return true;
    }

    public boolean getJPEG(int p, byte[] buf, int bufSize, MPInteger size) {
        Port o = port(p);
        if (o == null) {
            return false;
        }
        if (o.last == 0) {
            return fail(6);
        }
        byte[] jpeg = jpeg(o.width, o.height);
        if (buf == null || Math.min(bufSize, buf.length) < jpeg.length) {
            return fail(1);
        }
        System.arraycopy(jpeg, 0, buf, 0, jpeg.length);
        size.value = jpeg.length;
        return true;
    }

    public boolean getSystemTime(int p, MPSystemTime time) {
        Port o = port(p);
        if (o == null) {
            return false;
        }
        if (o.last == 0) {
            return fail(6);
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(o.last);
        time.year = c.get(Calendar.YEAR);
        time.month = c.get(Calendar.MONTH) + 1;
        time.day = c.get(Calendar.DAY_OF_MONTH);
        time.hour = c.get(Calendar.HOUR_OF_DAY);
        time.min = c.get(Calendar.MINUTE);
        time.sec = c.get(Calendar.SECOND);
        return true;
    }

    /** Seconds from the file's first frame to its last. */
    public long getFileTime(int p) {
        List<Long> file = file(port(p));
        if (file == null) {
            return -1;
        }
        return (file.get(file.size() - 1) - file.get(0)) / 1000;
    }

    public int getFileTotalFrames(int p) {
        List<Long> file = file(port(p));
        return file == null ? -1 : file.size();
    }

    /** Seconds from the file's first frame to the one shown last. */
    public int getPlayedTime(int p) {
        Port o = port(p);
        List<Long> file = file(o);
        if (file == null) {
            return -1;
        }
        return o.last == 0 ? 0 : (int) ((o.last - file.get(0)) / 1000);
    }

    public boolean setCurrentFrameNum(int p, int frame) {
        Port o = port(p);
        if (o == null) {
            return false;
        }
        synchronized (o) {
            if (o.file == null || frame < 0 || frame >= o.file.size()) {
                return fail(o.file == null ? 2 : 1);
            }
            o.index = frame;
            o.previous = -1;
            o.endSent = false;
        }
        return true;
    }

    private synchronized Port port(int p) {
        Port o = p >= 0 && p < PORTS ? ports[p] : null;
        if (o == null) {
            lastError = 3;
        }
        return o;
    }

    private boolean fail(int error) {
        lastError = error;
        return false;
    }

    private List<Long> file(Port o) {
        List<Long> file = o == null ? null : o.file;
        if (o != null && file == null) {
            lastError = 2;
        }
        return file;
    }

    private boolean changeSpeed(int p, int step) {
        Port o = port(p);
        if (o == null) {
            return false;
        }
        if (Math.abs(o.speed + step) > 4) {
            return fail(2);
        }
        o.speed += step;
        return true;
    }

    private static boolean at(byte[] d, int i, String magic) {
        for (int k = 0; k < 4; k++) {
            if (d[i + k] != magic.charAt(k)) {
                return false;
            }
        }
        return true;
    }

    /** The frame times of the packets in data; bytes outside packets are skipped. */
    private static List<Long> frames(byte[] data, int len) {
        List<Long> times = new ArrayList<>();
        for (int i = 0; i + 12 <= len; ) {
            if (at(data, i, "STFR")) {
                times.add(ByteBuffer.wrap(data, i + 4, 8).getLong());
                i += 12;
            } else {
                i++;
            }
        }
        return times;
    }

    /** Baseline grey-scale JPEG, every 8x8 block mid grey: DC and AC tables of one 1-bit code. */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] head = {0xFF, 0xD8, 0xFF, 0xDB, 0, 67, 0};
        for (int b : head) {
            out.write(b);
        }
        for (int i = 0; i < 64; i++) {
            out.write(1);
        }
        int[] rest = {0xFF, 0xC0, 0, 11, 8, height >> 8, height, width >> 8, width, 1, 1, 0x11, 0,
                0xFF, 0xC4, 0, 20, 0x00, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0xFF, 0xC4, 0, 20, 0x10, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0xFF, 0xDA, 0, 8, 1, 1, 0, 0, 63, 0};
        for (int b : rest) {
            out.write(b);
        }
        int bits = 2 * ((width + 7) / 8) * ((height + 7) / 8);
        out.write(new byte[bits / 8], 0, bits / 8);
        if (bits % 8 != 0) {
            out.write((1 << (8 - bits % 8)) - 1);
        }
        out.write(0xFF);
        out.write(0xD9);
        return out.toByteArray();
    }

    private static void nap(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static class Port implements Runnable {
        final int id;
        final ArrayDeque<Long> queue = new ArrayDeque<>();
        volatile int width = 704;
        volatile int height = 576;
        volatile boolean stream;
        volatile List<Long> file;
        int index;
        volatile boolean eof;
        volatile boolean paused;
        volatile int speed;
        volatile boolean preRecord;
        volatile PlayerCallBack.PlayerPreRecordCB preRecordCb;
        volatile PlayerCallBack.PlayerDisplayCB displayCb;
        volatile PlayerCallBack.PlayerPlayEndCB endCb;
        volatile Thread thread;
        volatile boolean running;
        volatile long last;
        volatile long previous = -1;
        boolean endSent;

        Port(int id) {
            this.id = id;
        }

        @Override
        public void run() {
            while (running) {
                Long time = paused ? null : next();
                if (time == null) {
                    PlayerCallBack.PlayerPlayEndCB cb = endCb;
                    if (!paused && cb != null && takeEnd()) {
                        cb.onPlayEnd(id);
                    }
                    nap(20);
                    continue;
                }
                long gap = previous < 0 ? 0 : Math.max(0, Math.min(1000, time - previous));
                nap(speed >= 0 ? gap >> speed : gap << -speed);
                previous = time;
                last = time;
                PlayerCallBack.PlayerDisplayCB cb = displayCb;
                if (cb != null && running) {
                    // Passes an empty buffer with size 0 in place of the decoded frame data that
                    // the real library hands to this callback, so a listener that reads the pixels
                    // gets nothing.
                    cb.onDisplay(id, new byte[0], 0, width, height, (int) (time % 86400000L), 0, 0);
                }
            }
        }

        private synchronized Long next() {
            List<Long> f = file;
            if (f != null) {
                return index < f.size() ? f.get(index++) : null;
            }
            return queue.poll();
        }

        /** True once, when everything has been shown. */
        private synchronized boolean takeEnd() {
            boolean end = file != null ? index >= file.size() : eof && queue.isEmpty();
            if (end && !endSent) {
                endSent = true;
                return true;
            }
            return false;
        }

        void halt() {
            Thread t;
            synchronized (this) {
                running = false;
                t = thread;
                thread = null;
            }
            if (t != null && t != Thread.currentThread()) {
                try {
                    t.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
