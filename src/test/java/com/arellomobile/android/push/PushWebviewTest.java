/*
 * Checks PushWebview under Robolectric across four cases: a "url" extra shows a web page and hands
 * tapped links to an outside viewer, and a "rich" extra yields a layout whose tagged views hold
 * the page's text. An unknown rich page brings a retry-or-cancel dialog, and pausing before the
 * page arrives holds it back until resume. One child JVM serves the rich pages for the whole
 * class. Its port is read from its first output line and set as the HTTP proxy, so the page
 * look-up and template download connect to it. Each screen is opened and then left to settle, so
 * background loads have finished before anything is asserted.
 */
package com.arellomobile.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import za.co.cyrezo.android.financials.Start;

@RunWith(RobolectricTestRunner.class)
public class PushWebviewTest {
	/**
	 * The child JVM serving the pages; started once before all tests and destroyed after them, so
	 * every test shares it.
	 */
	private static Process service;

	/** The push service stand-in, started as the README starts it, reached through the proxy setting. */
	@BeforeClass
	public static void startPushService() throws Exception {
		// Runs the single source file with the same JVM as the tests; port "0" asks for any free
		// port, and the folder holds each page's JSON and template.
		service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/service/PushService.java", "0",
				"stubs/service/pages").redirectErrorStream(true).start();
		// readLine blocks until the service prints its startup line, so no test runs before the
		// server listens.
		String started = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The regex keeps the digits between " port " and the next comma, e.g. "... on port 41234,
		// pages from ..." gives "41234".
		System.setProperty("http.proxyPort", started.replaceAll(".* port (\\d+),.*", "$1"));
	}

	@AfterClass
	public static void stopPushService() {
		// Clearing the proxy lets later classes in the same JVM connect directly again.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		service.destroy();
	}

	/**
	 * setup() runs create, start, resume and visible; settle then waits for background threads, so
	 * the returned content root is in its final state and callers take child 0 as the shown view.
	 */
	private static ViewGroup open(String extra, String value) throws Exception {
		PushWebview activity = Robolectric.buildActivity(PushWebview.class, new Intent().putExtra(extra, value)).setup().get();
		Start.settle();
		return activity.findViewById(android.R.id.content);
	}

	@Test
	public void urlIsShownAndATappedLinkOpensOutside() throws Exception {
		WebView web = (WebView) open("url", "https://news.example.com/item.html").getChildAt(0);
		assertEquals("https://news.example.com/item.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());

		// Calling the client's shouldOverrideUrlLoading acts as a tapped link; the screen is
		// expected to finish and hand the link to an ACTION_VIEW activity.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://news.example.com/more.html");
		assertTrue(((Activity) web.getContext()).isFinishing());
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://news.example.com/more.html", view.getDataString());
	}

	@Test
	public void richPageIsInflatedFromItsTemplateAndFilled() throws Exception {
		ViewGroup page = open("rich", "welcome");
		// The "title" and "body" tags come from the template, and the texts come from the
		// description served for the page id "welcome".
		assertEquals("Interim results", ((TextView) page.findViewWithTag("title")).getText());
		assertEquals("The interim results for the half year are out.", ((TextView) page.findViewWithTag("body")).getText());
	}

	@Test
	public void unknownRichPageOffersTryAgainOrCancel() throws Exception {
		// open returns only the content root, so the activity is reached through the shown view's
		// context.
		Activity activity = (Activity) open("rich", "no-such-page").getChildAt(0).getContext();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Can not load rich page", shadowOf(dialog).getMessage());
		// Retry is the positive button; a second dialog with the screen still open means the
		// look-up ran and failed again.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.settle();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertFalse(activity.isFinishing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Start.settle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingTheScreenCancelsTheLoadAndComingBackLoadsIt() throws Exception {
		// Created and paused without ever resuming; while paused, neither the filled page nor an
		// error dialog is expected, and after resume the filled page appears.
		ActivityController<PushWebview> screen = Robolectric.buildActivity(PushWebview.class, new Intent().putExtra("rich", "welcome")).create().pause();
		Start.settle();
		// The same content root stays in place across resume, so it is looked up once.
		ViewGroup content = screen.get().findViewById(android.R.id.content);
		assertNull(content.findViewWithTag("title"));
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		screen.resume();
		Start.settle();
		assertEquals("Interim results", ((TextView) content.findViewWithTag("title")).getText());
	}
}
