/*
 * Turns a bitmap into an ARGB pixel array, runs one named effect on it, and builds a new bitmap
 * from the result. applyFilter copies the pixels and a two-slot size array, then chooseFilter
 * looks up a static method of this class by the filter's function name, with the fixed signature
 * (int[] src, int[] dst, int w, int h, Object[] params, Context), and invokes it by reflection. An
 * effect either writes into dst, which starts as a clone of src, and returns nothing, or returns
 * {pixels, width, height} when it changes the size, as the frame and rotate effects do. Most
 * effects chain shared per-pixel helpers (channel scaling, contrast, brightness, thresholds,
 * blends, masks) and a 3×3 convolution pass through scratch arrays of the same length. Pixels are
 * packed as alpha, red, green and blue bytes from high to low.
 */
package eu.inmite.android.vodafone.mms.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import eu.inmite.android.vodafone.mms.R;

import java.lang.reflect.Method;

public class FilterProcessor {

    /**
     * Size of the picture window inside the frame image and its top inset, in pixels;
     * applyPolaroidFrameFilter copies exactly 480×480 scaled source pixels starting 60 rows down.
     */
    private static final int polaroidInnerWidth = 480;
    private static final int polaroidInnerHeight = 480;
    private static final int polaroidInnerTop = 60;

    /**
     * Pixel size read out of the frame drawable; the getPixels call at this size needs the decoded
     * resource to be at least 600×660.
     */
    private static final int polaroidOuterWidth = 600;
    private static final int polaroidOuterHeight = 660;

    /**
     * Size of the patina texture; applyPatinaFilter reads a w×h window out of it, so the image
     * being filtered must fit within 640×640.
     */
    private static final int patinaWidth = 640;
    private static final int patinaHeight = 640;

    /**
     * Packs four 0–255 channels into one ARGB int, with alpha passed last; the shifted bytes don't
     * overlap, so XOR acts as OR. Example: getColor(255, 29, 0, 0xff) gives 0xFFFF1D00. Values
     * outside 0–255 spill into neighbouring bytes.
     */
    public static int getColor(int r, int g, int b, int a) {
        return a << 24 ^ r << 16 ^ g << 8 ^ b;
    }

    /**
     * Returns a new ARGB_8888 bitmap sized from the filter's result, or null when the type is not
     * TYPE_FILTER or a step here fails. Filter errors are caught and reported inside chooseFilter, which
     * then returns dst as it stands, so this catch only sees failures in the bitmap steps around
     * it.
     */
    public static Bitmap applyFilter(Context ct, Bitmap b, Filter f) {
        Bitmap res = null;

        // Only TYPE_FILTER filters run; any other type returns null.
        if (f.type == Filter.TYPE_FILTER) {

            try {

                int w = b.getWidth();
                int h = b.getHeight();
                // One int per pixel, row by row with stride w, in the same ARGB layout getColor
                // builds.
                int[] filter_data = new int[w * h];
                b.getPixels(filter_data, 0, w, 0, 0, w, h);

                System.gc();

                // dim starts as the source size; chooseFilter overwrites both slots when the
                // effect returns new dimensions, so the output bitmap is sized from dim, not from
                // w and h.
                int[] dim = new int[2];
                dim[0] = w;
                dim[1] = h;

                int[] filtered = chooseFilter(filter_data, w, h, dim, f, ct);

                res = Bitmap.createBitmap(dim[0], dim[1], Bitmap.Config.ARGB_8888);
                res.setPixels(filtered, 0, dim[0], 0, 0, dim[0], dim[1]);

                res.prepareToDraw();

            } catch (Exception e) {
                Log.w("inmite-vf-mms", "filter failed", e);

                // The analytics report uses the literal display name when one is set, otherwise
                // the string resource.
                String filterName;
                if (f.filterDisplayNameString != null) {
                    filterName = f.filterDisplayNameString;
                } else {
                    filterName = ct.getString(f.filterDisplayNameId);
                }
                final String msg = ct.getString(R.string.l_flurry_err_filter_failed, filterName);
                FlurryAgent.onError("err-filter-failed", msg, e.getClass().getSimpleName());
                res = null;
            }
        }

        return res;
    }

    /**
     * dst starts as a copy of src, so an effect that leaves pixels unwritten, or writes nothing at
     * all, passes the original pixels through. A void effect makes invoke return null and keeps
     * dst and dim; an effect returning Object[] supplies {int[] pixels, Integer width, Integer
     * height}, which replace them. On any failure the exception is logged and reported and dst is
     * returned as it stands, possibly half written.
     */
    private static int[] chooseFilter(final int[] src, int w, int h, int[] dim, Filter filter, Context ct) {
        int[] dst = src.clone();
        try {
            Class<FilterProcessor> c = FilterProcessor.class;
            // The lookup needs this exact parameter list; "[I" and "[Ljava.lang.Object;" are the
            // JVM names for int[] and Object[]. A method with another signature or a misspelt name
            // fails with NoSuchMethodException and ends in the catch below.
            Class[] paramTypes = {Class.forName("[I"), Class.forName("[I"), int.class, int.class, Class.forName("[Ljava.lang.Object;"), Context.class};
            // getDeclaredMethod searches methods declared in this class, private ones included,
            // but not inherited ones.
            Method m = c.getDeclaredMethod(filter.filterFunctionName, paramTypes);

            Object[] args = {src, dst, w, h, filter.filterParams, ct};
            // The method is static, so the receiver is null; the boxed w and h are unboxed to the
            // int parameters.
            Object res = m.invoke(null, args);

            if (res != null) {
                Object[] resAr = (Object[]) res;
                dst = (int[]) resAr[0];
                dim[0] = (Integer) resAr[1];
                dim[1] = (Integer) resAr[2];
            }

        } catch (Exception e) {
            // invoke wraps an exception thrown by the effect in InvocationTargetException, so
            // getCause logs the effect's own exception; for a lookup failure the cause is usually
            // null.
            Log.w("inmite-vf-mms", "filter failed", e.getCause());

            String filterName;
            if (filter.filterDisplayNameString != null) {
                filterName = filter.filterDisplayNameString;
            } else {
                filterName = ct.getString(filter.filterDisplayNameId);
            }
            final String msg = ct.getString(R.string.l_flurry_err_filter_failed, filterName);
            FlurryAgent.onError("err-filter-failed", msg, e.getClass().getSimpleName());
        }
        System.gc();

        return dst;
    }

    /**
     * Shifts each pixel one byte left: red moves into the alpha byte, green into red, blue into
     * green, and blue becomes 0.
     */
    public static void applyDummyFilter1(int[] src, int[] dst, int w, int h, Object[] params, Context ct) {
        for (int i = 0; i < w * h; i++) dst[i] = src[i] << 8;
    }

    /**
     * Arithmetic shift one byte right: alpha moves to red, red to green, green to blue, and the
     * top byte fills with copies of the sign bit, so 0xFF102030 becomes 0xFFFF1020.
     */
    public static void applyDummyFilter2(int[] src, int[] dst, int w, int h, Object[] params, Context ct) {
        for (int i = 0; i < w * h; i++) dst[i] = src[i] >> 8;
    }

    /**
     * Writes nothing to dst; through chooseFilter dst is already a clone of src, so the image
     * comes back unchanged. The local clone is discarded.
     */
    public static void applyEmptyFilter(int[] src, int[] dst, int w, int h, Object[] params, Context ct) {
        int[] copy = src.clone();
    }

    /**
     * Same as applyEmptyFilter: dst is left as chooseFilter filled it.
     */
    public static void applyCopyFilter(int[] src, int[] dst, int w, int h, Object[] params, Context ct) {
        int[] copy = src.clone();
    }

    /**
     * Lays src2 over src1 weighted by src2's alpha aa: each colour becomes (aa·src2 +
     * (255−aa)·src1)/255, and alpha mixes the same way with aa in place of a src2 colour. Example:
     * an opaque src1 under aa 128 gets alpha (128·128 + 127·255)/255 = 191. aa 0 keeps src1; aa
     * 255 gives src2's colours at alpha 255. Loops over src1.length; w and h are not read, and dst
     * may alias either input since each index is read before it is written.
     */
    private static void alphaBlending(int[] src1, int[] src2, int[] dst, int w, int h) {
        for (int i = 0; i < src1.length; i++) {
            int a = (src1[i] >> 24) & 0xff;
            int r = (src1[i] >> 16) & 0xff;
            int g = (src1[i] >> 8) & 0xff;
            int b = (src1[i]) & 0xff;

            int aa = (src2[i] >> 24) & 0xff;
            int raa = (src2[i] >> 16) & 0xff;
            int gaa = (src2[i] >> 8) & 0xff;
            int baa = (src2[i]) & 0xff;

            r = (int) (((double) (raa * aa + (255 - aa) * r)) / 255);
            g = (int) (((double) (gaa * aa + (255 - aa) * g)) / 255);
            b = (int) (((double) (baa * aa + (255 - aa) * b)) / 255);

            a = (int) (((double) (aa * aa + (255 - aa) * a)) / 255);

            dst[i] = a << 24 ^ r << 16 ^ g << 8 ^ b;
        }
    }

    /**
     * Same blend as alphaBlending but with one fixed alpha for every pixel; src2's own alpha is
     * ignored. With alpha 39 the overlay contributes 39/255, about 15 percent, and an opaque src1
     * alpha becomes (39·39 + 216·255)/255 = 221.
     */
    private static void alphaBlendingSpecificAlpha(int[] src1, int[] src2, int[] dst, int w, int h, int alpha) {
        for (int i = 0; i < src1.length; i++) {
            int a = (src1[i] >> 24) & 0xff;
            int r = (src1[i] >> 16) & 0xff;
            int g = (src1[i] >> 8) & 0xff;
            int b = (src1[i]) & 0xff;

            int raa = (src2[i] >> 16) & 0xff;
            int gaa = (src2[i] >> 8) & 0xff;
            int baa = (src2[i]) & 0xff;

            r = (int) (((double) (raa * alpha + (255 - alpha) * r)) / 255);
            g = (int) (((double) (gaa * alpha + (255 - alpha) * g)) / 255);
            b = (int) (((double) (baa * alpha + (255 - alpha) * b)) / 255);

            a = (int) (((double) (alpha * alpha + (255 - alpha) * a)) / 255);

            dst[i] = a << 24 ^ r << 16 ^ g << 8 ^ b;
        }
    }

    public static void applyNegativeFilter(int[] src, int[] dst, int w, int h, Object[] params, Context ct) {
        negative(src, dst, w, h);
    }

    /**
     * Inverts each colour channel (r becomes 255 − r) and keeps alpha; results stay within 0–255,
     * so no clamp is needed.
     */
    private static void negative(final int[] src, int[] dst, int w, int h) {
        for (int i = 0; i < src.length; i++) {
            int a = (src[i] >> 24) & 0xff;
            int r = (src[i] >> 16) & 0xff;
            int g = (src[i] >> 8) & 0xff;
            int b = (src[i]) & 0xff;

            r = 255 - r;
            g = 255 - g;
            b = 255 - b;

            dst[i] = a << 24 ^ r << 16 ^ g << 8 ^ b;
        }
    }

    /**
     * parameters[0] must be a Double, otherwise the cast throws and chooseFilter reports the
     * failure; 0 means no change.
     */
    public static void applyContrastFilter(int[] src, int[] dst, int w, int h, Object[] parameters, Context ct) {
        Double kontrast_prec = (Double) parameters[0];
        contrast(src, dst, w, h, kontrast_prec);
    }

    /**
     * Stretches each channel away from mid-grey 128 by a factor of param + 1 and clamps to 0–255,
     * keeping alpha. Example: param 0.5 gives factor 1.5, so 200 becomes 72·1.5 + 128 = 236 and 50
     * becomes 128 − 117 = 11. A negative param flattens toward grey; −1 makes every channel 128.
     */
    private static void contrast(final int[] src, int[] dst, int w, int h, double param) {
        double kontrast = param + 1;
        for (int i = 0; i < src.length; i++) {
            int a = (src[i] >> 24) & 0xff;
            int r = (src[i] >> 16) & 0xff;
            int g = (src[i] >> 8) & 0xff;
            int b = (src[i]) & 0xff;

            r = (int) ((r - 128) * kontrast + 128);
            g = (int) ((g - 128) * kontrast + 128);
            b = (int) ((b - 128) * kontrast + 128);

            if (r > 255) r = 255;
            if (g > 255) g = 255;
            if (b > 255) b = 255;
            if (r < 0) r = 0;
            if (g < 0) g = 0;
            if (b < 0) b = 0;

            dst[i] = a << 24 ^ r << 16 ^ g << 8 ^ b;
        }
    }

    /**
     * parameters[0] is a Double fraction of the full 0–255 range.
     */
    public static void applyBrightnessFilter(int[] src, int[] dst, int w, int h, Object[] parameters, Context ct) {
        Double jas_prec = (Double) parameters[0];
        brightness(src, dst, w, h, jas_prec);
    }

