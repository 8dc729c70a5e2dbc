package com.obravia.android.graphics.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.obravia.android.core.R;
import com.obravia.android.core.helper2.LogcatHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * FrameLayout that draws its children, then draws a mask bitmap over them with a PorterDuff
 * transfer mode taken from XML.
 */
public class MaskableLayout extends FrameLayout {
	// Logger
	private static final String TAG = "obravia_maskable_layout";
	
	// Modes from XML
	private static final int MODE_CLEAR = 0;
	private static final int MODE_DST_IN = 1;	
	private static final int MODE_SRC_OUT = 2;
	private static final int MODE_SRC_OVER = 3;
	private static final int MODE_DST_OVER = 4;
	
	private Drawable mDrawableMask = null;
	private Bitmap mFinalMask = null;
	private Paint maskPaint = null;
	private PorterDuffXfermode mPorterDuffXferMode = null;
	
	// Size used to build the mask bitmap
	private int mMeasuredHeight = 0;
	private int mMeasuredWidth = 0;
	
	public MaskableLayout(Context context){
		super(context);
		construct(context, null);
	}

	public MaskableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct(context, attrs);
	}

	public MaskableLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		construct(context, attrs);		
	}
	
	/**
	 * A software layer is needed because PorterDuff modes on a hardware layer may not composite
	 * against the drawn children.
	 */
	private void construct(Context context, AttributeSet attrs) {
		// Make sure we have a drawing cache
		setDrawingCacheEnabled(true);
		
		// Software layer (HC and above)
		LayerTypeUtils.setLayerType(this, View.LAYER_TYPE_SOFTWARE, null);
		
		// Initialize maskPaint, used in dispatchDraw()
		maskPaint = createPaint();
		
		Resources.Theme mTheme = context.getTheme();
		
		if(mTheme != null) {
			TypedArray attributes = mTheme.obtainStyledAttributes(attrs, R.styleable.MaskableLayout, 0, 0);
			// Wrap to make sure attributes are always recycled.
			try {
				mDrawableMask = loadMask(attributes);
				mPorterDuffXferMode = getModeFromInteger(attributes.getInteger(R.styleable.MaskableLayout_porterduffMode, MODE_CLEAR));
				initMask(mDrawableMask);
			} finally {
				if(attributes != null) {
					attributes.recycle();
				}
			}
		} else {
			LogcatHelper.get().d(TAG, "Couldn't load theme, mask in xml won't be loaded.");
		}

		// Register a listener so the size - min one - can be set after initial measurement
		registerMeasure();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Rebuilds the mask bitmap at the new size so it always covers the whole view.
		setSize(w, h);
	}

	/**
	 * Builds the mask once after the first layout, when measured sizes become known.
	 */
	private void registerMeasure(){
		final ViewTreeObserver treeObserver = getViewTreeObserver();
		if(treeObserver != null && treeObserver.isAlive()){
			treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
				@Override
				public void onGlobalLayout() {
					// The original observer may no longer be alive; fetch the current one.
					ViewTreeObserver newTreeObserver = treeObserver;
					if(!newTreeObserver.isAlive()){
						newTreeObserver = MaskableLayout.this.getViewTreeObserver();
					}
	
					if(newTreeObserver != null) {
						// Remove Observer, only needed once.												
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
							// Removed right away so the mask is only rebuilt here once; later size
							// changes go through onSizeChanged.
							newTreeObserver.removeOnGlobalLayoutListener(this);
						} else {
							newTreeObserver.removeGlobalOnLayoutListener(this); // Deprecated, compat for < JB
						}
					} else {
						LogcatHelper.get().d(TAG, "GlobalLayoutListener not removed as ViewTreeObserver is not valid");
					}
					
					// Grab measurements in case they aren't set in the view itself.
					mMeasuredHeight = getMeasuredHeight();
					mMeasuredWidth = getMeasuredWidth();
					
					// Make mask
					mFinalMask = makeBitmapMask(mDrawableMask);
				}
			});		
		} 
	}
	
	/**
	 * Zero or negative sizes would make Bitmap.createBitmap throw, so they are rejected here.
	 */
	private void setSize(int width, int height) {
		// Only accept positive sizes
		if(width > 0 && height > 0){
			if(mDrawableMask != null) {
				mMeasuredHeight = height;
				mMeasuredWidth = width;

				// Make mask
				mFinalMask = makeBitmapMask(mDrawableMask);
			}
		} else {
			LogcatHelper.get().d(TAG, "Width and height must be higher than 0");
		}
	}
	
	@Nullable
	private Bitmap makeBitmapMask(@Nullable Drawable drawable) {
		Bitmap ret = null;
		
		if(drawable != null) {
			
			// A mask cannot be built before the view has been measured; the bitmap then stays null
			// and dispatchDraw skips masking.
			if(mMeasuredWidth > 0 && mMeasuredHeight > 0){
				// A full ARGB bitmap the size of the view is allocated each time, e.g. 1000x1000
				// uses about 4 MB.
				ret = Bitmap.createBitmap(mMeasuredWidth, mMeasuredHeight, Bitmap.Config.ARGB_8888);
				Canvas mCanvas = new Canvas(ret);
				drawable.setBounds(0, 0, mMeasuredWidth, mMeasuredHeight);
				drawable.draw(mCanvas);
			} else {
				LogcatHelper.get().d(TAG, "Can't create a mask with height 0 or width 0. Or the layout has no children");
			}
			
		} else {
			LogcatHelper.get().d(TAG, "No bitmap mask loaded, view will NOT be masked !");
		}
		
		return ret;
	}
	
	@Nullable
	private Drawable loadMask(@NotNull TypedArray attributes){
		return attributes.getDrawable(R.styleable.MaskableLayout_mask);
	}
	
	/**
	 * A null input keeps the previous mask instead of clearing it.
	 */
	private void initMask(@Nullable Drawable input){
		if(input != null){
			mDrawableMask = input;
		} else {
			LogcatHelper.get().d(TAG, "Are you sure you don't want to provide a mask ?");
		}	
	}
	
	/**
	 * Force the mask to be drawn
	 * @param drawableRes the mask as a drawable to use
	 */
	public void setMask(int drawableRes) {
		Resources res = getResources();
		if(res != null) {
			setMask(res.getDrawable(drawableRes));
		} else {
			LogcatHelper.get().d(TAG, "Unable to load resources, mask will not be loaded as drawable");
		}
	}
	
	/**
	 * Force the mask to be drawn
	 *
	 * @param input the mask as a drawable to use
	 */
	public void setMask(@Nullable Drawable input){
		initMask(input);
		// The bitmap is only built when the view already has a measured size; otherwise the next
		// layout builds it.
		mFinalMask = makeBitmapMask(mDrawableMask);
		this.invalidate();
	}
	
	private Paint createPaint(){
		Paint output = new Paint(Paint.ANTI_ALIAS_FLAG);
		// During construct() this runs before the mode is read, so it sets a null xfermode;
		// dispatchDraw sets the real one.
		output.setXfermode(mPorterDuffXferMode);
		return output;
	}

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
 
        // Without a mask or paint the children are drawn unmasked.
        if(mFinalMask != null && maskPaint != null) {
        	// Set XFER & draw bitmap
        	maskPaint.setXfermode(mPorterDuffXferMode);
	        canvas.drawBitmap(mFinalMask, 0, 0, maskPaint);
	        
	        // Reset XFER for childs
	        maskPaint.setXfermode(null);
        } else {
        	LogcatHelper.get().d(TAG, "Mask or paint is null ...");
        }
    }
	
    private PorterDuffXfermode getModeFromInteger(int mode) {
    	PorterDuff.Mode outMode = PorterDuff.Mode.CLEAR;
    	
    	// Unknown values and 0 all resolve to DST_IN, so CLEAR is never returned.
    	switch(mode) {
    		case MODE_CLEAR:
    			outMode = PorterDuff.Mode.CLEAR;
    			// No break: MODE_CLEAR falls through to DST_IN
    		default:
    			outMode = PorterDuff.Mode.DST_IN;
    			break;
    		case MODE_DST_IN:
    			outMode = PorterDuff.Mode.DST_IN;
    			break;
    		case MODE_SRC_OUT:
    			outMode = PorterDuff.Mode.SRC_OUT;
    			break;
    		case MODE_SRC_OVER:
    			outMode = PorterDuff.Mode.SRC_OVER;
    			break;
    		case MODE_DST_OVER:
    			outMode = PorterDuff.Mode.DST_OVER;
    			break;
    	}
    	
    	LogcatHelper.get().d(TAG, "Mode is " + outMode.toString());
    	return new PorterDuffXfermode(outMode);
    }

}
