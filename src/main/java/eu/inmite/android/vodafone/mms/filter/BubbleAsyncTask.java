/*
 * Draws speech-bubble text onto a copy of an image in the background, then hands the result to the
 * preview activity. onPreExecute shows a progress dialog, and doInBackground draws an oval bubble
 * with a pointer, or a rounded rectangle, or no background depending on the filter. It then draws
 * each text line centred in the text rectangle. onPostExecute swaps the activity's images,
 * dismisses the dialog and logs a Flurry event naming the filter.
 */
package eu.inmite.android.vodafone.mms.filter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.flurry.android.FlurryAgent;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.activity.MMSPreviewActivity;

import java.util.HashMap;

/**
 * Does canvas initialization and filter app in background thread.
 */
public class BubbleAsyncTask extends AsyncTask<Void, Void, Bitmap> {

    private MMSPreviewActivity activity;
    private Context context;
    private ProgressDialog progressDialog;

    private Filter filter;
    private String text;
    private Paint textPaint;
    private Rect textPosition;

    private Paint bubblePaint;
    private PointF pointerPosition;

    private Bitmap bitmap;

    /**
     * Constructor of AsyncTask
     * @param act used for displaying progress
     * @param f used for gathering display name
     * @param txt text to be added to image
     * @param txtPaint text paint
     * @param txtPosition text rectangle
     * @param bblPaint bubble paint
     * @param ptrPosition bubble's pointer position
     * @param bmp  source image [without Text]
     */
    public BubbleAsyncTask(MMSPreviewActivity act, Filter f, String txt, Paint txtPaint, Rect txtPosition, Paint bblPaint, PointF ptrPosition, Bitmap bmp) {
        // The application context serves string lookups, and the activity itself is kept because
        // the progress dialog needs an activity window.
        this.context = act.getApplicationContext();
        this.activity = act;
        this.filter = f;
        this.text =  txt;
        this.textPaint =  txtPaint;
        this.textPosition =  txtPosition;
        this.bubblePaint =  bblPaint;
        this.pointerPosition =  ptrPosition;
        this.bitmap = bmp;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // The copy is mutable and ARGB_8888, so the canvas can draw on it while the caller's
        // bitmap stays untouched.
        Bitmap finalBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(finalBitmap);

        float textAreaW = textPosition.width();
        float textAreaH = textPosition.height();

        Paint.FontMetrics textPaintMetrics = textPaint.getFontMetrics();
        // lineHeight is the ascent alone. lineAscent is the part of ascent plus descent beyond the
        // text size, used as extra spacing.
        float lineHeight = -textPaintMetrics.ascent;
        // extra space above (ascent) and below (descent)
        float lineAscent = textPaintMetrics.descent-textPaintMetrics.ascent-textPaint.getTextSize();
        float lineDescent = textPaintMetrics.descent;

        // split to number of lines
        String[] textLines = text.split("\n");
        // count number of lines to display
        int cnt = (int) Math.floor(textAreaH / lineHeight);
        if ( textLines.length<cnt ) { cnt = textLines.length; }
        if ( cnt<=0 ) { cnt = 1; }
        canvas.save();

        // text area background: 1 = balloon, 2 = rounded rectangle
        if ( filter.filterFontBackground == Filter.BCG_OVAL )
        {
            float poW; // half-width of the pointer base
            // The pointer's half-base is half of the smaller side of the text rectangle.
            if ( textAreaW < textAreaH) { poW = textAreaW / 2.0f; }
            else { poW = textAreaH / 2.0f; }

            // text area middle point
            PointF taM = new PointF(textPosition.centerX(),textPosition.centerY());
            // poA is the angle in degrees from the rectangle's centre to the pointer. The two base
            // points sit poW away at poA ± 90°, so the base is perpendicular to the pointer. For
            // example, with the centre at (50,50) and the pointer at (50,150), poA is 90°, giving
            // base points (50−poW,50) and (50+poW,50).
            float poA = (float) (Math.atan2(pointerPosition.y - taM.y, pointerPosition.x - taM.x)*180/Math.PI);

            float poPXL, poPYL, poPXR, poPYR;

            double poR = Math.toRadians(90 + poA);
            poPXL = (float) (taM.x + poW * Math.cos(poR));
            poPYL = (float) (taM.y + poW * Math.sin(poR));
            PointF poPL = new PointF(poPXL,poPYL);
            poR = Math.toRadians(poA - 90);
            poPXR = (float) (taM.x + poW * Math.cos(poR));
            poPYR = (float) (taM.y + poW * Math.sin(poR));
            PointF poPR = new PointF(poPXR,poPYR);

            // outline
            bubblePaint.setColor(Color.BLACK);
            RectF ovalR = new RectF(textPosition);
            // A negative inset grows the oval by a fifth of the width and height on each side, so
            // the oval encloses the text rectangle.
            ovalR.inset(-2*(textAreaW/10),-2*(textAreaH/10));
            canvas.drawOval(ovalR, bubblePaint);
            Path pointerPath = new Path();
            pointerPath.moveTo(poPL.x, poPL.y);
            pointerPath.lineTo(poPR.x, poPR.y);
            pointerPath.lineTo(pointerPosition.x, pointerPosition.y);
            pointerPath.lineTo(poPL.x, poPL.y);
            pointerPath.close();

            // The black pointer is drawn at stroke width 4, and the width is reset before the
            // white fills. Note that the caller's bubblePaint is changed here and ends up white.
            bubblePaint.setStrokeWidth(4);
            canvas.drawPath(pointerPath, bubblePaint);
            bubblePaint.setStrokeWidth(0);

            bubblePaint.setColor(Color.WHITE);
            Path pointerPath1 = new Path();
            pointerPath1.moveTo(poPL.x, poPL.y);
            pointerPath1.lineTo(poPR.x, poPR.y);
            pointerPath1.lineTo(pointerPosition.x, pointerPosition.y);
            pointerPath1.lineTo(poPL.x, poPL.y);
            pointerPath1.close();
            canvas.drawPath(pointerPath1, bubblePaint);

            // The white oval, shrunk by 4, is drawn last. It covers the inner ends of the pointer,
            // merging tail and bubble, and leaves a black rim around both.
            ovalR.inset(4,4);
            canvas.drawOval(ovalR, bubblePaint);
        }
        else if ( filter.filterFontBackground == Filter.BCG_RECT )
        {
            // rounded rectangle
            bubblePaint.setColor(filter.filterFontBcgColor);
            canvas.drawRoundRect(new RectF(textPosition), 5, 5, bubblePaint);
        }

        // vertical center
        float topCompensation = (textAreaH-lineHeight-(cnt*lineHeight+lineDescent+lineAscent))/2+lineHeight/2;

        for(int i=0; i<cnt; i++) {
            // horizontal center
            float[] widths = new float[1];
            int chars = textPaint.breakText(textLines[i], true, textAreaW, widths);
            float baseline = textPosition.top+topCompensation+(i+1)*lineHeight+lineAscent-lineDescent;
            float left = textPosition.left+(textAreaW-widths[0])/2;

            // warning: line by line!
            canvas.drawText(textLines[i], 0, chars, left, baseline, textPaint);
        }

        canvas.restore();
        return finalBitmap;
    }

    @Override
    protected void onPreExecute() {
        String msg = context.getString(R.string.msg_applying_scene);
        // The dialog is indeterminate and shown on the UI thread before the background drawing
        // starts.
        progressDialog = ProgressDialog.show(activity, "", msg , true);
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // The result becomes both the source and the current image, so later edits start from the
        // bubbled picture.
        activity.hideText();
        activity.setSourceImage(result);
        activity.setCurrentImage(result, filter);

        // dismiss progress dialog
        progressDialog.dismiss();

        // follow and analytics
        HashMap<String, String> flurryEventParams = new HashMap<String, String>();
        // A filter's literal display name wins; otherwise its string resource is resolved.
        String filterName;
        if(filter.filterDisplayNameString != null) {
            filterName = filter.filterDisplayNameString;
        } else {
            filterName = context.getString(filter.filterDisplayNameId);
        }
        flurryEventParams.put("name", filterName);
        FlurryAgent.onEvent("bubble-used", flurryEventParams);

        super.onPostExecute(result);
    }
}
