package eu.inmite.android.vodafone.mms.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads online images into image views off the UI thread, through the file cache of
 * Tools.getOnlineBitmapWithCache. The caller sets the view's tag to the URL first; the image is
 * set only while the tag still equals the URL, so a recycled view keeps its newer image.
 */
public class ImageLoader {

	private final Context mContext;
	private final String mCachePrefix;
	private int mAlternativeResourceId = 0;
	private final List<AsyncTask<Void, Void, Bitmap>> mTasks = new ArrayList<AsyncTask<Void, Void, Bitmap>>();

	public ImageLoader(Context context, String cacheName) {
		mContext = context.getApplicationContext();
		mCachePrefix = cacheName + "_";
	}

	/**
	 * Image shown when a load fails; 0 leaves the view as it is.
	 */
	public void setAlternativeResourceId(int resourceId) {
		mAlternativeResourceId = resourceId;
	}

	public void displayImage(final String url, final ImageView imageView) {
		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return Tools.getOnlineBitmapWithCache(mContext, mCachePrefix, url);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				mTasks.remove(this);
				if (!url.equals(imageView.getTag())) {
					return;
				}
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					Log.w("inmite-vf-mms", "ImageLoader: failed to load " + url);
					if (mAlternativeResourceId != 0) {
						imageView.setImageResource(mAlternativeResourceId);
					}
				}
			}

			@Override
			protected void onCancelled() {
				mTasks.remove(this);
			}
		};
		mTasks.add(task);
		// The parallel pool, so the loads neither wait for nor hold up the app's serial AsyncTasks.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Stops the loads still pending; their views stay as they are.
	 */
	public void destroy() {
		for (AsyncTask<Void, Void, Bitmap> task : new ArrayList<AsyncTask<Void, Void, Bitmap>>(mTasks)) {
			task.cancel(true);
		}
		mTasks.clear();
	}
}
