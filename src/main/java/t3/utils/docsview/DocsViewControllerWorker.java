/*
 * Progress and cancellation state of background work, polled by the progress monitor.
 */
package t3.utils.docsview;

public interface DocsViewControllerWorker {

	boolean hasStarted();

	boolean hasFinished();
	
	void cancel();
	
	long getProgressTarget();

	long getProgressCount();
}
