package eu.inmite.android.vodafone.mms.editor;

import static eu.inmite.android.vodafone.mms.editor.Editor.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Parcel;

import eu.inmite.android.vodafone.mms.activity.MMSPreviewActivity;
import eu.inmite.android.vodafone.mms.filter.Filter;
import eu.inmite.android.vodafone.mms.filter.FilterCategoryEnum;
import eu.inmite.android.vodafone.mms.filter.FilterManager;
import eu.inmite.android.vodafone.mms.filter.FilterProcessor;
import eu.inmite.android.vodafone.mms.filter.SceneAsyncTask;

/** Rules inside the filters that the editor's previews rest on. */
@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {

	/** Blurring twice spreads a dot two pixels, as the Pop-art, Brush and Print filters ask */
	@Test
	public void blurRunsEveryPassAskedFor() {
		int[] src = new int[25], dst = new int[25];
		src[12] = Color.rgb(255, 255, 255);
		FilterProcessor.applyBlurFilter(src, dst, 5, 5, new Object[] { 2 }, null);
		assertEquals(255 / 9 / 9, Color.red(dst[0])); // a corner, two pixels from the dot
	}

	/** Dots: each dot's colour is lifted by up to 14 before its jitter, so black channels get some colour */
	@Test
	public void dotsLiftTheirColour() throws Exception {
		MMSPreviewActivity a = open(2);
		pick(a, FilterCategoryEnum.ART, 2);
		// green and blue have no red: without the lift all red is 12 after the final contrast
		assertTrue(count(shown(a), c -> Color.red(c) > 12) > 0);
	}

	/** A text style read back from a parcel is a text style again, not a plain filter */
	@Test
	public void filterKeepsItsTypeThroughAParcel() {
		Parcel p = Parcel.obtain();
		FilterManager.getInstance().getFilter(FilterCategoryEnum.TEXT, 0).writeToParcel(p, 0);
		p.setDataPosition(0);
		assertEquals(Filter.TYPE_TEXT, Filter.CREATOR.createFromParcel(p).type);
		p.recycle();
	}

	/** An online scene whose mask can't be had closes its progress dialog and keeps the picture */
	@Test
	public void sceneWithoutItsMaskKeepsThePicture() throws Exception {
		MMSPreviewActivity a = open(2);
		Bitmap before = shown(a);
		// a closed loopback port: the mask's download fails, and nothing is cached under its url
		Filter scene = new Filter(Filter.TYPE_SCENE, 1, null, "http://127.0.0.1:1/mask.png", "Offline");
		new SceneAsyncTask(a, scene, new Matrix(), before).execute();
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertSame(before, shown(a));
	}
}
