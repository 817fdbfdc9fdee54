package eu.inmite.android.vodafone.mms.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.tools.Tools;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops a picture to the outputX:outputY aspect. Extras: sourceUri (the picture), outputX and
 * outputY, scale (the crop is scaled to outputX x outputY), output (where the crop is written)
 * and outputFormat (a Bitmap.CompressFormat name). The result's data is the output Uri.
 */
public class CropImage extends Activity {

	/** The picture is sampled down so that its sides are at most this while it is cropped. */
	private static final int MAX_SOURCE_SIZE = 1024;

	private CropView mImageView;
	private Bitmap mBitmap;
	private int mOutputX;
	private int mOutputY;
	private boolean mScale;
	private Uri mOutput;
	private Bitmap.CompressFormat mOutputFormat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);

		Intent intent = getIntent();
		mOutputX = intent.getIntExtra("outputX", 0);
		mOutputY = intent.getIntExtra("outputY", 0);
		mScale = intent.getBooleanExtra("scale", false);
		mOutput = intent.getParcelableExtra("output");
		String format = intent.getStringExtra("outputFormat");
		mOutputFormat = format != null ? Bitmap.CompressFormat.valueOf(format) : Bitmap.CompressFormat.PNG;

		mBitmap = loadBitmap((Uri) intent.getParcelableExtra("sourceUri"));
		if (mBitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		mImageView = (CropView) findViewById(R.id.image);
		mImageView.setImage(mBitmap, mOutputX, mOutputY);

		findViewById(R.id.discard).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.rotate_right).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mBitmap = rotateRight(mBitmap);
				mImageView.setImage(mBitmap, mOutputX, mOutputY);
			}
		});
		findViewById(R.id.save).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	/**
	 * Decodes the picture, sampled down to about MAX_SOURCE_SIZE; null when it can't be read.
	 */
	private Bitmap loadBitmap(Uri uri) {
		try {
			ContentResolver resolver = getContentResolver();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream is = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(is, null, options);
			is.close();

			int sampleSize = Tools.getScale(options.outWidth, options.outHeight, MAX_SOURCE_SIZE, MAX_SOURCE_SIZE);
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			is = resolver.openInputStream(uri);
			Bitmap bm = BitmapFactory.decodeStream(is, null, options);
			is.close();
			return bm;
		} catch (Exception e) {
			Log.e("inmite-vf-mms", "CropImage: unable to load " + uri, e);
			return null;
		}
	}

	/**
	 * Writes the crop to the output Uri in the output format and finishes with RESULT_OK and
	 * that Uri, or with RESULT_CANCELED when it can't be written.
	 */
	private void save() {
		Rect crop = new Rect();
		mImageView.getCrop().round(crop);
		Bitmap bm = cropBitmap(mBitmap, crop, mOutputX, mOutputY, mScale);
		try {
			OutputStream os = getContentResolver().openOutputStream(mOutput);
			bm.compress(mOutputFormat, 90, os);
			os.close();
			setResult(RESULT_OK, new Intent().setData(mOutput));
		} catch (Exception e) {
			Log.e("inmite-vf-mms", "CropImage: unable to save " + mOutput, e);
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * @return the largest rectangle of the aspect aspectX:aspectY centred in a width x height picture
	 */
	private static RectF centerCrop(int width, int height, int aspectX, int aspectY) {
		float w = width;
		float h = w * aspectY / aspectX;
		if (h > height) {
			h = height;
			w = h * aspectX / aspectY;
		}
		return new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
	}

	/**
	 * Moves the crop by dx, dy, kept inside the width x height picture.
	 */
	private static void moveCrop(RectF crop, float dx, float dy, int width, int height) {
		dx = Math.max(-crop.left, Math.min(dx, width - crop.right));
		dy = Math.max(-crop.top, Math.min(dy, height - crop.bottom));
		crop.offset(dx, dy);
	}

	/**
	 * Drags the right or left, bottom or top corner of the crop to x, y while the opposite corner
	 * stays. The aspect (width / height) is kept, and the crop stays inside the width x height
	 * picture and at least minWidth wide where the picture allows it.
	 */
	private static void resizeCrop(RectF crop, boolean right, boolean bottom, float x, float y, float aspect,
			int width, int height, float minWidth) {
		float fixedX = right ? crop.left : crop.right;
		float fixedY = bottom ? crop.top : crop.bottom;
		float w = Math.max(right ? x - fixedX : fixedX - x, (bottom ? y - fixedY : fixedY - y) * aspect);
		float maxW = Math.min(right ? width - fixedX : fixedX, (bottom ? height - fixedY : fixedY) * aspect);
		w = Math.max(Math.min(w, maxW), Math.min(minWidth, maxW));
		float h = w / aspect;
		crop.set(right ? fixedX : fixedX - w, bottom ? fixedY : fixedY - h,
				right ? fixedX + w : fixedX, bottom ? fixedY + h : fixedY);
	}

	/**
	 * @return the crop cut out of the picture, scaled to outputX x outputY when scale is set
	 */
	private static Bitmap cropBitmap(Bitmap source, Rect crop, int outputX, int outputY, boolean scale) {
		Bitmap bm = Bitmap.createBitmap(source, crop.left, crop.top, crop.width(), crop.height());
		if (scale) {
			bm = Bitmap.createScaledBitmap(bm, outputX, outputY, true);
		}
		return bm;
	}

	/**
	 * @return the picture turned a quarter clockwise
	 */
	private static Bitmap rotateRight(Bitmap source) {
		Matrix m = new Matrix();
		m.postRotate(90);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
	}

	/**
	 * The picture under the crop rectangle. A touch near a corner of the rectangle resizes it,
	 * inside it moves it.
	 */
	public static class CropView extends ImageView {

		private static final int NONE = 0;
		private static final int MOVE = 1;
		private static final int RESIZE = 2;
		/** how near a corner (in pixels of the view) a touch grabs it */
		private static final float HANDLE = 30;

		private final Paint mPaint = new Paint();
		private RectF mCrop;
		private float mAspect;
		private int mWidth;
		private int mHeight;
		private int mMode = NONE;
		private boolean mRight;
		private boolean mBottom;
		private float mLastX;
		private float mLastY;

		public CropView(Context context, AttributeSet attrs) {
			super(context, attrs);
			setScaleType(ScaleType.FIT_CENTER);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(3);
			mPaint.setColor(Color.WHITE);
		}

		/**
		 * Shows the picture with the largest centred crop of the aspect aspectX:aspectY.
		 */
		public void setImage(Bitmap bitmap, int aspectX, int aspectY) {
			setImageBitmap(bitmap);
			mWidth = bitmap.getWidth();
			mHeight = bitmap.getHeight();
			mAspect = (float) aspectX / aspectY;
			mCrop = centerCrop(mWidth, mHeight, aspectX, aspectY);
			invalidate();
		}

		/**
		 * @return the crop in the picture's pixels
		 */
		public RectF getCrop() {
			return mCrop;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (mCrop != null) {
				RectF r = new RectF();
				getImageMatrix().mapRect(r, mCrop);
				r.offset(getPaddingLeft(), getPaddingTop());
				canvas.drawRect(r, mPaint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (mCrop == null) {
				return false;
			}
			// the touch in the picture's pixels
			Matrix inverse = new Matrix();
			getImageMatrix().invert(inverse);
			float[] p = { event.getX() - getPaddingLeft(), event.getY() - getPaddingTop() };
			inverse.mapPoints(p);
			float handle = inverse.mapRadius(HANDLE);

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mRight = p[0] > mCrop.centerX();
					mBottom = p[1] > mCrop.centerY();
					float cornerX = mRight ? mCrop.right : mCrop.left;
					float cornerY = mBottom ? mCrop.bottom : mCrop.top;
					if (Math.abs(p[0] - cornerX) < handle && Math.abs(p[1] - cornerY) < handle) {
						mMode = RESIZE;
					} else if (mCrop.contains(p[0], p[1])) {
						mMode = MOVE;
					} else {
						mMode = NONE;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (mMode == MOVE) {
						moveCrop(mCrop, p[0] - mLastX, p[1] - mLastY, mWidth, mHeight);
					} else if (mMode == RESIZE) {
						resizeCrop(mCrop, mRight, mBottom, p[0], p[1], mAspect, mWidth, mHeight, 2 * handle);
					}
					invalidate();
					break;
				default:
					mMode = NONE;
					break;
			}
			mLastX = p[0];
			mLastY = p[1];
			return true;
		}
	}
}
