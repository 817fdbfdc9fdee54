/*
 * Lets the user edit a photo in two modes and reports the result in photo or mask pixels. In scene
 * mode (setMask) the photo is drawn through a gesture-built matrix, and a semi-transparent mask
 * fitted to the view is drawn over it. setShift, setZoom and setAngle change that matrix. In text
 * mode (setText with a Filter) the photo is fitted to the view, and a text box is drawn over it on
 * an oval speech bubble with a pointer, on a rounded rectangle, or on nothing; isTextCornerTouched
 * and isTextTouched pick the target that setTextShift or setTextCornerShift then moves. onDraw
 * recomputes maskRatio and photoRatio on every frame, and the getters divide by them, so their
 * results match the screen only after a draw in the matching mode.
 */
package eu.inmite.android.vodafone.mms.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import eu.inmite.android.vodafone.mms.R;
import eu.inmite.android.vodafone.mms.filter.Filter;

public class PhotoImageView extends ImageView{
	
	/**
	 * onDraw and onMeasure do custom work only for SCENE and TEXT; with NONE the view behaves as a
	 * plain ImageView.
	 */
	public static final int TYPE_NONE      = 0;
	public static final int TYPE_SCENE     = 1;
	public static final int TYPE_TEXT      = 2;
	
	
	/**
	 * Grab radius in view pixels for a corner handle or the pointer tip.
	 */
	public static final int CORNER_DISTANCE_MAX = 30;
	public static final int FONT_MIN_SIZE = 12;
	/**
	 * Radius in view pixels of the handle circles before photoRatio scaling; the red inner dot
	 * uses FONT_MARGIN/2, which is integer 5.
	 */
	public static final int FONT_MARGIN = 10;
	
	protected float doneX, doneY;
	protected float shiftX, shiftY;
	protected float doneZ, shiftZ;
	protected float doneA, shiftA;
	/**
	 * View pixels per source pixel, set in onDraw; both start at 1, so the getters return unscaled
	 * values before the first draw.
	 */
	protected float photoRatio, maskRatio;
	protected int photoW, photoH, maskW, maskH;
	protected int type = TYPE_NONE;
	/**
	 * Scene-mode photo transform in view space, built up by setShift, setZoom and setAngle.
	 */
	protected Matrix matrix = new Matrix();
	protected Matrix matrixMask = new Matrix();
	protected Matrix matrixPhoto = new Matrix();
	protected Bitmap photo;
	protected Bitmap mask;
	/**
	 * Text box in view pixels; setText creates it only once and later calls keep it, so its
	 * position survives filter changes.
	 */
	protected Rect textArea;
	
	protected String textS;
	protected String textDef;
	protected int photoWt, photoHt;
	protected Paint paintText;
	protected Paint paintMask;
	protected Paint paintPoint;
	protected Paint paintOval;
	protected Path pointerPath;
	protected Paint.FontMetrics paintTextMetrics;
	protected Filter filter;
	/**
	 * lineHeight is -ascent at the current size, lineAscent is the leading beyond the text size
	 * (descent - ascent - size), and lineDescent is the descent; they persist between frames, and
	 * auto sizing in onDraw reads the previous frame's lineHeight.
	 */
	protected float lineHeight;
	protected float lineAscent;
	protected float lineDescent;
	/**
	 * Set once the user drags a corner; after that onDraw stops snapping the box height to the
	 * line count.
	 */
	protected boolean textResized;
	protected Context context;
	/**
	 * Bubble pointer tip in view pixels; once pointerMoved is true the tip is no longer re-placed
	 * automatically.
	 */
	protected PointF pointerP;
	protected boolean pointerMoved;

	public PhotoImageView (Context ctx) {
		super(ctx);
		// context is set before init() because init reads the placeholder string from resources.
		context = ctx;
		doneZ = 1;
		shiftZ = 1;
		maskRatio = 1;
		photoRatio = 1;
		pointerP = new PointF(0, 0);
		pointerMoved = false;
		textResized = false;
		init();
	}
	
	public PhotoImageView (Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		context = ctx;
		doneZ = 1;
		shiftZ = 1;
		maskRatio = 1;
		photoRatio = 1;
		pointerP = new PointF(0, 0);
		pointerMoved = false;
		textResized = false;
		init();
	}
	
