/*
 * Wraps a WebView so one optional listener hears about page loading and about whether back and
 * forward navigation is possible. JavaScript is turned on once, in the setup shared by every
 * constructor. Progress updates from the chrome client become start or end events. Both title
 * arrival and page completion check the history and report on/off flags for previous and next
 * buttons. Each callback reads the listener field when it fires, so a listener can be set or
 * replaced at any time, and with none set only the base WebView behavior runs.
 */
package com.obravia.android.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EasyWebView extends WebView {

	
	/**
	 * The only receiver of events; while null, every callback below skips the listener calls.
	 */
	private EasyWebViewListener mListener;


	
	public EasyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        construct();
	}

	public EasyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
        construct();
	}

	public EasyWebView(Context context) {
		super(context);
        construct();
	}


    /**
     * Shared by all three constructors, so XML-inflated and code-built views get the same settings
     * and clients.
     */
    private void construct() {
        // Enable Javascript
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);

        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, final int newProgress) {

                super.onProgressChanged(view, newProgress);

                if (mListener != null) {
                    // Every value below 100, including repeats, sends onLoadingStarted again, so a
                    // listener may get it many times per load; only exactly 100 sends
                    // onLoadingEnded.
                    if (newProgress == 100) {
                        mListener.onLoadingEnded();
                    } else {
                        mListener.onLoadingStarted();
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {

                super.onReceivedTitle(view, title);

                if (mListener != null) {
                    // The same history check runs again in onPageFinished, so the listener may get
                    // identical button flags twice for one page.
                    if (canGoBack()) {
                        mListener.onUpdatePrevButton(true);
                    } else {
                        mListener.onUpdatePrevButton(false);
                    }

                    if (canGoForward()) {
                        mListener.onUpdateNextButton(true);
                    } else {
                        mListener.onUpdateNextButton(false);
                    }
                }
            }
        });
        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);

                if (mListener != null) {
                    if (canGoBack()) {
                        mListener.onUpdatePrevButton(true);
                    } else {
                        mListener.onUpdatePrevButton(false);
                    }

                    if (canGoForward()) {
                        mListener.onUpdateNextButton(true);
                    } else {
                        mListener.onUpdateNextButton(false);
                    }
                }
            }
        });
    }

    public void setListener(EasyWebViewListener listener) {
        this.mListener = listener;
    }

	/**
	 * Toggles the WebView's built-in zoom support through its settings; it can be called at any
	 * time after construction.
	 */
	public void showZoomControls(boolean visible) {
		getSettings().setBuiltInZoomControls(visible);
	}

    public interface EasyWebViewListener {
        public void onLoadingStarted();
        public void onLoadingEnded();
        public void onUpdatePrevButton(boolean enable);
        public void onUpdateNextButton(boolean enable);
    }
}
