/*
 * Shows a list of voicemails from a cursor that a subclass supplies. It adds an empty-state panel,
 * a roaming banner, a contextual action bar for multi-select delete, save and share, and
 * swipe-to-delete with a delayed undo row. The voicemail repo is the shared state: the fragment
 * registers as its update listener in onResume, unregisters in onPause, and each change arrives in
 * voiceMailsUpdated, which refreshes the list on the UI thread. Saving hands the selected ids to a
 * BackupManager, whose progress and result come back through onBackupInfoUpdated and drive a
 * progress dialog. A swiped row becomes an undo row; tapping it restores the row, while a delay or
 * a second swipe collapses it and stores it as deleted and dirty.
 */
package be.obravia.kpng.visualvoicemail.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.activity.DashboardActivity;
import be.obravia.kpng.visualvoicemail.activity.DetailActivity;
import be.obravia.kpng.visualvoicemail.activity.util.VoiceMailAdapter;
import be.obravia.kpng.visualvoicemail.activity.util.VoiceMailToggledListener;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.api.calls.UpdateDirtyVoicemails;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailsUpdatedListener;
import be.obravia.kpng.visualvoicemail.manager.BackupManager;
import be.obravia.kpng.visualvoicemail.manager.ShareManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obravia.android.core.helper2.FontsHelper;
import com.obravia.android.core.helper2.ScreenHelper;
import com.obravia.android.core.helper2.network.NetworkHelper;
import com.example.android.swipedismiss.SwipeDismissListViewTouchListener;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import eu.inmite.android.lib.dialogs.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses decide which voicemails appear through getCursor, which is queried again on every
 * refresh.
 */