	public PhotoImageView (Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		context = ctx;
		doneZ = 1;
		shiftZ = 1;
		maskRatio = 1;
		photoRatio = 1;
		pointerP = new PointF(0, 0);
		pointerMoved = false;
		textResized = false;
		init();
	}
	
	private void init() {
		paintMask = new Paint();
		paintMask.setFilterBitmap(true);
		// Alpha 178 of 255 draws the mask at roughly 70% opacity so the photo shows through.
		paintMask.setAlpha(178);
		paintText = new Paint();
		paintText.setAntiAlias(true);
		paintPoint = new Paint();
		paintPoint.setAntiAlias(true);
		paintOval = new Paint();
		paintOval.setAntiAlias(true);
		paintOval.setStyle(Paint.Style.FILL_AND_STROKE);
		paintOval.setStrokeWidth(0);
		paintOval.setColor(Color.WHITE);
		// Placeholder shown at half opacity while no text is set.
		textDef = context.getResources().getString(R.string.l_text_none);
	}
	
	public void setMatrix(Matrix mx) {
		matrix.set(mx);
	}
	
	/**
	 * The mask is drawn scaled by maskRatio, so post-scaling by 1/maskRatio maps the view-space
	 * matrix into mask pixels; at maskRatio 0.5 a 100 px translation becomes 200.
	 */
	public Matrix getCurrentMatrix() {
		Matrix resultMatrix = new Matrix(matrix);
		resultMatrix.postScale(1/maskRatio, 1/maskRatio);
		return resultMatrix;
	}
	
	public void clearMatrix() {
		matrix.reset();
	}
	
	public Filter getFilter() {
		return filter;
	}
	
	public Paint getTextPaint() {
		Paint finalPaint = new Paint(paintText);
		// Converts the size from view to photo pixels, e.g. 16 at photoRatio 0.4 becomes 40.
		finalPaint.setTextSize(paintText.getTextSize() * (1/photoRatio));
		return finalPaint;
	}
	
	public Paint getBubblePaint() {
		return paintOval;
	}
	
	public Rect getTextPosition() {
		// Each edge is divided by photoRatio and truncated, e.g. left 100 at ratio 0.4 gives 250.
		Rect finalRect = new Rect(textArea);
		finalRect.top = (int)(finalRect.top*(1/photoRatio));
		finalRect.bottom = (int)(finalRect.bottom*(1/photoRatio));
		finalRect.left = (int)(finalRect.left*(1/photoRatio));
		finalRect.right = (int)(finalRect.right*(1/photoRatio));
		return finalRect;
	}
	
	public PointF getPointerPosition() {
		PointF finalPoint = new PointF();
		finalPoint.set(pointerP);
		finalPoint.x *= 1/photoRatio;
		finalPoint.y *= 1/photoRatio;
		return finalPoint;
	}
	
	public String getText() {
		return textS;
	}
	
	/**
	 * Returns 0 for top-left, 1 top-right, 2 bottom-left, 3 bottom-right, 4 the pointer tip, or
	 * -1. Candidates are tested in that order and the first within CORNER_DISTANCE_MAX wins, so
	 * overlapping handles on a tiny box resolve to the lower index.
	 */
	public int isTextCornerTouched(float x, float y) {
		float px = 0, py = 0;
		for (int i=0; i<5; i++) {
			switch (i) {
				case 0:
					px = textArea.left;
					py = textArea.top;
					break;
				case 1:
					px = textArea.right;
					py = textArea.top;
					break;
				case 2:
					px = textArea.left;
					py = textArea.bottom;
					break;
				case 3:
					px = textArea.right;
					py = textArea.bottom;
					break;
				case 4:
					px = pointerP.x;
					py = pointerP.y;
					break;
				default:
					break;
			}
			float dx = Math.abs(px-x);
			float dy = Math.abs(py-y);
			double l = Math.sqrt(dx*dx + dy*dy);
			if (l <= CORNER_DISTANCE_MAX) return i;
		}
		return -1;
	}
	
	public boolean isTextTouched(float x, float y) {
		return textArea.contains((int)x, (int)y);
	}

	public void setMask(Bitmap bmp, Filter f) {
		setMask(bmp, null, f);
	}
	
