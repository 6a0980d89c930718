/*
 * Runs queued server requests on a small set of short-lived worker threads. addRequest queues a
 * request unless one with the same key is already waiting, then starts a worker. Each worker pops
 * requests oldest first and runs them until the queue is empty, then exits. The list keeps the
 * order and the map, keyed by key(), rejects duplicates; both are guarded by csLock.
 */
package com.calvetro.mpp.data;

import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.server.MppServerBase;

import java.util.ArrayList;
import java.util.HashMap;

public class RequestQueueManager {
    private static final String TAG = "RequestQueueManager";

    private static int          MAX_THREADS = 4;
    private static RequestQueueManager instance;
    private static Object       csLock = new Object();

    private final ArrayList<MppServerBase>           mRequests = new ArrayList<MppServerBase>();
    private final HashMap<String, MppServerBase>     mRequestMap = new HashMap<String, MppServerBase>();
    private int                                      mThreadCount = 0;

    private RequestQueueManager() {
    }

    public static void addRequest(MppServerBase newRequest) {
        synchronized (csLock) {
            if (instance == null) {
                instance = new RequestQueueManager();
            }
            // The key leaves the map when a worker takes the request, so the same key can be
            // queued again while its earlier request is still running.
            if (!instance.mRequestMap.containsKey(newRequest.key())) {
                instance.mRequests.add(newRequest);
                instance.mRequestMap.put(newRequest.key(), newRequest);
                instance.startRequestThread();
            }
        }
    }

    private void startRequestThread() {
        // Called under csLock; the check lets a worker start while the count is 0 through 4, so up
        // to five workers can run at once.
        if (mThreadCount <= MAX_THREADS) {
            mThreadCount++;
            Thread workerThread = new Thread(mServerProc);
            workerThread.setName("rqm");
            workerThread.start();
        }
    }

    private final Runnable mServerProc = new Runnable() {
        @Override
        public void run() {
            for (;;) {
                MppServerBase req = popServerRequest();
                if (req == null)
                    break;
                req.run();
            }
            Diagnostics.d(TAG, "---------- mServerProc EXIT ---------------");
            // The count is lowered after the loop ends, so a request added in that gap gets a
            // new worker started here.
            synchronized (csLock) {
                mThreadCount--;
                if (!mRequests.isEmpty()) startRequestThread();
            }
        }
    };

    private MppServerBase popServerRequest() {
        MppServerBase item = null;
        synchronized (csLock) {
            if (mRequests.size() > 0) {
                // Removing from both the list and the map under one lock keeps them in step.
                item = mRequests.remove(0);
                mRequestMap.remove(item.key());
            }
        }
        return item;
    }
}
