/*
 * Shows a half-transparent full-screen backdrop holding a panel that lists share targets: the
 * caller's extra options first, then the activities that resolve the intent passed to setIntent,
 * sorted by label. Subclasses supply the panel, the list inside it and each row's view, and the
 * inner adapter hands row drawing back to getMenuItemView. The backdrop is built once and reused,
 * while the adapter is rebuilt on the next attachTo after each setIntent, so setIntent must come
 * before attachTo for apps to appear. Clicking a row that has an intent notifies the listeners,
 * starts the activity and dismisses; a row with only a runnable runs it; tapping the backdrop
 * dismisses.
 */
package com.obravia.android.core.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obravia.android.core.helper2.ScreenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public abstract class ShareMenu implements AdapterView.OnItemClickListener {
  
  /**
   * Keeps options in insertion order and draws each row through the owning menu; setData swaps in
   * the given list itself rather than copying its elements.
   */
  static class ShareMenuAdapter extends BaseAdapter {
    
    private List<ShareOption> mData;
    private ShareMenu mShareMenu;
    
    public ShareMenuAdapter(final ShareMenu shareMenu) {
      
      mShareMenu = shareMenu;
      mData = new Vector<ShareOption>();
    }
    
    public void setData(List<ShareOption> data) {
      
      mData = data;
    }
    
    public void add(ShareOption shareOption) {
      
      mData.add(shareOption);
    }
    
    public void clearData() {
      
      mData.clear();
    }

    @Override
    public int getCount() {
      
      return mData.size();
    }

    @Override
    public ShareOption getItem(int location) {
      
      return mData.get(location);
    }

    @Override
    public long getItemId(int location) {
      
      return location;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      
      return mShareMenu.getMenuItemView(getItem(position), convertView, parent);
    }
    
  }
  
  public interface onShareMenuItemClickedListeners {
    
    public void onShareMenuItemClicked(Intent shareOptionIntent, String packageName);
  }
  
  /**
   * An option with an intent is launched; the runnable is used only when there is no intent.
   * Ordering compares titles with case-sensitive String comparison, so "Zap" sorts before "app".
   */
  public static class ShareOption implements Comparable<ShareOption> {
    
    public String title;
    public Drawable icon;
    public Intent intent;
    public Runnable runnable;

    public ShareOption() {
      
    }
    
    public ShareOption(Drawable icon, String title) {
      
      this.icon = icon;
      this.title = title;
    }
    
    public int compareTo(ShareOption another) {
      
      return title.compareTo(another.title);
    }
  } 

  /**
   * Alpha for the backdrop: (int)(255 * 0.5) gives 127, about half-transparent black.
   */
  protected static final double OPACITY = 0.5;
  private Intent mIntent;
  private Context mContext;
  private PackageManager mPackageManager;
  private List<ResolveInfo> mShareOptions;
  private List<ShareOption> mExtraOptions;
  private ShareMenuAdapter mAdapter;
  private ListView mListApps;
  private RelativeLayout mContentView;
  private ViewGroup mShareView;
  /**
   * Guarded by synchronizing on the list itself in every method that reads or changes it.
   */
  private List<onShareMenuItemClickedListeners> mOnShareMenuItemClickedListeners;
  
  private boolean mVisible = false;
  
  public ShareMenu(Context context) {
    
    mContext = context;
    mPackageManager = mContext.getPackageManager();
    mOnShareMenuItemClickedListeners = new ArrayList<ShareMenu.onShareMenuItemClickedListeners>();
  }
  
  public Context getContext() {
    
    return mContext;
  }

  public abstract ListView getListView(ViewGroup view);
  
  /**
   * Must return a view without a parent: createView replaces its layout params and adds it to the
   * container, and a view that already has a parent cannot be added again.
   */
  public abstract ViewGroup onCreateShareView(LayoutInflater inflater, RelativeLayout container);
  
  public abstract View getMenuItemView(ShareOption item, View convertView, ViewGroup container);
  
  /**
   * Read only when the adapter is built, so a change takes effect at the next attachTo that
   * follows a setIntent.
   */
  public void setExtraOptions(List<ShareOption> options) {
    
    mExtraOptions = options;
  }
  
  private void createView() {
    
    mContentView = new RelativeLayout(mContext);
    mContentView.setBackgroundColor(Color.argb((int)(255*OPACITY), 0, 0, 0));
    // Being clickable makes the backdrop take taps that reach it, and each such tap dismisses the
    // menu.
    mContentView.setClickable(true);
    mContentView.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        
        dismiss();
      }
    });
    
    mShareView = onCreateShareView(LayoutInflater.from(mContext), mContentView);
    mShareView.setLayoutParams(defineLayoutParams());
    
    mListApps = getListView(mShareView);
    mListApps.setOnItemClickListener(this);
    
    mContentView.addView(mShareView);
  }
  
  /**
   * Needs createView to have run first, because the adapter is set on the list created there; both
   * attachTo methods keep that order.
   */
  private void createAdapter() {

    mAdapter = new ShareMenuAdapter(this);
    
    if (mExtraOptions != null) {
      for (ShareOption so : mExtraOptions)
        mAdapter.add(so);
    }
    
    if (mShareOptions != null) {
      List<ShareOption> options = new Vector<ShareOption>();
      for (ResolveInfo ri : mShareOptions) {
        ShareOption option = new ShareOption();
        option.icon = ri.loadIcon(mPackageManager);
        // loadLabel returns a CharSequence, which may be styled text rather than a String.
        option.title = ri.loadLabel(mPackageManager).toString();
        // Each option gets its own copy, so setting its component leaves the shared intent and the
        // other options untouched.
        option.intent = new Intent(mIntent);
        option.intent.setComponent(new ComponentName(ri.activityInfo.packageName, 
                                                     ri.activityInfo.name));
        options.add(option);
      }
      // Only resolved apps are sorted; extra options keep the caller's order and stay above them.
      Collections.sort(options);
      for (ShareOption option : options) {
        mAdapter.add(option);
      }
    }
    
    mListApps.setAdapter(mAdapter);
  }
  
  /**
   * Dropping the adapter makes the next attachTo rebuild the rows from the new query; a list
   * already on screen keeps its old rows until then.
   */
  public void setIntent(Intent intent) {
    
    mAdapter = null;
    // Only activities accepting the DEFAULT category are listed.
    mShareOptions = mPackageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    mIntent = intent;
  }
  
  /**
   * The menu must be dismissed before attaching again, because the same backdrop view cannot be
   * added to a second parent.
   */
  public void attachTo(Fragment parentFragment) {
    
    if (mContentView == null)
      createView();
    
    if (mAdapter == null)
      createAdapter();
    
    ((ViewGroup)parentFragment.getView()).addView(mContentView);

    mVisible = true;
  }

  /**
   * Adding to the decor view lets the backdrop cover the whole window, including any action bar.
   */
  public void attachTo(Activity parentActivity) {
    
    if (mContentView == null)
      createView();
    
    if (mAdapter == null)
      createAdapter();
    
    ((ViewGroup)parentActivity.getWindow().getDecorView()).addView(mContentView);
    
    mVisible = true;
  }
  
  public void dismiss() {

    // getParent is null when the menu is not attached, and mContentView is null before the first
    // attachTo; either case is caught, so dismiss can be called at any time.
    try {
      ((ViewGroup)mContentView.getParent()).removeView(mContentView);
    } catch (NullPointerException e) {
    }
    
    mVisible = false;
  }
  
  public boolean isVisible() {
    
    return mVisible;
  }
  
  /**
   * Panel is 220 dp wide, pinned to the right edge with 15 dp of margin on the right, top and
   * bottom, and its height follows its content.
   */
  public RelativeLayout.LayoutParams defineLayoutParams() {
    
    RelativeLayout.LayoutParams ret = new RelativeLayout.LayoutParams((int)ScreenHelper.get().dp2px(220), 
                                                                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
    ret.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    ret.rightMargin = (int)ScreenHelper.get().dp2px(15);
    ret.topMargin = (int)ScreenHelper.get().dp2px(15);
    ret.bottomMargin = (int)ScreenHelper.get().dp2px(15);
    
    return ret;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, 
                          View view, 
                          int position, 
                          long id) {
    
    ShareOption option = mAdapter.getItem(position);
    // Listeners are notified before the launch; if no activity is found the exception is swallowed
    // and the menu stays open, though listeners were already told.
    if (option.intent != null) {
      try {
        // Resolved options always have an explicit component from createAdapter, which supplies
        // the package name.
        fireOnShareMenuItemClickedEvent(option.intent, option.intent.getComponent().getPackageName());
        getContext().startActivity(option.intent);
        dismiss();
      } catch(ActivityNotFoundException e) {
      }
    }
    else if (option.runnable != null)
      option.runnable.run();
  }

  private void fireOnShareMenuItemClickedEvent(Intent shareOptionIntent, String packageName) {
    
    synchronized (mOnShareMenuItemClickedListeners) {
      for (onShareMenuItemClickedListeners listener : mOnShareMenuItemClickedListeners) {
        // Null entries are skipped, since addOnShareMenuItemClickedListener accepts null once.
        if (listener != null) {
          listener.onShareMenuItemClicked(shareOptionIntent, packageName);
        }
      }
    }
  }
  
  public void addOnShareMenuItemClickedListener(onShareMenuItemClickedListeners listener) {
    
    synchronized (mOnShareMenuItemClickedListeners) {
      // Adding the same listener twice leaves one entry, so it is called once per click.
      if (!mOnShareMenuItemClickedListeners.contains(listener)) {
        mOnShareMenuItemClickedListeners.add(listener);
      }
    }
  }
  
  public void removeOnShareMenuItemClickedListener(onShareMenuItemClickedListeners listener) {
    
    synchronized (mOnShareMenuItemClickedListeners) {
      if (mOnShareMenuItemClickedListeners.contains(listener)) {
        mOnShareMenuItemClickedListeners.remove(listener);
      }
    }
  } 
}
