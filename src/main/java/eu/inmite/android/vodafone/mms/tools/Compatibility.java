package eu.inmite.android.vodafone.mms.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Looks up newer platform members through reflection, so the same code runs on API levels that
 * lack them.
 */
public class Compatibility {
	private static final String EXTERNAL_DIR_TYPE_CACHE = "cache";
	private static final String EXTERNAL_DIR_TYPE_FILES = "files";

	/**
	 * Call getExternalCacheDir on supported devices, or create a replacement on 
	 * older ones.
	 * @param context
	 * @return The path to a directory suitable to save cache data into, or null if none is available.
	 */
	public static File getExternalCacheDir(Context context) {
		return getExternalDirByType(context, EXTERNAL_DIR_TYPE_CACHE);
	}
	
	/**
	 * Call getExternalFilesDir on supported devices, or create a replacement on 
	 * older ones.
	 * @param context
	 * @return The path to a directory suitable to save persistant data into.
	 */
	public static File getExternalFilesDir(Context context) {
		return getExternalDirByType(context, EXTERNAL_DIR_TYPE_FILES);
	}
	
	public static File getExternalTempDir(Context context) {
		File f = getExternalCacheDir(context);
		// The mkdir result is ignored, and an existing directory is fine; when no cache dir
		// exists, f is null and this is the relative path "temp".
		File nf = new File(f, "temp");
		nf.mkdir();
		
		return nf;
	}

	public static File getExternalAssetDir(Context context) {
		File f = getExternalCacheDir(context);
		// Same as the temp directory, under the "assetthumb" subdirectory.
		File nf = new File(f, "assetthumb");
		nf.mkdir();
		
		return nf;
	}
	
	public static String getExternalAssetDirName(Context context) {
		return getExternalAssetDir(context).getPath();
	}

	
	/**
	 * get screen layout via reflection, -1 if not available
	 */
	public static int getScreenLayout(Configuration configuration) {

		int r = -1;

		Field m;
		try {
			// getField finds public fields only, so a missing field gives -1 here.
			m = configuration.getClass().getField("screenLayout");
			if (m == null) {
				return -1;
			}
		} catch (NoSuchFieldException e) {
			return -1;
		}

		try {
			r = m.getInt(configuration);
		} catch (Exception e) {
			Log.w("inmite-vf-mms", "Unable to invoke screenLayout", e);
		}

		return r;
	}
	
	/**
	 * determinates if device has long screen layout, via reflection
	 */
	public static boolean isScreenLong(Configuration configuration) {

		boolean r = false;

		Field m;
		try {
			m = configuration.getClass().getField("screenLayout");
			if (m == null) {
				return false;
			}
		} catch (NoSuchFieldException e) {
			return false;
		}

		try {
			// Only the SCREENLAYOUT_LONG_YES bit is tested; any read failure leaves the result false.
			if ((m.getInt(configuration) & Configuration.SCREENLAYOUT_LONG_YES) > 0) {
				r = true;
			}
		} catch (Exception e) {
			Log.w("inmite-vf-mms", "Unable to invoke screenLayout", e);
		}

		return r;
	}
	
	/**
	 * call hasSystemFeature via reflection, true if not available
	 */
	public static boolean hasSystemFeature(PackageManager pm, String systemFeatureString) {
		
		// Defaults to true, so when the method is missing or cannot be invoked, the feature is
		// assumed present.
		boolean r = true;
		Method m = null;

		try {
			m = pm.getClass().getMethod("hasSystemFeature", new Class[] { String.class });
		} catch (NoSuchMethodException e) {
		}

		if (m != null) {
			try {
				r = ((Boolean) m.invoke(pm, systemFeatureString)).booleanValue();
			} catch (Exception e) {
				Log.w("inmite-vf-mms", "Unable to invoke hasSystemFeature", e);
			} 
		}

		return r;
	}
	
	/**
	 * Helper method for getExternalFilesDir and getExternalCacheDir
	 * @param context The context to get the external directory.
	 * @param type The type of directory we want.
	 */
	private static File getExternalDirByType(Context context, String type) {
		Method getDirMethod = null;
		try {
			if( EXTERNAL_DIR_TYPE_CACHE.equals(type) ) {
				getDirMethod = context.getClass().getMethod("getExternalCacheDir");
			}
			if( EXTERNAL_DIR_TYPE_FILES.equals(type) ) {
				getDirMethod = context.getClass().getMethod("getExternalFilesDir", String.class);
			}
		} catch (NoSuchMethodException e) {
			getDirMethod = null;
		}

		if (getDirMethod != null)
		{
			try {
				// getExternalFilesDir takes the type of files; null asks for the files root.
				return (File) (getDirMethod.getParameterTypes().length == 0
						? getDirMethod.invoke(context) : getDirMethod.invoke(context, (String) null));
			} catch (InvocationTargetException e) {
				Log.w("Unable to invoke getExternalDir of type " + type, e);
			} catch (IllegalAccessException e) {
				Log.w("Unable to invoke getExternalDir of type " + type, e);				 					
		    } catch (Exception e)
			{
		    	e.printStackTrace();
			}
		}

		// Fallback path: used only if the root of external storage is writable, building
		// Android/data/<package>/<type> and ignoring the mkdirs result.
		File root = Environment.getExternalStorageDirectory();
		if (root!= null && root.canWrite()) {
			ComponentName comp = new ComponentName(context, context.getClass());
			File result = new File(root, "Android/data/" + comp.getPackageName() + "/" + type);
			if (!result.exists()) {
				result.mkdirs();
			}

			return result;
		}

		// Null when no writable external storage exists, so callers must handle null.
		return null;
	}
}
