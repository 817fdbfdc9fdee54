/*
 * Describes one image effect as a parcelable bundle of public fields, so it can be passed between
 * Android components and handed to FilterProcessor. Three kinds share the class: a function filter
 * (a processing method name plus optional parameters), a scene overlay (a mask given by resource
 * id or by URL) and a text overlay (font, size, colours and background shape). Each constructor
 * fills only the fields its kind uses and leaves the rest at their defaults, and `type` records
 * which kind the object is. The parcel constructor reads the fields back in exactly the order
 * writeToParcel writes them.
 */
package eu.inmite.android.vodafone.mms.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

public class Filter implements Parcelable {
	/**
	 * Values for filterFontBackground; FilterManager passes them as the background-shape argument
	 * of the text constructor, and passes 0 for text filters without a shape.
	 */
	public static final int BCG_OVAL = 1;
	public static final int BCG_RECT = 2;

	/**
	 * Stored in `type`, which defaults to TYPE_FILTER; every constructor takes the type as its
	 * first argument.
	 */
	public static final int TYPE_FILTER = 1;
	public static final int TYPE_SCENE = 2;
	public static final int TYPE_TEXT = 3;

	public int type = TYPE_FILTER;

	// image resource id -> filter list icon
	public int imageId;
	// image network url -> filter list icon
	public String imageUrl;

	// dobre jmeno filtru ze stringu ke zobrazeni na screen
	public int filterDisplayNameId;
	public String filterDisplayNameString;

	// scene id
	public int filterSceneId = -1;
	// scene mask image id
	public int filterMaskId = -1;
	public String filterMaskUrl;

	// text filter params
	public String filterFont;
	public int filterFontSize;
	public int filterFontColor = Color.BLACK;
	public int filterFontShadow = Color.WHITE;
	public int filterFontBcgColor = Color.WHITE;
	/**
	 * 0 is neither BCG_OVAL nor BCG_RECT, so text filters built with 0 keep no background shape
	 * value.
	 */
	public int filterFontBackground = 0;

	// function name
	public String filterFunctionName;
	// attachment name
	public String filterAttachmentName;

	// function parameters
	public Object[] filterParams;

	// resource id constructor for scene filter
	public Filter(int type, int imageId, int filterMaskId, int filterDisplayNameId) {
		this.type = type;
		this.imageId = imageId;
		this.filterMaskId = filterMaskId;
		this.filterDisplayNameId = filterDisplayNameId;
	}

	// resource id constructor for normal filter
	public Filter(int type, final int imageId, final int filterDisplayNameId, String filterFunctionName, String filterAttachmentName,
			Object[] filterParams) {
		this.type = type;
		this.imageId = imageId;
		this.filterDisplayNameId = filterDisplayNameId;
		this.filterFunctionName = filterFunctionName;
		this.filterAttachmentName = filterAttachmentName;
		this.filterParams = filterParams;
	}

	/**
	 * Text overlay constructor; the background shape comes before the background colour and the
	 * display name id comes last, so argument order matters when adding text filters.
	 */
	public Filter(int type, final int imageId, final String filterFont, final int filterFontSize, int filterFontColor, int filterFontShadow,
			int filterFontBackground, int filterFontBcgColor, int filterDisplayNameId) {
		this.type = type;
		this.imageId = imageId;
		this.filterFont = filterFont;
		this.filterFontSize = filterFontSize;
		this.filterFontColor = filterFontColor;
		this.filterFontShadow = filterFontShadow;
		this.filterFontBackground = filterFontBackground;
		this.filterFontBcgColor = filterFontBcgColor;
		this.filterDisplayNameId = filterDisplayNameId;
	}

	// url constructor for scene filter
	public Filter(int type, int id, String imageUrl, String filterMaskUrl, String filterDisplayNameString) {
		this.type = type;
		this.filterSceneId = id;
		this.imageUrl = imageUrl;
		this.filterMaskUrl = filterMaskUrl;
		this.filterDisplayNameString = filterDisplayNameString;
	}

	/**
	 * Must read in the same order and with the same types as writeToParcel writes; adding a field
	 * means inserting it at the same position in both methods.
	 */
	private Filter(Parcel in) {
		type = in.readInt();
		imageId = in.readInt();
		imageUrl = in.readString();
		filterDisplayNameId = in.readInt();
		filterDisplayNameString = in.readString();
		filterSceneId = in.readInt();
		filterMaskId = in.readInt();
		filterMaskUrl = in.readString();
		filterFont = in.readString();
		filterFontSize = in.readInt();
		filterFontColor = in.readInt();
		filterFontShadow = in.readInt();
		filterFontBackground = in.readInt();
		filterFontBcgColor = in.readInt();
		filterFunctionName = in.readString();
		filterAttachmentName = in.readString();
		// Parcel writes a null array as a marker and reads it back as null, so filters without
		// parameters survive the round trip; elements must be types Parcel can write, such as the
		// Integer used by Flatty.
		filterParams = in.readArray(ClassLoader.getSystemClassLoader());
	}

	/**
	 * Delegates all pixel work to FilterProcessor with this filter as the description;
	 * FilterAsyncTask calls it on a background thread.
	 */
	public Bitmap applyFilter(Context context, Bitmap imageBitmap) {
		return FilterProcessor.applyFilter(context, imageBitmap, this);
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written to the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeInt(imageId);
		dest.writeString(imageUrl);
		dest.writeInt(filterDisplayNameId);
		dest.writeString(filterDisplayNameString);
		dest.writeInt(filterSceneId);
		dest.writeInt(filterMaskId);
		dest.writeString(filterMaskUrl);
		dest.writeString(filterFont);
		dest.writeInt(filterFontSize);
		dest.writeInt(filterFontColor);
		dest.writeInt(filterFontShadow);
		dest.writeInt(filterFontBackground);
		dest.writeInt(filterFontBcgColor);
		dest.writeString(filterFunctionName);
		dest.writeString(filterAttachmentName);
		dest.writeArray(filterParams);
	}

	/**
	 * Parcelable requires this static CREATOR; createFromParcel goes through the private parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Filter> CREATOR = new Creator<Filter>() {
		@Override
		public Filter createFromParcel(Parcel source) {
			return new Filter(source);
		}

		@Override
		public Filter[] newArray(int size) {
			return new Filter[size];
		}
	};
}