	public void setMask(Bitmap bmp, Bitmap maskBmp, Filter f) {
		// clear(true) recycles the old mask and, when a photo exists, re-installs it as the
		// drawable that the null-bmp branch reads back; that branch casts to BitmapDrawable.
		clear(true);
		filter = f;
		type = TYPE_SCENE;

		if (bmp != null) {
			photo = bmp;
		}
		else {
			BitmapDrawable photoD = (BitmapDrawable)getDrawable();
			photo = photoD.getBitmap();
		}
		photoW = photo.getWidth();
		photoWt = photoW;
		photoH = photo.getHeight();
		photoHt = photoH;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// inScaled false decodes the mask at its stored pixel size, without density scaling, so
		// maskW and maskH match the image file.
		options.inScaled = false;
		if (maskBmp != null) {
			mask = maskBmp;
		}
		else {
			mask = BitmapFactory.decodeResource(context.getResources(), filter.filterMaskId, options);
		}
		maskW = mask.getWidth();
		maskH = mask.getHeight();
		
		// With no drawable, super.onDraw adds nothing over the custom rendering.
		setImageDrawable(null);
		refresh();
	}
	
	public void setText(Bitmap bmp, Filter f) {
		clear(true);
		filter = f;
		type = TYPE_TEXT;
		// Both flags are reset so the box height snaps again and the pointer is re-placed for the
		// new filter.
		textResized = false;
		pointerMoved = false;
		
		if (bmp != null) {
			photo = bmp;
		}
		else {
			BitmapDrawable photoD = (BitmapDrawable)getDrawable();
			photo = photoD.getBitmap();
		}
		photoW = photo.getWidth();
		photoWt = photoW;
		photoH = photo.getHeight();
		photoHt = photoH;

		// filterFont is an asset path; the typeface is loaded again on every call.
		if (f.filterFont != null) paintText.setTypeface(Typeface.createFromAsset(context.getAssets(), f.filterFont));
		else paintText.setTypeface(Typeface.DEFAULT);
		
		// A shadow colour of 0 means no shadow; otherwise a 3 px blur offset 1 px down is used.
		if (f.filterFontShadow != 0) {
			paintText.setShadowLayer(3, 0, 1, f.filterFontShadow);
		}
		else {
			paintText.clearShadowLayer();
		}
		paintText.setColor(f.filterFontColor);
		
		// Default box: a quarter in from the left and top, half the view wide, and a fifth of a
		// quarter tall; a 400x800 view gives left 100, right 300, top 200, bottom 240.
		if (textArea == null) {
			float photoQH = getMeasuredWidth()/4;
			float photoQV = getMeasuredHeight()/4;
			textArea = new Rect();
			textArea.top = (int)photoQV;
			textArea.bottom = (int)photoQV + (int)(photoQV/5);
			textArea.left = (int)photoQH;
			textArea.right = (int)(photoQH*3);
		}
		
		setImageDrawable(null);
		refresh();
	}

	public void setText(String txt) {
		textS = txt;
		refresh();
	}
	
	/**
	 * Recycles the current mask, including a bitmap passed in as maskBmp, so that bitmap must not
	 * be used afterwards.
	 */
	public void clear(boolean revert) {
		if (revert && photo != null) {
			setImageDrawable(new BitmapDrawable(photo));
		}
		if (mask != null) {
			mask.recycle();
			mask = null;
		}
		type = TYPE_NONE;
		invalidate();
	}
	
	public void setShift(float x, float y) {
		matrix.postTranslate(x, y);
	}
	
	/**
	 * Moves the box without resizing it and clamps it inside the view. The pointer then moves by
	 * the delta actually applied, e.g. left 100, width 200, in a 400-wide view shifted by +150 is
	 * clamped to 200, so the pointer moves 100.
	 */
	public void setTextShift(float x, float y) {
		Rect current = new Rect(textArea);
		textArea.top += y;
		textArea.left += x;
		
		if (textArea.top < 0) textArea.top = 0;
		if (textArea.top + current.height() > getMeasuredHeight()) textArea.top = getMeasuredHeight() - current.height();
		
		if (textArea.left < 0) textArea.left = 0;
		if (textArea.left + current.width() > getMeasuredWidth()) textArea.left = getMeasuredWidth() - current.width();
		
		textArea.bottom = textArea.top + current.height();
		textArea.right = textArea.left + current.width();
		
		movePointer(textArea.left - current.left, textArea.top - current.top, false);
	}
	
