/*
 * Sends the app's log files by mail. On create it requests a log from DebugLogger, and the send
 * button passes ShareManager's log URIs to sendMail. sendMail turns those URIs into files and
 * names, hands them to MailManager on a background task, and shows a progress bar in place of the
 * button until the result arrives.
 */
package be.obravia.kpng.visualvoicemail.activity;

import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.activity.util.MailManager;
import be.obravia.kpng.visualvoicemail.manager.ShareManager;

import com.obravia.android.core.util.ObraviaAsyncTask;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.net.URI;
import java.util.List;

public class MailActivity extends BaseActivity
{

	private ProgressBar mPrgLoading;
	private TextView mTxtTerms;
	private Button mBtnSend;

	@Override
	protected void onCreate()
	{
		super.onCreate();

		setContentView(R.layout.activity_mail);
		
		findViews();
		
		loadListeners();

		DebugLogger.getInstance().requestLog();
	}
	
	private void findViews()
	{
		mPrgLoading = (ProgressBar)findViewById(R.id.prg_loading);
		
		mTxtTerms = (TextView)findViewById(R.id.txt_terms);
		
		mBtnSend = (Button)findViewById(R.id.btn_send);
	}
	
	private void loadListeners()
	{
		mBtnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				sendMail(ShareManager.getLogUri(MailActivity.this));
			}
		});
	}
	
	private void showLoading(Boolean value)
	{
		mBtnSend.setVisibility(value ? View.GONE : View.VISIBLE);
		mPrgLoading.setVisibility(value ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each Uri goes through java.net.URI to a File, so it must be an absolute file: URI, or File's
	 * constructor throws. An empty list still sends a mail with no files.
	 */
	public void sendMail(final List<Uri> logfiles)
	{
		showLoading(true);

		File[] files = new File[logfiles.size()];
		String[] fileNames = new String[files.length];

		for (int i = 0; i < files.length; i++)
		{
			files[i] = new File(URI.create(logfiles.get(i).toString()));
			fileNames[i] = files[i].getName();
		}

		new ObraviaAsyncTask() {
			@Override
			protected Object doInBackground(Object[] params)
			{

				return MailManager.getInstance().sendMail(files, fileNames);
			}

			@Override
			protected void onPostExecute(Object result)
			{
				super.onPostExecute(result);

				showLoading(false);

				Boolean mSuccess = (Boolean) result;

				// On success the button stays disabled so the logs are not sent twice; on failure
				// it remains usable for another try.
				if (mSuccess)
				{
					mBtnSend.setEnabled(false);

					Crouton.makeText(MailActivity.this, R.string.stats_send_success, Style.CONFIRM).show();
				} else
				{
					Crouton.makeText(MailActivity.this, R.string.stats_send_failure_unknown, Style.ALERT).show();
				}
			}
		}.executeByForce();
	}
}
