/*
 * Shows the terms of use on a tutorial page and lets the user move on only after agreeing. The
 * terms are rendered from an HTML string resource. Checking or unchecking the box enables or
 * disables the parent activity's next button. A tap anywhere on the terms layout toggles the box,
 * which fires the same change listener.
 */
package be.obravia.kpng.visualvoicemail.tutorial.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.tutorial.TutorialActivity;

public class TutorialTermsFragment extends Fragment {
	private CheckBox chkAgree;
	private LinearLayout linTerms;
	private TextView mTxtTitle;
	private TextView mTxtAccept;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.tutorial_fragment_terms, null);
		
		loadViews(v);
		loadListeners();
		return v;
	}
	
	private void loadViews(View v) {
		chkAgree = (CheckBox) v.findViewById(R.id.tutorial_chk);
		linTerms = (LinearLayout) v.findViewById(R.id.lin_terms);
		mTxtTitle = (TextView) v.findViewById(R.id.txt_title);
		mTxtAccept = (TextView) v.findViewById(R.id.txt_accept);

		// show terms packed in HTML
		TextView txtTerms = (TextView) v.findViewById(R.id.txt_terms);
		// Html.fromHtml turns the markup into styled text, so tags are rendered instead of being
		// shown literally.
		txtTerms.setText(Html.fromHtml(getString(R.string.tutorial_terms)));
	}
	
    private void loadListeners() {
    	// Activate / Deactivate Next button
    	chkAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton chkBox, boolean isChecked) {
				TutorialActivity parentActivity = (TutorialActivity) getActivity();
				// getActivity is null while the fragment is not attached, and then the change is
				// not forwarded.
				if (parentActivity != null) {
					parentActivity.setNextEnabled(isChecked);
				}
			}
		});
    	
    	// Whole layout is clickable
    	linTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// toggle flips the checked state and triggers onCheckedChanged, so tapping the
				// layout also updates the next button.
				chkAgree.toggle();
			}
		});
    }
}
