/*
 * Static helpers that read images from content or file URIs, or take ready bitmaps, scale or crop
 * them, and save them as PNG files in app-specific external directories supplied by Compatibility,
 * returning a file URI or the bitmap. Most methods that write a file first check
 * ExternalStorageReceiver.mExternalStorageWriteable and return null when it is false, and they
 * catch exceptions and return null instead of throwing. Large images are decoded twice: a
 * bounds-only pass gives the dimensions, then getScale picks inSampleSize for the real decode.
 * Online bitmaps are cached under a caller prefix plus the SHA-1 of the URL, so the three cache
 * methods must be called with the same prefix and URL. The class also has sample-size math, intent
 * package lookup, SQL list building and SHA-1 hex.
 */
package eu.inmite.android.vodafone.mms.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import eu.inmite.android.vodafone.mms.MMSType;
import eu.inmite.android.vodafone.mms.filter.FilterProcessor;
import eu.inmite.android.vodafone.mms.receiver.ExternalStorageReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class that contains some useful functions.
 *
 */
public class Tools {
	
	/**
	 * Get the uri of the thumbnail of an image, create it if necessary.
	 * @param context The application context.
	 * @param uri The uri of the original image.
	 * @param filename The file name of a created thumbnail, or null/empty to generate one.
	 * @return The uri of the thumbnail.
	 */
	public static Uri getThumbnailUri(Context context, Uri uri, String filename) {
		Uri thumbnailUri = null;

		if(ExternalStorageReceiver.mExternalStorageWriteable == false)
			return thumbnailUri;
		if(uri == null)
			return thumbnailUri;
		
		
		String uriString = uri.toString();
		String imgId = uriString.substring(uriString.lastIndexOf("/") + 1);

		// look up MediaStore.Images.Thumbnails.getThumbnail by reflection
		Method getThumbnailMethod = null;
		try {
			// The method is looked up by reflection; when it is not found the else branch queries
			// the thumbnails table instead.
			getThumbnailMethod = MediaStore.Images.Thumbnails.class.getMethod("getThumbnail",android.content.ContentResolver.class,long.class,int.class,BitmapFactory.Options.class);
		} catch( NoSuchMethodException e ) {
		}
		if(getThumbnailMethod != null) {
			try {			
				// getThumbnail is static, so the receiver is null. If it returns null, bm.compress
				// throws a NullPointerException, which the last catch turns into the fallback.
				Bitmap bm = (Bitmap)getThumbnailMethod.invoke(null, context.getContentResolver(), Long.parseLong(imgId), MediaStore.Images.Thumbnails.MICRO_KIND, null);
				if(filename == null || filename.equals(""))
					filename = System.currentTimeMillis() + ".png";
				File file = new File(Compatibility.getExternalCacheDir(context), filename);
				FileOutputStream fos = new FileOutputStream(file);
				try {
					bm.compress(Bitmap.CompressFormat.PNG, 90, fos);
					thumbnailUri = Uri.fromFile(file);
				} finally {
					// The finally block closes the stream even when compress throws, before the
					// exception reaches the catches below.
					fos.close();
				}
			} catch(InvocationTargetException e) {
				Log.w("inmite-vf-mms", "Unable to invoke getExternalCacheDir", e);
				// The fallback decodes the original image itself into a 96 pixel square crop in
				// the cache directory.
				thumbnailUri = getThumbnailUriNoResolver(context, uri, filename); // fall back to direct pipe
			} catch(IllegalAccessException e) {
				Log.w("inmite-vf-mms", "Unable to invoke getExternalCacheDir", e);
				thumbnailUri = getThumbnailUriNoResolver(context, uri, filename);
			} catch(Exception e) {
				e.printStackTrace();
				thumbnailUri = getThumbnailUriNoResolver(context, uri, filename);
			}
		} else {
			String[] columns = new String[] { 
					MediaStore.Images.Thumbnails._ID, 
					MediaStore.Images.Thumbnails.IMAGE_ID, 
					MediaStore.Images.Thumbnails.DATA 
				};
			ContentResolver cr = context.getContentResolver();
			// The selection is built by joining the id into the string, and the first row in DATA
			// order is used.
			Cursor cursor = cr.query(
					MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, columns, MediaStore.Images.Thumbnails.IMAGE_ID + " = " + imgId, null, MediaStore.Images.Thumbnails.DATA + " ASC");
			if (cursor.moveToFirst()) {
				final int thumbId = cursor.getColumnIndex(MediaStore.Images.Thumbnails._ID);
				// This branch returns a content URI for the existing MediaStore thumbnail, while
				// the other branches return file URIs to a newly written PNG.
				thumbnailUri = Uri.withAppendedPath(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getLong(thumbId)));
				cursor.close();
			} else {		
				cursor.close();
				// No thumbnail row exists for this image, so one is made from the original.
				thumbnailUri = getThumbnailUriNoResolver(context, uri, filename);
			}
		}