	/**
	 * Each corner moves its two edges. An edge is reverted on its own if it leaves the view,
	 * crosses the opposite edge, or, with a fixed font size, leaves less than one text size; a
	 * left edge must also stay 20 px from the right. Corner 4 drags the pointer tip instead.
	 */
	public void setTextCornerShift(float x, float y, int corner) {
		Rect current = new Rect(textArea);
		if (corner == 0) {
			textArea.top += y;
			textArea.left += x;
			if (textArea.top < 0 || textArea.bottom < textArea.top || (filter.filterFontSize > 0 && textArea.top > textArea.bottom - paintText.getTextSize())) textArea.top = current.top;
			if (textArea.left < 0 || textArea.left > textArea.right - 20) textArea.left = current.left;
			textResized = true;
			movePointer(textArea.left - current.left, textArea.top - current.top, corner, false);
		}
		else if (corner == 1) {
			textArea.top += y;
			textArea.right += x;
			if (textArea.top < 0 || textArea.bottom < textArea.top || (filter.filterFontSize > 0 && textArea.top > textArea.bottom - paintText.getTextSize())) textArea.top = current.top;
			if (textArea.right > getMeasuredWidth() || textArea.right < textArea.left || (filter.filterFontSize > 0 && textArea.right < textArea.left + paintText.getTextSize())) textArea.right = current.right;
			textResized = true;
			movePointer(textArea.right - current.right, textArea.top - current.top, corner, false);
		}
		else if (corner == 2) {
			textArea.bottom += y;
			textArea.left += x;
			if (textArea.bottom > getMeasuredHeight() || textArea.bottom < textArea.top || (filter.filterFontSize > 0 && textArea.bottom < textArea.top + paintText.getTextSize())) textArea.bottom = current.bottom;
			if (textArea.left < 0 || textArea.left > textArea.right - 20) textArea.left = current.left;
			textResized = true;
			movePointer(textArea.left - current.left, textArea.bottom - current.bottom, corner, false);
		}
		else if (corner == 3) {
			textArea.bottom += y;
			textArea.right += x;
			if (textArea.bottom > getMeasuredHeight() || textArea.bottom < textArea.top || (filter.filterFontSize > 0 && textArea.bottom < textArea.top + paintText.getTextSize())) textArea.bottom = current.bottom;
			if (textArea.right > getMeasuredWidth() || textArea.right < textArea.left || (filter.filterFontSize > 0 && textArea.right < textArea.left + paintText.getTextSize())) textArea.right = current.right;
			textResized = true;
			movePointer(textArea.right - current.right, textArea.bottom - current.bottom, corner, false);
		}
		else if (corner == 4) {
			movePointer(x, y, true);
		}
	}
	
	private void movePointer() {
		movePointer(0, 0, -1, false);
	}
	
	private void movePointer(float x, float y, boolean user) {
		movePointer(x, y, -1, user);
	}
	
	private void movePointer(float x, float y, int corner, boolean user) {
		// Only the oval bubble has a pointer; other backgrounds leave pointerP untouched.
		if (filter.filterFontBackground == Filter.BCG_OVAL) {
			PointF currentP = new PointF();
			currentP.set(pointerP);
			if (!user) {
				if (!pointerMoved) {
					// Default spot below the box, a fifth in from the left: box 100..300 x
					// 200..240 gives (140, 253), since 40/3 is integer 13.
					pointerP.x = textArea.left + textArea.width()/5;
					pointerP.y = textArea.bottom + textArea.height()/3;
				}
				else {
					// During a corner resize the tip follows a dragged edge only while it lies
					// beyond that edge; a tip inside the box stays put.
					if ((corner == 0 || corner == 2) && pointerP.x < textArea.left) {
						pointerP.x += x;
					}
					else if ((corner == 1 || corner == 3) && pointerP.x > textArea.right) {
						pointerP.x += x;
					}
					
					if ((corner == 0 || corner == 1) && pointerP.y < textArea.top) {
						pointerP.y += y;
					}
					else if ((corner == 2 || corner == 3) && pointerP.y > textArea.bottom) {
						pointerP.y += y;
					}
					
					// Corner -1 comes from a whole-box move, so both axes shift.
					if (corner == -1) {
						pointerP.x += x;
						pointerP.y += y;
					}
				}
			}
			else {
				pointerP.x += x;
				pointerP.y += y;
				pointerMoved = true;
			}
			// Each axis falls back to its start value on its own if it would leave the view.
			if (pointerP.x < 0 || pointerP.x > getMeasuredWidth()) pointerP.x = currentP.x;
			if (pointerP.y < 0 || pointerP.y > getMeasuredHeight()) pointerP.y = currentP.y;
		}
	}

