/*
 * The start (see README): launches the app under Robolectric, its host here, does what the command
 * line asks and prints what the app shows. Its name keeps it out of the plain test run.
 */
package za.co.cyrezo.android.financials;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.arellomobile.android.push.PushWebview;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * URL whose page finish was last reported; step reports each newly loaded URL once.
	 */
	private String finishedUrl;
	/**
	 * Toast already printed, compared by identity, so a toast is printed once.
	 */
	private Toast shownToast;
	/**
	 * Dialog already printed, compared by identity like the toast.
	 */
	private Dialog shownDialog;
	/**
	 * Count of broadcasts already printed, used as the index into the application's list of
	 * broadcasts.
	 */
	private int shownBroadcasts;

	@Test
	public void start() throws Exception {
		// With no url or rich token, Financials starts with ACTION_MAIN.
		Class<? extends Activity> screen = Financials.class;
		Intent intent = new Intent(Intent.ACTION_MAIN);
		List<String> actions = new ArrayList<>();
		// The "start" property holds tokens split on whitespace, e.g. "rich=welcome retry back"
		// opens PushWebview, then taps retry, then presses back; an empty property gives one empty
		// token, which is skipped.
		for (String token : System.getProperty("start", "").trim().split("\\s+")) {
			String[] pair = token.split("=", 2);
			// goToSENS, url, rich and noapps shape the launch itself; every other token becomes an
			// action, run in order after launch.
			if (token.equals("goToSENS")) {
				intent.putExtra("goToSENS", true);
			} else if (pair[0].equals("url") || pair[0].equals("rich")) {
				screen = PushWebview.class;
				intent.putExtra(pair[0], pair[1]);
			} else if (token.equals("noapps")) {
				shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			} else if (!token.isEmpty()) {
				actions.add(token);
			}
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Only create runs before the first print, so the screen is described as it stands before
		// start and resume.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
		Activity activity = controller.get();
		System.out.println("> start " + screen.getSimpleName());
		print("screen at launch", describe(activity.findViewById(android.R.id.content)));
		controller.start().postCreate(null).resume().visible();
		step(activity);
		for (String action : actions) {
			// The web view is fetched again for each action, since the shown view can change.
			WebView web = webView(activity);
			System.out.println("> " + action);
			if (action.equals("offline") || action.equals("online")) {
				setOnline(action.equals("online"));
			} else if (action.equals("back")) {
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			} else if (action.startsWith("quota=")) {
				// The token gives the needed size with 0 used, and the updater prints the quota
				// granted.
				shadowOf(web).getWebChromeClient().onReachedMaxAppCacheSize(Long.parseLong(action.substring(6)), 0,
						quota -> print("quota", quota));
			} else if (action.equals("retry") || action.equals("cancel")) {
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(action.equals("retry") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			} else if (action.equals("pause")) {
				controller.pause();
			} else if (action.equals("push")) {
				controller.newIntent(new Intent().putExtra("PUSH_RECEIVE_EVENT", "{}"));
			} else if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, action)) {
				web.loadUrl(action); // a tapped link that the client leaves to the web view
			}
			step(activity);
		}
	}

	private void step(Activity activity) throws InterruptedException {
		settle();
		WebView web = webView(activity);
		// Robolectric's web view never reports a finished page, so once for each new URL the step
		// adds it to history and calls onPageFinished, which the splash hand-over and the back key
		// rely on.
		String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
		if (url != null && !url.equals(finishedUrl)) { // the page has loaded, as a web view reports it
			finishedUrl = url;
			shadowOf(web).pushEntryToHistory(url);
			shadowOf(web).getWebViewClient().onPageFinished(web, url);
			settle();
		}
		print("screen", describe(activity.findViewById(android.R.id.content)));
		print("page", web == null ? null : web.getOriginalUrl());
		// Drains every intent started since the last step.
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
			print("started", started.getAction() + " " + started.getData() + " " + started.getType());
		}
		if (ShadowToast.getLatestToast() != shownToast) {
			shownToast = ShadowToast.getLatestToast();
			print("toast", ShadowToast.getTextOfLatestToast());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != shownDialog) {
			shownDialog = dialog;
			// The latest dialog is taken to be an AlertDialog; " (closed)" marks one no longer
			// showing.
			print("dialog", shadowOf((AlertDialog) dialog).getMessage() + (dialog.isShowing() ? "" : " (closed)"));
		}
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Prints only broadcasts added since the last step.
		for (; shownBroadcasts < broadcasts.size(); shownBroadcasts++) {
			print("broadcast", broadcasts.get(shownBroadcasts).getAction() + " " + broadcasts.get(shownBroadcasts).getExtras());
		}
		if (activity instanceof Financials) {
			print("documents", Arrays.toString(new File(activity.getExternalFilesDir(null) + activity.getString(R.string.docs_folder_output)).list()));
			print("intent extras", activity.getIntent().getExtras());
			// Each receiver is listed by its first action and permission, with the package name
			// removed to keep lines short.
			print("receivers", shadowOf(activity.getApplication()).getRegisteredReceivers().stream().map(receiver -> receiver.intentFilter
					.getAction(0) + " " + receiver.broadcastPermission).collect(Collectors.joining(", ")).replace(activity.getPackageName(), ""));
		}
		print("finishing", activity.isFinishing());
	}

	private static void print(String what, Object value) {
		System.out.println("  " + what + ": " + value);
	}

	private static String describe(View view) {
		String text = view.getClass().getSimpleName() + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "");
		List<String> children = new ArrayList<>();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			children.add(describe(((ViewGroup) view).getChildAt(i)));
		}
		return children.isEmpty() ? text : text + " " + children;
	}

	/** The activity's web view, also while the splash hides it. */
	static WebView webView(Activity activity) {
		if (activity instanceof Financials) {
			// Financials keeps its web view in the field mWebView, which still holds it while the
			// splash is the shown child.
			return ReflectionHelpers.getField(activity, "mWebView");
		}
		// Other screens show their web view as the first child of the content root, or something
		// else, in which case null is returned.
		View shown = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return shown instanceof WebView ? (WebView) shown : null;
	}

	/** Online or offline, as ConnectivityManager reports it. */
	static void setOnline(boolean online) {
		// Online is a connected Wi-Fi network, and offline is no active network at all.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
	}

	/** Runs the main looper until no other thread is busy in the app's code. */
	public static void settle() throws InterruptedException {
		// At least 4 rounds always run, at most 400 rounds of 25 ms, about 10 s; each round idles
		// the main looper, so results posted by background threads are handled.
		for (int i = 0; i < 400 && (i < 4 || busy()); i++) { // a thread just started shows no frames yet
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// A last idle runs whatever the final busy thread posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean busy() {
		// Busy means any other thread has a frame from the app's or the push package's classes
		// anywhere in its stack; the calling thread is left out because it is always in such code.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (thread.getKey() != Thread.currentThread() && frame.getClassName().matches("(za\\.co\\.cyrezo|com\\.arellomobile)\\..*")) {
					return true;
				}
			}
		}
		return false;
	}
}
