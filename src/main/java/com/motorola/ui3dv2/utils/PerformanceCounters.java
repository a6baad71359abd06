/*
 * Gathers per-frame timings for the renderer and reports them every two seconds to the log and, if
 * set, to a socket client. Callers bracket each phase with a start call and an end call; each kind
 * of phase keeps a single start timestamp, so pairs of the same kind must not nest. swapEnd drives
 * the cycle: it counts the frame and records the time between frame ends in a ring buffer while
 * the world has armed behaviors. Once more than two seconds have passed since the last reset,
 * swapEnd calls reportFps and then resetCounters. The computed FPS is kept in a static field, so
 * every instance shares it.
 */
package com.motorola.ui3dv2.utils;

import android.os.Debug;
import android.util.Log;

import com.motorola.ui3dv2.World3D;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

/**
 * Simple class for collection performance counter information while running
 * the framework.
 */
public class PerformanceCounters {
    private static final String TAG = "PerformanceCounters";

    private static final boolean LOCAL_LOGD = false;
    public static final int PERF_MONITOR_SOCKET = 4445;
    public static final boolean MEMORY_PROFILING = false;

    private static int REPORT_TIME_S = 2;
    /**
     * Two seconds in nanoseconds (2 * 1,000,000,000). The long literal makes the product long, so
     * it cannot overflow int.
     */
    private static long REPORT_TIME_NS = REPORT_TIME_S * 1000000000L;

    /**
     * Frames swapped since the last report.
     */
    private int frameCount = 0;

    private long drawStartTimeNs;
    private long shortFpsTimeNs;

    private long cummalativeDrawTimeNs;
    private long cummalativeSwapTimeNs;

    private long maxDrawTimeNs;
    private long maxSwapTimeNs;

    private long computeStartNs;
    private long cummalativeComputeTimeNs;

    private long commitStartNs;
    private long cummalativeCommitTimeNs;

    private long worldTransformUpdateStartNs;
    private long cummalativeTransformUpdateNs;

    private long swapStartTimeNs;

    private long binStartTimeNs;
    /**
     * Eight bins are fixed here and in the loops below, so endBin callers must pass a bin from 0
     * to 7.
     */
    private long[] binTimes = new long[8];
    // Shape3D render debugging code...
    private int[] binTotalShapeCount = new int[8];
    private int[] binRenderedShapeCount = new int[8];

    private int mInitBehaviorCount = 0;

    /**
     * Stays -1 until the first report period that has more than 30 frames.
     */
    private static float lastReportedFPS = -1;

    private World3D mWorld;

    private StringBuffer strBuf = new StringBuffer();

    private long mNativeHeapSize = 0;

    private PerfConnectionManager mConnectionManager = null;

    private long lastFrameEndNs = 0;
    private long cummalativeFrameTimeNs = 0;
    /**
     * Ring buffer of the last 120 frame intervals (2 * 60). resetCounters does not clear it, so
     * its history carries across report periods.
     */
    private long[] frameTimesNs = new long[REPORT_TIME_S * 60];
    private int frameTimesIndex = 0;

    private LinkedList<Long> mImageUpdateLockTimeNs = new LinkedList<Long>();

    public PerformanceCounters(World3D world) {
        mWorld = world;
        resetCounters(System.nanoTime());
    }

    /**
     * Zeroes the per-period sums, maxima, counts and bins, and starts the new period at nowNs.
     * frameTimesNs, frameTimesIndex and lastFrameEndNs are left alone.
     */
    private void resetCounters(long nowNs) {
        shortFpsTimeNs = nowNs;
        cummalativeDrawTimeNs = 0;
        cummalativeSwapTimeNs = 0;
        maxDrawTimeNs = 0;
        maxSwapTimeNs = 0;
        cummalativeCommitTimeNs = 0;
        cummalativeComputeTimeNs = 0;
        cummalativeTransformUpdateNs = 0;
        cummalativeFrameTimeNs = 0;
        frameCount = 0;
        mInitBehaviorCount = 0;
        mImageUpdateLockTimeNs.clear();
        for (int i = 0; i < 8; ++i) {
            binTimes[i] = 0;
            binTotalShapeCount[i] = 0;
            binRenderedShapeCount[i] = 0;
        }
    }

    /**
     * Sets the time that drawing started for this frame.
     */
    public void frameStart() {
        drawStartTimeNs = System.nanoTime();
    }

    public void frameEnd() {
        long drawEnd = System.nanoTime();

        long drawTimeNs = drawEnd - drawStartTimeNs;
        cummalativeDrawTimeNs += drawTimeNs;
        maxDrawTimeNs = Math.max(maxDrawTimeNs, drawTimeNs);
    }

