/*
 * Rotates the photo a quarter turn clockwise off the UI thread, then hands the rotated source back
 * to the preview activity, along with a rotated filtered image when there is one. The source
 * bitmap is recycled during the work, so the caller must not touch it afterwards. A progress
 * dialog covers the work and is dismissed before the results are applied.
 */
package eu.inmite.android.vodafone.mms.filter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.flurry.android.FlurryAgent;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.activity.MMSPreviewActivity;

public class RotateAsyncTask extends AsyncTask<Void, Void, Bitmap[]> {

	private Context mContext;
	private Bitmap mSrcBitmap;
	private Bitmap mImageBitmap;
	private Filter mFilter;
	private ProgressDialog progressDialog;
	private MMSPreviewActivity activity;

	public RotateAsyncTask(Context context,
			MMSPreviewActivity activity,
			Filter filter, Bitmap srcBitmap, Bitmap imageBitmap) {
		mContext = context;
		mFilter = filter;
		mSrcBitmap = srcBitmap;
		mImageBitmap = imageBitmap;
		this.activity = activity;
	}

	@Override
	protected Bitmap[] doInBackground(Void... params) {
		Matrix m = new Matrix();
        // postRotate(90) turns the image clockwise, and createBitmap swaps width and height, so a
        // 640x480 source becomes 480x640.
        m.postRotate(90);

        FilterManager fm = FilterManager.getInstance();
        
        Bitmap src = Bitmap.createBitmap(mSrcBitmap, 0, 0, mSrcBitmap.getWidth(), 
        		mSrcBitmap.getHeight(), m, true);
        mSrcBitmap.recycle();
        mSrcBitmap = null;
        System.gc();
        
        Bitmap image = null;
        // If the filtered image was the same object as the source, it has just been recycled, so
        // isRecycled() skips this branch and result[1] stays null.
        if(mImageBitmap != null && mImageBitmap != mSrcBitmap && !mImageBitmap.isRecycled()){
        	
        	// For these two filters the filter is applied again to the rotated source instead of
        	// rotating the already filtered picture.
        	if(mFilter != fm.getPolaroidFilter() && mFilter != fm.getFilmFrameFilter()){
        		image = Bitmap.createBitmap(mImageBitmap, 0, 0,
                		mImageBitmap.getWidth(), mImageBitmap.getHeight(), m, true);
        	}else{
        		image =  mFilter.applyFilter(mContext, src);
        	}
        	
        }
        return new Bitmap[]{src, image};
	}
	
	@Override
	protected void onPreExecute() {
		 String msg = mContext.getString(R.string.msg_rotating_image);
		 progressDialog = ProgressDialog.show(activity, "", msg, true);
	     super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Bitmap[] result) {
		progressDialog.dismiss();
		
		// A null second entry means there was no separate filtered image, so the rotated source
		// also becomes the current image.
		if(result[1] != null){
			activity.setCurrentImage(result[1], mFilter);
			activity.setSourceImage(result[0]);
		}else{
			activity.setSourceAndCurrentImage(result[0]);
		}
        FlurryAgent.onEvent("image-rotated");
		super.onPostExecute(result);
	}

}
