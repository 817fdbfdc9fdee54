/*
 * Builds a scene image in the background. The photo is drawn through a caller-supplied matrix onto
 * a canvas the size of the scene's mask, and the mask is drawn on top at the origin. The mask
 * comes from the online cache when the filter has a mask URL, otherwise from a bundled resource.
 * On the UI thread the result replaces both the source and the current image, the mask overlay is
 * hidden, and a "scene-used" analytics event records the filter's name.
 */
package eu.inmite.android.vodafone.mms.filter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;

import com.flurry.android.FlurryAgent;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.activity.MMSPreviewActivity;
import eu.inmite.android.vodafone.mms.tools.Tools;

import java.util.HashMap;

public class SceneAsyncTask extends AsyncTask<Void, Void, Bitmap> {

	private Bitmap bitmap;
	private Filter filter;
	private Matrix matrix;
	private Context context;
	private ProgressDialog progressDialog;
	private MMSPreviewActivity activity;
	
	public SceneAsyncTask(MMSPreviewActivity act, Filter f, Matrix m, Bitmap bmp) {
		context = act.getApplicationContext();
		activity = act;
		filter = f;
		matrix = m;
		bitmap = bmp;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		BitmapFactory.Options options = new BitmapFactory.Options();
	    // Decodes the resource at its own pixel size instead of scaling it to the screen density,
	    // so the canvas below matches the mask file exactly.
	    options.inScaled = false; // turn off the scaling
	    Bitmap mask;
		if(filter.filterMaskUrl != null){
			mask = Tools.getOnlineBitmapWithCache(context, "scene_", filter.filterMaskUrl);
		}else{
			mask = BitmapFactory.decodeResource(context.getResources(),
				        filter.filterMaskId, options);
		}
		if (mask == null) {
			// No mask (offline, nothing cached): the setters ignore null and keep the image as it is.
			return null;
		}
		
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		// The output takes the mask's dimensions, not the photo's, so any part of the photo the
		// matrix places outside those bounds is cut off.
		Bitmap scenicImage = Bitmap.createBitmap( mask.getWidth(),
				mask.getHeight(), conf);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		
		Canvas canvas = new Canvas(scenicImage);
		canvas.save();
        canvas.drawBitmap(bitmap, matrix, paint);
        // The mask is drawn second, so its opaque pixels cover the photo and only its transparent
        // areas let the photo through.
        canvas.drawBitmap(mask, new Matrix(), paint);
        canvas.restore();
        // The mask is recycled once it is drawn, because the composed bitmap holds its own copy of
        // the pixels.
        mask.recycle();
		return scenicImage;
	}
	
	@Override
	protected void onPreExecute() {
		String msg = context.getString(R.string.msg_applying_scene);
		 progressDialog = ProgressDialog.show(activity, "", msg, true);
	     super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		activity.hideMask();
		activity.setSourceImage(result);
		activity.setCurrentImage(result, filter);
		progressDialog.dismiss();
		
		 HashMap<String, String> flurryEventParams = new HashMap<String, String>();
		String filterName;
		// A display-name string takes precedence, and the string resource id is used only when
		// that string is null.
		if(filter.filterDisplayNameString != null){
			filterName = filter.filterDisplayNameString;
		}else{
			filterName = context.getString(filter.filterDisplayNameId);
		}
        flurryEventParams.put("name", filterName);
        FlurryAgent.onEvent("scene-used", flurryEventParams);
        
		super.onPostExecute(result);
	}

}
