/*
 * Untitled dialog that lists the given apps, one inflated row of icon and name each, and whose
 * close button cancels it so the owner's cancel listener runs.
 */
package be.obravia.kpng.visualvoicemail.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.activity.util.AppInfo;

import java.util.ArrayList;

public class BlockDialog extends Dialog {

	private ArrayList<AppInfo> apps;
	private LinearLayout layoutApps;

	public BlockDialog(Context context, ArrayList<AppInfo> apps) {
		super(context);
		
		this.apps = apps;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_block);

		layoutApps = (LinearLayout) findViewById(R.id.layout_blocking_apps);

		findViewById(R.id.btn_dialog_block_close).setOnClickListener(
				new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cancel();
					}
				});

		addApps();

	}

	private void addApps() {
		// Clearing first means the container holds exactly one row per app in the list.
		layoutApps.removeAllViews();
		for (AppInfo app : apps) {
			// Inflating with a null parent leaves the row without container layout params until
			// addView gives it the LinearLayout defaults.
			View appView = getLayoutInflater().inflate(
					R.layout.dialog_block_listitem, null, false);
			((ImageView) appView.findViewById(R.id.img_blocking_app))
					.setImageDrawable(app.getAppIcon());
			((TextView) appView.findViewById(R.id.txt_blocking_app))
					.setText(app.getAppName());
			layoutApps.addView(appView);
		}
	}
}
