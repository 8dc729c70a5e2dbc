/*
 * Binds voicemail rows from a cursor into list items and shows a date header above a row whose
 * local day differs from the previous row's. newView inflates a row and builds a PlaceHolder of
 * its child views, stored as the view's tag. newView and bindView both turn the cursor row into a
 * VoiceMail and call fillInPlaceHolder, which sets the texts, contact name and picture, selection
 * and undo state. The selected ids and the editing flag are adapter state read on every bind, and
 * checkbox clicks change the selection and notify the registered VoiceMailToggledListener.
 * Deletion is soft: remove flags the record for undo, and refreshList keeps the current cursor
 * while any undo rows remain.
 */
package be.obravia.kpng.visualvoicemail.activity.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.Utils.PhoneUtils;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.manager.ContactManager;

import com.obravia.android.core.helper2.FontsHelper;
import com.obravia.android.core.util.DateConstants;
import com.obravia.android.core.util.SectionedCursorAdapter;
import com.nineoldandroids.animation.ValueAnimator;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class VoiceMailAdapter extends SectionedCursorAdapter {
	/**
	 * Projection for the Data row query in fetchThumbnail; column 0 is the photo blob.
	 */
	private static final String[] PHOTO_BITMAP_PROJECTION = new String[] { Photo.PHOTO };
	
	private Context mContext;
	private LayoutInflater mInflater;
	private VoiceMailRepo mVoiceMailRepo;
	/**
	 * Both patterns use the default locale, so header day names follow the device language;
	 * headers are upper-cased when set.
	 */
	private SimpleDateFormat dtTitle = new SimpleDateFormat("EEEE dd MM yyyy");
	private SimpleDateFormat dtTime = new SimpleDateFormat("HH:mm");
	private View mLastUndoView;
	/**
	 * Ids the user has checked; every add is guarded by contains, so no id appears twice.
	 */
	private List<String> mSelectedIds;
	/**
	 * Target edge length for decoded thumbnails; -1 means no row has been inflated yet.
	 */
	private int mImgContactSize = -1;
	private boolean mIsEditing = false;
	private VoiceMailToggledListener mVoiceMailToggledListener;

	public VoiceMailAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		this.mVoiceMailRepo = (VoiceMailRepo) DatabaseManager.getDefaultDB().getRepository(VoiceMail.class);
		mSelectedIds = new ArrayList<String>();
	}
	
	@Override
	protected boolean testSectionHeader(Cursor cursor) {
		// The position is saved because the check below steps the shared cursor back one row. Both
		// exits restore it, so the adapter keeps reading the row it asked about.
		int pos = cursor.getPosition();
		int dateColumnIndex = cursor.getColumnIndex("Date");
		Long dtCurrent = cursor.getLong(dateColumnIndex);
		// On the first row the move to -1 fails, and the method returns false.
		if (cursor.moveToPosition(cursor.getPosition() - 1)) {
			Long dtPrevious = cursor.getLong(dateColumnIndex);
			// Millisecond dates, moved by the local zone's offset, are divided into whole days,
			// e.g. 90000000 ms in UTC gives day 1; rows on the same local day share one header.
			int currentDay = (int) ((dtCurrent + TimeZone.getDefault().getOffset(dtCurrent)) / DateConstants.MS_ONE_DAY);
			int previousDay = (int) ((dtPrevious + TimeZone.getDefault().getOffset(dtPrevious)) / DateConstants.MS_ONE_DAY);
			if (currentDay != previousDay) {
				cursor.moveToPosition(pos);
				return true;
			}
		}
		cursor.moveToPosition(pos);
		return false;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		DebugLogger.getInstance().log("acme_vvm", "new view");
		View v = mInflater.inflate(R.layout.list_item_voicemail, null);
		PlaceHolder placeHolder = generatePlaceHolder(v);
		v.setTag(placeHolder);
		setFonts(placeHolder);
		VoiceMail voiceMail = mVoiceMailRepo.getObjectFromCursor(cursor);
		fillInPlaceHolder(voiceMail, placeHolder);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		VoiceMail voiceMail = mVoiceMailRepo.getObjectFromCursor(cursor);
		// Height is set back to WRAP_CONTENT on every bind, which undoes any height a previous use
		// of this recycled view left on its layout params.
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) view.getLayoutParams();
		if (params != null) {
			params.height = AbsListView.LayoutParams.WRAP_CONTENT;
			view.setLayoutParams(params);
		}
		fillInPlaceHolder(voiceMail, (PlaceHolder) view.getTag());
	}

	private void fillInPlaceHolder(VoiceMail voiceMail, PlaceHolder placeHolder) {
		// Stored first, because setDuration and the row's checkbox and undo click handlers read
		// the voicemail from the holder.
		placeHolder.mVoicemail = voiceMail;
		try {
			// Any exception in the lookup or the view updates is caught below and only logged, so
			// a failing row can be left partly showing its previous values.
			ContactManager.ContactLookup lookup = ContactManager.getInstance(mContext).getNamePhotoForPhoneNumber(voiceMail.getFromWho());
			// hasSectionHeader reads the adapter's cursor, which must sit on this voicemail's row.
			// A header row shows the full date; other rows show the separator instead.
			if (hasSectionHeader(getCursor())) {
				placeHolder.mTxtTitle.setText(dtTitle.format(voiceMail.getRealDate()).toUpperCase());
				placeHolder.mLinTitle.setVisibility(View.VISIBLE);
				placeHolder.mFrmSeperator.setVisibility(View.GONE);
			} else {
				placeHolder.mLinTitle.setVisibility(View.GONE);
				placeHolder.mFrmSeperator.setVisibility(View.VISIBLE);
			}
			if(this.mIsEditing) {
				placeHolder.mChkSelected.setVisibility(View.VISIBLE);
			} else {
				placeHolder.mChkSelected.setVisibility(View.GONE);
			}
			// The checked state is reset on every bind, even outside editing mode, so a recycled
			// row never keeps another voicemail's check mark.
			if (mSelectedIds.contains(voiceMail.getId())) {
				placeHolder.mChkSelected.setChecked(true);
			} else {
				placeHolder.mChkSelected.setChecked(false);
			}
			// Rows that were deleted but can still be undone show the undo panel in place of their
			// content.
			if (voiceMail.isUndo()) {
				showUndo(placeHolder, true);		
			} else {
				showUndo(placeHolder, false);		
			}
			
			placeHolder.mTxtName.setText(lookup.name);
			placeHolder.mTxtNumber.setText(PhoneUtils.formatNumber(voiceMail.getFromWho()));
			placeHolder.mTxtSaved.setVisibility(voiceMail.isSaved() ? View.VISIBLE : View.INVISIBLE);
			placeHolder.mTxtTime.setText(dtTime.format(voiceMail.getRealDate()));
			placeHolder.mFrmIndicator.setVisibility(voiceMail.isNew() ? View.VISIBLE : View.INVISIBLE);
			setDuration(voiceMail.getDuration(), placeHolder);
			setContactPicture(placeHolder, lookup);
			// Unknown numbers open the dialer instead of a contact card; a known contact gets the
			// badge's own click back, which a recycled row may have lost to the dialer.
			if (lookup.isKnown) {
				placeHolder.mImgPerson.assignContactUri(lookup.mContactBadgeUri);
				placeHolder.mImgPerson.setOnClickListener(placeHolder.mImgPerson);
			} else {
				final String number = voiceMail.getFromWho();
				placeHolder.mImgPerson.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String uri = "tel:" + number;
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse(uri));
						mContext.startActivity(intent);
					}
				});
			}
		} catch (Exception ex) {
			DebugLogger.getInstance().log("acme_vvm", ex.getMessage());
		}
	}

	@Override
	public boolean isEnabled(int position) {
		return super.isEnabled(position);
	}

	private void setDuration(int totalSeconds, PlaceHolder holder) {
		// When isPdf is true, the stored duration value is shown with a "p" suffix and the minutes
		// views are hidden. Otherwise the seconds are split: 125 gives "2" minutes and "5" s,
		// while 45 hides the minutes views and shows "45".
		if (holder.mVoicemail.isPdf()) {
			holder.mTxtLengthS.setText("p");
			holder.mTxtLength_seconds.setText("" + holder.mVoicemail.getDuration());
			holder.mTxtLength_minutes.setVisibility(View.GONE);
			holder.mTxtLengthM.setVisibility(View.GONE);
		} else {
			holder.mTxtLengthS.setText("s");
			int minutes = totalSeconds / 60;
			int seconds = totalSeconds % 60;

			if (minutes == 0) {
				holder.mTxtLength_minutes.setVisibility(View.GONE);
				holder.mTxtLengthM.setVisibility(View.GONE);
			} else {
				holder.mTxtLength_minutes.setVisibility(View.VISIBLE);
				holder.mTxtLengthM.setVisibility(View.VISIBLE);
				holder.mTxtLength_minutes.setText("" + minutes);
			}
			holder.mTxtLength_seconds.setText("" + seconds);
		}
	}

	private void setFonts(PlaceHolder holder) {
		holder.mTxtTitle.setTypeface(FontsHelper.get().getTypeface(2));
		holder.mTxtName.setTypeface(FontsHelper.get().getTypeface(1));
		holder.mTxtNumber.setTypeface(FontsHelper.get().getTypeface(0));
		holder.mTxtTime.setTypeface(FontsHelper.get().getTypeface(1));
		holder.mTxtLength_minutes.setTypeface(FontsHelper.get().getTypeface(3));
		holder.mTxtLengthM.setTypeface(FontsHelper.get().getTypeface(3));
		holder.mTxtLength_seconds.setTypeface(FontsHelper.get().getTypeface(3));
		holder.mTxtLengthS.setTypeface(FontsHelper.get().getTypeface(3));
		holder.mTxtSaved.setTypeface(FontsHelper.get().getTypeface(0));
		holder.mTxtSaved.setTypeface(FontsHelper.get().getTypeface(0));
	}

	private PlaceHolder generatePlaceHolder(View v) {
		final PlaceHolder output = new PlaceHolder();
		output.mImgPerson = (QuickContactBadge) v.findViewById(R.id.img_contact);
		// Only the first inflated row records the size; later rows reuse it when thumbnails are
		// decoded.
		if (mImgContactSize == -1)
			mImgContactSize = output.mImgPerson.getLayoutParams().height;
		output.mRelContent = (RelativeLayout) v.findViewById(R.id.rel_content);
		output.mFrmIndicator = (FrameLayout) v.findViewById(R.id.indicator);
		output.mTxtName = (TextView) v.findViewById(R.id.txt_name);
		output.mTxtSaved = (TextView) v.findViewById(R.id.txt_saved);
		output.mTxtNumber = (TextView) v.findViewById(R.id.txt_number);
		output.mTxtTime = (TextView) v.findViewById(R.id.txt_date);
		output.mTxtLength_minutes = (TextView) v.findViewById(R.id.txt_time_length_minutes);
		output.mTxtLengthM = (TextView) v.findViewById(R.id.txt_time_length_m);
		output.mTxtLength_seconds = (TextView) v.findViewById(R.id.txt_time_length_seconds);
		output.mTxtLengthS = (TextView) v.findViewById(R.id.txt_time_length_s);
		output.mChkSelected = (CheckBox) v.findViewById(R.id.chk_selected);
		output.mTxtTitle = (TextView) v.findViewById(R.id.txt_title);
		output.mLinTitle = (LinearLayout) v.findViewById(R.id.lin_title);
		output.mFrmSeperator = (FrameLayout) v.findViewById(R.id.seperator);
		output.mRelUndo = (RelativeLayout) v.findViewById(R.id.rel_content_undo);
		output.mTxtUndo = (TextView) v.findViewById(R.id.txt_undo);
		
		

		// The listener reads this holder's current voicemail, so after recycling it toggles
		// whichever voicemail was bound last. A click before any bind, with a null voicemail, is
		// ignored.
		output.mChkSelected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (output.mVoicemail != null) {
					if (mSelectedIds.contains(output.mVoicemail.getId())) {
						mSelectedIds.remove(output.mVoicemail.getId());
					} else {
						mSelectedIds.add(output.mVoicemail.getId());
					}
					fireVoiceMailToggled();
				}
			}
		});
		
		// Undo restores the record in the repository and shows the row content again. It then
		// passes getCursor() to refreshList, which swaps it in only when no other undo rows
		// remain, and stops the holder's animator if one is set.
		output.mRelUndo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				undo(output.mVoicemail);
				showUndo(output, false);
				refreshList(getCursor());
				if(output.animator != null) output.animator.cancel();
			}
		});

		setFonts(output);
		return output;
	}

	private void setContactPicture(PlaceHolder holder, ContactManager.ContactLookup lookup) {
		// A picture is loaded only for a known contact with a photo id; every other case, and a
		// load that returns null, falls back to the no-picture drawable.
		if (lookup.mPhotoId != -1 && lookup.isKnown) {
			Bitmap ContactPicture;
			// Honeycomb and later decode a downsampled thumbnail from the photo's Data row; older
			// releases load the contact photo stream.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ContactPicture = fetchThumbnail(lookup.mPhotoId, ((BitmapDrawable) holder.mImgPerson.getDrawable()).getBitmap());
			} else {
				ContactPicture = getFullContactPicture(lookup.mPhotoId, ((BitmapDrawable) holder.mImgPerson.getDrawable()).getBitmap());
			}
			if (ContactPicture == null) {
				holder.mImgPerson.setImageDrawable(mContext.getResources().getDrawable(R.drawable.contact_no_picture));
			} else {
				holder.mImgPerson.setImageBitmap(ContactPicture);
			}
		} else {
			holder.mImgPerson.setImageDrawable(mContext.getResources().getDrawable(R.drawable.contact_no_picture));
		}
	}

	private Bitmap getFullContactPicture(long contactId, Bitmap reUseBitmap) {
		// From Ice Cream Sandwich on, the three-argument call asks for the high-resolution photo.
		// When there is no photo the stream is null, and so is the result.
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);

		InputStream input;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			input = Contacts.openContactPhotoInputStream(mContext.getContentResolver(), uri, true);
		else
			input = Contacts.openContactPhotoInputStream(mContext.getContentResolver(), uri);
		if (input == null) {
			return null;
		}
		return BitmapFactory.decodeStream(input);
	}

	private Bitmap fetchThumbnail(long thumbnailId, Bitmap reUseBitmap) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, thumbnailId);
		Bitmap thumbnail = null;
		// The query cursor is closed in finally, even when decoding throws; a missing row or a
		// null blob leaves the result null.
		Cursor cursor = mContext.getContentResolver().query(uri, PHOTO_BITMAP_PROJECTION, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				byte[] thumbnailBytes = cursor.getBlob(0);
				if (thumbnailBytes != null) {
					// First pass reads only the bounds to pick a sample size
					BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length, options);
					options.inSampleSize = calculateInSampleSize(options, mImgContactSize, mImgContactSize);
					// Switched off so that the second decode returns pixels, scaled to
					// 1/inSampleSize in each dimension.
					options.inJustDecodeBounds = false;
					thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length, options);
				}
			}
		} finally {
			cursor.close();
		}
		return thumbnail;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Images no larger than the target in either dimension keep a sample size of 1. Otherwise
		// the smaller of the two rounded ratios is used, so neither side drops far below the
		// target: a height of 300 and a width of 400 against 96 by 96 give ratios 3 and 4, so the
		// sample size is 3.
		if (height > reqHeight || width > reqWidth) {

			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}
	
	public void remove(VoiceMail voicemail) {
		// Soft delete: the row is kept with its deleted, undo and dirty flags set, so it can still
		// be shown with an undo panel and be restored by undo.
		voicemail.setDeleted(true);
		voicemail.setUndo(true);
		voicemail.setDirty(true);
		mVoiceMailRepo.update(voicemail);
	}
	
	public void undo(VoiceMail voicemail) {
		// Clears the deleted and undo flags but leaves the dirty flag as remove set it.
		voicemail.setDeleted(false);
		voicemail.setUndo(false);
		mVoiceMailRepo.update(voicemail);
	}
	
	public void toggleSelected(String id, View view) {
		// Unlike the checkbox click, this does not notify the toggled listener. The view must
		// carry a PlaceHolder tag, as rows from newView do.
		PlaceHolder holder = (PlaceHolder) view.getTag();
		if(mSelectedIds.contains(id)) {
			mSelectedIds.remove(id);
			holder.mChkSelected.setChecked(false);
		} else {
			mSelectedIds.add(id);
			holder.mChkSelected.setChecked(true);
		}
	}
	
	public void showUndo(View view){
		PlaceHolder holder = (PlaceHolder) view.getTag();
		showUndo(holder, true);
	}
	
	public List<String> getSelectedItems() {
		// The live list is returned, so callers see, and can change, the adapter's own selection.
		return mSelectedIds;
	}
	
	public void setEditingMode(Boolean isEditing){
		// Takes effect on the next bind; rows already on screen keep their checkbox visibility
		// until they are bound again.
		mIsEditing = isEditing;
	}
	
	public Boolean isInEditMode(){
		return mIsEditing;
	}
	
	public void setOnVoiceMailToggledListener(VoiceMailToggledListener listener) {
		mVoiceMailToggledListener = listener;
	}

	/**
	 * Does nothing when no listener is registered.
	 */
	public void fireVoiceMailToggled() {
		if (mVoiceMailToggledListener != null) {
			mVoiceMailToggledListener.onVoiceMailToggled();
		}
	}
	
	
	/**
	 * Kept as each row's tag: the child views, looked up once in generatePlaceHolder, plus the
	 * voicemail last bound to the row, which the row's click listeners read.
	 */
	public class PlaceHolder {
		public VoiceMail mVoicemail;
		public FrameLayout mFrmSeperator;
		public RelativeLayout mRelContent;
		public RelativeLayout mRelUndo;
		public LinearLayout mLinTitle;
		public FrameLayout mFrmIndicator;
		public QuickContactBadge mImgPerson;
		public TextView mTxtSaved;
		public TextView mTxtNumber;
		public TextView mTxtUndo;
		public TextView mTxtName;
		public TextView mTxtLength_minutes;
		public TextView mTxtLengthM;
		public TextView mTxtLength_seconds;
		public TextView mTxtLengthS;
		public CheckBox mChkSelected;
		public TextView mTxtTitle;
		public TextView mTxtTime;
		public ValueAnimator animator;

		/**
		 * Derives the undo state from the panel's visibility, which showUndo sets.
		 */
		public Boolean isUndo() {
			return mRelUndo.getVisibility() == View.VISIBLE;
		}
	}

	public void showUndo(PlaceHolder holder, Boolean show) {
		if (show) {
			// Content and undo panel are always switched together, so exactly one of them is
			// visible.
			holder.mRelContent.setVisibility(View.GONE);
			holder.mRelUndo.setVisibility(View.VISIBLE);
		} else {
			holder.mRelContent.setVisibility(View.VISIBLE);
			holder.mRelUndo.setVisibility(View.GONE);
		}
	}
	
	public void refreshList(Cursor newCursor) {
		// While any voicemail is waiting for undo, the current cursor is kept, so undo panels are
		// not lost to a requery; the swap happens once none remain.
		if(!mVoiceMailRepo.hasUndoVoicemails()) {
			this.swapCursor(newCursor);
		}
	}
}