    /**
     * Adds 255·param to each colour channel and clamps to 0–255, keeping alpha. Example: param 0.2
     * adds 51, so 220 clamps to 255; param −1 sends every colour to 0, leaving only alpha.
     */
    private static void brightness(final int[] src, int[] dst, int w, int h, double param) {
        double jas = 255.0 * param;
        for (int i = 0; i < src.length; i++) {
            int a = (src[i] >> 24) & 0xff;
            int r = (src[i] >> 16) & 0xff;
            int g = (src[i] >> 8) & 0xff;
            int b = (src[i]) & 0xff;

            r = (int) (r + jas);
            g = (int) (g + jas);
            b = (int) (b + jas);

            if (r > 255) r = 255;
            if (g > 255) g = 255;
            if (b > 255) b = 255;
            if (r < 0) r = 0;
            if (g < 0) g = 0;
            if (b < 0) b = 0;

            dst[i] = a << 24 ^ r << 16 ^ g << 8 ^ b;
        }
    }

    /**
     * parameters[0] must be a double[3][3]; row 0 produces red, row 1 green, row 2 blue.
     */
    public static void applyGeneralLinearFilter(int[] src, int[] dst, int w, int h, Object[] parameters, Context ct) {
        double cm[][] = (double[][]) parameters[0];
        generalLinearFilter(src, dst, w, h, cm);
    }

    /**
     * Multiplies each pixel's (r, g, b) by the 3×3 matrix cm, truncates to int and clamps to
     * 0–255, keeping alpha; the identity matrix leaves the image unchanged.
     */
    private static void generalLinearFilter(final int[] src, int[] dst, int w, int h, double[][] cm) {
        for (int i = 0; i < src.length; i++) {
            int a = (src[i] >> 24) & 0xff;
            int r = (src[i] >> 16) & 0xff;
            int g = (src[i] >> 8) & 0xff;
            int b = (src[i]) & 0xff;

            int nr = (int) (r * cm[0][0] + g * cm[0][1] + b * cm[0][2]);
            int ng = (int) (r * cm[1][0] + g * cm[1][1] + b * cm[1][2]);
            int nb = (int) (r * cm[2][0] + g * cm[2][1] + b * cm[2][2]);

            // Upper clamp here, lower clamp after the three channels; together they bound each
            // channel to 0–255.
            if (nr > 255)
                r = 255;
            else
                r = nr;

            if (ng > 255)
                g = 255;
            else
                g = ng;

            if (nb > 255)
                b = 255;
            else
                b = nb;

            if (r < 0) r = 0;
            if (g < 0) g = 0;
            if (b < 0) b = 0;

            dst[i] = a << 24 ^ r << 16 ^ g << 8 ^ b;
        }
    }

    /**
     * Same mix as generalLinearFilter with a fixed matrix whose rows sum above 1, so bright pixels
     * saturate. Example: white (255, 255, 255) gives red 344 and green 306, both clamped to 255,
     * and blue 238. Parameters are not read.
     */
    public static void applySepiaFilter(int[] src, int[] dst, int w, int h, Object[] parameters, Context ct) {
        for (int i = 0; i < src.length; i++) {
            int a = (src[i] >> 24) & 0xff;
            int r = (src[i] >> 16) & 0xff;
            int g = (src[i] >> 8) & 0xff;
            int b = (src[i]) & 0xff;

            int nr = (int) (r * 0.393 + g * 0.769 + b * 0.189);
            int ng = (int) (r * 0.349 + g * 0.686 + b * 0.168);
            int nb = (int) (r * 0.272 + g * 0.534 + b * 0.131);

            if (nr > 255)
                r = 255;
            else
                r = nr;

            if (ng > 255)
                g = 255;
            else
                g = ng;

            if (nb > 255)
                b = 255;
            else
                b = nb;

            if (r < 0) r = 0;
            if (g < 0) g = 0;
            if (b < 0) b = 0;

            dst[i] = a << 24 ^ r << 16 ^ g << 8 ^ b;
        }
    }

    /**
     * Fixed red, green and blue factors handed to applyLomographyFilter; the caller's parameters
     * are ignored.
     */
    public static void applyLomographyFilter1(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        applyLomographyFilter(src, dst, w, h, new Object[]{1.2, 1.3, 1.0}, ct);
    }

    public static void applyLomographyFilter2(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        applyLomographyFilter(src, dst, w, h, new Object[]{1.0, 1.3, 1.3}, ct);
    }

    public static void applyLomographyFilter3(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        applyLomographyFilter(src, dst, w, h, new Object[]{1.3, 1.0, 1.3}, ct);
    }

    /**
     * Builds the effect in stages: channel scaling by param[0..2] (Doubles), contrast 0.5, one
     * blur pass, then two noisy elliptical masks. The first fades the blurred copy in over the
     * sharp saturated image toward the edges, the second darkens toward the edges, and mixAlpha
     * bakes the remaining alpha into the colours. tmp and tmp2 are reused as scratch, so the order
     * of the calls matters.
     */
    public static void applyLomographyFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        double offset_red = (Double) param[0];
        double offset_green = (Double) param[1];
        double offset_blue = (Double) param[2];

        int[] saturated = new int[src.length];
        int[] tmp = new int[src.length];

        lomographyColorSaturation(src, tmp, w, h, offset_red, offset_green, offset_blue);
        contrast(tmp, saturated, w, h, 0.5);

        // tmp now holds the blurred copy; saturated keeps the sharp one for the blend below.
        applyBlurFilter(saturated, tmp, w, h, new Object[]{1}, ct);

        int[] mask = new int[src.length];
        int[] mask2 = new int[src.length];

        // Factor 1.7 gives alpha about 150 (255/1.7) at the middle of each side and clamps to 255
        // near the corners; alpha is 0 at the centre.
        generateEllipsoidalAlphaMask(mask, w, h, 1.7, 1.7);
        addRandomNoise(mask, mask2, w, h, 1.0);

        int[] tmp2 = new int[src.length];
        // The blurred copy takes the mask's alpha, so it is invisible in the centre and shows
        // toward the edges when blended over the sharp image.
        alphaMask(tmp, mask2, tmp2, w, h);
        alphaBlending(saturated, tmp2, tmp, w, h);

        // A wider mask (factor 2.5, about 102 at mid-side) whose colour bytes are zero, so
        // blending it over the image darkens by its alpha.
        generateEllipsoidalAlphaMask(mask, w, h, 2.5, 2.5);
        addRandomNoise(mask, mask2, w, h, 1.0);

