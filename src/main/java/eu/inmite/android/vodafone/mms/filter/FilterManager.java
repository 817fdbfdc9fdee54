/*
 * Keeps the catalog of available filters as a lazily built single instance. The first getInstance
 * call runs configureFilterManager, which creates every Filter and registers it with addFilter, so
 * the order of those calls is the order within each category that getFilter positions index into.
 * A few filters are also kept in separate fields for direct access: the empty default,
 * rotate-right, the polaroid frame and the film frame. Scene ids are recorded in a static list so
 * that a URL scene with an id seen before is not added again in any category.
 */
package eu.inmite.android.vodafone.mms.filter;

import android.graphics.Color;

import eu.inmite.android.vodafone.mms.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FilterManager {
	/**
	 * Static and shared by all categories; it holds the filterSceneId of every scene added, which
	 * addFilter checks before adding another.
	 */
	private static ArrayList<Integer> sceneIds = new ArrayList<Integer>();

	/**
	 * A category gets an entry only when its first filter is added, which is why getFilterCount
	 * checks for null.
	 */
	private HashMap<FilterCategoryEnum, ArrayList<Filter>> categories = new HashMap<FilterCategoryEnum, ArrayList<Filter>>();
	private Filter defaultFilter;
	private Filter rotateRightFilter = null;
	private Filter polaroidFilter = null;
	/**
	 * Static, unlike the other special filters, and assigned while the FRAME list is built.
	 */
	private static Filter filmFrameFilter;

	/**
	 * The cached instance; null until the first getInstance call.
	 */
	private static FilterManager filterManager;

	private FilterManager() {
	}

	/**
	 * Later calls return the cached instance without rebuilding the catalog.
	 */
	public static FilterManager getInstance() {
		if (filterManager == null) {
			filterManager = configureFilterManager();
		}
		return filterManager;
	}

	private static synchronized FilterManager configureFilterManager() {
		// The static field is assigned before filling, so every addFilter call below works on the
		// instance that is returned; the rotate and default filters created next go into fields
		// only, never into a category list.
		filterManager = new FilterManager();

		// configure rotate filter
		filterManager.createRotateRightFilter();

		// configure filters
		// nullovej filter
		filterManager.defaultFilter = new Filter(Filter.TYPE_FILTER, R.drawable.filter_default, R.string.filter_default, "applyEmptyFilter",
				"default", null);

		// SCENE_FILTER
		Filter f = new Filter(Filter.TYPE_SCENE, R.drawable.filter_zajici1, R.drawable.scene_zajici1_640, R.string.filter_zajici1);
		// Both scenes use the resource constructor, so their scene id stays -1 and both are added
		// without the duplicate check.
		filterManager.addFilter(FilterCategoryEnum.SCENE, f);
		f = new Filter(Filter.TYPE_SCENE, R.drawable.filter_zajici2, R.drawable.scene_zajici2_640, R.string.filter_zajici2);
		filterManager.addFilter(FilterCategoryEnum.SCENE, f);

		// TEXT
		f = new Filter(Filter.TYPE_TEXT, R.drawable.text_bubble, "fonts/vodafone_regular.ttf", 28, Color.BLACK, Color.TRANSPARENT,
				Filter.BCG_OVAL, Color.TRANSPARENT, R.string.filter_text_bubble);
		// The speech bubble is the only text filter with an explicit size (28) and the oval shape;
		// the plain text filters that follow pass 0 for size and shape.
		filterManager.addFilter(FilterCategoryEnum.TEXT, f);
		f = new Filter(Filter.TYPE_TEXT, R.drawable.text_black, "fonts/vodafone_bold.ttf", 0, Color.BLACK, Color.WHITE, 0,
				Color.TRANSPARENT, R.string.filter_text_black);
		filterManager.addFilter(FilterCategoryEnum.TEXT, f);
		f = new Filter(Filter.TYPE_TEXT, R.drawable.text_red, "fonts/vodafone_bold.ttf", 0, Color.RED, Color.WHITE, 0,
				Color.TRANSPARENT, R.string.filter_text_red);
		filterManager.addFilter(FilterCategoryEnum.TEXT, f);
		f = new Filter(Filter.TYPE_TEXT, R.drawable.text_white, "fonts/vodafone_bold.ttf", 0, Color.WHITE, Color.BLACK, 0,
				Color.TRANSPARENT, R.string.filter_text_white);
		filterManager.addFilter(FilterCategoryEnum.TEXT, f);

		// These three draw on a rectangle of the background colour with a transparent shadow, and
		// reuse the display name strings of the plain white, black and red text filters above.
		f = new Filter(Filter.TYPE_TEXT, R.drawable.text_white_rbg, "fonts/vodafone_bold.ttf", 0, Color.WHITE, Color.TRANSPARENT, Filter.BCG_RECT,
				Color.RED, R.string.filter_text_white);
		filterManager.addFilter(FilterCategoryEnum.TEXT, f);
		f = new Filter(Filter.TYPE_TEXT, R.drawable.text_black_wbg, "fonts/vodafone_bold.ttf", 0, Color.BLACK, Color.TRANSPARENT, Filter.BCG_RECT,
				Color.WHITE, R.string.filter_text_black);
		filterManager.addFilter(FilterCategoryEnum.TEXT, f);
		f = new Filter(Filter.TYPE_TEXT, R.drawable.text_red_wbg, "fonts/vodafone_bold.ttf", 0, Color.RED, Color.TRANSPARENT, Filter.BCG_RECT,
				Color.WHITE, R.string.filter_text_red);
		filterManager.addFilter(FilterCategoryEnum.TEXT, f);

		// LOMOGRAPHY_FILTER
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_toy, R.string.filter_toycam, "applyToyFilter", "Toy", null);
		// Function filters keep the processing method name and an attachment name; FilterProcessor
		// receives both through the Filter object.
		filterManager.addFilter(FilterCategoryEnum.LOMOGRAPHY, f);
		// Uses the category's name string as its own display name.
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_lomo, R.string.filter_cat_lomography, "applyVignette", "Lomo", null);
		filterManager.addFilter(FilterCategoryEnum.LOMOGRAPHY, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_gotham, R.string.filter_gotham, "applyGrayscaleWithVignette", "Gotham", null);
		filterManager.addFilter(FilterCategoryEnum.LOMOGRAPHY, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_lomoyo, R.string.filter_lomoyo, "applyLomographyFilter1", "Lomo-Yo", null);
		filterManager.addFilter(FilterCategoryEnum.LOMOGRAPHY, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_lomobee, R.string.filter_lomobee, "applyLomographyFilter2", "Lomo-Bee", null);
		filterManager.addFilter(FilterCategoryEnum.LOMOGRAPHY, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_lomoro, R.string.filter_lomoro, "applyLomographyFilter3", "Lomo-Ro", null);
		filterManager.addFilter(FilterCategoryEnum.LOMOGRAPHY, f);

		// ART
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_past, R.string.filter_backto, "applyBackToFilter", "BackTo", null);
		filterManager.addFilter(FilterCategoryEnum.ART, f);
		// The only catalog entry with parameters; 48 is autoboxed to an Integer inside
		// filterParams.
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_flatty, R.string.filter_flatty, "applyFlatteningColorsFilter", "Flatty",
				new Object[] { 48 });
		filterManager.addFilter(FilterCategoryEnum.ART, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_dots, R.string.filter_dots, "applyDottedImpressionismFilter", "Dots", null);
		filterManager.addFilter(FilterCategoryEnum.ART, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_brush, R.string.filter_brush, "applyColoredPencilEffectFilter", "Brush", null);
		filterManager.addFilter(FilterCategoryEnum.ART, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_popart, R.string.filter_popart, "applyPopartArtFilter", "Pop-art", null);
		filterManager.addFilter(FilterCategoryEnum.ART, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_patina, R.string.filter_patina, "applyPatinaFilter", "Patina", null);
		filterManager.addFilter(FilterCategoryEnum.ART, f);

		// COLOR
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_john, R.string.filter_john, "applyJohnFilter", "John", null);
		filterManager.addFilter(FilterCategoryEnum.COLOR, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_kaimal, R.string.filter_kaimal, "applyKaimalFilter", "Kaimal", null);
		filterManager.addFilter(FilterCategoryEnum.COLOR, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_nashville, R.string.filter_nashville, "applyNashvilleFilter", "Nashville", null);
		filterManager.addFilter(FilterCategoryEnum.COLOR, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_hefe, R.string.filter_hefe, "applyHefeFilter", "Hefe", null);
		filterManager.addFilter(FilterCategoryEnum.COLOR, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_predator, R.string.filter_predator, "applyThermalCameraFilter", "Predator", null);
		filterManager.addFilter(FilterCategoryEnum.COLOR, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_negative, R.string.filter_negative, "applyNegativeFilter", "Alien", null);
		filterManager.addFilter(FilterCategoryEnum.COLOR, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_polaroid, R.string.filter_polaroid, "applyPolaroidFilter", "Polaroid", null);
		filterManager.addFilter(FilterCategoryEnum.COLOR, f);
		// Shares the attachment name "Polaroid" with the previous filter, so attachment names are
		// not unique and cannot serve as keys.
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_polaroid_green, R.string.filter_polaroid_green, "applyPolaroidGreenFilter",
				"Polaroid", null);
		filterManager.addFilter(FilterCategoryEnum.COLOR, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_sepia, R.string.filter_sepia, "applySepiaFilter", "Sepia", null);
		filterManager.addFilter(FilterCategoryEnum.COLOR, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_grayscale, R.string.filter_grayscale, "applyGrayscale", "Grayscale", null);
		filterManager.addFilter(FilterCategoryEnum.COLOR, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_pinkglasses, R.string.filter_pinkglasses, "applyPinkGlasses", "Pink_glasses", null);
		filterManager.addFilter(FilterCategoryEnum.COLOR, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_greenglasses, R.string.filter_greenglasses, "applyGreenGlasses",
				"Green_glasses", null);
		filterManager.addFilter(FilterCategoryEnum.COLOR, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_blueglasses, R.string.filter_blueglasses, "applyBlueGlasses", "Blue_glasses", null);
		filterManager.addFilter(FilterCategoryEnum.COLOR, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_graynred, R.string.filter_graynred, "applyGrayscaleKeepingRed", "GraynRed", null);
		filterManager.addFilter(FilterCategoryEnum.COLOR, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_grayngreen, R.string.filter_grayngreen, "applyGrayscaleKeepingGreen", "GraynGreen",
				null);
		filterManager.addFilter(FilterCategoryEnum.COLOR, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_graynblue, R.string.filter_graynblue, "applyGrayscaleKeepingBlue", "GraynBlue", null);
		filterManager.addFilter(FilterCategoryEnum.COLOR, f);

		// FRAME_FILTER
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_frame_toy, R.string.filter_frame_toy, "applyToyFrame", "ToyFrame", null);
		filterManager.addFilter(FilterCategoryEnum.FRAME, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_frame_past, R.string.filter_frame_backto, "applyBackToFrame", "BackToFrame", null);
		filterManager.addFilter(FilterCategoryEnum.FRAME, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_frame_john, R.string.filter_frame_john, "applyJohnFrame", "JohnFrame", null);
		filterManager.addFilter(FilterCategoryEnum.FRAME, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_frame_kaimal, R.string.filter_frame_kaimal, "applyKaimalFrame", "KaimalFrame", null);
		filterManager.addFilter(FilterCategoryEnum.FRAME, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_frame_nashville, R.string.filter_frame_nashville, "applyNashvilleFrame",
				"NashvilleFrame", null);
		filterManager.addFilter(FilterCategoryEnum.FRAME, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_frame_hefe, R.string.filter_frame_hefe, "applyHefeFrame", "HefeFrame", null);
		filterManager.addFilter(FilterCategoryEnum.FRAME, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_frame_polaroid, R.string.filter_polaroid, "applyPolaroidFrameFilter", "PolaroidFrame",
				null);
		filterManager.addFilter(FilterCategoryEnum.FRAME, f);
		// The same object is listed under FRAME and returned by getPolaroidFilter, so a change to
		// one is seen through the other.
		filterManager.setPolaroidFilter(f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_frame_vintage, R.string.filter_historic_frame, "applyHistoricalFrameFilter",
				"HistoricalFrame", null);
		filterManager.addFilter(FilterCategoryEnum.FRAME, f);
		// The three photo frames share the attachment name "PhotoFrame", just as several later
		// frames share "Frame".
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_frame_ikea_blue, R.string.filter_photo_frame_blue, "applyPhotoBlueFrameFilter",
				"PhotoFrame", null);
		filterManager.addFilter(FilterCategoryEnum.FRAME, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_frame_ikea_green, R.string.filter_photo_frame_green, "applyPhotoGreenFrameFilter",
				"PhotoFrame", null);
		filterManager.addFilter(FilterCategoryEnum.FRAME, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_frame_ikea_purple, R.string.filter_photo_frame_purple, "applyPhotoPurpleFrameFilter",
				"PhotoFrame", null);
		filterManager.addFilter(FilterCategoryEnum.FRAME, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_frame_film, R.string.filter_frame_film, "applyFilmFrameFilter", "Frame", null);
		// Stored before it is added, so getFilmFrameFilter returns the same object as the FRAME
		// entry.
		filmFrameFilter = f;
		filterManager.addFilter(FilterCategoryEnum.FRAME, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_frame_papir, R.string.filter_frame_paper, "applyPaperFrameFilter", "Frame", null);
		filterManager.addFilter(FilterCategoryEnum.FRAME, f);

		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_frame_bily, R.string.filter_frame_white, "applyWhiteFrameFilter", "Frame", null);
		filterManager.addFilter(FilterCategoryEnum.FRAME, f);

		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_frame_bily_kulaty, R.string.filter_frame_white_kulaty, "applyWhiteRoundedFrameFilter",
				"Frame", null);
		filterManager.addFilter(FilterCategoryEnum.FRAME, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_frame_cerny, R.string.filter_frame_black, "applyBlackFrameFilter", "Frame", null);
		filterManager.addFilter(FilterCategoryEnum.FRAME, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_frame_cerny_kulaty, R.string.filter_frame_black_rounded, "applyBlackRoundedFrameFilter",
				"Frame", null);
		filterManager.addFilter(FilterCategoryEnum.FRAME, f);

		// PRINT_FILTER
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_print, R.string.filter_leaflet, "applyCMYKHalftoneFilter", "Print", null);
		filterManager.addFilter(FilterCategoryEnum.PRINT, f);
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_halftone, R.string.filter_newspaper, "applyHalftoneFilter", "Halftone", null);
		filterManager.addFilter(FilterCategoryEnum.PRINT, f);
		// Reuses the halftone icon of the previous filter with a different processing method.
		f = new Filter(Filter.TYPE_FILTER, R.drawable.filter_halftone, R.string.filter_newspaper_jarvis, "applyJarvisErrorDiffusion", "Jarvis",
				null);
		filterManager.addFilter(FilterCategoryEnum.PRINT, f);

		return filterManager;
	}

	/**
	 * Creates a category list on first use and appends, so display order follows call order. For
	 * example, if two URL scenes both have id 7, the first is added and records 7, and the second
	 * is silently dropped, even under another category.
	 */
	public void addFilter(FilterCategoryEnum category, Filter f) {
		ArrayList<Filter> filters = categories.get(category);
		if (filters == null) {
			filters = new ArrayList<Filter>();
			categories.put(category, filters);
		}
		// a scene with an already registered id is added only once
		if (f.filterSceneId == -1 || !sceneIds.contains(f.filterSceneId)) {
			filters.add(f);
			// Only real scene ids are recorded, so filters with -1 never block one another.
			if (f.filterSceneId != -1) {
				sceneIds.add(f.filterSceneId);
			}
		}
	}

	private void setPolaroidFilter(Filter f) {
		polaroidFilter = f;
	}

	private void createRotateRightFilter() {
		// Icon and display name id are 0 and the attachment name is empty; it is in no category
		// and is reached only through getRotateRightFilter.
		rotateRightFilter = new Filter(Filter.TYPE_FILTER, 0, 0, "rotateRight", "", null);
	}

	/**
	 * Throws NullPointerException for a category with no filters and IndexOutOfBoundsException
	 * when position is not below getFilterCount for that category.
	 */
	public Filter getFilter(FilterCategoryEnum category, int position) {
		return categories.get(category).get(position);
	}

	public Filter getEmptyFilter() {
		return defaultFilter;
	}

	public Filter getRotateRightFilter() {
		return rotateRightFilter;
	}

	public Filter getPolaroidFilter() {
		return polaroidFilter;
	}

	public Filter getFilmFrameFilter() {
		return filmFrameFilter;
	}

	public int getFilterCount(FilterCategoryEnum category) {
		// Returns 0 for a category that has no list yet instead of failing, so callers can bound
		// positions before calling getFilter.
		return (categories.get(category) == null) ? 0 : categories.get(category).size();
	}
}
