package eu.inmite.android.vodafone.mms.editor;

import static eu.inmite.android.vodafone.mms.editor.Editor.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Color;

import eu.inmite.android.vodafone.mms.activity.MMSPreviewActivity;
import eu.inmite.android.vodafone.mms.filter.FilterCategoryEnum;
import eu.inmite.android.vodafone.mms.filter.FilterProcessor;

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
}
