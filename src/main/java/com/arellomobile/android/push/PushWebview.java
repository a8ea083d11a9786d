/*
 * Shows a page chosen by intent extras: a rich page when the "rich" extra is non-empty, otherwise
 * the "url" extra in a WebView. In rich mode a RelativeLayout with a centred spinner is shown
 * while a background GetPageTask sends a page request and downloads a layout XML named by the
 * returned template id. The task then calls onPageLoadSuccess, which inflates the layout in place
 * of the spinner, or onPageLoadFailed, which shows a retry dialog whose buttons come back through
 * onClick. onPause detaches and cancels an unfinished task, and onResume starts a fresh one if the
 * last was cancelled.
 */
package com.arellomobile.android.push;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.arellomobile.android.push.request.GetPageRequest;
import com.arellomobile.android.push.request.RequestManager;
import com.arellomobile.android.push.utils.rich.RichPushUtils;
import com.arellomobile.android.push.utils.rich.WebLayout;

import java.util.Map;

import org.json.JSONException;

public class PushWebview extends Activity implements DialogInterface.OnClickListener
{
	/**
	 * Created only in rich mode, so addView and the task callbacks depend on
	 * setRichPushContentView having run.
	 */
	private ViewGroup mRootView;

	private ProgressBar mProgressBar;

	/**
	 * Read from the "rich" extra and reused by the retry button and by onResume to rebuild the
	 * task.
	 */
	private String richPageId;

	/**
	 * The current or last page task; onPause and onResume read its status to decide whether to
	 * cancel or restart.
	 */
	private GetPageTask mGetPageTask;

	/**
	 * Removes every child, including the spinner, before inflating. It returns null and leaves the
	 * root empty when bytes is null or inflation yields nothing.
	 */
	private View addView(byte[] bytes)
	{
		mRootView.removeAllViews();

		View view = null;
		if (bytes != null)
		{
			view = getInflatedView(bytes);
		}

		if (view != null)
		{
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			mRootView.addView(view);
		}

		return view;
	}

	private View getInflatedView(byte[] arr)
	{
		// RichPushUtils turns the raw layout bytes into an XML parser for the inflater.
		XmlResourceParser parser = RichPushUtils.getParser(arr);

		// Inflated with no parent and not attached, so addView must set the layout params and add
		// the view.
		return getLayoutInflater().inflate(parser, null, false);
	}