	public void setZoom(PointF middle, float startD, float newD) {
		// Each call multiplies onto the existing matrix about middle, so calls repeated with the
		// same startD compound the factor.
		matrix.postScale(newD/startD, newD/startD, middle.x, middle.y);
	}
	
	public void setAngle(PointF middle, float startA, float newA) {
		// Rotates by the angle difference in degrees about middle; like setZoom, repeated calls
		// accumulate.
		matrix.postRotate(newA - startA, middle.x, middle.y);
	}
	
	public void refresh() {
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if (type == TYPE_SCENE) {
			photoWt = (int)(photoW * shiftZ);
			photoHt = (int)(photoH * shiftZ);
			
			canvas.save();
			
			//Image
			canvas.drawBitmap(photo, matrix, null);
			
			//Filter
			float ratioW = (float)getMeasuredWidth()/(float)maskW;
			float ratioH = (float)getMeasuredHeight()/(float)maskH;
			if (ratioW <= ratioH) {
				maskRatio = ratioW;
				matrixMask.setScale(ratioW, ratioW);
			}
			else {
				maskRatio = ratioH;
				matrixMask.setScale(ratioH, ratioH);
			}	
			canvas.drawBitmap(mask, matrixMask, paintMask);
			
			canvas.restore();
		}
		else if (type == TYPE_TEXT) {
			float textAreaW = textArea.width();
			float textAreaH = textArea.height();
            float d, dstTSh, dstTSw = -1;
            
            // Photo fitted the same way; photoRatio feeds the getters, font scaling and handle
            // sizes.
            float ratioW = (float)getMeasuredWidth()/(float)photoW;
            float ratioH = (float)getMeasuredHeight()/(float)photoH;
			if (ratioW <= ratioH) {
				photoRatio = ratioW;
				matrixPhoto.setScale(ratioW, ratioW);
			}
			else {
				photoRatio = ratioH;
				matrixPhoto.setScale(ratioH, ratioH);
			}

            String[] text;
            String textT;
            int cnt, maxL;
            float maxW;
            float[] measured = new float[1];
            boolean defText = false;
            // Null or empty text shows the placeholder, and defText later draws it at half alpha.
            if (textS == null || textS.length() <= 0) {
            	textT = textDef;
            	defText = true;
            }
            else {
            	textT = textS;
            }
			text = textT.split("\n");
			cnt = text.length;

        	// Auto size starts from box height minus the previous lineHeight, split over the
        	// lines: height 40, lineHeight 0, one line gives 40. If the widest line at that size
        	// is wider than the width minus lineHeight, integer sizes step down until it fits;
        	// dstTSw stays -1 if none does.
        	if (filter.filterFontSize <= 0) {
				//Font size estimation
	            dstTSh = (textAreaH - lineHeight)/text.length;
				paintText.setTextSize(dstTSh);
	            
	        	maxW = 0;
	            maxL = 0;
	        	for (int j=0; j<text.length; j++) {
	        		d = paintText.measureText(text[j]);
	        		if (d > maxW) {
	        			maxW = d;
	        			maxL = j;
	        		}
	        	}
	            if (maxW > textAreaW - lineHeight && dstTSh > 0) {
		        	for (int i=(int)dstTSh; i>=0; i--) {
		        		paintText.setTextSize(i);
	        			d = paintText.measureText(text[maxL]);
		        		if (d <= textAreaW - lineHeight) {
		        			dstTSw = i;
		        			break;
		        		}
		        	}
	            }
	            
	            if (dstTSw < dstTSh && dstTSw != -1) {
	            	paintText.setTextSize(dstTSw);
	            }
	            else {
		            paintText.setTextSize(dstTSh);
	            }
	            paintTextMetrics = paintText.getFontMetrics();
	            lineHeight = - paintTextMetrics.ascent;
	            lineAscent = paintTextMetrics.descent - paintTextMetrics.ascent - paintText.getTextSize();
	            lineDescent = paintTextMetrics.descent;
        	}
            else {
            	// The fixed size is in photo pixels, so it is scaled by photoRatio; metrics are
            	// recomputed only when the size changes.
            	if (filter.filterFontSize*photoRatio != paintText.getTextSize()) {
            		paintText.setTextSize(filter.filterFontSize*photoRatio);
            		paintTextMetrics = paintText.getFontMetrics();
            		lineHeight = - paintTextMetrics.ascent;
            		lineAscent = paintTextMetrics.descent - paintTextMetrics.ascent - paintText.getTextSize();
            		lineDescent = paintTextMetrics.descent;
            	}
            	// Box height snaps to the most lines, counting down from all of them, that fit in
            	// the view: (i+0.5)*lineHeight + lineDescent + lineAscent. Two lines with 20, 5, 3
            	// give 58. If none fits, cnt and bottom stay unchanged.
            	if (!textResized) {
            		for (int i=text.length; i>0; i--) {
            			if (textArea.top + ((i+0.5)*lineHeight + lineDescent + lineAscent) <= getMeasuredHeight()) {
            				cnt = i;
                    		textArea.bottom = textArea.top + (int)((i+0.5)*lineHeight + lineDescent + lineAscent);
                    		textAreaH = textArea.bottom - textArea.top;
            				break;
            			}
            		}
            	}
            	else {
            		// Lines that fit a user-sized box, clamped to 1..text.length: height 100 with
            		// 20, 5, 3 gives floor(80/28) = 2.
            		cnt = (int) Math.floor((textAreaH - lineHeight)/(lineHeight + lineDescent + lineAscent));
            		if (text.length < cnt) {
            			cnt = text.length;
            		}
            		if (cnt <= 0) {
            			cnt = 1;
            		}
            	}
            }
        	
			// Until dragged, the tip is re-placed on every frame so it follows the box.
			if (!pointerMoved) movePointer();
            
            canvas.save();

            //Photo
			canvas.drawBitmap(photo, matrixPhoto, null);

            //Background
            if (filter.filterFontBackground == Filter.BCG_OVAL) {
            	// Pointer triangle: its base runs through the box centre, perpendicular to the
            	// direction of the tip, at half the smaller box side each way; poA is that
            	// direction in degrees, and ±90 gives the base ends.
            	float mH, mV, poW;
            	if (textAreaW < textAreaH) poW = textAreaW/2;
            	else poW = textAreaH/2;
            	PointF taM = new PointF(textArea.centerX(), textArea.centerY());
            	float poA = (float)(Math.atan2(pointerP.y - taM.y, pointerP.x - taM.x)*180/Math.PI);
            	double poR = Math.toRadians(poA + 90);
            	PointF poPL = new PointF((float)(taM.x + poW*Math.cos(poR)), (float)(taM.y + poW*Math.sin(poR)));
            	poR = Math.toRadians(poA - 90);
            	PointF poPR = new PointF((float)(taM.x + poW*Math.cos(poR)), (float)(taM.y + poW*Math.sin(poR)));
    			paintOval.setColor(Color.BLACK);
	            RectF ovalR = new RectF(textArea);
	            mH = textAreaW/10;
	            mV = textAreaH/10;
	            // A negative inset grows the oval by a fifth of the box width and height on each
	            // side.
	            ovalR.inset(-2*mH, -2*mV);
	            canvas.drawOval(ovalR, paintOval);
	            pointerPath = new Path();
	            pointerPath.moveTo(poPL.x, poPL.y);
	            pointerPath.lineTo(poPR.x, poPR.y);
	            pointerPath.lineTo(pointerP.x, pointerP.y);
	            pointerPath.lineTo(poPL.x, poPL.y);
	            pointerPath.close();
	            // The black pass with a 4*photoRatio stroke is the outline; the white triangle and
	            // the oval shrunk by the same amount, drawn afterwards, leave a black border, so
	            // this order matters.
	            paintOval.setStrokeWidth(4 * photoRatio);
	            canvas.drawPath(pointerPath, paintOval);
	            paintOval.setStrokeWidth(0);
	            paintOval.setColor(Color.WHITE);
	            pointerPath = new Path();
	            pointerPath.moveTo(poPL.x, poPL.y);
	            pointerPath.lineTo(poPR.x, poPR.y);
	            pointerPath.lineTo(pointerP.x, pointerP.y);
	            pointerPath.lineTo(poPL.x, poPL.y);
	            pointerPath.close();
	            canvas.drawPath(pointerPath, paintOval);
	            ovalR.inset(4 * photoRatio, 4 * photoRatio);
	            canvas.drawOval(ovalR, paintOval);
            }
            else if (filter.filterFontBackground == Filter.BCG_RECT) {
    			paintOval.setColor(filter.filterFontBcgColor);
	            canvas.drawRoundRect(new RectF(textArea), 5, 5, paintOval);
            }
            
            //Lines
            d = (textAreaH - lineHeight - ((cnt)*lineHeight + lineDescent + lineAscent))/2;
            float x;
            float y;
            float startY = d + lineHeight/2;
    		for (int i=0; i<cnt; i++) {
    			int chars;
    			// A fixed-size font clips each line to the box width, and measured[0] gets the
    			// clipped width; auto size measures the full line, since its size was already
    			// chosen to fit.
    			if (filter.filterFontSize > 0) chars = paintText.breakText(text[i], true, textAreaW, measured);
    			else {
    				measured[0] = paintText.measureText(text[i]);
    				chars = text[i].length();
    			}
    			x = textArea.left + ((textAreaW - measured[0])/2);
            	y = textArea.top + startY + (i+1)*lineHeight + lineAscent - lineDescent;
            	if (defText) paintText.setAlpha(127);
            	else paintText.setAlpha(255);
            	canvas.drawText(text[i], 0, chars, x, y, paintText);
            }
            
            //End point
            paintPoint.setColor(Color.WHITE);
            // Resize handle at the bottom-right: a white disc with a red centre, also drawn at the
            // tip when there is a bubble.
            canvas.drawCircle(textArea.right, textArea.bottom, FONT_MARGIN*photoRatio, paintPoint);
            if (filter.filterFontBackground == Filter.BCG_OVAL) canvas.drawCircle(pointerP.x, pointerP.y, FONT_MARGIN*photoRatio, paintPoint);
            
            paintPoint.setColor(Color.RED);
            canvas.drawCircle(textArea.right, textArea.bottom, FONT_MARGIN/2*photoRatio, paintPoint);
            if (filter.filterFontBackground == Filter.BCG_OVAL) canvas.drawCircle(pointerP.x, pointerP.y, FONT_MARGIN/2*photoRatio, paintPoint);
            
            canvas.restore();
		}
		// Draws the ImageView drawable: none after setMask or setText, the photo after
		// clear(true).
		super.onDraw(canvas);
	}

