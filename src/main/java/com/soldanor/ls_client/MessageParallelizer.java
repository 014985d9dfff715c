package com.soldanor.ls_client;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * This class is responsible for batching and sending message requests
 * simultaneously to the server.
 * 
 */

class MessageParallelizer implements BatchListener {

	private BatchMonitor monitor;
		
	private ServerManager manager;
	
	// thread pool for concurrent message batching and sending
	private static final ExecutorService threadPool = Executors.newCachedThreadPool(
			new ThreadFactory() {
				public Thread newThread(Runnable r) {
					// Pool threads are daemons, so pending send tasks never keep the JVM alive;
					// the pool is static and shared by every parallelizer.
					Thread t = new Thread(r, "SendMessage thread");
					t.setDaemon(true);
					return t;
				}
			});
	
	// the queue of requests to be processed
	private ConcurrentLinkedQueue<MessageManager> queue = new ConcurrentLinkedQueue<MessageManager>();
	
    // the parallelizer can assume the following states:
	
	// EMPTY = no messages to be processed (queue empty).
	private final static int EMPTY = 1;
	
	// BATCHING = initial state to batch messages in batch window.
	private final static int BATCHING = 2;
	
	// SENDING = messages in batch window are sent.
	private final static int SENDING = 3;
	
	// the current status
	private int status = EMPTY;
	
	// the number of messages waiting to be batched
	private int waitingToBeBatched = 0;
	
	// the number of messages batched but not yet processed
	private int batched = 0;

	// set on the sending thread when the monitor reports its message as batched
	private final ThreadLocal<Boolean> batchedOnThisThread = new ThreadLocal<Boolean>();

	/**
	 * Constructor.
	 * 
	 * @param monitor the batch monitor.
	 * @param manager the server manager.
	 */
	public MessageParallelizer(BatchMonitor monitor, ServerManager manager) {
		this.monitor = monitor;
		// Registering as listener makes the monitor call onMessageBatched on this instance.
		monitor.setListener(this);
		this.manager = manager;
	}

	/**
	 * Add a message request into the queue and batch it if no other
	 * message is waiting to be batched.
	 * @param message request.
	 * @param prog progressive number identifying a message subscription request.
	 */
	void enqueueMessage(final MessageManager message, final int prog)
							throws PhaseException {
		synchronized (this) {
			if (status == EMPTY) {
				status = BATCHING;
			}
			queue.add(message);
			waitingToBeBatched++;
			// Only the message that raises the waiting count from zero to one starts a batching
			// task here; messages queued behind it are started from onMessageBatched as each
			// earlier one completes.
			if (waitingToBeBatched == 1){
				batchMessage();
			}
		}
	}

	/*
	 * @see com.soldanor.ls_client.BatchListener#onMessageBatched()
	 */
	public synchronized void onMessageBatched() {
			batchedOnThisThread.set(Boolean.TRUE);
			waitingToBeBatched--;
			batched ++;
			// batch the next message that is waiting (if any)
			batchMessage();
			// if we were in BATCHING status we have to start
			// sending the batched messages
			if (status == BATCHING) {
				// send the batch of messages to the server
				prepareCloseBatch();
				// Both happen under this object's lock, so no other synchronized method sees the
				// batch submitted while the status still reads BATCHING.
				status = SENDING;
			}
	}

	/**
	 * Update the status when a message has been processed and, if other
	 * batched messages remain, start sending them to the server.
	 */
	synchronized void onProcessed() {
		batched --;
		// Return to EMPTY only when nothing is batched or waiting. Remaining batched messages
		// trigger another close-batch; with none batched but some waiting, go back to BATCHING.
		if (batched == 0 && waitingToBeBatched == 0){
			status = EMPTY;
		}
		else if (batched > 0){
			prepareCloseBatch();
			status = SENDING;
		}
		else{
			status = BATCHING;
		}
	}

	/**
	 * Close last batch window and send the messages if present.
	 */
	void prepareCloseBatch(){
		threadPool.submit(new Runnable() {
			public void run() {
				// Locking on the monitor makes close-batch tasks run one at a time, so two pool
				// threads never close the same window. A PhaseException just abandons this send.
				synchronized(monitor){
					if (!monitor.isEmpty()) {
						manager.closeMessageBatch();
						try {
							manager.batchMessageRequests(0);
						} catch (PhaseException e) {
							return;
						}
					}
				}
			};
		});
	}

	/**
	 * It is called just at the end of adding a message to the queue and when a message
	 * is batched and can originate a new request to the server.
	 */
	synchronized void batchMessage(){
		threadPool.submit(new Runnable() {
			public void run() {
				MessageManager message = queue.poll();
				// An empty queue returns before the try, so onProcessed is not called and the
				// counters stay unchanged.
				if (message == null) {
					return;
				}
				batchedOnThisThread.remove();
				try {
					manager.sendMessage(message, message.getProg());
				} catch (PhaseException e) {
					return;
				} catch (PushConnException e) {
					return;
				} catch (PushServerException e) {
					return;
				} catch (PushUserException e) {
					return;
				} catch (SubscrException e) {
					return;
				} finally{
					// Runs after every polled message, on success, on checked failure or on
					// unchecked exception, so batched is decremented exactly once per message
					// taken from the queue. A message that never joined a batch (sent alone, or
					// failed before) is counted as batched here, so the next one is started.
					if (batchedOnThisThread.get() == null) {
						onMessageBatched();
					}
					onProcessed();
				}
			}
		});
	}
}