	private void setRichPushContentView(String richId)
	{
		mRootView = new RelativeLayout(this);
		mRootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		mProgressBar = new ProgressBar(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mProgressBar.setLayoutParams(params);

		mRootView.addView(mProgressBar);

		setContentView(mRootView);

		// Started after setContentView so the spinner is visible during the whole fetch.
		mGetPageTask = new GetPageTask(this, richId);
		mGetPageTask.execute();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setWebViewContentView()
	{
		WebView webView = new WebView(this);
		String html = getIntent().getStringExtra("url");

		// Scripts may run, but file and content URLs are kept from the page by the next two
		// settings.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setAllowContentAccess(false);
		webView.setWebViewClient(new HelloWebViewClient());
		webView.reload();
		webView.loadUrl(html);
		setContentView(webView);
	}

	private class HelloWebViewClient extends WebViewClient
	{
		/**
		 * Any link followed from the loaded page finishes this screen and hands the URL to an
		 * ACTION_VIEW intent. Returning false still lets the WebView load the URL itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			finish();
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW,uri);
			try
			{
				startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				// no app opens this link; the screen closes all the same
			}
			return false;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Positive with a known page id refetches and returns; with a null id it falls through to
		// finish, the same as negative or any other button.
		switch (which)
		{
			case DialogInterface.BUTTON_POSITIVE:
			{
				if (richPageId != null)
				{
					mGetPageTask = new GetPageTask(this, richPageId);
					mGetPageTask.execute();

					return;
				}
			}
			case DialogInterface.BUTTON_NEGATIVE:
			default:
			{
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		richPageId = intent.getStringExtra("rich");
		// A missing or empty "rich" extra selects plain web mode.
		if(!TextUtils.isEmpty(richPageId))
		setRichPushContentView(richPageId);
		else
			setWebViewContentView();
	}

	public void onPageLoadFailed()
	{
		// getIdentifier returns 0 when no string of that name exists; the message and retry label
		// then fall back to literal text, and the title is left out.
		int titleId = getResources().getIdentifier("pw_title", "string", getPackageName());
		int messageId = getResources().getIdentifier("pw_rich_page_load_failed", "string", getPackageName());
		int positiveId = getResources().getIdentifier("pw_try_again", "string", getPackageName());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (titleId != 0)
		{
			builder.setTitle(titleId);
		}

		if (messageId != 0)
		{
			builder.setMessage(messageId);
		}
		else
		{
			builder.setMessage("Can not load rich page");
		}

		if (positiveId != 0)
		{
			builder.setPositiveButton(positiveId, this);
		}
		else
		{
			builder.setPositiveButton("Try again", this);
		}
		// Both buttons use this activity as listener, so every choice ends up in onClick.
		builder.setNegativeButton(android.R.string.cancel, this);

		builder.show();
	}

	/**
	 * With no view there is no dialog either, so a null or uninflatable layout leaves a blank
	 * screen.
	 */
	public void onPageLoadSuccess(byte[] bytes, String pageId)
	{
		View view = addView(bytes);
		if (view != null)
		{
			RichPushUtils.setRichPush(this, view, pageId);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Clearing the listener first makes the background null checks skip further work and keeps
		// results out of this activity; cancel(true) also interrupts the worker thread.
		if (mGetPageTask != null && mGetPageTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			mGetPageTask.setOnPageLoadListener(null);
			mGetPageTask.cancel(true);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Only a task cancelled in onPause is rebuilt, so a page that already loaded is not
		// fetched again on resume.
		if (mGetPageTask != null && mGetPageTask.isCancelled())
		{
			mGetPageTask = new GetPageTask(this, richPageId);
			mGetPageTask.execute();
		}
	}

	private class GetPageTask extends AsyncTask<Void, Void, Void>
	{
		private PushWebview mPushWebview;

		private String richPageId;

		/**
		 * Stays null on every failure path, which onPostExecute takes as a load failure.
		 */
		private byte[] mBytes;

		private String mPageDesc;

		public GetPageTask(PushWebview pushWebview, String richPageId)
		{
			super();

			this.mPushWebview = pushWebview;
			this.richPageId = richPageId;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Any exception is only logged, leaving mBytes null so the failure dialog appears.
			try
			{
				GetPageRequest request = new GetPageRequest(richPageId);
				if (mPushWebview == null)
				{
					return null;
				}
				Map<String, Object> parameters;
				try
				{
					// A JSON error ends the task early with no bytes, which also leads to the
					// failure dialog.
					parameters = request.getParams(mPushWebview);
				}
				catch (JSONException e)
				{
					return null;
				}
				// The synchronous send fills in the page description and template id read on the
				// next lines.
				RequestManager.sendRequestSync(mPushWebview, parameters, request);

				mPageDesc = request.getPageDesc();

				// The layout file name is the template id plus ".xml"; for example, template id 7
				// gives a path ending in "7.xml".
				String url = "http://static.pushwoosh.com/RichPush/Android/" + request.getTemplateId() + ".xml";
				WebLayout layout = new WebLayout(url);
				if (mPushWebview != null)
				{
					mBytes = layout.getLayout(mPushWebview);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// Null here means onPause detached the task, so the result is dropped.
			if (mPushWebview != null)
			{
				if (mBytes != null)
				{
					mPushWebview.onPageLoadSuccess(mBytes, mPageDesc);
				}
				else
				{
					mPushWebview.onPageLoadFailed();
				}
			}
		}

		public void setOnPageLoadListener(PushWebview pushWebview)
		{
			this.mPushWebview = pushWebview;
		}
	}
}