	@Override
	public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		int w;
		int h;
		int parentW = MeasureSpec.getSize(widthMeasureSpec);
		int parentH = MeasureSpec.getSize(heightMeasureSpec);

		if (type == TYPE_SCENE) {

			w = parentW;
			h = parentH;
			float ratio;
			// A mask wider than the parent is scaled to the parent width, otherwise a taller one
			// to the parent height, otherwise the full parent size is used; 800x600 in 400x700
			// gives 400x300.
			if (maskW > parentW ) {
				ratio = (float)parentW / maskW;
				w = (int)(maskW * ratio);
				h = (int)(maskH * ratio);
			}
			else
				if(maskH > parentH) {
					ratio = (float)parentH / maskH;
					w = (int)(maskW * ratio);
					h = (int)(maskH * ratio);
				}
			setMeasuredDimension(w, h);
		}
		else if (type == TYPE_TEXT) {
			// Photo fitted by the smaller ratio: 1000x500 in 400x700 gives rw 0.4, rh 1.4, so
			// 400x200.
			float rw = (float)parentW/(float)photoW;
			float rh = (float)parentH/(float)photoH;
			if (rh > rw) {
				w = (int)(photoW * rw);
				h = (int)(photoH * rw);
			}
			else {
				w = (int)(photoW * rh);
				h = (int)(photoH * rh);
			}
			setMeasuredDimension(w, h);
		}
		else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
