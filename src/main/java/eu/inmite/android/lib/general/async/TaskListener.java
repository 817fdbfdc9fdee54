package eu.inmite.android.lib.general.async;

/**
 * Receives the result of a {@link Task} on the UI thread.
 */
public interface TaskListener<Progress, Result> {

	void onPostExecute(Result result);
}
