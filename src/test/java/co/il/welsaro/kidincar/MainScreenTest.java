/*
 * Checks MainActivity's first-run and returning-user paths, its buttons, and TermsActivity. A test
 * primes the AppServer's total through alertcounter.ashx with a=set before the screen fetches it.
 * agreedMain stores isReadTerms first so that the terms screen is skipped. Started activities,
 * services and broadcasts are read back from the application shadow in the order the app issued
 * them.
 */
package co.il.welsaro.kidincar;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import co.il.welsaro.kidincar.activities.HelpActivity;
import co.il.welsaro.kidincar.activities.TermsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestSupport {
	private final Application app = RuntimeEnvironment.getApplication();

	private SharedPreferences data() {
		return app.getSharedPreferences(Constants.PREFERENCES_KEY, 0);
	}

	private MainActivity agreedMain() {
		data().edit().putBoolean("isReadTerms", true).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void firstRunShowsVersionAndServerTotalOpensTermsAndStartsMonitoring() throws Exception {
		// Sets the server's stored total to 42 before the screen asks for it.
		new java.net.URL(Constants.SERVER_URL + "alertcounter.ashx?a=set&v=42").openStream().close();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView counter = (TextView) main.findViewById(R.id.lblAlertsCounter);
		assertEquals("1.0", ((TextView) main.findViewById(R.id.txtVersionNumber)).getText().toString());

		// The fetched total is cached in NumberOfAlerts and shown through number_of_total_alerts.
		waitFor(() -> "42".equals(data().getString("NumberOfAlerts", "")));
		assertEquals(main.getString(R.string.number_of_total_alerts, "42"), counter.getText().toString());

		// With no isReadTerms, the first run opens the terms, sends an INSTALL_SHORTCUT broadcast
		// named KidInCar and starts ActivityRecognitionService.
		assertEquals(TermsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcasts.get(0).getAction());
		assertEquals("KidInCar", broadcasts.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(ActivityRecognitionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void serverTotalIsShownEvenWhenAGarbageCollectionComesBeforeTheReply() throws Exception {
		new java.net.URL(Constants.SERVER_URL + "alertcounter.ashx?a=set&v=7").openStream().close();
		MainActivity main;
		synchronized (server) { // the server holds its reply until the screen is up
			main = agreedMain();
		}
		// Waits up to ten seconds for the reply to queue work on the main looper. System.gc() runs
		// before that work is handled, so the label must still be set after a collection.
		for (long end = System.currentTimeMillis() + 10000; shadowOf(main.getMainLooper()).isIdle(); Thread.sleep(5))
			assertTrue("no reply", System.currentTimeMillis() < end);
		System.gc();
		shadowOf(main.getMainLooper()).idle();
		assertEquals(main.getString(R.string.number_of_total_alerts, "7"), ((TextView) main.findViewById(R.id.lblAlertsCounter)).getText().toString());
	}

	@Test
	public void agreedUserGoesStraightToTheMainScreenWithTheCachedTotalWhenTheServerFails() throws Exception {
		server.stop();
		data().edit().putString("NumberOfAlerts", "7").commit();
		MainActivity main = agreedMain();
		// 300 ms gives the failed request time to return before the looper is idled. The cached 7
		// must then show, with no terms screen and no shortcut broadcast.
		Thread.sleep(300);
		shadowOf(main.getMainLooper()).idle();
		assertEquals(main.getString(R.string.number_of_total_alerts, "7"), ((TextView) main.findViewById(R.id.lblAlertsCounter)).getText().toString());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void startUploadsALogOverOneMegabyteOnly() throws Exception {
		Logger.GetLogger(app, Constants.LCAT).i("first entry");
		File log = new File(app.getFilesDir(), "log.txt");
		agreedMain();
		// A log of one entry stays on the phone. Once stretched to 1025 KiB, the next start
		// uploads it and deletes the local file.
		assertEquals(0, new File(serverData, "logs").list().length);

		try (RandomAccessFile f = new RandomAccessFile(log, "rw")) {
			f.setLength(1025 * 1024);
		}
		agreedMain();
		waitFor(() -> !log.exists());
		assertTrue(new File(serverData, "logs").listFiles()[0].length() > 1025 * 1024);
	}

	@Test
	public void aboutShowsTheVersionTheTextAndTheBaby() {
		MainActivity main = agreedMain();
		main.findViewById(R.id.btnAbout).performClick();
		SweetAlertDialog about = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		// The dialog's texts are read through SweetAlertDialog's own title_text and content_text
		// ids.
		assertEquals("KidInCar 1.0", ((TextView) about.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
		assertEquals(main.getString(R.string.alert_about_text), ((TextView) about.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString());
	}

	@Test
	public void shareOffersTheSubjectAndBody() {
		MainActivity main = agreedMain();
		main.findViewById(R.id.btnShare).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the ACTION_SEND intent under EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(main.getString(R.string.layout_activity_main_share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(main.getString(R.string.layout_activity_main_share_body), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void helpOpensTheHelpPage() throws Exception {
		agreedMain().findViewById(R.id.btnHelp).performClick();
		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());

		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		String url = shadowOf((android.webkit.WebView) activity.findViewById(R.id.helpWebView)).getLastLoadedUrl();
		assertEquals(activity.getString(R.string.help_file), url);
		// help_file is an android_asset address; stripping that prefix gives the asset path, which
		// must open from the app's assets.
		assertNotNull(activity.getAssets().open(url.substring("file:///android_asset/".length())));
	}

	@Test
	public void linkOpensTheBrowserAndBabyTapsAlternateSounds() throws Exception {
		List<ShadowMediaPlayer> played = new ArrayList<ShadowMediaPlayer>();
		// Every MediaPlayer created records its shadow here, in creation order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
		MainActivity main = agreedMain();
		main.findViewById(R.id.txtLinkToWebsite).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

		for (int i = 0; i < 3; i++)
			main.findViewById(R.id.imgBaby).performClick();
		// Three taps alternate ema, aba, ema, each on a new player. With the 1000 ms duration from
		// AppTestSupport, running the looper one second ahead lets the last sound finish and
		// brings its player to END, the state after release.
		assertEquals(3, played.size());
		assertEquals(R.raw.ema, played.get(0).getSourceResId());
		assertEquals(R.raw.aba, played.get(1).getSourceResId());
		assertEquals(R.raw.ema, played.get(2).getSourceResId());
		assertTrue(played.get(2).isReallyPlaying());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, played.get(2).getState());
	}

	@Test
	public void termsAgreeStoresTheAnswerAndBackClosesOnlyFromSettings() {
		TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
		terms.onBackPressed();
		assertFalse(terms.isFinishing());
		// An ACTION_DOWN alone is not a click, so the terms stay open and nothing is stored.
		terms.findViewById(R.id.btnAgree).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(terms.isFinishing());
		assertFalse(data().getBoolean("isReadTerms", false));
		terms.findViewById(R.id.btnAgree).performClick();
		assertTrue(terms.isFinishing());
		assertTrue(data().getBoolean("isReadTerms", false));

		// The allowBackBtn extra is what lets back close the terms; without it, back is ignored.
		Intent fromSettings = new Intent(app, TermsActivity.class).putExtra("allowBackBtn", true);
		TermsActivity again = Robolectric.buildActivity(TermsActivity.class, fromSettings).setup().get();
		again.onBackPressed();
		assertTrue(again.isFinishing());
	}
}