    public void swapStart() {
        swapStartTimeNs = System.nanoTime();
    }

    /**
     * Indicate that swapping the ON-SCREEN buffer is done. This will report the
     * FPS to the Log if REPORT_TIME_NS has elapsed since last logging.
     */
    public void swapEnd() {
        ++frameCount;

        long nowNs = System.nanoTime();

        // A zero lastFrameEndNs means there is no previous animated frame, so no interval is
        // recorded for this one.
        if (lastFrameEndNs != 0) {
            frameTimesNs[frameTimesIndex] = nowNs - lastFrameEndNs;
            frameTimesIndex = (frameTimesIndex + 1) % frameTimesNs.length;
        }

        // Reset if no behaviors armed
        if (mWorld.getBehaviorManager().hasArmedBehaviors()) {
            lastFrameEndNs = nowNs;
        } else {
            lastFrameEndNs = 0;
        }

        // Measured from the most recent swapStart. Without a swapStart this frame, the older start
        // time is used.
        long swapTimeNs = nowNs - swapStartTimeNs;
        cummalativeSwapTimeNs += swapTimeNs;
        maxSwapTimeNs = Math.max(maxSwapTimeNs, swapTimeNs);

        long fpsTimeNs = nowNs - shortFpsTimeNs;

        // For example, if the period began at t=0, the first swapEnd after t=2.0s reports the
        // period and starts the next one at that swapEnd's time.
        if (fpsTimeNs > REPORT_TIME_NS) {
            reportFps();
            resetCounters(nowNs);
        }
    }

    /**
     * The bin argument is ignored. All bins share one start time, so startBin/endBin pairs must
     * run one after another.
     */
    public void startBin(int bin) {
        binStartTimeNs = System.nanoTime();
    }

    public void endBin(int bin, int totalShapeCount, int renderedShapeCount) {
        binTimes[bin] += System.nanoTime() - binStartTimeNs;
        // Shape3D render debugging code...
        binTotalShapeCount[bin] += totalShapeCount;
        binRenderedShapeCount[bin] += renderedShapeCount;
    }

    public void initBehaviors(int count) {
        mInitBehaviorCount +=count;
    }

    public void startCompute() {
        computeStartNs = System.nanoTime();
    }

    public void endCompute() {
        cummalativeComputeTimeNs += System.nanoTime() - computeStartNs;
    }

    public void startCommit() {
        commitStartNs = System.nanoTime();
    }

    public void endCommit() {
        cummalativeCommitTimeNs += System.nanoTime() - commitStartNs;
    }

    public void startWorldTransformUpdate() {
        worldTransformUpdateStartNs = System.nanoTime();
    }

    public void endWorldTransformUpdate() {
        cummalativeTransformUpdateNs += System.nanoTime() - worldTransformUpdateStartNs;
    }

    public void recordImageUpdateLock(long startNs) {
        // Only start times are queued. The list is emptied on every reset.
        mImageUpdateLockTimeNs.add(startNs);
    }

    private void reportFps() {
        // Guards the per-frame divisions below against division by zero.
        if (frameCount == 0) {
            return;
        }

        cummalativeFrameTimeNs = 0;
        for (int i = 0; i < frameTimesNs.length; ++i) {
            cummalativeFrameTimeNs += frameTimesNs[i];
        }
        // For example, 120 intervals summing to 2,000,000,000 ns give 1e9 * 120 / 2e9 = 60 fps.
        // With 30 frames or fewer, the previous value is reported again.
        if (frameCount > 30) {
            lastReportedFPS = 1000000000f * (float)frameTimesNs.length / ((float)cummalativeFrameTimeNs);
        }

        // Uses integer division to get nanoseconds per frame, then microseconds. For example,
        // 240,000,000 ns over 120 frames gives 2,000,000 ns, which is 2000 us.
        int avgDrawUs = (int) (cummalativeDrawTimeNs / frameCount / 1000);
        int maxDrawUs = (int) (maxDrawTimeNs / 1000);

        int avgSwapUs = (int) (cummalativeSwapTimeNs / frameCount / 1000);
        int maxSwapUs = (int) (maxSwapTimeNs / 1000);

        int avgComputeUs = (int) (cummalativeComputeTimeNs / frameCount / 1000);
        int avgCommitUs = (int) (cummalativeCommitTimeNs / frameCount / 1000);
        int avgTransformUpdateUs = (int) (cummalativeTransformUpdateNs / frameCount / 1000);

        if (World3D.ENABLE_PERFORMANCE_COUNTERS_LOG || LOCAL_LOGD) {
            Log.d(TAG, "ui3dv2Perf Fps: " + lastReportedFPS + " , "
                    + "Avg draw: " + avgDrawUs + "us. , "
                    + "Max Draw: " + maxDrawUs + "us. , "
                    + "Avg swap: " + avgSwapUs + "us. , "
                    + "Max Swap: " + maxSwapUs + "us. , "
                    + "Compute: " + avgComputeUs + "us. , "
                    + "Commit: " + avgCommitUs + "us. , "
                    + "WorldTransform Update: " + avgTransformUpdateUs + "us.");
            Log.d(TAG, "Behaviors Intiailized "+mInitBehaviorCount);
            Log.d(TAG, "BinTimes" + reportBinTimes());
        }

        if (mConnectionManager != null) {
            mConnectionManager.reportFps(lastReportedFPS, avgDrawUs, maxDrawUs);
        }

        if (World3D.ENABLE_PERFORMANCE_COUNTERS_LOG) {
            TextureTracker.report();
        }
    }

