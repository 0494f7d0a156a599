package coldfusion.eventgateway;

import coldfusion.eventgateway.impl.EventServiceImpl;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Runs the events that gateways queue on a pool of threads, each handing its event to the
 * service's request handler.
 */
public class EventRequestDispatcher {
	private EventServiceImpl service;
	private BlockingQueue queue;
	private Thread[] threads = new Thread[0];
	private volatile boolean running = false;

	public synchronized void init(EventServiceImpl service, int threadCount, int queueSize) {
		stop();
		this.service = service;
		queue = new ArrayBlockingQueue(Math.max(queueSize, 1));
		running = true;
		threads = new Thread[Math.max(threadCount, 1)];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(this::dispatch, "Event Gateway Processor-" + i);
			threads[i].setDaemon(true);
			threads[i].start();
		}
	}

	/**
	 * Refuses the event when the queue is full or the dispatcher is stopped.
	 */
	public boolean addEvent(CFEvent event) {
		BlockingQueue q = queue;
		return running && q != null && q.offer(event);
	}

	public synchronized void stop() {
		running = false;
		for (int i = 0; i < threads.length; i++) {
			threads[i].interrupt();
		}
		threads = new Thread[0];
	}

	private void dispatch() {
		BlockingQueue q = queue;
		while (running) {
			try {
				CFEvent event = (CFEvent) q.take();
				service.getEventRequestHandler().processEvent(event);
			} catch (InterruptedException e) {
				return;
			} catch (Throwable t) {
				service.getLogger().error(t.toString(), t);
			}
		}
	}
}
