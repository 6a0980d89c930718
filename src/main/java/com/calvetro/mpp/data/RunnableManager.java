package com.calvetro.mpp.data;

import com.calvetro.mpp.debug.Diagnostics;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * Background work queue run by a few worker threads. Runnables are identified by toString() (the
 * image and URL runnables build it from their request), so one already waiting is not queued
 * twice; pushRequestAtFront moves it ahead of the others instead.
 */
public class RunnableManager
{
	private static final String TAG = "RunnableManager";

	private static final int MAX_THREADS = 4;
	private static RunnableManager mInstance = null;
	/**
	 * One lock guards the instance, the queue, the key set and the worker count.
	 */
	private static final Object csLock = new Object();

	private final LinkedList<Runnable> mQueue = new LinkedList<Runnable>();
	/**
	 * toString() keys of the runnables waiting in mQueue; a key is here exactly while its runnable
	 * is queued.
	 */
	private final HashSet<String> mQueuedKeys = new HashSet<String>();
	private int mThreadCount = 0;

	private RunnableManager()
	{
	}

	public static RunnableManager getInstance()
	{
		synchronized (csLock)
		{
			if (mInstance == null)
			{
				mInstance = new RunnableManager();
			}
			return mInstance;
		}
	}

	/**
	 * Queues the runnable ahead of everything waiting; one already waiting is moved to the front.
	 */
	public void pushRequestAtFront(Runnable runnable)
	{
		synchronized (csLock)
		{
			String key = runnable.toString();
			if (mQueuedKeys.contains(key))
			{
				// Drops the waiting copy so the key appears only once in the queue; the new object
				// takes its place.
				removeQueued(key);
			}
			mQueue.addFirst(runnable);
			mQueuedKeys.add(key);
			startWorker();
		}
	}

	/**
	 * Queues the runnable for the given bookmark at the end of the queue.
	 */
	public void pushRequest(Runnable runnable, String bookmarkId)
	{
		pushRequest(runnable);
	}

	/**
	 * Queues the runnable at the end, unless one with the same key is already waiting.
	 */
	public void pushRequest(Runnable runnable)
	{
		synchronized (csLock)
		{
			String key = runnable.toString();
			if (!mQueuedKeys.contains(key))
			{
				mQueue.addLast(runnable);
				mQueuedKeys.add(key);
				startWorker();
			}
		}
	}

	private void removeQueued(String key)
	{
		for (int i = 0; i < mQueue.size(); i++)
		{
			if (mQueue.get(i).toString().equals(key))
			{
				mQueue.remove(i);
				break;
			}
		}
	}

	private void startWorker()
	{
		// Always called with csLock held. At most MAX_THREADS workers exist; beyond that, work
		// waits for a running worker to pick it up.
		if (mThreadCount < MAX_THREADS)
		{
			mThreadCount++;
			Thread worker = new Thread(mWorkerProc);
			worker.setName("runnablemgr");
			worker.start();
		}
	}

	private Runnable popRequest()
	{
		synchronized (csLock)
		{
			Runnable runnable = mQueue.poll();
			if (runnable != null)
			{
				// The key is freed when the work starts, so it can be queued again while it runs.
				mQueuedKeys.remove(runnable.toString());
			}
			else
			{
				// Counted down under the lock that push uses, so no queued work is left without a
				// worker.
				mThreadCount--;
			}
			return runnable;
		}
	}

	private final Runnable mWorkerProc = new Runnable()
	{
		@Override
		public void run()
		{
			for (;;)
			{
				Runnable runnable = popRequest();
				if (runnable == null)
					break;
				try
				{
					// Runs outside the lock, so pushes and other workers are not held up.
					runnable.run();
				}
				catch (RuntimeException e)
				{
					// A failing runnable is logged and the worker goes on to the next one.
					Diagnostics.e(TAG, e);
				}
			}
		}
	};
}
