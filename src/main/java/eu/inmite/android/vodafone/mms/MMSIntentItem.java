package eu.inmite.android.vodafone.mms;

import android.graphics.drawable.Drawable;

/**
 * An application that takes a picture to send, and the keys of the bundle that hands the chosen
 * one back.
 */
public class MMSIntentItem {
	public static final String MMSINTENT_BUNDLE = "mmsintent_bundle";
	public static final String MMSINTENT_BUNDLE_APPNAME = "mmsintent_appname";
	public static final String MMSINTENT_BUNDLE_PKGNAME = "mmsintent_pkgname";
	public static final String MMSINTENT_BUNDLE_INTENTNAME = "mmsintent_intentname";

	public String applicationName;
	public String pkgName;
	public String intentName;
	public Drawable icon;
	public int iconResource;
}
