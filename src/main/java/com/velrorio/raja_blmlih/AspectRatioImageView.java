/*
 * Measures an ImageView from its drawable's intrinsic aspect ratio, optionally capping the
 * available content size by a fraction of a chosen ancestor's size. The constructor turns styled
 * attributes into immutable flags, an ancestor id and two ratios. onMeasure then computes content
 * limits from the incoming specs and tightens them from the ancestor when one is configured and
 * found. It finally hands super.onMeasure either exact specs derived from the drawable or the
 * original specs unchanged.
 */
package com.velrorio.raja_blmlih;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio. It can also be capped by a
 * fraction of an ancestor view's size. Attributes are read by index, so 0..3 must follow the order
 * of R.styleable.AspectRatioImageView.
 */
public class AspectRatioImageView extends ImageView {
	
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	private final boolean fitWidth;
	private final boolean fitHeight;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// Index 0 is a bit set: value 1 selects fit-to-width and 2 fit-to-height, so a value of 3
		// enables both and leads to uniform scaling in onMeasure.
		fitWidth = (a.getInt(0, 0) & 1) == 1;
		fitHeight = (a.getInt(0, 0) & 2) == 2;
		// -1 means no ancestor limit; the ratios default to 1, and onMeasure skips the ancestor
		// lookup when both stay at 1, even if an id is given.
		targetViewId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1f);
		heightRatio = a.getFloat(1, 1f);
		
		a.recycle();
	}
    
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
    	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    
    	int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	    
	    int horizontalPadding = getPaddingLeft() + getPaddingRight();
	    int verticalPadding = getPaddingTop() + getPaddingBottom();
	    
	    // Content-area limits, which go negative when padding exceeds the spec size; below this
	    // point they can only be reduced.
	    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
	    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
	    
	    if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
	    	
	    	View view = null;
	    	
	    	// walk up the ancestors to the view whose size limits this one
	    	for (ViewParent vp = getParent(); vp instanceof View; vp = vp.getParent()) {
	    		
	    		// The first matching ancestor wins; if none matches, the walk ends at the root and
	    		// the limits stay as they are.
	    		if (((View) vp).getId() == targetViewId) {
	
	    			view = (View) vp;
	    			break;
	    		}
	    	}
	    	
	    	if (view != null) {
		    	
		    	ViewGroup.LayoutParams lp = view.getLayoutParams();
		    	
		    	if (lp != null) {
		    		
		    		// A positive layout size is an explicit pixel value, while match_parent and
		    		// wrap_content are negative constants, so the ancestor's measured size is used
		    		// for those. Example: width 400 with ratio 0.5 and 20 padding gives 180.
		    		double targetWidth = (((lp.width > 0) ? lp.width : view.getMeasuredWidth()) * widthRatio) - horizontalPadding;
		    		double targetHeight = (((lp.height > 0) ? lp.height : view.getMeasuredHeight()) * heightRatio) - verticalPadding;
		    		
		    		// The cap applies only when it is positive and tighter than the spec limit, so
		    		// the ancestor can shrink the view but never enlarge it.
		    		if (targetWidth > 0.0 && maxWidth > targetWidth) {
		    			maxWidth = targetWidth;
		    		}
		    		
		    		if (targetHeight > 0.0 && maxHeight > targetHeight) {
		    			maxHeight = targetHeight;
		    		}
		    	}
	    	}
	    }
	    
	    Drawable d = getDrawable();
	    
	    if (d != null) {
	    	
	    	double intrinsicWidth = 0.0;
	    	double intrinsicHeight = 0.0;
	    	
			if (fitWidth && fitHeight) {
				
				intrinsicWidth = (double) d.getIntrinsicWidth();
				intrinsicHeight = (double) d.getIntrinsicHeight();
				
				if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
					
					// Uniform scale that fits both limits. Example: limits 300x400 and drawable
					// 100x50 give min(3, 8) = 3, hence 300x150 plus padding; abs keeps the scale
					// non-negative if a limit went negative.
					double scale = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
					
					// Adding 0.5 before truncating rounds the non-negative product to the nearest
					// pixel.
					int w = horizontalPadding + ((int) (scale * intrinsicWidth + 0.5));
					int h = verticalPadding + ((int) (scale * intrinsicHeight + 0.5));
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				}
				else {
					
					// A drawable that reports no positive intrinsic size gives no ratio to work
					// from, so default measuring is used.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitWidth) {
				
				intrinsicWidth = (double) d.getIntrinsicWidth();
				
				if (intrinsicWidth > 0.0) {
					
					intrinsicHeight = (double) d.getIntrinsicHeight();
					
					double newWidth = maxWidth;
					// Only the height is forced; the width spec passes through unchanged. Example:
					// maxWidth 200 and a 100x150 drawable give a height of 300 plus vertical
					// padding.
					double newHeight = (double) newWidth * intrinsicHeight / intrinsicWidth;
					
					int h = verticalPadding + ((int) (0.5 + newHeight));
					
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				}
				else {
					
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fitHeight) {
				
				intrinsicHeight = (double) d.getIntrinsicHeight();
				
				if (intrinsicHeight > 0.0) {
					
					intrinsicWidth = (double) d.getIntrinsicWidth();
					
					// Mirror of the width case: the width is derived from maxHeight and forced,
					// while the height spec passes through.
					double newWidth = (double) maxHeight * intrinsicWidth / intrinsicHeight;
					
					int w = horizontalPadding + ((int) (0.5 + newWidth));
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
	    }
	    else {
	    	
	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	}
}