public abstract class VoiceMailListFragment extends SherlockFragment implements VoiceMailsUpdatedListener,
		BackupManager.BackupResultListener {

	private LinearLayout mLinEmptyText;
	private TextView mTxtEmptyTitle, mTxtEmptySubTitle;
	private ListView mLstMessages;
	private View mRelRoaming;
	private TextView mTxtRoamingDesc;
	private VoiceMailAdapter mAdapter;
	private ActionMode mActionMode;
	private ActionMode.Callback mActionModeCallback;
	private VoiceMailRepo mVoiceMailRepo;
	private VoiceMailsUpdatedListener mVoiceMailUpdatedListener;
	private SwipeDismissListViewTouchListener mSwipeTouchListener;
	/**
	 * Sizes the counter title when the action mode is created and is cleared in disableEditMode;
	 * the live selection is kept in the adapter's getSelectedItems list.
	 */
	private List<Integer> mSelectedIds;
	/**
	 * The action mode's "N selected" item stays null until onCreateActionMode first runs, which is
	 * why onListItemSwipped checks it before use.
	 */
	private MenuItem mTxtSelected;
	/**
	 * While true, tapping a row toggles its selection instead of opening the detail screen.
	 */
	private Boolean mIsEditing = false;
	/**
	 * A new manager is created for each save, so onBackupUpdate and onBackupDone read the counts
	 * of the latest run.
	 */
	private BackupManager mBackupManager;
	/**
	 * One dialog slot is shared by the backup and share-download flows; each show method dismisses
	 * the previous dialog before replacing it.
	 */
	private ProgressDialogFragment mProgressDialog;
	/**
	 * Format string with two placeholders, the processed count and the total, filled in by
	 * showBackupDialog and onBackupUpdate.
	 */
	private String mMessageformat;
	private View txtSelected;
	/**
	 * Milliseconds an undo row stays visible before the delayed runnable collapses it.
	 */
	private int mUndoDelay = 3500;
	/** Holds the delayed removal of the one open undo row; a new swipe replaces it. */
	private Handler mUndoHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSelectedIds = new ArrayList<Integer>();
		// The repo is fetched once here; onCreateView and every later callback depend on it
		// already being set.
		mVoiceMailRepo = (VoiceMailRepo) DatabaseManager.getDefaultDB()
				.getRepository(VoiceMail.class);
		mMessageformat = getString(R.string.backup_dialog_message);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The listener is added here and removed in onPause, so repo updates only redraw the list
	 * while the fragment is in the foreground.
	 */
	public void onResume() {
		super.onResume();

		// Remove all undo's in database
		mVoiceMailRepo.removeAllUndo(this.getSherlockActivity()
				.getApplicationContext());

		// Register for messages updated
		mVoiceMailRepo.addUpdateListener(this);

		// refresh list
		mVoiceMailRepo.removeAllUndo(getSherlockActivity());
		refreshList();

	}
	
	/**
	 * While any voicemail is still in the undo state, the refresh is skipped, so an open undo row
	 * is not rebuilt out from under the user. animateRemoveListItem calls this again once its
	 * collapse ends. A full refresh re-queries getCursor, reattaches the adapter, updates the
	 * empty panel and redraws the host's tab count.
	 */
	public void refreshList() {
		Activity act = getActivity();
		// Repo updates and animation callbacks can reach this method after the fragment has lost
		// its activity, so a null activity means nothing is done.
		if (act != null) {
			// The cast assumes the host is a DashboardActivity; any other host throws
			// ClassCastException.
			DashboardActivity dashboardAct = (DashboardActivity) act;
			if (!mVoiceMailRepo.hasUndoVoicemails()) {
				DebugLogger.getInstance().log("obravia_vvm",
						"refreshing view");
				mAdapter.notifyDataSetChanged();
				mAdapter.refreshList(getCursor());
				mLstMessages.setAdapter(mAdapter);
				updateEmptyView();

				// redraw tabbar
				dashboardAct.updateNewTabCount();
			} else {
				DebugLogger.getInstance().log("obravia_vvm",
						"not refreshing view");
			}
		}
	}

	/**
	 * Whatever show is, each call made while attached and hosted asks the DashboardActivity host
	 * to run checkIfCalling.
	 */
	private void showLoading(Boolean show) {
		if (!isDetached()) {
			DashboardActivity parentAct = ((DashboardActivity) getActivity());
			if (parentAct != null) {
				parentAct.checkIfCalling();
			}
		}
	}

	/**
	 * Order matters: loadViews binds the views, initData creates mAdapter, and only then can
	 * loadListeners register the toggle listener on the adapter.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.new_fragment, null);
		loadViews(v);
		initData();
		loadListeners();
		loadFonts();
		return v;
	}

	private void loadViews(View v) {
		mLinEmptyText = (LinearLayout) v.findViewById(R.id.lin_all_empty_text);
		mTxtEmptyTitle = (TextView) mLinEmptyText
				.findViewById(R.id.txt_all_fragment_empty_title);
		mTxtEmptySubTitle = (TextView) mLinEmptyText
				.findViewById(R.id.txt_all_fragment_empty_sub_title);
		mLstMessages = (ListView) v.findViewById(R.id.all_fragment_lst);
		mRelRoaming = v.findViewById(R.id.inc_roaming);
		// The roaming text is looked up inside the included banner, so the inc_roaming layout must
		// contain txt_roaming.
		mTxtRoamingDesc = (TextView) mRelRoaming.findViewById(R.id.txt_roaming);
	}

	/**
	 * The list and the empty panel are always switched together, so exactly one of them is
	 * visible.
	 */
	private void loadEmptyView() {
		mLstMessages.setVisibility(View.GONE);
		mLinEmptyText.setVisibility(View.VISIBLE);
	}

	private void hideEmptyView() {
		mLstMessages.setVisibility(View.VISIBLE);
		mLinEmptyText.setVisibility(View.GONE);
	}

	private void loadFonts() {
		mTxtEmptyTitle.setTypeface(FontsHelper.get().getTypeface(1));
		mTxtEmptySubTitle.setTypeface(FontsHelper.get().getTypeface(0));
		mTxtRoamingDesc.setTypeface(FontsHelper.get().getTypeface(2));
	}

	private void loadListeners() {

		mLstMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The row's cursor is turned into a VoiceMail before branching, because every
				// branch needs it.
				final VoiceMail mSelectedVoiceMail = mVoiceMailRepo
						.getObjectFromCursor((Cursor) mAdapter
								.getItem(position));
				if (mIsEditing) {
					mAdapter.toggleSelected(mSelectedVoiceMail.getId(), view);
				} else if (!isDetached()) {

					// Check if the view is an undo view or not
					VoiceMailAdapter.PlaceHolder holder = (VoiceMailAdapter.PlaceHolder) view.getTag();
					// Tapping an undo row cancels the pending delete. Turning the holder back
					// makes the delayed runnable from onListItemSwipped find isUndo false and
					// leave the row alone, and the database flags are reset to match.
					if (holder.isUndo()) {
						mAdapter.showUndo(holder, false);

						mSelectedVoiceMail.setUndo(false);
						mSelectedVoiceMail.setDeleted(false);

						// update voicemail in database with the correct
						// values
						mVoiceMailRepo.update(mSelectedVoiceMail);
					} else {
						Intent detailIntent = new Intent(getActivity(),
								DetailActivity.class);
						// DetailActivity receives the voicemail id under the key "id".
						detailIntent.putExtra("id",
								mSelectedVoiceMail.getId());
						getActivity().startActivity(detailIntent);
					}
				}
			}
		});

		mAdapter.setOnVoiceMailToggledListener(new VoiceMailToggledListener() {

			@Override
			public void onVoiceMailToggled() {
				// mTxtSelected is assigned in onCreateActionMode, so this update relies on toggles
				// arriving while the action mode is open.
				mTxtSelected.setTitle(mAdapter.getSelectedItems().size() + " "
						+ getString(R.string.dashboard_selected));
			}
		});

		// Swipe-to-delete is wired only when the boolean resource enables it; otherwise rows
		// cannot be dismissed by swiping.
		if (getResources().getBoolean(R.bool.enable_swipe_to_delete)) {
			mSwipeTouchListener = new SwipeDismissListViewTouchListener(
					mLstMessages,
					new SwipeDismissListViewTouchListener.OnDismissCallback() {
						@Override
						public void onDismiss(ListView listView, final int pos,
								View dismissedView) {
							onListItemSwipped(dismissedView, pos);
						}
					}, getMinFlingVelocity());

			// The same listener must also receive scroll events; its scroll listener disables
			// swiping while the list is being scrolled by touch.
			mLstMessages.setOnTouchListener(mSwipeTouchListener);
			mLstMessages.setOnScrollListener(mSwipeTouchListener
					.makeScrollListener());
		}

		mActionModeCallback = new ActionMode.Callback() {

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {

				// Inflate a menu resource providing context menu items
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.editactionbar, menu);

				// save text selecteditems
				MenuItem item = menu.findItem(R.id.txt_selected);
				// The item is stored so that later toggles, deletes and swipes can rewrite the
				// counter without the menu.
				mTxtSelected = item;
				item.setTitle(mSelectedIds.size() + " "
						+ getString(R.string.dashboard_selected));

				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Return false if nothing is done
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

				boolean result = false;
				// Storing the mode lets disableContextualActionBar and onBackupDone finish it
				// later.
				mActionMode = mode;

				switch (item.getItemId()) {
				case R.id.action_delete:
					// ** Delete selected voicemail items ** //
					onDeleteMenuPressed();
					// The empty panel is rechecked right away, so it appears as soon as the last
					// remaining messages are deleted.
					updateEmptyView();

					// Finishing the mode runs onDestroyActionMode, which clears the selection and
					// leaves edit mode.
					mode.finish();
					result = true;
					break;

				case R.id.action_save:
					onSaveMenuPressed();
					// The mode is finished while the backup is still running; onSaveMenuPressed
					// passes the backup a copy of the ids, so clearing the selection here does not
					// empty it.
					mode.finish();
					result = true;
					break;

				case R.id.action_forward:
					onShareMenuPressed();
					mode.finish();
					result = true;
					break;

				// The counter item consumes its click and does nothing else.
				case R.id.txt_selected:
					result = true;
					break;

				default:
					// clear selected ids
					mAdapter.getSelectedItems().clear();

					// finish context menu
					mode.finish();
					break;

				}
				return result;
			}

			// Called when the user exits the action mode
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// However the mode ends, through a button or back, the selection is dropped and
				// the list returns to single choice.
				mAdapter.getSelectedItems().clear();
				disableEditMode();
			}
		};
	}

	private void initData() {
		// The empty panel depends on the repo's count of non-deleted voicemails, not on the
		// subclass cursor, so it can differ from what the list shows.
		updateEmptyView();
		checkIfRoaming();

		mAdapter = new VoiceMailAdapter(getActivity(), getCursor(), true);
		mLstMessages.setAdapter(mAdapter);
	}

	private void updateEmptyView() {
		// A count of zero shows the empty panel; any other count shows the list.
		if (mVoiceMailRepo.getNotDeletedVoiceMailCount() == 0) {
			loadEmptyView();
		} else {
			hideEmptyView();
		}
	}

	private void checkIfRoaming() {
		if (NetworkHelper.get().isRoaming()) {
			mRelRoaming.setVisibility(View.VISIBLE);
		} else {
			mRelRoaming.setVisibility(View.GONE);
		}
	}

	public VoiceMailRepo getVoiceMailRepo() {
		return mVoiceMailRepo;
	}

	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so no updates are delivered while the fragment
		// is paused.
		mVoiceMailRepo.removeUpdateListener(this);
	}

	@Override
	public void voiceMailsUpdated() {
		// The activity is checked first because getActivity returns null once the fragment is
		// detached; the work is then posted to the UI thread, where all view changes must run.
		if (!isDetached() && getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					refreshList();
					updateEmptyView();
					showLoading(false);
				}

			});
		}
	}

	private void syncDirtyVoiceMails() {
		if (!isDetached()) {
			// Queues the UpdateDirtyVoicemails call only when the repo reports changes that have
			// not been sent yet.
			if (mVoiceMailRepo.hasDirtyVoiceMails()) {
				ApiManager.getInstance(getActivity()).makeCall(
						new UpdateDirtyVoicemails());
			}
		}
	}

	/**
	 * Returns the minimum fling velocity
	 * 
	 * @return the minimum fling velocity in pixels
	 */
	private int getMinFlingVelocity() {
		return (int) ScreenHelper.get().dp2px(1000);
	}

	public void enableEditMode() {
		if (!isDetached()) {
			// Starting the mode runs onCreateActionMode, which sets mTxtSelected before any toggle
			// can update it.
			mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
			mIsEditing = true;
			mAdapter.setEditingMode(mIsEditing);
			mLstMessages.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			// Redraws the rows in editing form, unless an undo row is pending and refreshList
			// skips the redraw.
			refreshList();
		}
	}

	/**
	 * onDestroyActionMode calls this, so it runs whenever the contextual bar closes.
	 */
	public void disableEditMode() {
		if (!isDetached()) {
			mSelectedIds.clear();
			mIsEditing = false;
			mAdapter.setEditingMode(mIsEditing);
			mLstMessages.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			refreshList();
		}
	}

	public void disableContextualActionBar() {
		if (mActionMode != null) {
			mAdapter.getSelectedItems().clear();
			// Finishing the mode runs onDestroyActionMode, which also leaves edit mode.
			mActionMode.finish();
		}
	}

	private void onDeleteMenuPressed() {
		// delete all selected ids
		List<String> selectedIds = mAdapter.getSelectedItems();

		// loop for selected ids to delete
		for (String id : selectedIds) {
			// Ids that no longer resolve to a voicemail are skipped; the rest are marked dirty
			// before deletion so the change can later be sent to the server.
			VoiceMail voicemail = mVoiceMailRepo.findById(id);
			if (null != voicemail) {
				// delete item
				voicemail.setDirty(true);
				mVoiceMailRepo.deleteVoiceMail(
						this.getSherlockActivity().getApplicationContext(),
						voicemail);
			}
		}

		refreshList();
		mTxtSelected.setTitle(mAdapter.getSelectedItems().size() + " "
				+ getString(R.string.dashboard_selected));

		DashboardActivity act = ((DashboardActivity) getSherlockActivity());
		if (act != null) {
			// After the counter is redrawn, the host receives the deleted ids so it can offer an
			// undo for them.
			act.showUndo(selectedIds);
		}
	}

	public boolean isInEditMode() {
		// Returns false until onCreateView has created the adapter.
		return (mAdapter != null) ? mAdapter.isInEditMode() : false;
	}

	private void onShareMenuPressed() {
		if (!isDetached() && mAdapter.getSelectedItems().size() > 0) {
			// retrieve amr files
			ShareManager shareManager = new ShareManager(
					getSherlockActivity());
			// A false result means the audio must be downloaded first, so the progress dialog is
			// shown; the listener later dismisses it on success or shows an error otherwise.
			final Boolean result = shareManager.shareVoiceMails(
					getSherlockActivity(), mAdapter.getSelectedItems(),
					new ShareManager.AmrsDownloadedListener() {

						@Override
						public void onAmrDownloaded(final Boolean success) {
							// The download callback posts to the UI thread before touching the
							// dialog or showing a Crouton.
							getSherlockActivity().runOnUiThread(
									new Runnable() {

										@Override
										public void run() {
											if (success) {
												hideProgressDialog();

											} else {
												showError(getString(R.string.error_unknown_downloading_amr));
											}

										}
									});
						}
					});

			if (!result) {
				showShareAmrDownloadDialog();
			}
		}
	}

	private void onSaveMenuPressed() {
		if (!isDetached()) {
			List<String> selectedIds = mAdapter.getSelectedItems();

			for (String id : selectedIds) {
				VoiceMail voicemail = mVoiceMailRepo.findById(id);

				// Each item is flagged as saved at once; only the backup below writes the audio to
				// storage.
				voicemail.setSaved(true);
				mVoiceMailRepo.update(voicemail);

				if (!voicemail
						.isReallySaved(getSherlockActivity())) {
					
					// show a dialog
					if (mProgressDialog == null
							|| !mProgressDialog.isVisible()) {
						showBackupDialog(getSherlockActivity(),
								selectedIds.size());
					}
				}
			}
			mBackupManager = new BackupManager(
					getSherlockActivity().getApplicationContext());
			mBackupManager.setResultListener(this);
			// The ids are copied because the caller finishes the action mode right after this
			// returns, and onDestroyActionMode clears the adapter's selection list.
			mBackupManager.backupVoiceMails(new ArrayList<String>(selectedIds));

		}
	}

	@Override
	public void onBackupInfoUpdated(BackupManager.BackupResult result) {

		// NO_SDCARD and UNKNOWN dismiss the dialog and alert directly, while UPDATE and DONE post
		// their work to the UI thread.
		switch (result) {
		case NO_SDCARD:
			hideProgressDialog();
			showError(getString(R.string.error_backup_no_sd));
			break;
		case UNKNOWN:
			hideProgressDialog();
			showError(getString(R.string.error_unknown));
			break;
		case UPDATE:
			onBackupUpdate();
			break;
		case DONE:
			onBackupDone();
			break;
		}

	}

	private void hideProgressDialog() {
		if (null != mProgressDialog) {
			mProgressDialog.dismiss();
		}
	}

	private void onBackupUpdate() {
		getSherlockActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mProgressDialog != null) {
					// The processed count adds failures to successes; for example, 2 saved and 1
					// failed out of 5 fills the format with "3" and "5".
					mProgressDialog.setMessage(String.format(mMessageformat,
							"" + (mBackupManager.getFailedItemsSize() + mBackupManager.getSuccessItemsSize()), "" + mBackupManager.getTotalItemsSize()));
				}

			}
		});
	}

	private void onBackupDone() {
		getSherlockActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				hideProgressDialog();

				// Only a backup where every item succeeded counts as full success; anything else
				// marks the selected items as saved and reports an error.
				if (mBackupManager.getSuccessItemsSize() == mBackupManager
						.getTotalItemsSize()) {
					showSuccess(getString(R.string.backup_success_multiple));
				} else {

					// mark selected items as saved
					for (String id : mBackupManager.getSelectedIds()) {
						VoiceMail voicemail = mVoiceMailRepo.findById(id);
						voicemail.setSaved(true);
						mVoiceMailRepo.update(voicemail);
					}

					// A single selected item gets its own message; otherwise the error includes
					// the number of failed items.
					if (mBackupManager.getSelectedIds().size() == 1) {
						showError(getString(R.string.error_backup_single));
					} else {

						showError(String.format(getString(R.string.error_backup_partially), "" + mBackupManager.getFailedItemsSize()));
					}
				}

				mAdapter.getSelectedItems().clear();
				// Finishes the action mode stored in mActionMode, which enableEditMode or
				// onActionItemClicked must have set.
				mActionMode.finish();
			}
		});
	}

	private void showBackupDialog(SherlockFragmentActivity act, int totalItems) {
		if (!isDetached()) {
			hideProgressDialog();

			// A new dialog starts at zero processed, for example "0" of "3" when three items are
			// selected.
			String message = String.format(mMessageformat, "0", ""
					+ totalItems);
			String title = act.getString(R.string.backup_dialog_title);
			mProgressDialog = (ProgressDialogFragment) ProgressDialogFragment
					.createBuilder(act,
							act.getSupportFragmentManager())
					.setMessage(message).setTitle(title).show();
		}
	}

	private void showShareAmrDownloadDialog() {
		if (!isDetached()) {
			hideProgressDialog();

			String message = getString(R.string.share_downloading_amr);
			String title = getString(R.string.share_downloading_amr_audio_title);

			mProgressDialog = (ProgressDialogFragment) ProgressDialogFragment
					.createBuilder(getSherlockActivity(),
							getSherlockActivity().getSupportFragmentManager())
					.setMessage(message).setTitle(title).show();
		}
	}

	private void showError(String error) {
		// Crouton shows the message in the activity with the ALERT style, and showSuccess below
		// uses CONFIRM.
		Crouton.makeText(getSherlockActivity(), error, Style.ALERT).show();
	}

	private void showSuccess(String message) {
		Crouton.makeText(getSherlockActivity(), message, Style.CONFIRM).show();
	}

	/**
	 * Keeps at most one undo row open. The previous undo row is looked up before showUndo turns
	 * the swiped view into an undo row, so the new row cannot be mistaken for the old one. If an
	 * old row exists, every pending undo is committed, the committed ids leave the selection, and
	 * the old row is collapsed.
	 */
	private void onListItemSwipped(final View v, final int pos) {
		// before undo is shown, check if there isn't a current undo active
		View oldUndo = getLastUndoView();

		// show undo
		mAdapter.showUndo(v);

		if (oldUndo != null) {
			DebugLogger.getInstance().log("obravia_vvm",
					"Old undo view is not null");

			// finish undo on previous view
			List<String> deletedIds = mVoiceMailRepo
					.removeAllUndo(getSherlockActivity());

			// remove old items and check the selected ids
			for (String removedId : deletedIds) {
				// The inner loop breaks as soon as it removes an id, so the list is never iterated
				// after it has been changed.
				for (String selectedId : mAdapter.getSelectedItems()) {
					if (selectedId.equals(removedId)) {
						mAdapter.getSelectedItems().remove(selectedId);
						break;
					}
				}
			}

			if (mTxtSelected != null) {
				// refresh context menu
				mTxtSelected.setTitle(mAdapter.getSelectedItems().size() + " "
						+ getString(R.string.dashboard_selected));
			}

			// perform animation for previous undo
			animateRemoveListItem(oldUndo);
		}

		// After delay, get rid of removed item, unless its row was tapped back meanwhile; the
		// previous row's delayed removal is dropped, as that row was finished above
		mUndoHandler.removeCallbacksAndMessages(null);
		Runnable r = new Runnable() {
			public void run() {
				// The tag is read when the runnable fires, so a row that was tapped back in the
				// meantime is left in place.
				if (((VoiceMailAdapter.PlaceHolder) v.getTag()).isUndo()) {
					animateRemoveListItem(v);
				}
			}
		};
		mUndoHandler.postDelayed(r, mUndoDelay);

		// The swiped voicemail is read from the cursor position and then removed from the
		// adapter's data.
		final VoiceMail voicemail = mVoiceMailRepo
				.getObjectFromCursor((Cursor) mAdapter.getItem(pos));
		this.mAdapter.remove(voicemail);
	}

	// animate listitem away
	private void animateRemoveListItem(final View oldUndo) {
		// Collapses an undo row and commits its final state. The voicemail is reloaded by id so
		// the flags are written onto the stored record.
		final View stubView = oldUndo.findViewById(R.id.lin_animate);

		final VoiceMailAdapter.PlaceHolder holder = (VoiceMailAdapter.PlaceHolder) oldUndo.getTag();
		final VoiceMail voicemail = getVoiceMailRepo().findById(
				holder.mVoicemail.getId());
		// The animator runs from the row's current height down to 0 over 300 ms, and each value is
		// copied into lin_animate's layout height, which shrinks the row.
		ValueAnimator heightAnimator = ObjectAnimator.ofInt(oldUndo, "height",
				oldUndo.getHeight(), 0);
		heightAnimator.setDuration(300);
		heightAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(
							ValueAnimator valueAnimator) {
						Integer value = (Integer) valueAnimator
								.getAnimatedValue();
						stubView.getLayoutParams().height = value.intValue();
						stubView.requestLayout();
					}
				});
		heightAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// The list is refreshed whether the collapse ends or is cancelled, so it always
				// reloads once the row is gone.
				refreshList();
			}

			@Override
			public void onAnimationCancel(Animator animator) {
				refreshList();
			}
		});
		holder.animator = heightAnimator;

		// Only a row still in the undo state collapses and is stored as deleted and dirty.
		if (holder.isUndo()) {
			DebugLogger.getInstance().log("obravia_vvm",
					"starting animation");
			heightAnimator.start();

			voicemail.setDirty(true);
			voicemail.setDeleted(true);
			voicemail.setUndo(false);
			mVoiceMailRepo.update(voicemail);
		} else {
			// update voicemail entity in database and set dirty correctly if we
			// need to update the server
			voicemail.setDirty(false);
			voicemail.setDeleted(false);
			voicemail.setUndo(false);
			mVoiceMailRepo.update(voicemail);

		}
	}

	private View getLastUndoView() {
		mLstMessages.getFirstVisiblePosition();
		// getChildAt returns null for indexes past the child count; the null check skips those
		// indexes, and the first child in the undo state is returned.
		for (int i = 0, j = mLstMessages.getLastVisiblePosition(); i <= j; i++) {
			View v = mLstMessages.getChildAt(i);

			if (v != null) {
				VoiceMailAdapter.PlaceHolder placeHolder = (VoiceMailAdapter.PlaceHolder) v.getTag();

				if (placeHolder.isUndo()) {
					return v;
				}
			}
		}

		return null;
	}

	public void onApiResult(ApiManager.ApiResult result) {
		// The progress dialog is dismissed for every API result, because the switch only has a
		// default branch.
		hideProgressDialog();

		switch (result) {
		default:
			break;

		}
	}

	/**
	 * Called by initData and on every refresh; the returned cursor must suit both the adapter and
	 * the repo's getObjectFromCursor.
	 */
	protected abstract Cursor getCursor();
}
