/*
 * Runs a Filter over a bitmap on a background thread, with a blocking progress dialog shown over
 * the preview activity while it works. After processing it dismisses the dialog, hands the result
 * and the filter to MMSPreviewActivity.setCurrentImage and logs a "filter-used" Flurry event named
 * after the filter.
 */
package eu.inmite.android.vodafone.mms.filter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.flurry.android.FlurryAgent;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.activity.MMSPreviewActivity;

import java.util.HashMap;

public class FilterAsyncTask extends AsyncTask<Void, Void, Bitmap> {

	private Context mContext;
	private Filter mFilter;
	private Bitmap mSrcBitmap;
	private ProgressDialog progressDialog;
	private MMSPreviewActivity activity;

	public FilterAsyncTask(MMSPreviewActivity activity, Filter f, Bitmap src) {
		// The application context is used for strings and processing, while the activity itself is
		// needed to host the dialog and receive the result.
		mContext = activity.getApplicationContext();
		mFilter = f;
		mSrcBitmap = src;
		this.activity = activity;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		return mFilter.applyFilter(mContext, mSrcBitmap);
	}

	@Override
	protected void onPreExecute() {
		String msg = mContext.getString(R.string.msg_applying_filter);
		// Indeterminate dialog with an empty title, shown on the UI thread before doInBackground
		// starts.
		progressDialog = ProgressDialog.show(activity, "", msg, true);
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// Runs on the UI thread after doInBackground returns, so the dialog is dismissed before
		// the activity gets the image.
		progressDialog.dismiss();
		activity.setCurrentImage(result, mFilter);
		HashMap<String, String> flurryEventParams = new HashMap<String, String>();
		String filterName;
		// URL-built scenes carry a display name string, while resource-built filters carry only a
		// string id that must be resolved here.
		if (mFilter.filterDisplayNameString != null) {
			filterName = mFilter.filterDisplayNameString;
		} else {
			filterName = mContext.getString(mFilter.filterDisplayNameId);
		}
		flurryEventParams.put("name", filterName);
		FlurryAgent.onEvent("filter-used", flurryEventParams);
		super.onPostExecute(result);
	}
}
