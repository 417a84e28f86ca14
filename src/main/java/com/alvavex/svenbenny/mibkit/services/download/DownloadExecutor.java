package com.alvavex.svenbenny.mibkit.services.download;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.PausableThreadPoolExecutor;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Pausable download executor. Ensures only one download runnable is running at a time.
 */
final class DownloadExecutor extends PausableThreadPoolExecutor {

	/**
	 * Fired after a task finishes, but only when nothing is left waiting in the queue.
	 */
	public interface OnQueueComplete {
		void onQueueComplete();
	}
	
	/**
     * The tasks that are currently running. Tasks are added right before they start
     * and removed once they have finished.
     */
    ConcurrentLinkedQueue<DownloadFutureTask> tasks = new ConcurrentLinkedQueue<DownloadFutureTask>();
	
    private final MIBDownloadService service;
    
    /**
     * Package-private and unset by default; null means no completion callback.
     */
    OnQueueComplete queueCompleteListener;

    public DownloadExecutor(MIBDownloadService service, int corePoolSize, int maximumPoolSize, long keepAliveTime,
                            TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        // One core and one maximum thread with zero keep-alive: at most one download runs at a
        // time, so tasks holds at most one entry.
        super(1, 1, 0, unit, workQueue);
        this.service = service;
    }
    
    @Override
    protected final void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // Only DownloadFutureTask may pass through this executor; anything else is rejected here
        // and in beforeExecute.
        if (!(r instanceof DownloadFutureTask)) {
            throw new IllegalArgumentException();
        }
        DownloadFutureTask task = (DownloadFutureTask) r;
        // Removed before get() so the find methods stop seeing a finished task.
        tasks.remove(task);
        try {
            // The task has already completed, so get() returns at once and only rethrows its
            // outcome.
            task.get();
        } catch (InterruptedException e) {
            LogUtils.e("DownloadExecutor", "Execution was interrupted", e);
        } catch (ExecutionException e) {
            LogUtils.e("DownloadExecutor", "Execution failed", e);
        } catch (CancellationException e) {
            // A cancelled task is reported to the service as failed with code 4.
            service.failDownloadFutureTask(task, 4);
        } finally {
        	// Runs after every task, whether it succeeded, failed or was cancelled, so a lost
        	// connection is always reported.
        	if(!this.service.isConnectionAvailable()) {
        		// notify the service that the connection is gone
        		this.service.setConnectionAvailable(false);
            	this.service.onDisconnected();
        	}
        }
        
        // The finished task was just removed, so with a single thread tasks is empty here and
        // isQueueBlocked is true exactly when work is still queued. The callback therefore fires
        // only once the queue has drained.
        if(queueCompleteListener != null && !isQueueBlocked()) {
        	queueCompleteListener.onQueueComplete();
        }
    }

    @Override
    protected final void beforeExecute(Thread t, Runnable r) {
        if (!(r instanceof DownloadFutureTask)) {
            throw new IllegalArgumentException();
        }
        // Added before the superclass hook runs, so the task counts as running from this point.
        tasks.add((DownloadFutureTask) r);
        super.beforeExecute(t, r);
    }

    /**
     * Finds a metadata download task among the running and the enqueued tasks.
     * @param url The url of the metadata to find
     * @return The download future running metadata download task.
     */
    public final DownloadFutureTask findMetadataTask(String url) {
        for (DownloadFutureTask task : tasks) {
            if (MetadataDownloadRunnable.class.isInstance(task.runnable)
                    && url.equals(task.runnable.getUrl())) {
                return task;
            }
        }
        // getQueue() is typed as a queue of Runnable; the cast assumes every queued item is a
        // DownloadFutureTask, which the execute hooks also require. Running tasks are searched
        // first, so a running match wins over a queued one.
        for (DownloadFutureTask task : ((Queue<DownloadFutureTask>) (Object) getQueue())) {
            if (MetadataDownloadRunnable.class.isInstance(task.runnable)
                    && url.equals(task.runnable.getUrl())) {
                return task;
            }
        }
        return null;
    }
    
	/**
     * Finds a vertical download task among the running and the enqueued tasks.
     * @param url The url of the issue
     * @param verticalLink The filename of the vertical
     * @return The download future running vertical download task.
     */
    public final DownloadFutureTask findVerticalTask(String url, String verticalLink) {
        for (DownloadFutureTask task : tasks) {
            if (VerticalDownloadRunnable.class.isInstance(task.runnable)) {
                VerticalDownloadRunnable vdr = (VerticalDownloadRunnable)task.runnable;
                if (url.equals(vdr.getUrl())
                        && verticalLink.equals(vdr.verticalKey)) {
                    return task;
                }
            }
        }
        for (DownloadFutureTask task : ((Queue<DownloadFutureTask>) (Object) getQueue())) {
            if (VerticalDownloadRunnable.class.isInstance(task.runnable)) {
                    VerticalDownloadRunnable vdr = (VerticalDownloadRunnable)task.runnable;
                    if (url.equals(vdr.getUrl())
                            && verticalLink.equals(vdr.verticalKey)) {
                        return task;
                }
            }
        }
        return null;
    }
    
    /**
     * Determines whether or not the queue is blocked. 
     * 
     * @return Whether or not the queue is blocked.
     */
    public final boolean isQueueBlocked() {
    	// True when work is waiting but nothing is running.
    	return !getQueue().isEmpty() && tasks.isEmpty();
    }
}
