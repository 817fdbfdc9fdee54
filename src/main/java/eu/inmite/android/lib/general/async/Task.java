package eu.inmite.android.lib.general.async;

import android.os.AsyncTask;

/**
 * AsyncTask that hands its result to a listener. The listener can be replaced while the task runs,
 * so a recreated activity can bind itself to a task started by the previous instance.
 */
public abstract class Task<Params, Progress, Result, Listener extends TaskListener<Progress, Result>>
		extends AsyncTask<Params, Progress, Result> {

	private Listener listener;
	private boolean running = false;

	public Task(Listener listener) {
		this.listener = listener;
	}

	public void bindListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * True from execute until the result is handed to the listener.
	 */
	public boolean isRunning() {
		return running;
	}

	@Override
	protected void onPreExecute() {
		running = true;
	}

	@Override
	protected void onPostExecute(Result result) {
		running = false;
		if (listener != null) {
			listener.onPostExecute(result);
		}
	}
}