		return thumbnailUri;
	}

	/**
	 * Copy a content to external storage.
	 * @param context The Application context.
	 * @param uri The uri of the original image.
	 * @return The uri of the copied image in the external storage. 
	 */
	public static Uri getImageExternalStorageUri(Context context, Uri uri, String filename) {
		Uri pictureUri = null;

		if(ExternalStorageReceiver.mExternalStorageWriteable == false)
			return pictureUri;
		if(uri == null)
			return pictureUri;

		try {
			ContentResolver resolver = context.getContentResolver();
			InputStream is = resolver.openInputStream(uri);
			if(filename == null || filename.equals(""))
				filename = System.currentTimeMillis() + ".png";
			// The copy goes to the external files directory, not the cache directory, so it is not
			// treated as cache data.
			File file = new File(Compatibility.getExternalFilesDir(context), filename);
			FileOutputStream fos = new FileOutputStream(file);
						
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			bfOptions.inPurgeable = true;
			// With inJustDecodeBounds, decodeStream allocates no pixels and only fills outWidth
			// and outHeight.
			bfOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is,null,bfOptions);
						
			// here are the original dimensions 
			int original_width = bfOptions.outWidth;
			int original_height = bfOptions.outHeight;
			is.close();			
			
			is = resolver.openInputStream(uri);
			bfOptions = new BitmapFactory.Options();
			bfOptions.inPurgeable = true;
			// Example: a 3000x2000 image gives ceil(3000/640)=5 and ceil(2000/640)=4, so a sample
			// size of 5 is requested.
			bfOptions.inSampleSize = Tools.getScale(original_width,original_height,640,640);
			
			Bitmap bm = BitmapFactory.decodeStream(is, null, bfOptions);
			// outWidth and outHeight now hold the decoded size, which can still exceed 640 if the
			// decoder does not apply the sample exactly, so the bitmap is resized to fit a 640 by
			// 640 box while keeping its aspect ratio.
			if(bfOptions.outWidth > 640 || bfOptions.outHeight > 640) {
				Bitmap srcbm = bm;
				bm = FilterProcessor.resizeBitmapKeepAspect(srcbm, 640, 640);
				// The resize returned a new bitmap, so the source can be recycled to free its
				// pixels.
				srcbm.recycle();
			}
			bm.compress(Bitmap.CompressFormat.PNG, 90, fos);
			
			is.close();
			fos.close();
			bm.recycle();
			// Asks the VM to collect the freed bitmaps now; the JVM may ignore this.
			System.gc();
			
			pictureUri = Uri.fromFile(file);
			
			
		} catch(Exception e) {
			e.printStackTrace();
		}

		return pictureUri;
	}

	 /**
	 * No resolver option for @link{getThumbnailUri} 
	 */
	public static Uri getThumbnailUriNoResolver(Context context, Uri uri, String filename) {
		Uri thumbnailUri = null;
		
		if(ExternalStorageReceiver.mExternalStorageWriteable == false)
			return thumbnailUri;
		if(uri == null)
			return thumbnailUri;

		try {
			ContentResolver resolver = context.getContentResolver();
			
			InputStream is = resolver.openInputStream(uri);
			// With no name given, the URI's last path segment is used, with no extension added,
			// unlike the timestamped ".png" names elsewhere.
			if(filename == null || filename.equals(""))
				filename = uri.getLastPathSegment();
			
			File file = new File(Compatibility.getExternalCacheDir(context), filename);
			FileOutputStream fos = new FileOutputStream(file);
			
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			bfOptions.inPurgeable = true;
			bfOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is,null,bfOptions);
						
			// here are the original dimensions 
			int original_width = bfOptions.outWidth;
			int original_height = bfOptions.outHeight;
			is.close();

			is = resolver.openInputStream(uri);
			bfOptions = new BitmapFactory.Options();
			bfOptions.inPurgeable = true;
			// Example: 1000x800 against 96x96 gives ceil(10.42)=11 and ceil(8.33)=9, so a sample
			// size of 11 is requested before cropping.
			bfOptions.inSampleSize = Tools.getScale(original_width,original_height,96,96);
			
			Bitmap bm = BitmapFactory.decodeStream(is, null, bfOptions);
			Bitmap srcbm = bm;
			// The crop always builds a new bitmap, so recycling the decoded source right after is
			// allowed.
			bm = cropBitmapToSquare(bm);
			srcbm.recycle();
			bm.compress(Bitmap.CompressFormat.PNG, 90, fos);
			
			is.close();
			fos.close();
			bm.recycle();
			System.gc();
			
			thumbnailUri = Uri.fromFile(file);
		} catch(Exception e) {
			e.printStackTrace();
		}

		return thumbnailUri;
	}

	/**
	 * Resizes a bitmap in memory to 96x96 bounds, keeping its aspect ratio, saves it as PNG in the
	 * asset directory and returns the resized bitmap, or null on failure. The caller keeps the
	 * input bitmap, which is not recycled.
	 */
	public static Bitmap getAssetThumbnailBitmapNoResolver(Context context, Bitmap bitmap, String filename) {
		Bitmap thumbnailBitmap = null;

		if(ExternalStorageReceiver.mExternalStorageWriteable == false)
			return thumbnailBitmap;
		if(bitmap == null)
			return thumbnailBitmap;

		try {
			
			if(filename == null || filename.equals(""))
				filename = System.currentTimeMillis() + ".png";
			
			File file = new File(Compatibility.getExternalAssetDir(context), filename);
			FileOutputStream fos = new FileOutputStream(file);
			
			thumbnailBitmap = FilterProcessor.resizeBitmapKeepAspectBigger(bitmap, 96, 96);
			thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			
			fos.close();
		} catch(Exception e) {
			e.printStackTrace();
			thumbnailBitmap = null;
		}

		return thumbnailBitmap;
	}

	/**
	 * Copy a content to external storage.
	 * @param context The Application context.
	 * @param bitmap The bitmap to store.
	 * @return The uri of the stored bitmap in the external storage. 
	 */
	public static Uri getImageExternalStorageUri(Context context, Bitmap bitmap, String filename) {
		Uri pictureUri = null;

		if(ExternalStorageReceiver.mExternalStorageWriteable == false)
			return pictureUri;
		if(bitmap == null)
			return pictureUri;

		try {
			if(filename == null || filename.equals(""))
				filename = System.currentTimeMillis() + ".png";
				
			File file = new File(Compatibility.getExternalFilesDir(context), filename);
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
			pictureUri = Uri.fromFile(file);
		} catch(Exception e) {
			e.printStackTrace();
		}
	
		return pictureUri;
	}
	
	public static Uri getTemporaryImageUri(Context context, Bitmap bm, String filename) {
		Uri pictureUri = null;

		if(ExternalStorageReceiver.mExternalStorageWriteable == false)
			return pictureUri;

		try {
			// ".png" is always appended, and any existing file of that name is deleted first, so
			// repeated calls with one name overwrite the same file.
			File file = new File(Compatibility.getExternalTempDir(context), filename+".png");
			file.delete();
			FileOutputStream fos = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
			
			pictureUri = Uri.fromFile(file);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return pictureUri;
	}
	
	/**
	 * Returns true at once when storage is not writeable. Otherwise each file in the temp
	 * directory is deleted, failures are only logged, and the result reports whether the directory
	 * itself was removed.
	 */
	public static boolean clearTemporaryImages(Context context) {
		boolean ok = false;
		
		if(ExternalStorageReceiver.mExternalStorageWriteable == false)
			return true;
		
		File dir = Compatibility.getExternalTempDir(context);
		File[] files = dir.listFiles();
		
		for(int i=0; i<files.length; i++) {
			boolean del = files[i].delete();
			if(!del)
				Log.i("inmite-vf-mms","Failed to delete temp file " + files[i].getAbsolutePath());
		}
		
		ok = dir.delete();
		if(!ok)
			Log.i("inmite-vf-mms","Failed to delete temp directory "+dir.getAbsolutePath());
		
		return ok;
	}
	
	// check whether bitmap is valid
	public static boolean existBitmap(Context context, Uri uri) {
		// Only an IOException from opening or closing makes this false. A stream that opens but
		// holds no decodable image still gives true, because decodeStream returns null rather than
		// throwing.
		boolean exists = true;
		
		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		bfOptions.inJustDecodeBounds = true;
		
		try {
			ContentResolver resolver = context.getContentResolver();
			InputStream is = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(is,null,bfOptions);
			
			is.close();
		} catch(IOException e) {
			exists = false;
		}
		return exists;
	}
	
	// MMS_TYPE_USER images are read through the content resolver, others are loaded online
	public static Bitmap getBitmap(Context context, Uri imageUri, MMSType type) {
		Bitmap bm = null;
		
		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		// A 16 KB scratch buffer is given to the decoder for this decode.
		bfOptions.inTempStorage = new byte[16*1024];
				
		try {
			if(type == MMSType.MMS_TYPE_USER) {
				ContentResolver resolver = context.getContentResolver();
				
				InputStream is = resolver.openInputStream(imageUri);
				
				ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
				int bufferSize = 1024;
				byte[] temp = new byte[bufferSize];
				int bread;
				
				// The whole stream is read into memory, so the encoded size is known before
				// choosing the sample size.
				while ((bread = is.read(temp)) != -1) {
					byteBuffer.write(temp, 0, bread);
				}
				is.close();
				
				byte[] bdatastream = byteBuffer.toByteArray();
				int imageBytesSize = byteBuffer.size();
				
				// pick a sample size by the encoded image size
				if(imageBytesSize > 1024 * 1024 * 6) { // more than 6M
					bfOptions.inSampleSize = 48;
				} else if(imageBytesSize > 1024 * 1024 * 4) { // more than 4M
					bfOptions.inSampleSize = 16;
				} else if(imageBytesSize > 1024 * 1024 * 2) { // more than 2M
					bfOptions.inSampleSize = 10;
				} else if(imageBytesSize > 1024 * 1024) { // more than 1M
					bfOptions.inSampleSize = 6;
				} else if(imageBytesSize > 512 * 1024 * 1.0) { // more than 512k
					bfOptions.inSampleSize = 1;
				}
				
				bm = BitmapFactory.decodeByteArray(bdatastream, 0, bdatastream.length, bfOptions);
				byteBuffer.reset();

			} else {
				context.getAssets();
				// For other types the URI string is opened as a URL and downloaded.
				bm = Tools.getOnlineBitmap(imageUri.toString());

			}
		} catch (IOException e) {
			Log.e("inmite-vf-mms", "failed to fill vodafone mms into the grid", e);
		}
		
		return bm;
	}

	public static Bitmap getOnlineBitmap(String url) {
		Bitmap bitmap = null;
		try {
			InputStream in = new URL(url).openStream();
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			// The result is null both on an IOException and when the downloaded bytes do not
			// decode.
			bitmap = BitmapFactory.decodeStream(in, null, bfOptions);
			in.close();
		} catch (IOException e) {
			Log.e("inmite-vf-mms", "failed to load bitmap from assets");
		}
		return bitmap;
	}
	
	/* Cached online bitmaps */

	public static boolean isOnlineBitmapCached(Context context, String prefix, String assetPath) {
		// Must build the name exactly as getOnlineBitmapWithCache does, or a cached file would not
		// be found.
		String filename = prefix + Tools.sha1(assetPath);
		File file = new File(Compatibility.getExternalFilesDir(context), filename);
		return file.exists();
	}

	public static Bitmap getOnlineBitmapWithCache(Context context, String prefix, String url) {
		Bitmap bitmap = null;
		String filename = prefix + Tools.sha1(url);
		File file = new File(Compatibility.getExternalFilesDir(context), filename);
		// On a cache hit the file is decoded and the network is not used.
		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(file.toString());
		} else {
			try {
				InputStream in = new URL(url).openStream();
				BitmapFactory.Options bfOptions = new BitmapFactory.Options();
				
				bitmap = BitmapFactory.decodeStream(in, null, bfOptions);
				in.close();
			} catch (IOException e) {
				Log.e("inmite-vf-mms", "Failed to load bitmap from that online thing: " + e.toString());
			}

			// The cache file is written only after a successful decode, so a failed download is
			// tried again on the next call.
			if (bitmap != null) {
				try {
					FileOutputStream fos = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
					fos.close();
				} catch (Exception e) {
					Log.e("inmite-vf-mms", "Failed to load bitmap from cache: " + e.toString());
				}
			}
		}
		return bitmap;
	}
	
	public static boolean deleteBitmapCached(Context context, String prefix, String url) {
		String filename = prefix + Tools.sha1(url);
		File file = new File(Compatibility.getExternalFilesDir(context), filename);
		if (file.exists()) {
			// Returns true only when the file existed and was actually deleted.
			if(file.delete() == true)
				return true; 
		}
		return false;	
	}
	
	public static boolean deleteFile(Uri uri) {
		if(uri != null) {
			// Only the URI path is used, so this works for file URIs. A null URI counts as success
			// and returns true.
			File f = new File(uri.getPath()); 
			try {
				if(f.delete() == false) {
					Log.i("inmite-vf-mms","unable to delete file");
					return false;
				}
			} catch (SecurityException e) {
				Log.i("inmite-vf-mms","unable to delete file");
				return false;
			}
		}
		return true;
	}
	
	// calculate ideal scale against desired dimension
	public static int getIdealScale(int original_width, int original_height, int desired_dim_big, int desired_dim_little) {
		int longer_dimension = (original_width > original_height) ? original_width : original_height; 
		int smaller_dimension = (original_width > original_height) ? original_height : original_width;
		double scale_big_real = (double)longer_dimension / (double)desired_dim_big;
		double scale_little_real = (double)smaller_dimension / (double)desired_dim_little;
		double scale_big_exponent = Math.ceil(Math.log(scale_big_real)/Math.log(2));
		double scale_little_exponent = Math.ceil(Math.log(scale_little_real)/Math.log(2));
		double scale_big_ideal = Math.pow(2, scale_big_exponent);
		double scale_little_ideal = Math.pow(2, scale_little_exponent);
		return (int)Math.max(scale_big_ideal,scale_little_ideal);
	}
	
	// calculate scale against desired dimension
	public static int getScale(int original_width, int original_height, int desired_dim_big, int desired_dim_little) {
		int longer_dimension = (original_width > original_height) ? original_width : original_height; 
		int smaller_dimension = (original_width > original_height) ? original_height : original_width;
		double scale_big_real = (double)longer_dimension / (double)desired_dim_big;
		double scale_little_real = (double)smaller_dimension / (double)desired_dim_little;
		return Math.max((int)Math.ceil(scale_big_real),(int)Math.ceil(scale_little_real));
	}

	// create square thumbnail
	private static Bitmap cropBitmapToSquare(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		int pixels[] = new int[w*h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

		int len, startx, starty;
		if(w > h)
		{
			len = h;
			startx = (w - h)/2;
			starty = 0;
		}
		else
		{
			len = w;
			startx = 0;
			starty = (h - w)/2;
		}

		int dim = len*len;
		int db = 0;
		int sb = 0;
		int dstpixels[] = new int[dim];
		sb = starty * w;
		for(int i=0; i < len; i++)
		{
			int sxb = startx;
			int dxb = 0;
			for(int j=0; j < len; j++)
			{
				dstpixels[db + dxb] = pixels[sb + sxb];
				sxb++;
				dxb++;
			}

			sb += w;
			db += len;
		}

		// The crop keeps the source bitmap's config.
		return Bitmap.createBitmap(dstpixels, len, len, bitmap.getConfig());
	}

	/* Get installed applications for given intent */
	
	public static Set<String> getIntentActivitiesPackages(Context context, Intent intent) {
		// Only activities that match with CATEGORY_DEFAULT are listed, and the set keeps one entry
		// per package even when a package has several matching activities.
		List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		Set<String> intentPackages = new HashSet<String>();
		for (int i = 0; i < resolveInfos.size(); i++) {
			intentPackages.add(resolveInfos.get(i).activityInfo.packageName);
		}
		return intentPackages;
	}

	
	/* Some useful methods */

	public static String implodeSql(String separator, ArrayList<String> data)
	{
		String output = "";
		try
		{
			int i = 0;
			for (String element : data)
			{

				if (i != 0)
				{
					output += separator;

				}
				output += "'";
				// escape quotes inside the SQL string literal
				output += String.valueOf(element).replace("'", "''");
				output += "'";
				i++;
			}
		}
		catch (Exception e)
		{
			return output;
		}

		return output;
	}

	public static String sha1(String text) {
		String sha1 = "";
		try {
			MessageDigest crypt = MessageDigest.getInstance("SHA-1");
			crypt.update(text.getBytes());
			// BigInteger hex drops leading zeros, so the result can be shorter than 40 characters.
			// The value is still the same for the same input, which is all the cache file names
			// need.
			sha1 = new BigInteger(1, crypt.digest()).toString(16);

		} catch (Exception e) {
		}

		// Any exception, such as a null text, is swallowed, and the empty string is returned.
		return sha1;
	}

}