        alphaBlending(tmp, mask2, tmp2, w, h);
        mixAlpha(tmp2, dst, w, h);
    }

    /**
     * Scales each colour by alpha/255 and writes the pixel fully opaque, turning translucency into
     * darkening. Example: alpha 128 with red 200 gives red 100 at alpha 255. In-place use works
     * because each pixel is read before it is written.
     */
    private static void mixAlpha(int[] src, int[] dst, int w, int h) {
        for (int i = 0; i < src.length; i++) {
            int a = (src[i] >> 24) & 0xff;
            int r = (src[i] >> 16) & 0xff;
            int g = (src[i] >> 8) & 0xff;
            int b = (src[i]) & 0xff;

            double acoef = a / 255.0;
            r *= acoef;
            g *= acoef;
            b *= acoef;

            dst[i] = 255 << 24 ^ r << 16 ^ g << 8 ^ b;
        }
    }

    /**
     * Multiplies each pixel's alpha by the mask's alpha/255 and leaves colours unchanged; mask
     * colour bytes are ignored. Example: alpha 255 under mask alpha 51 gives 51.
     */
    private static void alphaMask(int[] src, int[] mask, int[] dst, int w, int h) {
        for (int i = 0; i < src.length; i++) {
            int a = (src[i] >> 24) & 0xff;
            int r = (src[i] >> 16) & 0xff;
            int g = (src[i] >> 8) & 0xff;
            int b = (src[i]) & 0xff;

            int alp = (mask[i] >> 24) & 0xff;
            a = alp * a / (255);

            dst[i] = a << 24 ^ r << 16 ^ g << 8 ^ b;
        }
    }

    /**
     * Fills mask with pixels whose colour bytes are 0 and whose alpha grows with elliptical
     * distance from the centre, 255·(x²/a2 + y²/b2) clamped to 255, where a2 and b2 are the
     * squared half-sizes times the factors. A larger factor widens the clear centre and lowers the
     * edge alpha. One quadrant is computed and the rest mirrored from it.
     */
    private static void generateEllipsoidalAlphaMask(int[] mask, int w, int h, double factorw, double factorh) {

        // Half sizes round up, so for odd sizes the centre row and column belong to the computed
        // quadrant. Example: w 5 gives w2 3, covering columns 0–2 with column 2 as the middle.
        int h2 = (h + 1) / 2;
        int w2 = (w + 1) / 2;

        double a2 = w2 * w2 * factorw;
        double b2 = h2 * h2 * factorh;
        double a2b2 = a2 * b2;

        for (int y = 0; y < h2; y++) {
            for (int x = 0; x < w2; x++) {
                // x and y count outward from the centre; the write below flips them so the
                // quadrant lands top-left with distance 0 at its corner next to the centre.
                int val = (int) ((x * b2 * x + y * a2 * y) / (a2b2) * 255);
                if (val > 255) val = 255;

                mask[(h2 - y - 1) * w + (w2 - x - 1)] = val << 24;
            }
        }

        // Mirrors the top-left w/2 × h/2 block into the other three corners; with w 5, columns 0
        // and 1 copy to 4 and 3.
        int copyh = h / 2;
        int copyw = w / 2;

        for (int y = 0; y < copyh; y++) {
            for (int x = 0; x < copyw; x++) {

                int i = mask[y * w + x];
                mask[(h - y - 1) * w + (w - x - 1)] = i;
                mask[y * w + (w - x - 1)] = i;
                mask[(h - y - 1) * w + x] = i;
            }
        }
        // For odd h the middle row's left half was computed but not mirrored to the right by the
        // loop above.
        if (h % 2 == 1) {
            for (int x = 0; x < copyw; x++) {
                mask[(copyh) * w + (w - x - 1)] = mask[(copyh) * w + x];
            }
        }
        // For odd w the middle column's top half is mirrored down.
        if (w % 2 == 1) {
            for (int y = 0; y < copyh; y++) {
                mask[(h - y - 1) * w + (copyw)] = mask[y * w + (copyw)];
            }
        }
    }

    /**
     * Multiplies each channel, alpha included, by its own random factor in [shift, shift + factor)
     * and clamps at 255. Magnitude 1 gives factors 0.9 to 1.1; magnitude 0.5 gives 1.8 to 1.9,
     * roughly doubling each channel before the clamp. Zero or negative magnitude is treated as 1.
     */
    private static void addRandomNoise(int[] src, int[] dst, int w, int h, double magnitude) {
        if (magnitude <= 0.0) magnitude = 1.0;

        double factor = 0.2 * magnitude;
        double shift = 0.9 / magnitude;

        for (int i = 0; i < src.length; i++) {
            int a = (src[i] >> 24) & 0xff;
            int r = (src[i] >> 16) & 0xff;
            int g = (src[i] >> 8) & 0xff;
            int b = (src[i]) & 0xff;

            double err_a = shift + (Math.random() * factor);
            double err_r = shift + (Math.random() * factor);
            double err_g = shift + (Math.random() * factor);
            double err_b = shift + (Math.random() * factor);

            a *= err_a;
            r *= err_r;
            g *= err_g;
            b *= err_b;

            if (a > 255) a = 255;
            if (r > 255) r = 255;
            if (g > 255) g = 255;
            if (b > 255) b = 255;

            dst[i] = a << 24 ^ r << 16 ^ g << 8 ^ b;

        }
    }

    /**
     * Scales each channel by its own factor and clamps at 255 only, keeping alpha; factors below 1
     * darken that channel. Example: red 200 with factor 1.3 becomes 260, clamped to 255.
     */
    private static void lomographyColorSaturation(final int[] src, int[] dst, int w, int h, double offset_red, double offset_green, double offset_blue) {

        for (int i = 0; i < src.length; i++) {
            int a = (src[i] >> 24) & 0xff;
            int r = (src[i] >> 16) & 0xff;
            int g = (src[i] >> 8) & 0xff;
            int b = (src[i]) & 0xff;

            r *= offset_red;
            g *= offset_green;
            b *= offset_blue;

            if (r > 255) r = 255;
            if (g > 255) g = 255;
            if (b > 255) b = 255;

            dst[i] = a << 24 ^ r << 16 ^ g << 8 ^ b;
        }

    }

    /**
     * parameters holds three Doubles (per-channel weights) and a Boolean auto flag, in that order.
     */
    public static void applyColorSaturationOnRed(int[] src, int[] dst, int w, int h, Object[] parameters, Context ct) {

        Double red_desaturation = (Double) parameters[0];
        Double green_desaturation = (Double) parameters[1];
        Double blue_desaturation = (Double) parameters[2];
        Boolean auto = (Boolean) parameters[3];

        colorSaturationOnRed(src, dst, w, h, red_desaturation, green_desaturation, blue_desaturation, auto);
    }

    /**
     * Each output channel is the mean of the three inputs with that channel multiplied by its
     * weight, so weights near 1 pull toward grey and larger weights tint toward that channel. With
     * auto set, a channel that is not at least 1.5 times both others uses weight 1.1 instead; a
     * dominant one keeps its weight. Only the upper clamp is applied. Example: weights 2, 2, 1.5
     * on (100, 50, 50) give red (200+50+50)/3 = 100, green 83, blue 75.
     */
    private static void colorSaturationOnRed(final int[] src, int[] dst, int w, int h, double red_desaturation, double green_desaturation, double blue_desaturation, boolean auto) {

        for (int i = 0; i < src.length; i++) {
            int a = (src[i] >> 24) & 0xff;
            int r = (src[i] >> 16) & 0xff;
            int g = (src[i] >> 8) & 0xff;
            int b = (src[i]) & 0xff;

            int nr, ng, nb;

            nr = (int) ((auto && !(r > 1.5 * g && r > 1.5 * b) ? (r * 1.1) + g + b : (r * red_desaturation) + g + b) / 3);
            ng = (int) ((auto && !(g > 1.5 * r && g > 1.5 * b) ? r + (g * 1.1) + b : r + (g * green_desaturation) + b) / 3);
            nb = (int) ((auto && !(b > 1.5 * r && b > 1.5 * g) ? r + g + (b * 1.1) : r + g + (b * blue_desaturation)) / 3);

            if (nr > 255)
                r = 255;
            else
                r = nr;

            if (ng > 255)
                g = 255;
            else
                g = ng;

            if (nb > 255)
                b = 255;
            else
                b = nb;

            dst[i] = a << 24 ^ r << 16 ^ g << 8 ^ b;
        }
    }

    /**
     * Every parameter is optional: missing entries keep factor 1.0 and white on black.
     * parameters[0] is a Double, [1] and [2] Integer colours.
     */
    public static void applyAutoThreshold(int[] src, int[] dst, int w, int h, Object[] parameters, Context ct) {

        Double factor = 1.0;
        Integer frontColor = Color.WHITE;
        Integer backColor = Color.BLACK;

        if (parameters != null) {
            if (parameters.length > 0) factor = (Double) parameters[0];
            if (parameters.length > 1) frontColor = (Integer) parameters[1];
            if (parameters.length > 2) backColor = (Integer) parameters[2];
        }

        autoThreshold(src, dst, w, h, factor, frontColor, backColor);

    }

    /**
     * The threshold is the mean luma on a 0–1 scale times factor; pixels above it get frontColor,
     * the rest backColor.
     */
    private static void autoThreshold(final int[] src, int[] dst, int w, int h, double factor, int frontColor, int backColor) {

        double threshold = getAutoThreshold(src, w, h);
        threshold(src, dst, w, h, threshold * factor, frontColor, backColor);

    }

    /**
     * Averages luma (0.3 r + 0.59 g + 0.11 b) over all pixels and scales it to 0–1 by dividing
     * each term by w·h·255. Example: a uniform grey 128 image gives 128/255 ≈ 0.502. Alpha is not
     * considered.
     */
    private static double getAutoThreshold(final int[] src, int w, int h) {
        double threshold = 0.0;

        double divisor = w * h * 255;

        for (int i = 0; i < src.length; i++) {
            int r = (src[i] >> 16) & 0xff;
            int g = (src[i] >> 8) & 0xff;
            int b = (src[i]) & 0xff;

            double ch = (0.3 * r + 0.59 * g + 0.11 * b);

            threshold += ch / divisor;

        }

        return threshold;

    }

    /**
     * Compares the plain sum r + g + b, not luma, against threshold·765 and writes one of the two
     * colours whole; source alpha is ignored. Example: threshold 0.5 gives 382, so (130, 130,
     * 130), summing 390, gets frontColor.
     */
    private static void threshold(final int[] src, int[] dst, int w, int h, double threshold, int frontColor, int backColor) {

        int afront = (frontColor >> 24) & 0xff;
        int rfront = (frontColor >> 16) & 0xff;
        int gfront = (frontColor >> 8) & 0xff;
        int bfront = (frontColor) & 0xff;

        int aback = (backColor >> 24) & 0xff;
        int rback = (backColor >> 16) & 0xff;
        int gback = (backColor >> 8) & 0xff;
        int bback = (backColor) & 0xff;

        int thresholdValue = (int) (255 * threshold * 3);

        for (int i = 0; i < src.length; i++) {

            int r = (src[i] >> 16) & 0xff;
            int g = (src[i] >> 8) & 0xff;
            int b = (src[i]) & 0xff;

            if (r + g + b > thresholdValue)
                dst[i] = afront << 24 ^ rfront << 16 ^ gfront << 8 ^ bfront;
            else
                dst[i] = aback << 24 ^ rback << 16 ^ gback << 8 ^ bback;
        }

    }

    /**
     * param[0] and param[1] are Doubles giving the lower and upper bound on a 0–1 scale.
     */
    public static void applyThresholdTrimming(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        Double thresholdFrom = (Double) param[0];
        Double thresholdTo = (Double) param[1];

        thresholdTrimming(src, dst, w, h, thresholdFrom, thresholdTo);
    }

    /**
     * Keeps a pixel only when r + g + b lies strictly between the two bounds times 765; everything
     * else becomes opaque black. Example: bounds 0.33 and 1.0 give 252 and 765, so pure white (sum
     * 765) fails the strict upper test and turns black, as does anything summing 252 or less.
     */
    private static void thresholdTrimming(final int[] src, int[] dst, int w, int h, double thresholdFrom, double thresholdTo) {
        int aout = Color.BLACK;

        int thresholdValueFrom = (int) (255 * thresholdFrom * 3);
        int thresholdValueTo = (int) (255 * thresholdTo * 3);

        for (int i = 0; i < src.length; i++) {
            int r = (src[i] >> 16) & 0xff;
            int g = (src[i] >> 8) & 0xff;
            int b = (src[i]) & 0xff;

            int sum = r + g + b;

            if (sum > thresholdValueFrom && sum < thresholdValueTo)
                dst[i] = src[i];
            else
                dst[i] = aout;
        }
    }

    /**
     * Scales the image to half size, colours four copies with four palettes and tiles them into
     * the quadrants of dst, keeping the input size. Half sizes round up and the right and bottom
     * tiles start at w − w2 and h − h2; with w 5, w2 is 3 and the right tile starts at column 2,
     * overwriting the left tile's last column.
     */
    public static void applyPopartArtFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {

        int w2 = (w + 1) / 2;
        int h2 = (h + 1) / 2;

        Bitmap bmOrig = Bitmap.createBitmap(src, w, h, Bitmap.Config.ARGB_8888);

        Bitmap bmHalf = resizeBitmap(bmOrig, w2, h2);
        int[] half = new int[w2 * h2];
        bmHalf.getPixels(half, 0, w2, 0, 0, w2, h2);

        // The temporary bitmaps are recycled as soon as their pixels are copied out.
        bmOrig.recycle();
        bmHalf.recycle();

        System.gc();

        int[] hdst1 = new int[half.length];
        int[] hdst2 = new int[half.length];
        int[] hdst3 = new int[half.length];
        int[] hdst4 = new int[half.length];

        applyPopartArtFilter1(half, hdst1, w2, h2, null, ct);
        applyPopartArtFilter2(half, hdst2, w2, h2, null, ct);
        applyPopartArtFilter3(half, hdst3, w2, h2, null, ct);
        applyPopartArtFilter4(half, hdst4, w2, h2, null, ct);

        copyBuffer(hdst1, dst, w2, h2, w, h, 0, 0);
        copyBuffer(hdst2, dst, w2, h2, w, h, w - w2, 0);
        copyBuffer(hdst3, dst, w2, h2, w, h, 0, h - h2);
        copyBuffer(hdst4, dst, w2, h2, w, h, w - w2, h - h2);
    }

    /**
     * Averages each 2×2 block into one pixel, per channel including alpha, with integer division.
     * For odd sizes the last row or column is dropped because w1 and h1 round down; results go row
     * by row with stride w1.
     */
    private static int[] getScaledToHalf(int[] src, int w, int h) {
        int w1 = w / 2;
        int h1 = h / 2;

        int[] dst = new int[src.length / 4];

        int a, r, g, b;
        int color;
        for (int y = 0; y < h1; y++) {
            for (int x = 0; x < w1; x++) {
                a = r = g = b = 0;

                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 2; j++) {
                        color = src[(y * 2 + i) * w + (x * 2) + j];
                        a += ((color >> 24) & 0xff);
                        r += ((color >> 16) & 0xff);
                        g += ((color >> 8) & 0xff);
                        b += ((color) & 0xff);
                    }
                }

                dst[y * w1 + x] = a / 4 << 24 ^ r / 4 << 16 ^ g / 4 << 8 ^ b / 4;
            }
        }

        return dst;
    }

    /**
     * Copies a srcw × srch block into dst with its top-left at (x, y), using dstw as dst's row
     * stride. There is no clipping, so the block must fit inside dst; dsth is not read.
     */
    private static void copyBuffer(final int[] src, int[] dst, int srcw, int srch, int dstw, int dsth, int x, int y) {

        for (int i = 0; i < srch; i++) {
            int tmpy = (y + i) * dstw;
            for (int j = 0; j < srcw; j++) {
                dst[tmpy + x + j] = src[i * srcw + j];
            }
        }

    }

    public static void applyPopartArtFilter1(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {

        // Palettes are passed as {background, middle, foreground}; getColor takes alpha last, here
        // fully opaque.
        int colorBackground = FilterProcessor.getColor(255, 29, 0, 0xff);
        int colorMiddle = FilterProcessor.getColor(149, 181, 157, 0xff);
        int colorForeground = FilterProcessor.getColor(255, 222, 0, 0xff);

        applyPopartEffectWithBackgroundColor(src, dst, w, h, new Object[]{colorBackground, colorMiddle, colorForeground}, ct);
    }

    public static void applyPopartArtFilter2(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {

        int colorBackground = FilterProcessor.getColor(60, 163, 20, 0xff);
        int colorMiddle = FilterProcessor.getColor(254, 173, 239, 0xff);
        int colorForeground = FilterProcessor.getColor(242, 255, 186, 0xff);

        applyPopartEffectWithBackgroundColor(src, dst, w, h, new Object[]{colorBackground, colorMiddle, colorForeground}, ct);
    }

    public static void applyPopartArtFilter3(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {

        int colorBackground = FilterProcessor.getColor(228, 140, 138, 0xff);
        int colorMiddle = FilterProcessor.getColor(25, 30, 50, 0xff);
        int colorForeground = FilterProcessor.getColor(158, 204, 227, 0xff);

        applyPopartEffectWithBackgroundColor(src, dst, w, h, new Object[]{colorBackground, colorMiddle, colorForeground}, ct);
    }

    public static void applyPopartArtFilter4(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {

        int colorBackground = FilterProcessor.getColor(25, 38, 254, 0xff);
        int colorMiddle = FilterProcessor.getColor(252, 156, 134, 0xff);
        int colorForeground = FilterProcessor.getColor(214, 253, 108, 0xff);

        applyPopartEffectWithBackgroundColor(src, dst, w, h, new Object[]{colorBackground, colorMiddle, colorForeground}, ct);
    }

    /**
     * Blends two layers: a two-tone middle layer, where pixels brighter than half the mean luma
     * take middleColor and the rest bgColor, and an edge layer in fgColor on transparent. param
     * holds the three colours as Integers in that order.
     */
    public static void applyPopartEffectWithBackgroundColor(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        Integer bgColor = (Integer) param[0];
        Integer middleColor = (Integer) param[1];
        Integer fgColor = (Integer) param[2];

        int[] imgMiddle = new int[src.length];
        autoThreshold(src, imgMiddle, w, h, 0.5, middleColor, bgColor);

        int[] imgFg = new int[src.length];
        // img1 and imgFg are the same array. The chain still works in place: the blur and edge
        // passes read from a clone of their input, trimming and thresholding are per pixel, and
        // the auto threshold is computed in full before any pixel is written.
        int[] img1 = imgFg;
        applyBlurFilter(src, img1, w, h, new Object[]{2}, ct);
        applyEdgeDetectLaplacian8wayFilter(img1, imgFg, w, h, null, ct);
        // Keeps only edge responses above a third of full brightness; full white responses (sum
        // 765) drop to black as well.
        thresholdTrimming(imgFg, img1, w, h, 0.33, 1.0);
        // The back colour is transparent, so in the blend below only edge pixels cover
        // the two-tone middle layer.
        autoThreshold(img1, imgFg, w, h, 1.0, fgColor, Color.TRANSPARENT);

        alphaBlending(imgMiddle, imgFg, dst, w, h);
    }

    /**
     * param[0], when param is non-null, is an Integer pass count; null means one pass.
     */
    public static void applyBlurFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {

        Integer times = 1;
        if (param != null)
            times = (Integer) param[0];

        runConvolutionMatrix(src, dst, w, h, times, ConvolutionMatrix.cmBlur);
    }

    /**
     * Same parameter handling as applyBlurFilter, with the Gaussian blur kernel.
     */
    public static void applyGaussianBlurFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {

        Integer times = 1;
        if (param != null)
            times = (Integer) param[0];

        runConvolutionMatrix(src, dst, w, h, times, ConvolutionMatrix.cmGaussianBlur);
    }

    public static void applySharpenFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {

        Integer times = 1;
        if (param != null)
            times = (Integer) param[0];

        runConvolutionMatrix(src, dst, w, h, times, ConvolutionMatrix.cmSharpen);
    }

    public static void applyEdgeDetectLaplacian4wayFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {

        Integer times = 1;
        if (param != null)
            times = (Integer) param[0];

        runConvolutionMatrix(src, dst, w, h, times, ConvolutionMatrix.cmEdgeDetectLaplacian4way);
    }

    public static void applyEdgeDetectLaplacian8wayFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {

        Integer times = 1;
        if (param != null)
            times = (Integer) param[0];

        runConvolutionMatrix(src, dst, w, h, times, ConvolutionMatrix.cmEdgeDetectLaplacian8way);
    }

    public static void applyEmbossFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {

        Integer times = 1;
        if (param != null)
            times = (Integer) param[0];

        runConvolutionMatrix(src, dst, w, h, times, ConvolutionMatrix.cmEmboss);
    }

    /**
     * Convolves red, green and blue with a 3×3 kernel, times times, keeping each pixel's alpha.
     * The ±1 offsets and the column checks on x 0 and x 2 assume a dimension of 3. Neighbours
     * outside the image are skipped, which counts them as 0. Negative sums clamp to 0 before the
     * divisor and results clamp to 255 after it. Since src is cloned first, dst may be the same
     * array as src.
     */
    private static void runConvolutionMatrix(final int[] src, int[] dst, int w, int h, int times, ConvolutionMatrix convolution_matrix) {

        int dim = convolution_matrix.dimension;
        double divisor = convolution_matrix.matrixDivisor;
        int[][] m = convolution_matrix.matrix;

        int[] tmp;
        int[] itsrc = src.clone();
        // Passes alternate between the clone and dst: pass 1 reads the clone and writes dst, pass
        // 2 reads dst and writes the clone, and so on. times 0 leaves dst untouched.
        int[] itdst = dst;

        for (int j = 0; j < times; j++) {

            for (int i = 0; i < src.length; i++) {
                int r = 0;
                int g = 0;
                int b = 0;

                int a = (itsrc[i] >> 24) & 0xff;

                for (int y = 0; y < dim; y++) {

                    // The neighbour's row is i/w + y − 1; rows above the top or below the bottom
                    // are skipped.
                    if (i / w + y - 1 < 0) continue;
                    if (i / w + y - 1 >= h) continue;

                    for (int x = 0; x < dim; x++) {

                        // At the left and right edges the outside column is skipped; without this,
                        // i + x − 1 would wrap into the previous or next row.
                        if (i % w == 0 && x == 0) continue;
                        if (i % w == w - 1 && x == 2) continue;

                        int v = itsrc[i + x - 1 + (y - 1) * w];
                        r += ((v >> 16) & 0xff) * m[y][x];
                        g += ((v >> 8) & 0xff) * m[y][x];
                        b += ((v) & 0xff) * m[y][x];
                    }

                }

                // For a kernel of all ones with divisor 9, a flat area of 90 sums to 810 and stays
                // 90, while a corner pixel sees only 4 of the 9 cells and drops to 40.
                if (r < 0) r = 0;
                if (g < 0) g = 0;
                if (b < 0) b = 0;

                r = (int) (r / divisor);
                g = (int) (g / divisor);
                b = (int) (b / divisor);

                if (r > 255) r = 255;
                if (g > 255) g = 255;
                if (b > 255) b = 255;

                itdst[i] = a << 24 ^ r << 16 ^ g << 8 ^ b;
            }

            // Swap so the next pass reads what this one wrote.
            tmp = itsrc;
            itsrc = itdst;
            itdst = tmp;
        }
        // After an even number of passes the last one sits in the clone.
        if (times > 0 && itsrc != dst) System.arraycopy(itsrc, 0, dst, 0, dst.length);
    }

    /**
     * Desaturates twice, lowers contrast, blurs, brightens, applies sepia and brightens again into
     * mask, then blends a randomly placed w × h window of the patina texture over it at fixed
     * alpha 39 and bakes the alpha in. dst and filtered1 alternate as scratch, so each step reads
     * the array the previous one wrote.
     */
    public static void applyPatinaFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {

        int[] filtered1 = new int[src.length];

        // Weights this small make each channel close to the mean of the other two: (90, 120, 150)
        // becomes red (5.4 + 120 + 150)/3 = 91, green (90 + 7.2 + 150)/3 = 82, blue (90 + 120 +
        // 0.12)/3 = 70.
        double desaturation_value = 0.06;
        double desaturation_blue_value = 0.0008;

        colorSaturationOnRed(src, dst, w, h, desaturation_value, desaturation_value, desaturation_blue_value, false);
        colorSaturationOnRed(dst, filtered1, w, h, desaturation_value, desaturation_value, desaturation_blue_value, false);

        contrast(filtered1, dst, w, h, -0.2);
        applyGaussianBlurFilter(dst, filtered1, w, h, null, ct);

        brightness(filtered1, dst, w, h, 0.2);
        applySepiaFilter(dst, filtered1, w, h, null, ct);

        int[] mask = new int[src.length];
        brightness(filtered1, mask, w, h, 0.1);

        int startx = 0, starty = 0;

        // The random offset stays below 640 − w, keeping the window's last column inside the
        // texture; for w 600 startx runs 0 to 39. An image 640 or more wide starts at 0.
        if (w < patinaWidth) {
            startx = (int) (Math.random() * (patinaWidth - w - 0.1));
        }
        if (h < patinaHeight) {
            starty = (int) (Math.random() * (patinaHeight - h - 0.1));
        }

        // Decoded without options, unlike the frames, so it may be scaled for screen density; the
        // getPixels call needs at least 640 × 640.
        Bitmap bmPatina = BitmapFactory.decodeResource(ct.getResources(), R.drawable.patina);
        int[] patinaOrig = new int[patinaWidth * patinaHeight];
        bmPatina.getPixels(patinaOrig, 0, patinaWidth, 0, 0, patinaWidth, patinaHeight);
        bmPatina.recycle();

        System.gc();

        int[] patina = new int[src.length];

        // Row offsets advance by the texture stride 640 on the source side and by w on the
        // destination side.
        int srcyb = starty * patinaWidth;
        int srcxb;
        int dstyb = 0;
        int dstxb;

        for (int i = 0; i < h; i++) {
            srcxb = startx;
            dstxb = 0;
            for (int j = 0; j < w; j++) {
                patina[dstyb + dstxb] = patinaOrig[srcyb + srcxb];
                srcxb++;
                dstxb++;
            }
            srcyb += patinaWidth;
            dstyb += w;
        }

        // An opaque mask pixel ends with alpha (39·39 + 216·255)/255 = 221, so mixAlpha then
        // scales every colour by 221/255, about 0.87, and makes it opaque; mixAlpha runs in place
        // on dst.
        alphaBlendingSpecificAlpha(mask, patina, dst, w, h, 39);
        mixAlpha(dst, dst, w, h);
    }

    /**
     * Raises contrast, blurs once, then maps luma onto a five-band ramp: black to blue, blue to
     * cyan, cyan to green, green to yellow, yellow to red, each band 51 wide and stepping 5 per
     * unit. Alpha comes from the blurred pixel.
     */
    public static void applyThermalCameraFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {

        int[] filtered1 = new int[src.length];

        contrast(src, dst, w, h, 0.2);
        applyBlurFilter(dst, filtered1, w, h, null, ct);

        int a, r, g, b;
        int outr, outg, outb;
        int sum;

        for (int i = 0; i < src.length; i++) {
            a = (filtered1[i] >> 24) & 0xff;
            r = (filtered1[i] >> 16) & 0xff;
            g = (filtered1[i] >> 8) & 0xff;
            b = (filtered1[i]) & 0xff;

            sum = (int) (0.3 * r + 0.59 * g + 0.11 * b);

            // Capping at 254 keeps the top value in the last band at green 5; 255 would give 255 %
            // 51 = 0 and green 255 again.
            if (sum > 254) sum = 254;

            // Example: luma 120 falls in 102–152, 120 % 51 is 18, so the pixel becomes (0, 255,
            // 165).
            if (sum < 51) {
                outr = 0;
                outg = 0;
                outb = sum % 51 * 5;
            } else if (sum < 102) {
                outr = 0;
                outg = sum % 51 * 5;
                outb = 255;
            } else if (sum < 153) {
                outr = 0;
                outg = 255;
                outb = 255 - sum % 51 * 5;
            } else if (sum < 204) {
                outr = sum % 51 * 5;
                outg = 255;
                outb = 0;
            } else {
                outr = 255;
                outg = 255 - sum % 51 * 5;
                outb = 0;
            }

            dst[i] = a << 24 ^ outr << 16 ^ outg << 8 ^ outb;
        }

    }

    /**
     * Paints w·h/4 round dots of radius 3, each coloured from a random source pixel with a small
     * random shift and scale, directly over dst, then quantises to steps of 8 and lowers contrast
     * slightly. dst is not cleared, so pixels no dot covers keep what dst held; through
     * chooseFilter that is the original image.
     */
    public static void applyDottedImpressionismFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {

        int limit = w * h / 4;
        int len = src.length;
        int x;
        int i;

        int a, r, g, b;
        double err_r, err_g, err_b;

        int strokeLength = 3;
        int strokeWidth = 3;

        int[] tmp = new int[src.length];

        for (int strokeCount = 0; strokeCount < limit; strokeCount++) {

            int position = (int) (Math.random() * len);
            int color = src[position];

            a = (color >> 24) & 0xff;

            r = (color >> 16) & 0xff;
            // Each channel gains 0 to 14, is then scaled by 0.9 to just under 1.09, and is capped
            // at 255.
            r += (int) (Math.random() * 15);

            g = (color >> 8) & 0xff;
            g += (int) (Math.random() * 15);

            b = (color) & 0xff;
            b += (int) (Math.random() * 15);

            err_r = 0.9 + Math.random() * 0.19;
            err_g = 0.9 + Math.random() * 0.19;
            err_b = 0.9 + Math.random() * 0.19;

            r *= err_r;
            g *= err_g;
            b *= err_b;

            if (r > 255) r = 255;
            if (g > 255) g = 255;
            if (b > 255) b = 255;

            for (x = -strokeWidth; x <= strokeWidth; x++) {
                for (i = -strokeLength; i <= strokeLength; i++) {
                    // Skips cells outside the disc x² + i² ≤ 9, leaving 29 cells per dot.
                    if (i * i + x * x > 9) continue;

                    int ncolor = a << 24 ^ r << 16 ^ g << 8 ^ b;

                    // Cells past the left or right edge are skipped rather than wrapping into the
                    // next row.
                    if (position % w + x < 0) continue;
                    if (position % w + x >= w) continue;
                    if (position / w + i < 0) continue;
                    if (position / w + i >= h) continue;

                    dst[position + x + i * w] = ncolor;
                }
            }

        }

        flatteningColors(dst, tmp, w, h, 8);
        contrast(tmp, dst, w, h, -0.1);
    }


    /**
     * param[0] is an Integer step size.
     */
    public static void applyFlatteningColorsFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        Integer n = (Integer) param[0];
        flatteningColors(src, dst, w, h, n);
    }

    /**
     * Rounds each colour channel down to a multiple of n by integer division, keeping alpha.
     * Example: n 8 turns 203 into 200 and 7 into 0. n must not be 0, since integer division by
     * zero throws.
     */
    private static void flatteningColors(final int[] src, int[] dst, int w, int h, int n) {

        int a, r, g, b;

        for (int i = 0; i < src.length; i++) {
            a = (src[i] >> 24) & 0xff;
            r = (src[i] >> 16) & 0xff;
            g = (src[i] >> 8) & 0xff;
            b = (src[i]) & 0xff;

            r = r / n;
            r *= n;

            g = g / n;
            g *= n;

            b = b / n;
            b *= n;

            dst[i] = a << 24 ^ r << 16 ^ g << 8 ^ b;
        }

    }

    /**
     * Writes the plain average (r + g + b)/3 as a bare 0–255 int with no alpha, so dst holds
     * intensities rather than colours; the error diffusion below relies on that.
     */
    private static void grayByteColors(final int[] src, int[] dst) {
        for (int i = 0; i < src.length; i++) {
            int color = src[i];
            dst[i] = ((((color & 0x00FF0000) >> 16) + ((color & 0x0000FF00) >> 8) + (color & 0x000000FF)) / 3) & 0xFF;
        }
    }

    public static void applyEdgeDetectSobelFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        sobelOperator(src, dst, w, h, ConvolutionMatrix.cmEdgeDetectSobelVertical, ConvolutionMatrix.cmEdgeDetectSobelHorizontal);
    }

    /**
     * Applies the two kernels one after the other, m2 to the output of m1, once each.
     */
    private static void sobelOperator(final int[] src, int[] dst, int w, int h, ConvolutionMatrix m1, ConvolutionMatrix m2) {

        int[] tmp = new int[src.length];

        runConvolutionMatrix(src, tmp, w, h, 1, m1);
        runConvolutionMatrix(tmp, dst, w, h, 1, m2);
    }

    /**
     * Draws slanted strokes in quantised source colours over a copy of the source, stopping them
     * at edges found in a blurred edge map, then quantises to steps of 8 and lowers contrast. The
     * edge density from getDifferenceCoefficient sets the blur strength and the stroke sizes. dst,
     * crop and ref serve as scratch until the final contrast writes dst.
     */
    public static void applyColoredPencilEffectFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        double difference_coef = getDifferenceCoefficient(src, w, h, ct);

        flatteningColors(src, dst, w, h, 48);

        int[] crop = new int[src.length];

        int blurTimes;
        // Busier images get more blur before edge detection: coefficient 0.3 gives 0.3/0.04 = 7
        // passes; 0.15 or less gives 3.
        if (difference_coef > 0.15)
            blurTimes = (int) (difference_coef / 0.04);
        else
            blurTimes = 3;

        applyBlurFilter(dst, crop, w, h, new Object[]{blurTimes}, ct);
        applyEdgeDetectLaplacian8wayFilter(crop, dst, w, h, null, ct);

        // crop becomes a two-colour map, white where the edge response is above its mean and black
        // elsewhere; strokes only cover pixels of the same colour as their start.
        applyAutoThreshold(dst, crop, w, h, null, ct);

        int[] ref = new int[src.length];
        flatteningColors(src, ref, w, h, 24);

        int limit = w * h / 6;

        int a, r, g, b;
        double err_r, err_g, err_b;

        int strokeLength;
        int strokeWidth;

        double wh = w * h - 0.1;

        int[] finalData = src.clone();

        for (int strokeCount = 0; strokeCount < limit; strokeCount++) {

            int position = (int) (Math.random() * wh / 6) * 6; // strokes start only on every sixth pixel
            // Below coefficient 0.18 strokes are length 4 to 7 and width 3 to 4; otherwise length
            // 4 to 6 and width 3.
            strokeLength = (int) (Math.random() * (difference_coef < 0.18 ? 4 : 3)) + 4;
            strokeWidth = (int) (Math.random() * (difference_coef < 0.18 ? 2 : 1)) + 3;

            int color = ref[position];

            a = (color >> 24) & 0xff;

            r = (color >> 16) & 0xff;
            // Each channel gains 0 to 14, is then scaled by 0.9 to 1.1, and is capped at 255.
            r += (int) (Math.random() * 14.9);

            g = (color >> 8) & 0xff;
            g += (int) (Math.random() * 14.9);

            b = (color) & 0xff;
            b += (int) (Math.random() * 14.9);

            err_r = 0.9 + Math.random() * 0.2;
            err_g = 0.9 + Math.random() * 0.2;
            err_b = 0.9 + Math.random() * 0.2;

            r *= err_r;
            g *= err_g;
            b *= err_b;

            if (r > 255) r = 255;
            if (g > 255) g = 255;
            if (b > 255) b = 255;


            boolean crossesEdge = false;

            // Start row and column of the stroke; offset y maps to row pdw + y and column ppw − y,
            // so the stroke slants one column left per row down.
            int pdw = position / w;
            int ppw = position % w;

            for (int y = -strokeLength; y <= strokeLength; y++) {
                if (pdw + y < 0) continue;
                if (pdw + y >= h) continue;
                if (ppw - y < 0) continue;
                if (ppw - y >= w) continue;

                // Walks the stroke's centre line; any change in crop along it means the stroke
                // crosses an edge, and it is cut to length 3.
                if (crop[y * w + position - y] != crop[position]) {
                    crossesEdge = true;
                    break;
                }
            }

            if (crossesEdge) strokeLength = 3;

            // Each row of the stroke covers columns ppw − y − strokeWidth to ppw − y +
            // strokeWidth, clipped to the image.
            for (int y = -strokeLength; y <= strokeLength; y++) {
                if (pdw + y < 0) continue;
                if (pdw + y >= h) continue;

                for (int s = -strokeWidth; s <= strokeWidth; s++) {
                    if (ppw + s - y < 0) continue;
                    if (ppw + s - y >= w) continue;


                    // Only pixels on the same side of an edge as the start take the colour, so
                    // strokes don't bleed across outlines.
                    if (crop[y * w + position + s - y] == crop[position]) {
                        finalData[y * w + position + s - y] = a << 24 ^ r << 16 ^ g << 8 ^ b;
                    }
                }
            }
        }

        flatteningColors(finalData, crop, w, h, 8);
        contrast(crop, dst, w, h, -0.1);

    }

    /**
     * Returns the fraction of pixels, 0 to 1, that end up white after one blur, an 8-way Laplacian
     * and an auto threshold at the mean, as a measure of edge detail. Example: 23 white pixels in
     * a 100-pixel image give 0.23.
     */
    private static double getDifferenceCoefficient(final int[] src, int w, int h, Context ct) {

        int[] tmp = new int[src.length];
        int[] tmp2 = new int[src.length];

        applyBlurFilter(src, tmp, w, h, null, ct);
        applyEdgeDetectLaplacian8wayFilter(tmp, tmp2, w, h, null, ct);
        applyAutoThreshold(tmp2, tmp, w, h, null, ct);

        double result = 0.0;
        double add = 1.0 / src.length;

        for (int i = 0; i < tmp.length; i++) {

            int r = (tmp[i] >> 16) & 0xff;
            int g = (tmp[i] >> 8) & 0xff;
            int b = (tmp[i]) & 0xff;

            // The auto threshold writes only pure white or pure black, so any channel test above
            // 128 separates them.
            if (r > 128 && g > 128 && b > 128)
                result += add;

        }

        return result;

    }

    /**
     * Converts to opaque grey, then compares each grey level with a threshold from an 8 × 8 table
     * tiled over the image, writing black where the threshold is at least the grey level and white
     * otherwise, keeping alpha.
     */
    public static void applyHalftoneFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        applyGrayscale(src, dst, w, h, param, ct);

        int[] halftone = new int[64];
        halftone[0] = 24;
        halftone[1] = 10;
        halftone[2] = 12;
        halftone[3] = 26;
        halftone[4] = 35;
        halftone[5] = 47;
        halftone[6] = 49;
        halftone[7] = 37;

        halftone[8] = 8;
        halftone[10] = 2;
        halftone[11] = 14;
        halftone[12] = 45;
        halftone[13] = 59;
        halftone[14] = 61;
        halftone[15] = 51;

        halftone[16] = 22;
        halftone[17] = 6;
        halftone[18] = 4;
        halftone[19] = 16;
        halftone[20] = 43;
        halftone[21] = 57;
        halftone[22] = 63;
        halftone[23] = 53;

        halftone[24] = 30;
        halftone[25] = 20;
        halftone[26] = 18;
        halftone[27] = 28;
        halftone[28] = 33;
        halftone[29] = 41;
        halftone[30] = 55;
        halftone[31] = 39;

        halftone[32] = 34;
        halftone[33] = 46;
        halftone[34] = 48;
        halftone[35] = 36;
        halftone[36] = 25;
        halftone[37] = 11;
        halftone[38] = 13;
        halftone[39] = 27;

        halftone[40] = 44;
        halftone[41] = 58;
        halftone[42] = 60;
        halftone[43] = 50;
        halftone[44] = 9;
        halftone[45] = 1;
        halftone[46] = 3;
        halftone[47] = 15;

        halftone[48] = 42;
        halftone[49] = 56;
        halftone[50] = 62;
        halftone[51] = 52;
        halftone[52] = 23;
        halftone[53] = 7;
        halftone[54] = 5;
        halftone[55] = 17;

        halftone[56] = 32;
        halftone[57] = 40;
        halftone[58] = 54;
        halftone[59] = 38;
        halftone[60] = 31;
        halftone[61] = 21;
        halftone[62] = 19;
        halftone[63] = 29;

        int dimension = 8;
        // Table entries are multiplied by 4 to spread them over the 0–255 grey range; an entry e
        // gives threshold 4e.
        int patternMultiplier = 4;

        int count = dimension * dimension;
        int[] halftonePattern = new int[count];
        for (int i = 0; i < count; ++i)
            halftonePattern[i] = halftone[i] * patternMultiplier;

        int x, y;
        int it = 0;

        for (y = 0; y < h; y++) {
            // Offset of this row's slice of the tile; the tile repeats every 8 rows and every 8
            // columns.
            int yCellBase = (y % dimension) * dimension;

            for (x = 0; x < w; x++) {
                int pixel = dst[it];
                // Grey is read from the blue byte, which equals red and green after
                // applyGrayscale.
                dst[it] = (pixel & 0xFF000000) | ((halftonePattern[(x % dimension) + yCellBase] >= (pixel & 0x000000FF)) ? 0x00000000 : 0x00FFFFFF);
                ++it;
            }
        }

    }

    /**
     * Error-diffusion dither: each pixel in row order is set to 0 or 255 at threshold 128, and its
     * error is spread onto twelve unvisited neighbours, up to two to the right and two rows below;
     * a last pass maps every value to opaque white or black.
     */
    public static void applyJarvisErrorDiffusion(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        grayByteColors(src, dst);

        int threshold = 128;
        int m, i, j, k, l;
        int index, row;
        int x, y, counter;

        for (y = 0; y < h; y++) {
            for (x = 0; x < w; x++) {
                index = y * w + x;
                m = dst[index];
                dst[index] = (dst[index] <= threshold ? 0 : 255);

                m -= dst[index];

                // Weights are out of 48: i ≈ 7/48, j ≈ 5/48, k = 3/48 (m/16) and l = 1/48, in the
                // pattern 7 5 / 3 5 7 5 3 / 1 3 5 3 1. Example: m = 100 gives i = 43/3 = 14, j =
                // 31/3 = 10, k = 6, l = 2. Negative errors round toward minus infinity in the
                // shifts.
                i = ((m * 7 >> 4) / 3);
                j = ((m * 5 >> 4) / 3);
                k = m >> 4;
                l = k / 3;

                // Edge checks drop the shares that would fall outside the row or image, so that
                // part of the error is lost.
                if (x < w - 1) dst[index + 1] += i;
                if (x < w - 2) dst[index + 2] += j;

                if (y < h - 1) {
                    row = (y + 1) * w + x;

                    if (x > 1) dst[row - 2] += k;
                    if (x > 0) dst[row - 1] += j;

                    dst[row] += i;

                    if (x < w - 1) dst[row + 1] += j;
                    if (x < w - 2) dst[row + 2] += k;
                }

                if (y < h - 2) {
                    row = (y + 2) * w + x;

                    if (x > 1) dst[row - 2] += l;
                    if (x > 0) dst[row - 1] += k;

                    dst[row] += j;

                    if (x < w - 1) dst[row + 1] += k;
                    if (x < w - 2) dst[row + 2] += l;
                }

            }
        }

        // Visited pixels hold 0 or 255, so this pass only turns them into opaque colours.
        counter = 0;
        for (y = 0; y < h; y++) {
            for (x = 0; x < w; x++) {
                if (dst[counter] > threshold) dst[counter++] = Color.WHITE;
                else dst[counter++] = Color.BLACK;
            }
        }

    }

    /**
     * Boosts contrast, quantises to steps of 8, then draws each 4 × 4 block as up to nine dots
     * whose red, green and blue bytes are each fully on or off by the block's average, and finally
     * blends a light/dark mask and black edge lines with the dots. Pixels no dot lands on keep the
     * contrast-adjusted colour written into dst at the start.
     */
    public static void applyCMYKHalftoneFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {

        int[] tmp = new int[src.length];
        int[] themask = null;

        contrast(src, dst, w, h, 0.3);
        flatteningColors(dst, tmp, w, h, 8);

        double difference_coeficient = getDifferenceCoefficient(tmp, w, h, ct) - 0.01;

        // A full block sums to at most 16·255 = 4080 per channel, and 4080/452.8 ≈ 9.01, so dr, dg
        // and db span 0 to about 9, one unit per tone level.
        double pomDiv = 452.8;

        // Offsets (x, y), each 0–2, added to the 3 × 3 cell position; the random start index mod
        // varies the dot layout per block.
        int[][] halftone = new int[9][];
        halftone[0] = new int[]{1, 1};
        halftone[1] = new int[]{0, 1};
        halftone[2] = new int[]{1, 2};
        halftone[3] = new int[]{2, 1};
        halftone[4] = new int[]{2, 0};
        halftone[5] = new int[]{0, 2};
        halftone[6] = new int[]{0, 0};
        halftone[7] = new int[]{2, 2};
        halftone[8] = new int[]{1, 0};


        for (int i = 0; i < h; i += 4) {
            for (int j = 0; j < w; j += 4) {

                // 0 to 15, used mod 9 as the starting index into the offset list.
                int mod = (int) (Math.random() * 15.9);

                int r = 0, g = 0, b = 0;

                for (int cy = 0; cy < 4; cy++) {
                    if (i + cy >= h) continue;
                    for (int cx = 0; cx < 4; cx++) {
                        if (j + cx >= w) continue;

                        int color = tmp[(i + cy) * w + j + cx];

                        r += (color >> 16) & 0xff;
                        g += (color >> 8) & 0xff;
                        b += (color) & 0xff;
                    }
                }

                int a = 255;

                double dr = r / pomDiv;
                double dg = g / pomDiv;
                double db = b / pomDiv;

                // tone counts the dots drawn in this block; a channel is lit in a dot when the
                // block's level exceeds its tone. Example: average red 128 gives 2048/452.8 ≈
                // 4.52, so red is on in the first five dots (tones 0–4).
                int tone = 0;
                for (int cy = 0; cy < 3; cy++) {
                    for (int cx = 0; cx < 3; cx++) {


                        int[] coord = halftone[(cy * 3 + cx + mod) % 9];

                        if (i + cy + coord[1] >= h) continue;
                        if (j + cx + coord[0] >= w) continue;

                        int rcolor = a << 24;

                        if (dr > tone) rcolor ^= 0x00FF0000;
                        if (dg > tone) rcolor ^= 0x0000FF00;
                        if (db > tone) rcolor ^= 0x000000FF;

                        // tone advances only for dots inside the image, because the bounds checks
                        // continue before this line.
                        tone++;

                        dst[(i + cy + coord[1]) * w + j + cx + coord[0]] = rcolor;
                    }
                }

            }
        }

        int[] threshold = new int[src.length];
        // Light/dark mask: white where brighter than half the mean luma, dark grey 25 elsewhere.
        autoThreshold(tmp, threshold, w, h, 0.5, Color.WHITE, getColor(25, 25, 25, 0xff));
        themask = threshold;

        int[] tmp2 = new int[src.length];
        // Blur passes grow with edge density: coefficient 0.31 gives (0.31 − 0.01)/0.2 = 1.5,
        // rounded up to 2.
        int times = (int) Math.ceil(difference_coeficient / 0.2);

        applyBlurFilter(tmp, tmp2, w, h, new Object[]{times}, ct);
        applyEdgeDetectLaplacian8wayFilter(tmp2, tmp, w, h, null, ct);
        // Edges above 0.75·765 become opaque black and the rest transparent, ready to overlay.
        threshold(tmp, tmp2, w, h, 0.75, Color.BLACK, Color.TRANSPARENT);

        // The dots are blended over the mask by their own alpha, then the edge lines over that
        // result into dst.
        alphaBlending(themask, dst, tmp, w, h);
        alphaBlending(tmp, tmp2, dst, w, h);
    }

    /**
     * Weights red 2, green 2, blue 1.5 in colorSaturationOnRed: a pull toward grey with blue
     * weighted less than red and green.
     */
    public static void applyPolaroidFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        colorSaturationOnRed(src, dst, w, h, 2.0, 2.0, 1.5, false);
    }

    public static void applyPolaroidGreenFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        colorSaturationOnRed(src, dst, w, h, 1.5, 2.4, 2, false);
    }

    /**
     * Scales the image to cover a 480 × 480 window, crops the centre, pastes it into the 600 × 660
     * frame drawable 60 pixels from the top and left, and then zeroes the colour of every
     * non-opaque frame pixel. Returns {pixels, 600, 660}, so chooseFilter resizes the output.
     */
    public static Object[] applyPolaroidFrameFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        Bitmap srcBitmap = Bitmap.createBitmap(src, w, h, Bitmap.Config.ARGB_8888);

        double wscale = (double) polaroidInnerWidth / w;
        double hscale = (double) polaroidInnerHeight / h;

        int outw;
        int outh;
        // The larger scale wins so both sides reach at least 480. Example: 800 × 600 gives scales
        // 0.6 and 0.8, so the image becomes 640 × 480 and 80 columns are cropped from each side.
        if (wscale > hscale) {
            outw = polaroidInnerWidth;
            outh = (int) (h * wscale);
        } else {
            outw = (int) (w * hscale);
            outh = polaroidInnerHeight;
        }

        Bitmap srcScaledBitmap = resizeBitmap(srcBitmap, outw, outh);
        int[] srcPolaroid = new int[outw * outh];
        srcScaledBitmap.getPixels(srcPolaroid, 0, outw, 0, 0, outw, outh);

        srcBitmap.recycle();
        srcScaledBitmap.recycle();
        System.gc();


        int[] dstPolaroid = new int[polaroidOuterWidth * polaroidOuterHeight];

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false;
        // inScaled false decodes at the file's own pixel size, which must be at least 600 × 660
        // for the getPixels call.
        Bitmap bmPolaroid = BitmapFactory.decodeResource(ct.getResources(), R.drawable.frame_polaroid, o);
        bmPolaroid.getPixels(dstPolaroid, 0, polaroidOuterWidth, 0, 0, polaroidOuterWidth, polaroidOuterHeight);
        bmPolaroid.recycle();

        System.gc();

        int dstyb = polaroidOuterWidth * polaroidInnerTop;
        int dstx;

        int srcyb = 0;
        int srcxb = 0;

        if (wscale > hscale) {
            // In this branch outw is 480, so the row offset uses 480 as the stride.
            srcyb = ((outh - polaroidInnerHeight) / 2) * polaroidInnerWidth;
        } else {
            srcxb = (outw - polaroidInnerWidth) / 2;
        }

        // zduplikuje do stredu obrazku originalny obrak
        for (int i = 0; i < polaroidInnerHeight; i++) {
            // Left inset 60 centres the 480 window in the 600-wide frame: (600 − 480)/2 = 60.
            dstx = 60;
            int srcx = srcxb;

            for (int j = 0; j < polaroidInnerWidth; j++) {
                dstPolaroid[dstyb + dstx] = srcPolaroid[srcyb + srcx];

                dstx++;
                srcx++;
            }

            dstyb += polaroidOuterWidth;
            srcyb += outw;
        }

        int a, r, g, b;
        for (int i = 0; i < dstPolaroid.length; i++) {

            int color = dstPolaroid[i];
            a = (color >> 24) & 0xff;
            r = (color >> 16) & 0xff;
            g = (color >> 8) & 0xff;
            b = (color) & 0xff;

            // Translucent frame pixels keep their alpha but get colour bytes 0.
            if (a < 255) {
                r = 0;
                g = 0;
                b = 0;
            }

            dstPolaroid[i] = a << 24 ^ r << 16 ^ g << 8 ^ b;
        }


        return new Object[]{dstPolaroid, polaroidOuterWidth, polaroidOuterHeight};
    }

    public static Object[] applyHistoricalFrameFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        // Frame variants differ only in their three drawables and window sizes; the drawable is
        // picked by aspect ratio in applyFrameUniversal.
        return applyFrameUniversal(src, w, h, R.drawable.frame_vintage_s, R.drawable.frame_vintage_l, R.drawable.frame_vintage_p, 456, 342, ct);
    }

    public static Object[] applyPhotoBlueFrameFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        return applyFrameUniversal(src, w, h, R.drawable.frame_ikea_blue_s, R.drawable.frame_ikea_blue_l, R.drawable.frame_ikea_blue_p, 420, 315, ct);
    }

    public static Object[] applyPhotoGreenFrameFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        return applyFrameUniversal(src, w, h, R.drawable.frame_ikea_green_s, R.drawable.frame_ikea_green_l, R.drawable.frame_ikea_green_p, 420, 315, ct);
    }

    public static Object[] applyPhotoPurpleFrameFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        return applyFrameUniversal(src, w, h, R.drawable.frame_ikea_purple_s, R.drawable.frame_ikea_purple_l, R.drawable.frame_ikea_purple_p, 420, 315, ct);
    }

    public static Object[] applyFilmFrameFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        return applyFrameUniversal(src, w, h, R.drawable.frame_film_s, R.drawable.frame_film_l, R.drawable.frame_film_p, 418, 314, ct);
    }

    public static Object[] applyPaperFrameFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        return applyFrameUniversal(src, w, h, R.drawable.frame_papir_s, R.drawable.frame_papir_l, R.drawable.frame_papir_p, 540, 405, ct);
    }

    public static Object[] applyWhiteFrameFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        return applyFrameUniversal(src, w, h, R.drawable.frame_bily_s, R.drawable.frame_bily_l, R.drawable.frame_bily_p, 551, 413, ct);
    }

    public static Object[] applyWhiteRoundedFrameFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        return applyFrameUniversal(src, w, h, R.drawable.frame_bily_kulaty_s, R.drawable.frame_bily_kulaty_l, R.drawable.frame_bily_kulaty_p, 551, 413, ct);
    }

    public static Object[] applyBlackFrameFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        return applyFrameUniversal(src, w, h, R.drawable.frame_cerny_s, R.drawable.frame_cerny_l, R.drawable.frame_cerny_p, 551, 413, ct);
    }

    public static Object[] applyBlackRoundedFrameFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        return applyFrameUniversal(src, w, h, R.drawable.frame_cerny_kulaty_s, R.drawable.frame_cerny_kulaty_l, R.drawable.frame_cerny_kulaty_p, 551, 413, ct);
    }

    /**
     * Draws the image at its own size, then the centre w × h region of the frame drawable over it,
     * returning {pixels, w, h} at the input size. Example: a 640 × 640 frame over a 600 × 480
     * image uses the frame region from (20, 80) to (620, 560).
     */
    private static Object[] applyFrameNoResize(int[] src, int w, int h, int frameResourceID, Context ct) {
        Bitmap srcBitmap = Bitmap.createBitmap(src, w, h, Bitmap.Config.ARGB_8888);

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false;
        Bitmap bmFrame = BitmapFactory.decodeResource(ct.getResources(), frameResourceID, o);
        Bitmap targetBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);
        canvas.setDensity(Bitmap.DENSITY_NONE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        int left = (bmFrame.getWidth() - srcBitmap.getWidth()) / 2;
        int top = (bmFrame.getHeight() - srcBitmap.getHeight()) / 2;

        // When the frame is smaller than the image the offset clamps to 0 and the region starts at
        // the frame's corner.
        if (left < 0) left = 0;
        if (top < 0) top = 0;

        Rect srcRect = new Rect(left, top, left + w, top + h);
        Rect dstRect = new Rect(0, 0, w, h);

        canvas.drawBitmap(srcBitmap, 0, 0, paint);
        srcBitmap.recycle();

        canvas.drawBitmap(bmFrame, srcRect, dstRect, paint);
        bmFrame.recycle();

        // get pixels from the new bitmap
        int[] dst = new int[w * h];
        targetBitmap.getPixels(dst, 0, w, 0, 0, w, h);

        System.gc();

        return new Object[]{dst, w, h};
    }

    /**
     * Chooses the frame by aspect ratio: above 1.1666 the landscape drawable with the small inside
     * height, below 0.8333 the portrait drawable with the small inside width, otherwise the square
     * drawable with a square window of insideWidthBigFrame. A null resource skips that
     * orientation. Example: 800 × 600 has ratio 1.333, so a 456/342 pair gives a 456 × 342 window.
     */
    private static Object[] applyFrameUniversal(int[] src, int w, int h, int frameSquareResourceID, Integer frameLandscapeResourceID, Integer framePortraitResourceID, int insideWidthBigFrame, int insideHeightSmallFrame, Context ct) {
        int frameResourceID = frameSquareResourceID;
        int insideWidth = insideWidthBigFrame;
        int insideHeight = insideWidthBigFrame;
        double origAspectRatio = (double) w / h;

        if (frameLandscapeResourceID != null && origAspectRatio > 1.1666) {
            // Landscape
            frameResourceID = frameLandscapeResourceID;
            insideHeight = insideHeightSmallFrame;
        }
        if (framePortraitResourceID != null && origAspectRatio < 0.8333) {
            // Portrait
            frameResourceID = framePortraitResourceID;
            insideWidth = insideHeightSmallFrame;
        }

        return applyFrameUniversal(src, w, h, frameResourceID, insideWidth, insideHeight, ct);
    }

    /**
     * Crops the source to the window's aspect ratio, draws it scaled into an insideWidth ×
     * insideHeight window centred on a canvas the frame's size, then draws the frame on top.
     * Returns {pixels, frame width, frame height}.
     */
    private static Object[] applyFrameUniversal(int[] src, int w, int h, int frameResourceID, int insideWidth, int insideHeight, Context ct) {
        Bitmap srcBitmap = Bitmap.createBitmap(src, w, h, Bitmap.Config.ARGB_8888);

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false;

        Bitmap bmFrame = BitmapFactory.decodeResource(ct.getResources(), frameResourceID, o);
        Bitmap targetBitmap = Bitmap.createBitmap(bmFrame.getWidth(), bmFrame.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);
        // DENSITY_NONE turns off density scaling, so all coordinates here are raw pixels.
        canvas.setDensity(Bitmap.DENSITY_NONE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        // crop source, if needed
        double wscale = (double) insideWidth / w;
        double hscale = (double) insideHeight / h;

        int cleft = 0;
        int ctop = 0;

        // Crops the side that is relatively too long, half from each end, in source pixels.
        // Example: 1000 × 600 into 456 × 342 gives scales 0.456 and 0.57, so cleft = (570 −
        // 456)/1.14 = 100 and the source becomes 800 × 600, the window's 4:3.
        if (wscale > hscale) {
            ctop = (int) ((h * wscale - insideHeight) / (2 * wscale));
        } else {
            cleft = (int) ((w * hscale - insideWidth) / (2 * hscale));
        }

        Rect srcRect = new Rect(cleft, ctop, w - cleft, h - ctop);

        // paint the source into target
        float l = (targetBitmap.getWidth() - insideWidth) / 2f;
        float t = (targetBitmap.getHeight() - insideHeight) / 2f;

        RectF targetRectF = new RectF(l, t, l + insideWidth, t + insideHeight);

        // Filtered scaling of the cropped source into the window; the frame is drawn after it, so
        // it lies over the photo.
        canvas.drawBitmap(srcBitmap, srcRect, targetRectF, paint);
        srcBitmap.recycle();

        // add the frame
        canvas.drawBitmap(bmFrame, 0, 0, paint);

        bmFrame.recycle();

        // get pixels from the new bitmap
        int[] dstFrame = new int[bmFrame.getWidth() * bmFrame.getHeight()];
        targetBitmap.getPixels(dstFrame, 0, targetBitmap.getWidth(), 0, 0, targetBitmap.getWidth(), targetBitmap.getHeight());

        System.gc();

        return new Object[]{dstFrame, targetBitmap.getWidth(), targetBitmap.getHeight()};
    }

    /**
     * Stretches to exactly newWidth × newHeight, scaling each axis on its own, with filtering.
     */
    public static Bitmap resizeBitmap(Bitmap b, int newWidth, int newHeight) {
        int width = b.getWidth();
        int height = b.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
    }

    /**
     * Fits inside the box using the smaller scale, keeping the aspect ratio; 800 × 600 into 400 ×
     * 400 gives 400 × 300.
     */
    public static Bitmap resizeBitmapKeepAspect(Bitmap b, int newWidth, int newHeight) {
        Bitmap base = b;

        int width = base.getWidth();
        int height = base.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        if (scaleWidth > scaleHeight) scaleWidth = scaleHeight;
        else scaleHeight = scaleWidth;

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
        // "RECREATE" THE NEW BITMAP

        return Bitmap.createBitmap(base, 0, 0, width, height, matrix, true);
    }

    /**
     * Covers the box using the larger scale; 800 × 600 into 400 × 400 gives about 533 × 400.
     */
    public static Bitmap resizeBitmapKeepAspectBigger(Bitmap b, int newWidth, int newHeight) {
        Bitmap base = b;

        int width = base.getWidth();
        int height = base.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        if (scaleWidth < scaleHeight) scaleWidth = scaleHeight;
        else scaleHeight = scaleWidth;

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
        // "RECREATE" THE NEW BITMAP

        return Bitmap.createBitmap(base, 0, 0, width, height, matrix, true);
    }

    /**
     * Produces a dstw × dsth pixel array from a srcw × srch one; scale is the larger and mscale
     * the smaller of the two axis ratios. When scale is at most 1 the source is shrunk in a bitmap
     * and a centred region is read out; otherwise it is first placed centred in a target-sized
     * buffer and then scaled. The temporary bitmaps are recycled before returning.
     */
    private static int[] scaleBuffer(final int[] src, int srcw, int srch, int dstw, int dsth) {
        float scale;
        float scalew, scaleh, mscale;

        scalew = ((float) dstw) / srcw;
        scaleh = ((float) dsth) / srch;

        if (scalew > scaleh) {
            scale = scalew;
        } else {
            scale = scaleh;
        }

        if (scalew > scaleh) {
            mscale = scaleh;
        } else {
            mscale = scalew;
        }

        Matrix matrix = new Matrix();
        Bitmap srcBitmap = null;
        Bitmap base = null;

        int[] dst = new int[dstw * dsth];

        if (scale <= 1.0f) {
            matrix.postScale(scale, scale, srcw / 2, srch / 2);

            srcBitmap = Bitmap.createBitmap(src, srcw, srch, Bitmap.Config.ARGB_8888);
            base = Bitmap.createBitmap(srcBitmap, 0, 0, srcw, srch, matrix, true);
            base.getPixels(dst, 0, srcw, (srcw - dstw) / 2, (srch - dsth) / 2, dstw, dsth);

        } else {
            matrix.postScale(scale, scale, dstw / 2, dsth / 2);

            // center the source in a buffer of the target size before scaling
            if (scalew > scaleh) {
                if (scale > 1) {
                    if (mscale < 1) {
                        int[] tmpSrc = new int[dstw * dsth];
                        int dstyb = 0;
                        int srcyb = (dsth - srch) / 2 * srcw;
                        int dstxb;

                        for (int i = 0; i < dsth; i++) {
                            dstxb = (dstw - srcw) / 2;
                            for (int j = 0; j < srcw; j++) {
                                tmpSrc[dstyb + dstxb] = src[srcyb + j];

                                dstxb++;
                            }
                            dstyb += dstw;
                            srcyb += srcw;
                        }

                        srcBitmap = Bitmap.createBitmap(tmpSrc, 0, dstw, dstw, dsth, Bitmap.Config.ARGB_8888);
                        base = Bitmap.createBitmap(srcBitmap, 0, 0, dstw, dsth, matrix, true);
                    } else {
                        int[] tmpSrc = new int[dstw * dsth];
                        int dstyb = (dsth - srch) / 2 * dstw;
                        int srcyb = 0;
                        int dstxb;

                        for (int i = 0; i < srch; i++) {
                            dstxb = (dstw - srcw) / 2;
                            for (int j = 0; j < srcw; j++) {
                                tmpSrc[dstyb + dstxb] = src[srcyb + j];

                                dstxb++;
                            }
                            dstyb += dstw;
                            srcyb += srcw;
                        }

                        srcBitmap = Bitmap.createBitmap(tmpSrc, 0, dstw, dstw, dsth, Bitmap.Config.ARGB_8888);
                        base = Bitmap.createBitmap(srcBitmap, 0, 0, dstw, dsth, matrix, true);
                    }
                }

            } else {
                if (mscale < 1) {
                    int[] tmpSrc = new int[dstw * dsth];
                    int dstyb = (dsth - srch) / 2 * dstw;
                    int srcyb = 0;
                    int srcxb;

                    for (int i = 0; i < srch; i++) {
                        srcxb = (srcw - dstw) / 2;
                        for (int j = 0; j < dstw; j++) {
                            tmpSrc[dstyb + j] = src[srcyb + srcxb];

                            srcxb++;
                        }
                        dstyb += dstw;
                        srcyb += srcw;
                    }
                    srcBitmap = Bitmap.createBitmap(tmpSrc, 0, dstw, dstw, dsth, Bitmap.Config.ARGB_8888);
                    base = Bitmap.createBitmap(srcBitmap, 0, 0, dstw, dsth, matrix, true);
                } else {
                    int[] tmpSrc = new int[dstw * dsth];
                    int dstyb = (dsth - srch) / 2 * dstw;
                    int srcyb = 0;
                    int dstxb;

                    for (int i = 0; i < srch; i++) {
                        dstxb = (dstw - srcw) / 2;
                        for (int j = 0; j < srcw; j++) {
                            tmpSrc[dstyb + dstxb] = src[srcyb + j];

                            dstxb++;
                        }
                        dstyb += dstw;
                        srcyb += srcw;
                    }

                    srcBitmap = Bitmap.createBitmap(tmpSrc, 0, dstw, dstw, dsth, Bitmap.Config.ARGB_8888);
                    base = Bitmap.createBitmap(srcBitmap, 0, 0, dstw, dsth, matrix, true);
                }
            }
            base.getPixels(dst, 0, dstw, 0, 0, dstw, dsth);
        }

        srcBitmap.recycle();
        base.recycle();

        System.gc();

        return dst;
    }

    /**
     * Grey, then contrast 0.2, then the vignette; tmp holds the middle step.
     */
    private static void applyGrayscaleWithVignette(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {

        int[] tmp = new int[src.length];

        applyGrayscale(src, dst, w, h, null, ct);

        contrast(dst, tmp, w, h, 0.2);

        applyVignette(tmp, dst, w, h, param, ct);
    }

    /**
     * Darkens toward the edges: a noisy elliptical mask (factor 2.4, about 106 at the middle of
     * each side) with zero colour bytes is blended over src into the mask array, and mixAlpha
     * bakes the result into dst as opaque pixels.
     */
    private static void applyVignette(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        int[] mask = new int[src.length];

        generateEllipsoidalAlphaMask(mask, w, h, 2.4, 2.4);

        int[] tmp = new int[src.length];
        addRandomNoise(mask, tmp, w, h, 1.0);

        alphaBlending(src, tmp, mask, w, h);

        mixAlpha(mask, dst, w, h);
    }

    /**
     * Premultiplies each colour by alpha/255, takes luma 0.3 r + 0.59 g + 0.11 b, and writes an
     * opaque grey; a fully transparent pixel turns black. Example: opaque (200, 100, 50) gives 60
     * + 59 + 5.5 = 124.
     */
    public static void applyGrayscale(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {

        for (int i = 0; i < src.length; i++) {
            int a = (src[i] >> 24) & 0xff;

            double acoef = (double) a / 255;

            int r = (int) (((src[i] >> 16) & 0xff) * acoef);
            int g = (int) (((src[i] >> 8) & 0xff) * acoef);
            int b = (int) (((src[i]) & 0xff) * acoef);

            int val = (int) (r * 0.3 + g * 0.59 + b * 0.11);

            dst[i] = 255 << 24 ^ val << 16 ^ val << 8 ^ val;
        }

    }

    /**
     * Weights 2, 1, 1 in colorSaturationOnRed: red counts twice in the red channel's mean, so the
     * image goes toward grey with red kept stronger.
     */
    public static void applyPinkGlasses(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        colorSaturationOnRed(src, dst, w, h, 2.0, 1.0, 1.0, false);
    }

    public static void applyGreenGlasses(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        colorSaturationOnRed(src, dst, w, h, 1.0, 2.0, 1.0, false);
    }

    public static void applyBlueGlasses(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        colorSaturationOnRed(src, dst, w, h, 1.0, 1.0, 2.0, false);
    }

    /**
     * Keeps red where 2r² > g² + b², pushing red 1.5 times further from the luma and setting green
     * and blue to the recomputed luma; every other pixel becomes plain grey. Output is opaque.
     * Example: (200, 100, 100) has luma 130, red becomes 130 + 70·1.5 = 235, and the new luma 140
     * gives (235, 140, 140).
     */
    public static void applyGrayscaleKeepingRed(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {

        int a, r, g, b;
        int gray;

        for (int i = 0; i < src.length; i++) {
            a = (src[i] >> 24) & 0xff;
            r = (src[i] >> 16) & 0xff;
            g = (src[i] >> 8) & 0xff;
            b = (src[i]) & 0xff;

            gray = (int) (0.3 * r + 0.59 * g + 0.11 * b);

            if ((r * 2) * r > (b * b + g * g)) {
                r = (int) (gray + (r - gray) * 1.5);
                if (r > 255) r = 255;
                if (r < 0) r = 0;

                gray = (int) (0.3 * r + 0.59 * g + 0.11 * b);

                dst[i] = 255 << 24 ^ r << 16 ^ gray << 8 ^ gray;
            } else {
                dst[i] = 255 << 24 ^ gray << 16 ^ gray << 8 ^ gray;
            }

        }

    }

    /**
     * Same as applyGrayscaleKeepingRed with green as the kept channel.
     */
    public static void applyGrayscaleKeepingGreen(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {

        int a, r, g, b;
        int gray;

        for (int i = 0; i < src.length; i++) {
            a = (src[i] >> 24) & 0xff;
            r = (src[i] >> 16) & 0xff;
            g = (src[i] >> 8) & 0xff;
            b = (src[i]) & 0xff;

            gray = (int) (0.3 * r + 0.59 * g + 0.11 * b);

            if ((g * 2) * g > (b * b + r * r)) {
                g = (int) (gray + (g - gray) * 1.5);
                if (g > 255) g = 255;
                if (g < 0) g = 0;

                gray = (int) (0.3 * r + 0.59 * g + 0.11 * b);

                dst[i] = 255 << 24 ^ gray << 16 ^ g << 8 ^ gray;
            } else {
                dst[i] = 255 << 24 ^ gray << 16 ^ gray << 8 ^ gray;
            }

        }

    }

    /**
     * Same as applyGrayscaleKeepingRed with blue as the kept channel.
     */
    public static void applyGrayscaleKeepingBlue(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {

        int a, r, g, b;
        int gray;

        for (int i = 0; i < src.length; i++) {
            a = (src[i] >> 24) & 0xff;
            r = (src[i] >> 16) & 0xff;
            g = (src[i] >> 8) & 0xff;
            b = (src[i]) & 0xff;

            gray = (int) (0.3 * r + 0.59 * g + 0.11 * b);

            if ((b * 2) * b > (g * g + r * r)) {
                b = (int) (gray + (b - gray) * 1.5);
                if (b > 255) b = 255;
                if (b < 0) b = 0;

                gray = (int) (0.3 * r + 0.59 * g + 0.11 * b);

                dst[i] = 255 << 24 ^ gray << 16 ^ gray << 8 ^ b;
            } else {
                dst[i] = 255 << 24 ^ gray << 16 ^ gray << 8 ^ gray;
            }

        }

    }

    /**
     * Pixels other than exact opaque black (0xFF000000) become color premultiplied by its alpha;
     * opaque black pixels become transparent.
     */
    private static void replaceBlackByColorAndRestByClear(int[] src, int[] dst, int w, int h, int color) {

        int a = (color >> 24) & 0xff;
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = (color) & 0xff;

        for (int i = 0; i < src.length; i++) {
            if (src[i] != Color.BLACK) {
                dst[i] = a << 24 ^ r * a / 255 << 16 ^ g * a / 255 << 8 ^ b * a / 255;
            } else {
                dst[i] = Color.TRANSPARENT;
            }
        }
    }

    /**
     * Each int array holds {value, red, green, blue} adjustments from −100 to 100, normalised to
     * multipliers 0 to 2. A pixel's brightness val (max channel / 255) sets weights shad = (1 −
     * val)², mid = 0.5 − 2(val − 0.5)² and high = val², which always sum to 1, and each channel is
     * multiplied by the weighted mix of the three arrays' entries, then clamped. Example: val 0.5
     * gives weights 0.25, 0.5, 0.25.
     */
    public static void changeLevels(int[] src, int[] dst, int[] arrShadows, int[] arrMids, int[] arrHighlights) {

        float[] shadows = normalizeValues(arrShadows);
        float[] mids = normalizeValues(arrMids);
        float[] highlights = normalizeValues(arrHighlights);

        for (int i = 0; i < src.length; i++) {

            int a = (src[i] >> 24) & 0xff;

            int r = (src[i] >> 16) & 0xff;
            int g = (src[i] >> 8) & 0xff;
            int b = (src[i]) & 0xff;

            float val = (r > g ? r : g);
            val = (val > b ? val : b) / 255;

            float shad = (1 - val) * (1 - val);
            float mid = (float) -Math.abs((val - 0.5) * (val - 0.5)) * 2 + 0.5f;
            float high = (val * val);

            r *= (shadows[1] * shad + mids[1] * mid + highlights[1] * high);
            if (r > 255) r = 255;
            if (r < 0) r = 0;

            g *= (shadows[2] * shad + mids[2] * mid + highlights[2] * high);
            if (g > 255) g = 255;
            if (g < 0) g = 0;

            b *= (shadows[3] * shad + mids[3] * mid + highlights[3] * high);
            if (b > 255) b = 255;
            if (b < 0) b = 0;

            // Hue and saturation come from the adjusted colour; the HSV value becomes val itself
            // when all three value entries are 0, otherwise val times the weighted value
            // multipliers, clamped to 0–1. With every colour entry at −100 the colour is black,
            // hue and saturation 0, so the output is a grey at the original max channel.
            float[] hsv = new float[3];
            Color.RGBToHSV(r, g, b, hsv);

            if (arrShadows[0] == 0 && arrMids[0] == 0 && arrHighlights[0] == 0)
                hsv[2] = val;
            else
                hsv[2] = Math.max(0, Math.min((shadows[0] * shad + mids[0] * mid + highlights[0] * high) * val, 1));

            dst[i] = Color.HSVToColor(a, hsv);

        }
    }

    /**
     * Maps −100 to 0, 0 to 1 and 100 to 2.
     */
    public static float[] normalizeValues(int[] val) {
        float[] res = new float[val.length];

        for (int i = 0; i < val.length; i++) {
            res[i] = (val[i] + 100.0f) / 100.0f;
        }

        return res;
    }

    /**
     * Rotates by 90 degrees and returns {pixels, h, w}, so chooseFilter swaps the output width and
     * height; the rotated bitmap is read with stride h, its new width.
     */
    public static Object[] rotateRight(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        Bitmap b = Bitmap.createBitmap(src, w, h, Bitmap.Config.ARGB_8888);

        Matrix m = new Matrix();
        m.postRotate(90);
        Bitmap rotated = Bitmap.createBitmap(b, 0, 0, w, h, m, true);

        b.recycle();

        int[] rotatedPixels = new int[w * h];
        rotated.getPixels(rotatedPixels, 0, h, 0, 0, h, w);
        rotated.recycle();

        return new Object[]{rotatedPixels, h, w};
    }

    /**
     * Darkens toward the edges with an elliptical mask (factors 1.8 and 2), then blurs, adds
     * noise, shifts the colour balance, sharpens, raises contrast and draws the toy frame over the
     * result at the input size.
     */
    private static Object[] applyToyFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        int[] tmp = new int[src.length];
        int[] tmp2 = new int[src.length];
        int[] mask = new int[src.length];

        generateEllipsoidalAlphaMask(mask, w, h, 1.8, 2);
        alphaMask(src, mask, tmp, w, h);
        // brightness −1 subtracts 255 from every colour, leaving black pixels that keep only the
        // mask-scaled alpha.
        brightness(tmp, tmp2, w, h, -1);
        alphaBlending(src, tmp2, tmp, w, h);

        mixAlpha(tmp, tmp2, w, h);

        applyGaussianBlurFilter(tmp2, tmp, w, h, null, ct);

        // Magnitude 0.5 gives factors 1.8 to 1.9, so this step brightens strongly before clamping.
        addRandomNoise(tmp, tmp2, w, h, 0.5);

        lomographyColorSaturation(tmp2, tmp, w, h, 0.9, 1, 0.7);
        applySharpenFilter(tmp, tmp2, w, h, null, ct);
        contrast(tmp2, dst, w, h, 0.4);

        return applyFrameNoResize(dst, w, h, R.drawable.frame_filter_toy, ct);
    }

    /**
     * Levels with every colour entry at −100 reduce the image to grey at each pixel's max channel;
     * contrast, sharpen, noise and the frame follow. param goes to the sharpen step, where a
     * non-null value is read as the pass count.
     */
    private static Object[] applyBackToFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        int[] tmp = new int[src.length];
        int[] tmp2 = new int[src.length];

        int[] shadows = new int[]{0, -100, -100, -100};
        int[] mids = new int[]{0, -100, -100, -100};
        int[] highlights = new int[]{0, -100, -100, -100};

        changeLevels(src, tmp, shadows, mids, highlights);
        contrast(tmp, tmp2, w, h, 0.4);
        applySharpenFilter(tmp2, tmp, w, h, param, ct);

        addRandomNoise(tmp, dst, w, h, 1.0);

        return applyFrameNoResize(dst, w, h, R.drawable.frame_filter_backto, ct);
    }

    /**
     * Same edge darkening as the toy effect with a milder mask (1.3) and brightness −0.2 (−51),
     * followed by brightness −0.1, contrast, noise, blur and a colour balance of red 0.8, green 1,
     * blue 0.7 before the frame.
     */
    private static Object[] applyJohnFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        int[] tmp = new int[src.length];
        int[] tmp2 = new int[src.length];
        int[] mask = new int[src.length];

        generateEllipsoidalAlphaMask(mask, w, h, 1.3, 1.3);
        alphaMask(src, mask, tmp, w, h);
        brightness(tmp, tmp2, w, h, -0.2);
        alphaBlending(src, tmp2, tmp, w, h);
        mixAlpha(tmp, tmp2, w, h);

        brightness(tmp2, tmp, w, h, -0.1);
        contrast(tmp, tmp2, w, h, 0.3);

        addRandomNoise(tmp2, tmp, w, h, 0.5);
        applyGaussianBlurFilter(tmp, tmp2, w, h, null, ct);

        lomographyColorSaturation(tmp2, dst, w, h, 0.8, 1, 0.7);

        return applyFrameNoResize(dst, w, h, R.drawable.frame_filter_johns, ct);
    }

    /**
     * Starts from dst, which chooseFilter fills with a copy of src, and returns it at the input
     * size: contrast 0.1, brightness −0.15 (about −38), then red scaled by 1.5 and blue by 0.8.
     */
    private static Object[] applyKaimalFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        int[] tmp = new int[src.length];
        int[] tmp2 = new int[src.length];
        contrast(dst, tmp, w, h, 0.1);
        brightness(tmp, tmp2, w, h, -0.15);

        lomographyColorSaturation(tmp2, dst, w, h, 1.5, 1.1, 0.8);

        return new Object[]{dst, w, h};
    }

    /**
     * Value entries −20, 0, 0 make the value adjustment active, so the darkest pixels lose up to
     * 20 percent of their brightness; shadow multipliers 0.5, 1.5, 2.5 shift shadows toward blue,
     * while mids and highlights scale red by 1.4 and green by 1.2.
     */
    private static Object[] applyNashvilleFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        int[] tmp = new int[src.length];
        int[] tmp2 = new int[src.length];

        brightness(src, tmp, w, h, 0.1);
        contrast(tmp, tmp2, w, h, -0.1);

        int[] shadows = {-20, -50, 50, 150};
        int[] mids = {0, 40, 20, 0};
        int[] highlights = {0, 40, 20, 0};
        changeLevels(tmp2, tmp, shadows, mids, highlights);

        brightness(tmp, tmp2, w, h, 0.1);
        contrast(tmp2, tmp, w, h, 0.2);
        applySharpenFilter(tmp, dst, w, h, null, ct);

        return new Object[]{dst, w, h};
    }

    /**
     * Contrast 0.1, red scaled by 1.15 and green by 1.05, brightness −0.05 (about −13), then one
     * sharpen pass into dst.
     */
    private static Object[] applyHefeFilter(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        int[] tmp = new int[src.length];
        int[] tmp2 = new int[src.length];

        contrast(src, tmp, w, h, 0.1);
        lomographyColorSaturation(tmp, tmp2, w, h, 1.15, 1.05, 1);
        brightness(tmp2, tmp, w, h, -0.05);

        applySharpenFilter(tmp, dst, w, h, null, ct);

        return new Object[]{dst, w, h};
    }

    /**
     * Frame-only variants with the same aspect-ratio choice as the other frames, using windows of
     * 565/435 (580/445 for the John frame).
     */
    private static Object[] applyToyFrame(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        return applyFrameUniversal(src, w, h, R.drawable.frame_toy_s, R.drawable.frame_toy_l, R.drawable.frame_toy_p, 565, 435, ct);
    }

    private static Object[] applyBackToFrame(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        return applyFrameUniversal(src, w, h, R.drawable.frame_backto_s, R.drawable.frame_backto_l, R.drawable.frame_backto_p, 565, 435, ct);
    }

    private static Object[] applyJohnFrame(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        return applyFrameUniversal(src, w, h, R.drawable.frame_johns_s, R.drawable.frame_johns_l, R.drawable.frame_johns_p, 580, 445, ct);
    }

    private static Object[] applyKaimalFrame(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        return applyFrameUniversal(src, w, h, R.drawable.frame_kaimal_s, R.drawable.frame_kaimal_l, R.drawable.frame_kaimal_p, 565, 435, ct);
    }

    private static Object[] applyNashvilleFrame(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        return applyFrameUniversal(src, w, h, R.drawable.frame_nashvile_s, R.drawable.frame_nashvile_l, R.drawable.frame_nashvile_p, 565, 435, ct);
    }

    private static Object[] applyHefeFrame(int[] src, int[] dst, int w, int h, Object[] param, Context ct) {
        return applyFrameUniversal(src, w, h, R.drawable.frame_hefe_s, R.drawable.frame_hefe_l, R.drawable.frame_hefe_p, 565, 435, ct);
    }

}
