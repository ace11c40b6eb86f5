/*
 * Lets callers queue a Runnable to run asynchronously on the UI thread.
 */
package t3.utils.docsview;

public interface AsyncUiExecutor
{
	public void asyncExecOnUiThread(Runnable runner);
}
