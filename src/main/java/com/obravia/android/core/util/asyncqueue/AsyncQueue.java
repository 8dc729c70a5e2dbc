package com.obravia.android.core.util.asyncqueue;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Singleton work queue that runs at most four submitted tasks at once; waiting tasks keep their
 * order in mSortedQueuedTasks and their tags in mQueuedTaskTags.
 */
public class AsyncQueue {
	private final int mMaxAsyncTasks = 4;
	private int mRunningTasks = 0;
	private HashMap<Runnable, Object> mQueuedTaskTags;
	private LinkedList<Runnable> mSortedQueuedTasks;
	private HashMap<Runnable, Future<?>> mSubmittedTask;
	private ExecutorService mThreadPool;
	private State mState = State.STOPPED;

	public enum State {
		STOPPED, ACTIVE
	}

	private static AsyncQueue _instance;

	/**
	 * Lazily creates the single instance without locking, so the first call should come from one
	 * thread.
	 */
	public static AsyncQueue get() {
		if (_instance == null) {
			_instance = new AsyncQueue();
		}

		return _instance;
	}

	private void init() {
		// This thread pool uses a limited thread pool with a queue with max 1
		// size.
		// Thats all the waiting we want.
		// When a task finishes, afterExecute updates the running count and
		// tries to execute the rest of the queue
		mThreadPool = new ThreadPoolExecutor(mMaxAsyncTasks, mMaxAsyncTasks + 1, 60,
				TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1)) {

			// Runs on the pool's worker thread after each task, so the running count, the
			// bookkeeping and the next submissions happen off the caller's thread, under the
			// queue's lock.
			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				super.afterExecute(r, t);
				synchronized (AsyncQueue.this) {
					mRunningTasks--;
					Log.d("Obravia", "AsyncQueue: Runnig tasks = " + mRunningTasks);
					// Drops the finished task from every structure, which frees its slot so the same
					// Runnable can be queued again. r is the Future that submit made of the task.
					Runnable task = null;
					for (Map.Entry<Runnable, Future<?>> entry : mSubmittedTask.entrySet()) {
						if (entry.getValue() == r) {
							task = entry.getKey();
						}
					}
					if (task != null) {
						removeTask(task);
					}
					tryToExecuteQueue();
				}
			};
		};

		mQueuedTaskTags = new HashMap<Runnable, Object>();
		mSortedQueuedTasks = new LinkedList<Runnable>();
		mSubmittedTask = new LinkedHashMap<Runnable, Future<?>>();
	}

	/**
	 * The queue is ACTIVE from creation; only stopSoftly or stopHard set it to STOPPED, and
	 * nothing here makes it active again.
	 */
	private AsyncQueue() {
		init();
		mState = State.ACTIVE;
	}

	public synchronized void addTaskToFront(Runnable runnableTask, Object tag) {
		// Skip if the queue is stopped or the task is already queued
		if (mState == State.STOPPED || mQueuedTaskTags.containsKey(runnableTask)) {
			return;
		}

		// Add the runnable to the front of the queue
		mSortedQueuedTasks.addFirst(runnableTask);
		mQueuedTaskTags.put(runnableTask, tag);

		// Try to execute the queued tasks
		tryToExecuteQueue();
	}

	public synchronized void addTaskToBack(Runnable runnableTask, Object tag) {
		// Skip if the queue is stopped or the task is already queued
		if (mState == State.STOPPED || mQueuedTaskTags.containsKey(runnableTask)) {
			return;
		}

		// Add the runnable to the end of the queue
		mSortedQueuedTasks.addLast(runnableTask);
		mQueuedTaskTags.put(runnableTask, tag);

		// Try to execute the queued tasks
		tryToExecuteQueue();
	}

	/**
	 * Walks the queue from the front and submits tasks not yet submitted until four are running.
	 * Tasks stay in the list while running and are removed only when they finish or are removed.
	 */
	private synchronized void tryToExecuteQueue() {
		// Lock for other threads (maybe an interrupt deletes the first tasks
		// while looping)
		synchronized (mSortedQueuedTasks) {
			// Iterate over all queued objects
			int index = 0;
			while (index < mSortedQueuedTasks.size() && mRunningTasks < mMaxAsyncTasks) {
				Runnable task = mSortedQueuedTasks.get(index);
				if (null != task) {
					try {
						// Check if the tasks is already running (or
						// "submitted")?
						if (!mSubmittedTask.containsKey(task)) {
							// Not running yet, submit to our thread pool for
							// execution
							mSubmittedTask.put(task, mThreadPool.submit(task));
							// The count rises only on submit and falls in afterExecute, so it
							// tracks how many tasks are in the pool.
							mRunningTasks++;
						}
					} catch (Exception ee) {
						// Stop submitting when the pool refuses a task
						return;
					}
				}

				index++;
			}
		}
	}

	public synchronized void removeTask(Runnable task) {
		// Remove from all queue structures
		synchronized (mQueuedTaskTags) {
			mQueuedTaskTags.remove(task);
		}

		synchronized (mSortedQueuedTasks) {
			mSortedQueuedTasks.remove(task);
		}

		// Try to cancel the task (if running), while its Future is still known
		cancelSubmittedTask(task);

		synchronized (mSubmittedTask) {
			mSubmittedTask.remove(task);
		}
	}

	/**
	 * Called from removeTask before the task leaves mSubmittedTask, so a running task is found and
	 * cancelled.
	 */
	private void cancelSubmittedTask(Runnable task) {
		// Cancel the task
		synchronized (mSubmittedTask) {
			if (mSubmittedTask.containsKey(task)) {
				mSubmittedTask.get(task).cancel(true);
			}
		}
	}

	/**
	 * Matches the tag by identity, not equals, and removes only the first task found with that
	 * tag.
	 */
	public synchronized void removeTag(Object tag) {
		Runnable task = null;

		// Get the task from the tag
		synchronized (mQueuedTaskTags) {
			if (mQueuedTaskTags.containsValue(tag)) {
				Iterator<Map.Entry<Runnable, Object>> propertyIterator = mQueuedTaskTags.entrySet()
						.iterator();

				while (propertyIterator.hasNext()) {
					Map.Entry<Runnable, Object> entry = propertyIterator.next();
					if (entry.getValue() == tag) {
						task = entry.getKey();
						break;
					}
				}
			}
		}

		if (task != null) {
			removeTask(task);
		}
	}

	/**
	 * Lets running and pool-queued tasks finish; later add calls are ignored.
	 */
	public void stopSoftly() {
		mState = State.STOPPED;
		mThreadPool.shutdown();
	}

	/**
	 * Interrupts running tasks and drops the ones waiting in the pool.
	 */
	public void stopHard() {
		mState = State.STOPPED;
		mThreadPool.shutdownNow();
	}
}
