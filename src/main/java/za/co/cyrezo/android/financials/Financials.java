/*
 * Hosts the app's HTML content in a WebView, showing a splash layout until the first page finishes
 * loading. onCreate registers the push receivers, starts and registers the push manager, and
 * strips push extras from the launch intent. When external storage is mounted it also copies
 * bundled documents to app storage on a separate thread. The WebView client routes each link:
 * remote pdf or xls files are downloaded once and then opened through FileProvider, local ones are
 * opened directly, and other pages load only when the device is online. Receivers are registered
 * again on every resume and removed on every pause.
 */
package za.co.cyrezo.android.financials;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Financials extends Activity {

	private WebView mWebView;
	/**
	 * False until the first onPageFinished, which swaps the splash for the WebView once.
	 */
	private boolean splashClosed;
	private final String MIME_PDF = "application/pdf";
	private final String MIME_EXCEL = "application/vnd.ms-excel";

	/**
	 * Passes registration broadcasts to checkMessage, which clears push extras from the activity
	 * intent.
	 */
	BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {
		@Override
		public void onRegisterActionReceive(Context context, Intent intent) {
			checkMessage(intent);
		}
	};

	/**
	 * Receives push message broadcasts but does nothing with them.
	 */
	private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
		@Override
		protected void onMessageReceive(Intent intent) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);
		splashClosed = false;

		registerReceivers();

		PushManager manager = PushManager.getInstance(this);

		// Start push manager
		try {
			// Startup errors are swallowed so that registration below still runs.
			manager.onStartup(this);
		} catch (Exception e) {
			// ignored
		}

		// Register for push!
		manager.registerForPushNotifications();

		// Read pushmessage received.
		checkMessage(getIntent());

		// The copy runs off the UI thread while the WebView setup continues, so early links may
		// find a document not yet copied.
		if (checkExternalMediaWritable()) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					CopyAssets();
				}
			});
			thread.start();
		}

		mWebView = (WebView) View.inflate(this, R.layout.main, null);
		// The app cache is stored in the app's internal cache directory.
		final String dbPath = getApplicationContext().getCacheDir()
				.getAbsolutePath();

		String url = null;

		// The "goToSENS" extra picks which string resource URL is loaded first.
		if (getIntent().getBooleanExtra("goToSENS", false)) {
			url = getString(R.string.sens_url);
		} else {
			url = getString(R.string.index);
		}

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		// 8 * 1024 * 1024 = 8,388,608 bytes of app cache before onReachedMaxAppCacheSize is asked
		// for more.
		mWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
		mWebView.getSettings().setAppCachePath(dbPath);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);

		mWebView.setWebViewClient(new ExtendedWebViewClient());
		mWebView.setWebChromeClient(new ExtendedWebChromeClient());

		mWebView.loadUrl(url);
	}

	/**
	 * Copies every asset in the docs folder whose name contains ".pdf" or ".xls" (which also
	 * matches ".xlsx") into the storage directory, overwriting any earlier copy. A failure on one
	 * file is logged and the loop goes on to the next file.
	 */
	private void CopyAssets() {
		AssetManager assetManager = getAssets();
		File sd = new File(getStorageDirectory());
		sd.mkdirs();

		String[] files = null;
		try {
			files = assetManager.list(getString(R.string.docs_folder));
		} catch (IOException e) {
			Log.e("Financials", e.getMessage());
		}

		for (String filename : files) {
			if (filename.contains(".pdf") || filename.contains(".xls")
					|| filename.contains(".xlsx")) {
				// No separator is added between the directory and the name, so the
				// docs_folder_output string has to supply it.
				String sourcePath = getStorageDirectory() + filename;
				InputStream in = null;
				OutputStream out = null;

				try {
					in = assetManager.open(getString(R.string.docs_folder) + "/"
							+ filename);

					out = new FileOutputStream(sourcePath);

					copyFile(in, out);
					in.close();
					in = null;
					out.flush();
					out.close();
					out = null;
				} catch (Exception e) {
					Log.e("Financials", "Error:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; closing both streams is left to the
	 * caller.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Streams the URL body into outputPath in 5 * 1024 = 5120-byte chunks. The connect timeout is
	 * 10 s and each read may wait 5 s. Any failure throws IOException and may leave a partial file
	 * for the caller to deal with.
	 */
	private void downloadFile(final String downloadUrl, final String outputPath)
			throws IOException {
		int bufferSize = 1024 * 5;
		byte[] buffer = new byte[bufferSize];
		int count;

		URL url = new URL(downloadUrl);
		URLConnection conn = url.openConnection();

		if (conn == null) {
			throw new IOException("URL Connection is null");
		}

		conn.setReadTimeout(5000);
		conn.setConnectTimeout(10000);

		InputStream inputStream = conn.getInputStream();

		BufferedInputStream bis = new BufferedInputStream(inputStream,
				bufferSize);

		File f = new File(outputPath);
		// The output file is created only after the input stream opens, so a failed connection
		// leaves no file behind.
		FileOutputStream fios = new FileOutputStream(f);

		try {
			while ((count = bis.read(buffer)) != -1) {
				fios.write(buffer, 0, count);
			}

			fios.flush();
		} finally {
			fios.close();
			bis.close();
		}
	}

	/**
	 * An existing file in storage is reused without downloading again. After the download attempt
	 * the file is opened on the UI thread, or a toast reports that it is missing.
	 */
	private void downloadThenOpen(String urlString) {
		final ProgressDialog dialog = ProgressDialog.show(this, "",
				"Retrieving Document. Please wait...", true);
		final File target = getStorageFile(urlString);
		final String url = urlString;

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// download if file does not already exist
				if (!target.exists()) {
					try {
						downloadFile(url, target.getAbsolutePath());
					} catch (IOException e) {
						// Removing the partial file makes the exists() check below report failure
						// and lets the next tap download again.
						target.delete();
					}
				}

				dialog.dismiss();
				// opening the file may show a toast, which needs the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (target.exists())
							openFileIntent(url);
						else
							Toast.makeText(Financials.this, "Document Could not be Retrieved",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		});

		thread.start();
	}

	/**
	 * Picks the MIME type from the URL suffix and silently ignores other types; for example,
	 * ".../report.xlsx" opens as Excel. The file is looked up by the URL's last segment in the
	 * storage directory, so downloaded and copied documents are found the same way. The
	 * FileProvider URI with a read grant lets the viewer read the file.
	 */
	private void openFileIntent(String urlString) {
		String mime = "";
		try {
			File file = getStorageFile(urlString);
			Uri uri;

			if (urlString.endsWith(".pdf")) {
				mime = MIME_PDF;
			} else if (urlString.endsWith(".xls") || urlString.endsWith(".xlsx")) {
				mime = MIME_EXCEL;
			} else {
				return;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);

			uri = FileProvider.getUriForFile(this,
					"za.co.cyrezo.android.financials.fileprovider", file);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_GRANT_READ_URI_PERMISSION);

			intent.setDataAndType(uri, mime);
			this.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// mime is set before startActivity, so the toast names the type that had no viewer.
			if (mime.equalsIgnoreCase(MIME_PDF))
				Toast.makeText(this, "No Application Available to View PDF Files",
					Toast.LENGTH_SHORT).show();
			
			if (mime.equalsIgnoreCase(MIME_EXCEL))
				Toast.makeText(this, "No Application Available to View Excel Files",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(this, "Exception trying to load file: " + e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	private class ExtendedWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if ((url.startsWith("http") || (url.startsWith("https")))
					&& (url.endsWith(".pdf") || url.endsWith(".xls") || url
							.endsWith(".xlsx"))) {
				downloadThenOpen(url);
			} else if (url.endsWith(".pdf") || url.endsWith(".xls")
					|| url.endsWith(".xlsx")) {
				openFileIntent(url);
			} else if (url.endsWith("sens.html")
					|| (url.contains("sens-") && url.endsWith(".html"))) {
				// Matches "sens.html" or any ".html" name containing "sens-". When offline it
				// shows the redirect_text dialog instead of loading.
				if (isOnline()) {
					if (url.contains("sens-")) {
						Toast.makeText(Financials.this, "Loading SENS. Please wait...",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(Financials.this,
								"Loading latest SENS. Please wait...",
								Toast.LENGTH_LONG).show();
					}
					view.loadUrl(url);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							Financials.this);
					builder.setMessage(getString(R.string.redirect_text))
							.setCancelable(false)
							.setPositiveButton("Continue",
									new DialogInterface.OnClickListener() {
										// Continue only dismisses the dialog; the current page
										// stays.
										public void onClick(
												final DialogInterface dialog,
												final int id) {

										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			} else if (url.startsWith("local:/") && url.endsWith(".html")) {
				// Maps a "local:/" page to site_base plus its last path segment; for example,
				// "local:/x/about.html" loads site_base + "about.html".
				view.loadUrl(getString(R.string.site_base) + getFilenameFromUrl(url));
			} else if (url.startsWith("market://")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(Financials.this, "Could not open Android Market Place",
							Toast.LENGTH_SHORT).show();
				}
			} else if (url.startsWith("file:/")) {
				// File URLs load without a connectivity check.
				view.loadUrl(url);
			} else {
				if (!isOnline()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							Financials.this);
					builder.setMessage(getString(R.string.no_internet_text))
							.setCancelable(false)
							.setPositiveButton("Continue",
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												final int id) {

										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					view.loadUrl(url);
				}
			}

			return true;
		}

		/**
		 * Only the first finished page replaces the splash; later pages leave the content view
		 * unchanged.
		 */
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			if (!splashClosed) {
				setContentView(mWebView);
				splashClosed = true;

			}
		}
	}

	private class ExtendedWebChromeClient extends WebChromeClient {

		@Override
		public void onReachedMaxAppCacheSize(long spaceNeeded,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the space asked for; for example, 1 MB needed is answered with a 2 MB
			// quota.
			quotaUpdater.updateQuota(spaceNeeded * 2);
		}
	}

	protected String getStorageDirectory() {
		return getExternalFilesDir(null) + getString(R.string.docs_folder_output);
	}

	private File getStorageFile(String urlString) {
		return new File(getExternalFilesDir(null)
				+ getString(R.string.docs_folder_output)
				+ getFilenameFromUrl(urlString));
	}

	/**
	 * Returns everything after the last '/', so "a/b/c.pdf" gives "c.pdf". A string with no slash
	 * is returned whole, since lastIndexOf gives -1 and -1 + 1 = 0.
	 */
	private String getFilenameFromUrl(String urlString) {
		return urlString.substring(urlString.lastIndexOf('/') + 1,
				urlString.length());
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first; only with no history left does the default
		// handling apply.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean checkExternalMediaWritable() {
		boolean mExternalStorageWriteable = false;

		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED counts as writable; read-only media gives false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
		}

		return mExternalStorageWriteable;
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A connection that is still being set up also counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public void registerReceivers() {

		IntentFilter intentFilter = new IntentFilter(getPackageName()
				+ ".action.PUSH_MESSAGE_RECEIVE");

		// Only senders holding the package's C2D_MESSAGE permission can deliver push broadcasts to
		// this receiver.
		registerReceiver(mReceiver, intentFilter, getPackageName()
				+ ".permission.C2D_MESSAGE", null);

		registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName()
				+ ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
	}

	public void unregisterReceivers() {
		// Unregister receivers on pause
		try {
			// unregisterReceiver throws when the receiver is not registered; ignoring that keeps a
			// pause without a prior registration from crashing.
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			// pass
		}

		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			// pass
		}
	}

	private void checkMessage(Intent intent) {
		if (null != intent) {
			// The branches do nothing, so any non-null intent just leads to resetIntentValues.
			// That method reads getIntent(), not this argument.
			if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
			} else if (intent.hasExtra("REGISTER_EVENT")) {
			} else if (intent.hasExtra("UNREGISTER_EVENT")) {
			} else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
			} else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
			}

			resetIntentValues();
		}
	}

	/**
	 * Will check main Activity intent and if it contains any pushwoosh data,
	 * will clear the first such extra
	 * */
	private void resetIntentValues() {
		// Only the first matching extra is removed on each call; setIntent stores the stripped
		// intent so later getIntent calls see it.
		Intent mainAppIntent = getIntent();

		if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
			mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
		}

		setIntent(mainAppIntent);
	}

	private void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-register receivers on resume
		registerReceivers();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregister receivers on pause
		unregisterReceivers();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// To handle push notifications, call this method
		setIntent(intent);
		checkMessage(intent);
	}

}