    private void reportMemoryData() {
        Log.e("Memory", "native allocated " + Debug.getNativeHeapAllocatedSize() + "   size " + Debug.getNativeHeapSize());
    }

    private String reportBinTimes() {
        // Reuses one buffer. Each bin adds "avg total shapes, avg rendered shapes:avg us" per
        // frame, using integer division.
        strBuf.delete(0,strBuf.length());
        for (int i = 0; i < 8; ++i) {
            strBuf.append((binTotalShapeCount[i] / frameCount)+", "+(binRenderedShapeCount[i] / frameCount)+":" + binTimes[i] / frameCount / 1000 + "us. ");
        }
        return (strBuf.toString());
    }

    public static float getLastReportedFPS() {
        return (lastReportedFPS);
    }

    /**
     * A daemon thread, so it does not keep the process alive; its constructor starts it at once.
     * run() accepts clients on PERF_MONITOR_SOCKET forever, and each new client replaces the
     * previous DataServer, so only the latest one receives reports. If the socket cannot be
     * created or accepted, the error is logged and the thread ends.
     */
    class PerfConnectionManager extends Thread {
        private DataServer mDataServer = null;

        public PerfConnectionManager() {
            setDaemon(true);
            start();
        }

        public void reportFps (float fps, int avgDrawUs, int maxDrawUs) {
            if (mDataServer != null) {
                // Holds the same lock that run() and dataServerShutdown use to swap or clear the
                // server.
                synchronized (this) {
                    mDataServer.reportFps(fps, avgDrawUs, maxDrawUs);
                }
            }
        }

        public void dataServerShutdown(DataServer dataServer) {
            // Clears whichever server is current, regardless of the argument.
            synchronized (this) {
                mDataServer = null;
            }
        }

        @Override
        public void run() {
            try {
                ServerSocket ss = new ServerSocket(PERF_MONITOR_SOCKET);
                for (;;) {
                    System.err.println("PerfConnectionManager ready.....");
                    Socket connection = ss.accept();
                    synchronized (this) {
                        mDataServer = new DataServer(connection);
                    }
                }
            } catch (IOException i) {
                i.printStackTrace();
                Log.e(TAG, "Failed to create socket for PerfConnectionManager");
            }
        }
    }

    /**
     * Wraps the socket's output in a buffered data stream in the constructor. If that fails, out
     * stays null. run() is empty, so writes happen on the thread that calls reportFps.
     */
    class DataServer extends Thread {
        private Socket mConnection;
        private PerfConnectionManager mConnectionManager;
        private DataInputStream in;
        private DataOutputStream out;

        public DataServer(Socket connection) {
            mConnection = connection;

            try {
                out = new DataOutputStream(new BufferedOutputStream(mConnection.getOutputStream()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
        }

        public void reportFps(float fps, int avgDrawUs, int maxDrawUs) {
            // Sends a 12-byte record: a float and two ints, written big-endian by
            // DataOutputStream. The flush pushes each record out through the buffer at once.
            try {
                out.writeFloat(fps);
                out.writeInt(avgDrawUs);
                out.writeInt(maxDrawUs);
                out.flush();
            } catch (IOException e) {
                // A write error ends this server only when the socket's output is shut down or the
                // socket is closed.
                if (mConnection.isOutputShutdown() || mConnection.isClosed()) {
                    mConnectionManager.dataServerShutdown(this);
                }
            }
        }
    }
}
