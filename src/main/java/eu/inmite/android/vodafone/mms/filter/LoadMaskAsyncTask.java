package eu.inmite.android.vodafone.mms.filter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.activity.MMSPreviewActivity;
import eu.inmite.android.vodafone.mms.tools.Tools;
import eu.inmite.android.vodafone.mms.view.PhotoImageView;

/**
 * Fetches a filter's online mask in the background, then applies it to the image view on the UI
 * thread. Falls back to the filter's bundled mask when there is no mask URL.
 */
public class LoadMaskAsyncTask extends AsyncTask<Void, Void, Bitmap> {

	private Bitmap bitmap;
	private Filter filter;
	private Context context;
	private ProgressDialog progressDialog;
	private MMSPreviewActivity activity;
	private PhotoImageView mIv;
	
	public LoadMaskAsyncTask(MMSPreviewActivity act, PhotoImageView piv, Bitmap bmp,
			Filter f) {
		// The application context serves resource and cache lookups; the activity is still needed
		// to host the dialog.
		context = act.getApplicationContext();
		activity = act;
		mIv = piv;
		bitmap = bmp;
		filter = f;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap finalBitmap = null;
		if(filter.filterMaskUrl != null){
			finalBitmap = Tools.getOnlineBitmapWithCache(context, "scene_", filter.filterMaskUrl);
		}
		return finalBitmap;
	}
	
	protected void onPreExecute() {
		 String msg = context.getString(R.string.msg_preparing_scene);
		 progressDialog = ProgressDialog.show(activity, "", msg, true);
	     super.onPreExecute();
	}
	
	protected void onPostExecute(Bitmap result) {
		
		// A null result means either there is no mask URL or the download returned nothing.
		if(filter.filterMaskUrl != null && result != null){
			mIv.setMask(bitmap, result, filter);
		}else if(filter.filterMaskUrl != null){
			// An online scene has no bundled mask to fall back to: it is not laid.
			activity.hideMask();
		}else{
			mIv.setMask(bitmap, filter);
		}
		activity.updateFiltersList();
		progressDialog.dismiss();
		super.onPostExecute(result);
	}

}
