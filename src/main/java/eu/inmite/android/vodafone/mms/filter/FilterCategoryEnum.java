/*
 * Lists the filter categories, each with an icon and a name resource id. getCategory maps a list
 * position to a category by declaration order.
 */
package eu.inmite.android.vodafone.mms.filter;

import eu.inmite.android.vodafone.mms.R;

public enum FilterCategoryEnum {
	SCENE(R.drawable.ic_filter_scene, R.string.filter_cat_scene),
	TEXT(R.drawable.ic_filter_text, R.string.filter_cat_text),
	FRAME(R.drawable.ic_filter_ramecky, R.string.filter_cat_frame),
	LOMOGRAPHY(R.drawable.ic_filter_lomo, R.string.filter_cat_lomography),
	ART(R.drawable.ic_filter_umelecky, R.string.filter_cat_art),
	COLOR(R.drawable.ic_filter_hra_barev, R.string.filter_cat_color),
	PRINT(R.drawable.ic_filter_tisk, R.string.filter_cat_print);

	public int imageRsId;
	public int nameRsId;

	FilterCategoryEnum(int imageRsId, int nameRsId) {
		this.imageRsId = imageRsId;
		this.nameRsId = nameRsId;
	}

	/**
	 * The position is the ordinal, so position 0 gives SCENE and 6 gives PRINT; reordering the
	 * constants changes this mapping, and a position outside 0 to 6 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static FilterCategoryEnum getCategory(int position) {
		return FilterCategoryEnum.values()[position];
	}
}
