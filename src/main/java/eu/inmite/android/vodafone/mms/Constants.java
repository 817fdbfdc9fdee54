package eu.inmite.android.vodafone.mms;

public class Constants {

	/**
	 * Permissions asked for at the Facebook sign-in, to post a photo with a message.
	 */
	public static final String[] FACEBOOK_RIGHTS = new String[] { "publish_stream", "photo_upload" };
}
