package eu.inmite.android.vodafone.mms;

import android.net.Uri;

/**
 * What a gallery item shows, kept in the tag of its view.
 */
public class GalleryItemTag {
	public Uri thumbUri;
	public Uri imageUri;
	public String category;
	public MMSType mmsType;
	public boolean bValid;
}
