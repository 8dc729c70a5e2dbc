package com.obravia.android.graphics.view;

import android.graphics.Paint;
import android.os.Build;
import android.view.View;

import org.jetbrains.annotations.Nullable;

public class LayerTypeUtils {
	
	/**
	 * Set the layer type for a view (HC and above only)
	 * @param view the view to set the layer on
	 * @param layerType the layer type
	 * @param paint the paint to attach.
	 */
	public static void setLayerType(View view, int layerType, @Nullable Paint paint) {
		// Null views and devices below Honeycomb are ignored silently, since setLayerType only
		// exists from API 11.
		if(view != null && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			view.setLayerType(layerType, paint);
		}
	}
}
