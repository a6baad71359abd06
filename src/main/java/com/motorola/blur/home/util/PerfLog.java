package com.motorola.blur.home.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Lightweight performance-logging helper.
 * Logs timings only while an operation has begun and not yet ended.
 */

public class PerfLog {

    static final String TAG = "PERF";

    // true iff timing is currently live
    private boolean mBegun = false;
    private String mTag = "NONE";

    private long mBeginNS = 0;
    private long mEndNS = 0;

    // start time of the current event, in ns
    private long mEventBeginNS = 0;

    private List<Long> mEvents = new ArrayList<Long>();

    public PerfLog(String tag) {
        mTag = tag;
    }

    /**
     * Begin the timed operation. That is, log the current time and
     * reset/clear a few things.
     */
    public void begin() {
        // Don't allow an operation to begin if it is already begun.
        // Nested calls should not cause problems.
        if(mBegun) {
            return;
        }
        mBegun = true;
        // mEventBeginNS is not reset here.
        mBeginNS = System.nanoTime();
        mEndNS = 0;
        mEvents.clear();
    }

    /**
     * End the timed operation.
     */
    public void end() {
        // Do nothing unless started.
        if(!mBegun) {
            return;
        }
        mBegun = false;
        mEndNS = System.nanoTime();
        long sum = sumEvents();
        // If no events were recorded, avgMS is 0/0 as a double and logs NaN. Example: events of
        // 2ms and 4ms give totalMS 6, N 2, avgMS 3.
        Logger.d(TAG, mTag, ": Ended: time:", mEndNS,
                            " elapsedNS: ", mEndNS - mBeginNS,
                            " totalMS=,", (double)sum/1e6,
                            ", N=,", mEvents.size(),
                            ", avgMS:,", (double)sum/(double)mEvents.size()/1e6);
    }

    /**
     * Check if we are currently running
     * @return true iff the timed operation has begun and not ended
     */
    public boolean isBegun() {
        return mBegun;
    }

    /**
     * Log an event. If timing is active, log a message to the
     * debug log
     * @param event The human-readable event description
     */
    public void log(String event) {
        if(mBegun) {
            Logger.d(TAG, mTag + ": " + event + ": time: " + System.nanoTime());
        }
    }

    /**
     * Mark the beginning of an event and note the time. This should be followed
     * by a corresponding eventEnd() call. Event times are accumulated and
     * summed.
     */
    public void eventBegin() {
        // Before begin() this call is ignored, so a later eventEnd() measures from a stale start
        // time.
        if(mBegun) {
            mEventBeginNS = System.nanoTime();
        }
    }

    /**
     * Log the end of an event.
     */
    public void eventEnd() {
        if(mBegun) {
            long end = System.nanoTime();
            // The duration is measured from the most recent eventBegin(). Calling eventEnd() twice
            // records two overlapping spans.
            mEvents.add(end-mEventBeginNS);
        }
    }

    /**
     * Sums the event times and returns
     * @return The total time logged for events, in ns (1e-9)
     */
    protected long sumEvents() {
        long sum = 0;
        for(Long val : mEvents) {
            sum += val;
        }
        return sum;
    }


}
