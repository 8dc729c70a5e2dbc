package com.obravia.android.core.helper2;

import android.graphics.Typeface;
import android.util.SparseArray;
import android.widget.TextView;

import java.lang.ref.SoftReference;

/**
 * The FontsHelper can be used to load and apply fonts
 * 
 * @see AbstractHelper
 * 
 * You need to register the fonts in the assets directory.
 * <code>
 * 	private static final String[] FONTS = { "fonts/neo.otf" };
 * 	private static final int
        FONT_NEO = 0;
 * 
 *	#inside application#
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		AbstractHelper.setParam(FontsHelper.PARAM_FONTS, FONTS);
		HelperManager.init(this);
	}
 * </code>
 * 
 * Usage:
 * <code>
 * 	((TextView)findViewById(R.id.logo)).setTypeface(FontsHelper.get().getTypeface(FONT_NEO));
 * 
 * 	FontsHelper.get().applyFont(FONT_NEO, (TextView)findViewById(R.id.logo));
 * </code>
 * 
 * Optionaly, you are able to add fonts at runtime:
 * 
 * FontsHelper.get().registerTypeface(FONT_NEO, "fonts/mynewfont.ttf");
 */
@Deprecated
public class FontsHelper extends AbstractHelper
{
	public static final String PARAM_FONTS = "fonts";
	
	private static FontsHelper instance = null;
	
	private final SparseArray<String> mTypefacePaths;
	private final SparseArray<SoftReference<Typeface>> mTypefaceCache;

	public static FontsHelper get()
	{
		if (instance == null)
		{
			instance = new FontsHelper();
		}
		
		return instance;
	}

	/**
	 * private singleton constructor
	 */
	private FontsHelper()
	{
		// Paths and cached faces share the same integer index keys.
		mTypefacePaths = new SparseArray<String>(10);
		mTypefaceCache = new SparseArray<SoftReference<Typeface>>(10);
		
		String[] fonts = (String[]) getParam(PARAM_FONTS);
		if (fonts != null)
		{
			for (int i=0; i<fonts.length; i++)
			{
				// Configured fonts get indices matching their array position, 0 for the first.
				mTypefacePaths.append(i, fonts[i]);
			}
		}
	}
	
	/**
	 * Registers a typefacepath.
	 * 
	 * @param index where to put the typeface path relative to other typeface paths.
	 * @param path the path to the typeface
	 * @return the current instance
	 */
	public FontsHelper registerTypeface(int index, String path)
	{
		// Replaces any existing path at the index, but an already cached typeface for it is still
		// returned until the soft reference is cleared.
		mTypefacePaths.put(index, path);
		return this;
	}
	
	/**
	 * * Gets a typeface.
	 * @param index the index of the typeface
	 * 
	 * @return the typeface
	 */
	public Typeface getTypeface(int index)
	{
		Typeface typeface;
		
		// Held across lookup and creation so two threads don't both build the same typeface.
		synchronized (mTypefaceCache)
		{
			if (mTypefaceCache.get(index) != null)
			{
				SoftReference<Typeface> ref = mTypefaceCache.get(index);
				if (ref.get() != null)
				{
					typeface = ref.get();
        
					return typeface;
				}	
			} 
          
			try
			{
				// Soft references let memory pressure drop typefaces; they are rebuilt from assets
				// on the next request.
				typeface = Typeface.createFromAsset(getContext().getAssets(), mTypefacePaths.get(index));
				if (typeface != null)
				{
					mTypefaceCache.put(index, new SoftReference<Typeface>(typeface));
					return typeface;
				}
			}
			catch (RuntimeException e)
			{
				// This only compares against the entry count. With sparse indices it can report
				// "not loaded" for a registered index, or the reverse.
				if (mTypefacePaths.size() > index)
				{
					LogcatHelper.get().d("obravia_font", "Could not make typeface for font : " + mTypefacePaths.get(index));
				}else{
					LogcatHelper.get().d("obravia_font", "Could not make typeface for font : requested index is not loaded");
				}
				
				e.printStackTrace();
			}
			
			// Callers always get a usable typeface; a failure falls back to the system default.
			return Typeface.DEFAULT;
		}
	}

	/**
	 * Applies a typeface to a given textview
	 * 
	 * @param index of the typeface
	 * @param textview the textview
	 */
	public void applyFont(int index, TextView textview)
	{
		textview.setTypeface(this.getTypeface(index));
	}
}
