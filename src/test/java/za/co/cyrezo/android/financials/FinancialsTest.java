/*
 * Drives the Financials activity under Robolectric, covering the splash and start page, copying of
 * bundled documents, and opening of local and downloaded documents through FileProvider. It also
 * covers link routing online and offline, the back key, the app cache quota and the push
 * receivers. Before each test, storage is mounted, FileProvider's root cache is cleared and a
 * fresh activity is launched; a relaunch first pauses the screen that was up. Links are tapped by
 * calling the web view client directly. Each launch and tap waits in Start.settle, so copies and
 * downloads done off the main thread have finished before anything is asserted.
 */
package za.co.cyrezo.android.financials;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FinancialsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The controller, activity and web view always belong to the latest launch; launch replaces
	 * all three together.
	 */
	private ActivityController<Financials> controller;
	private Financials activity;
	private WebView web;

	@Before
	public void launch() throws Exception {
		// Set before launching, because the document copy depends on it, as the test with removed
		// storage shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// FileProvider keeps its roots for the process; each test has its own storage folder
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		launch(new Intent());
	}

	/**
	 * The previous screen goes through pause before the new one is set up, as when one screen
	 * leaves for another.
	 */
	private void launch(Intent intent) throws Exception {
		if (controller != null) {
			controller.pause(); // the screen that was up leaves
		}
		controller = Robolectric.buildActivity(Financials.class, intent).setup();
		activity = controller.get();
		// Start.webView reads the activity's field by reflection, so the web view is found even
		// while the splash covers it.
		web = Start.webView(activity);
		Start.settle();
	}

	private String tap(String url) throws Exception {
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		Start.settle();
		return shadowOf(web).getLastLoadedUrl();
	}

	/**
	 * Nothing is added between the parts, so the docs_folder_output string has to carry the
	 * separators on both sides.
	 */
	private File document(String name) {
		return new File(activity.getExternalFilesDir(null) + app.getString(R.string.docs_folder_output) + name);
	}

	private CharSequence dialogMessage() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage();
	}

	@Test
	public void startPageOrSensLoadsBehindTheSplash() throws Exception {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// At launch, the content's first child is the splash text showing app_name; after
		// onPageFinished for the index page, the web view takes its place.
		assertEquals(app.getString(R.string.app_name), ((TextView) content.getChildAt(0)).getText());
		assertEquals(app.getString(R.string.index), shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, app.getString(R.string.index));
		assertEquals(web, content.getChildAt(0));

		// The goToSENS extra makes the launch load sens_url instead of index.
		launch(new Intent().putExtra("goToSENS", true));
		assertEquals(app.getString(R.string.sens_url), shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void bundledDocumentsAreCopiedWhenStorageIsMounted() throws Exception {
		// The copy in external storage must match the bundled asset byte for byte.
		byte[] bundled = app.getAssets().open(app.getString(R.string.docs_folder) + "/sample.pdf").readAllBytes();
		assertArrayEquals(bundled, Files.readAllBytes(document("sample.pdf").toPath()));
		// With the copy deleted and storage removed, a relaunch must not copy it again.
		document("sample.pdf").delete();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		launch(new Intent());
		assertFalse(document("sample.pdf").exists());
	}

	@Test
	public void localDocumentsOpenThroughTheFileProviderElseToast() throws Exception {
		// A local asset link is served as a content URI under the provider's "docs" root, with the
		// type taken from the extension and read access granted.
		tap("file:///android_asset/docs/sample.pdf");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content://za.co.cyrezo.android.financials.fileprovider/docs/sample.pdf", view.getDataString());
		assertEquals("application/pdf", view.getType());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		tap("file:///android_asset/docs/results.xlsx");
		assertEquals("application/vnd.ms-excel", shadowOf(activity).getNextStartedActivity().getType());

		// With checkActivities(true), starting an intent that nothing resolves fails, so the
		// no-viewer toast paths run.
		shadowOf(app).checkActivities(true); // no viewer installed
		tap("file:///android_asset/docs/sample.pdf");
		assertEquals("No Application Available to View PDF Files", ShadowToast.getTextOfLatestToast());
		tap("file:///android_asset/docs/results.xls");
		assertEquals("No Application Available to View Excel Files", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void remoteDocumentsAreDownloadedOnceThenOpened() throws Exception {
		AtomicInteger downloads = new AtomicInteger();
		// Port 0 picks any free port; the handler counts each request and answers with four bytes.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			downloads.incrementAndGet();
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("%PDF".getBytes());
			exchange.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/annual.pdf";
		tap(url);
		// A progress dialog is up while the download runs.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals("%PDF", Files.readString(document("annual.pdf").toPath()));
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/docs/annual.pdf"));
		// A second tap on the same URL must not reach the server; a count of 1 shows the saved
		// file was opened instead.
		tap(url);
		server.stop(0);
		assertEquals(1, downloads.get());
	}

	@Test
	public void sensAndOtherLinksLoadOnlineElseADialog() throws Exception {
		// Online, the latest SENS page ("sens.html") and a numbered one ("sens-1.html") both load,
		// each with its own toast; other links load too.
		assertEquals("https://sens.example.com/sens.html", tap("https://sens.example.com/sens.html"));
		assertEquals("Loading latest SENS. Please wait...", ShadowToast.getTextOfLatestToast());
		assertEquals("https://sens.example.com/sens-1.html", tap("https://sens.example.com/sens-1.html"));
		assertEquals("Loading SENS. Please wait...", ShadowToast.getTextOfLatestToast());
		assertEquals("https://www.example.com/", tap("https://www.example.com/"));

		// Offline, taps leave the last loaded page in place and show a dialog: redirect_text for
		// SENS, no_internet_text for other links.
		Start.setOnline(false);
		assertEquals("https://www.example.com/", tap("https://sens.example.com/sens.html"));
		assertEquals(app.getString(R.string.redirect_text), dialogMessage());
		assertEquals("https://www.example.com/", tap("https://www.example.com/about.html"));
		assertEquals(app.getString(R.string.no_internet_text), dialogMessage());
	}

	@Test
	public void localFileAndMarketLinks() throws Exception {
		// The "local:/" prefix is replaced by site_base, while file URLs load as given.
		assertEquals(app.getString(R.string.site_base) + "index.html", tap("local:/index.html"));
		assertEquals("file:///android_asset/www/other.html", tap("file:///android_asset/www/other.html"));
		String market = "market://details?id=za.co.cyrezo.android.financials";
		// A market link is started as an activity, and when no store app resolves it, a toast is
		// shown instead.
		tap(market);
		assertEquals(market, shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(app).checkActivities(true); // no store app
		tap(market);
		assertEquals("Could not open Android Market Place", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backGoesBackInTheWebViewElseClosesTheScreen() throws Exception {
		// Two history entries let the web view go back, so the first back press calls goBack once
		// and keeps the screen.
		shadowOf(web).pushEntryToHistory(app.getString(R.string.index));
		shadowOf(web).pushEntryToHistory(tap("local:/other.html"));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		// A back press sent as a down and up pair through dispatchKeyEvent is then expected to
		// finish the screen.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fullAppCacheGetsTwiceTheSpaceNeeded() {
		AtomicLong quota = new AtomicLong();
		// Needed 3000 and used 8000 give a new quota of 6000, twice the needed size; the used
		// quota plays no part.
		shadowOf(web).getWebChromeClient().onReachedMaxAppCacheSize(3000, 8000, quota::set);
		assertEquals(6000, quota.get());
	}

	@Test
	public void pushEventsReachTheReceiversWhileTheScreenIsUp() throws Exception {
		String registered = app.getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION";
		// Launching with both extras: onCreate clears the push message, and the registration
		// broadcast, sent once the push manager has started, clears REGISTER_EVENT.
		launch(new Intent().putExtra("PUSH_RECEIVE_EVENT", "{}").putExtra("REGISTER_EVENT", "old"));
		// onCreate's check clears the push message, the registration broadcast's check REGISTER_EVENT
		assertFalse(activity.getIntent().hasExtra("PUSH_RECEIVE_EVENT") || activity.getIntent().hasExtra("REGISTER_EVENT"));
		assertTrue(shadowOf(app).getBroadcastIntents().get(0).hasExtra("REGISTER_EVENT"));
		// The push message receiver is registered under the package-prefixed action.
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(app.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE")));

		// A new intent carrying UNREGISTER_EVENT is expected to have the extra cleared as well.
		controller.newIntent(new Intent().putExtra("UNREGISTER_EVENT", "tapped"));
		assertFalse(activity.getIntent().hasExtra("UNREGISTER_EVENT"));
		// The registration receiver is expected to be gone while paused and back after resume.
		controller.pause();
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(registered)));
		controller.resume();
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(registered)));
	}
}
