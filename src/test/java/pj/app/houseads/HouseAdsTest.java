/*
 * Robolectric tests that drive HouseAds against the stub HouseAdsServer on a free local port, with
 * a per-test ads file so each reply is known. Every test gets a fresh temp folder holding ads.txt
 * and a copied ad.png, a new server, SERVER_URL and HouseAds.initialize. Requests finish
 * asynchronously, so tests poll with waitFor, which idles the main looper until the listener
 * counters or the server's REQUESTS log reach the expected state. Assertions cover both the
 * callbacks and the form fields each POST carried.
 */
package pj.app.houseads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.HouseAdsServer;

@RunWith(RobolectricTestRunner.class)
public class HouseAdsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private Path adsFile;
	private String serverUrl;
	private Activity activity;
	/**
	 * received keeps the last ad passed to houseAdsWithAd; noAds and withAd count the two
	 * callbacks, so a test can wait for an exact number of calls.
	 */
	private HouseAd received;
	private int noAds, withAd;

	private final HouseAds.HouseAdsListener listener = new HouseAds.HouseAdsListener() {
		public void houseAdsNoAds() {
			noAds++;
		}

		public void houseAdsWithAd(HouseAd ad) {
			withAd++;
			received = ad;
		}
	};

	@Before
	public void setUp() throws Exception {
		// ads.txt sits in the temp folder, so the server's GET /ad.png resolves to the image
		// copied beside it.
		adsFile = folder.getRoot().toPath().resolve("ads.txt");
		// The relative path resolves against the working directory, so the tests must run from the
		// project root, where stubs/ad.png lives.
		Files.copy(Paths.get("stubs/ad.png"), adsFile.resolveSibling("ad.png"));
		// Port 0 lets the system pick a free port, and serverUrl is built from the port actually
		// bound.
		server = HouseAdsServer.start(0, adsFile);
		serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The file is written after the server starts because the first ad's imageUrl embeds the
		// server's own port; the second ad has an empty imageUrl. The server rereads the file on
		// every request, so later rewrites take effect.
		Files.writeString(adsFile, "pj.test.one;" + serverUrl + "ad.png;Title one;Message one;http://link/one;Yes;Later;No\n"
				+ "pj.test.two;;Title two;Message two;http://link/two;Yes2;Later2;No2\n");
		// REQUESTS is static and shared by every server instance, so it is cleared here to keep
		// counts per test.
		HouseAdsServer.REQUESTS.clear();
		HttpClient.SERVER_URL = serverUrl;
		HouseAds.initialize("pj.test.app");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 10-second deadline; each round idles the main looper so that posted callbacks run, then
		// sleeps 10 ms while the request proceeds.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Counts logged lines that contain the text anywhere; e.g. "result=LATER" matches only a POST
	 * whose body carries that field.
	 */
	private static int requests(String part) {
		int count = 0;
		for (String request : HouseAdsServer.REQUESTS) {
			if (request.contains(part)) {
				count++;
			}
		}
		return count;
	}

	private void waitForResult(String houseId, String result) throws InterruptedException {
		// Requires exactly one result POST, so a second report in the same test keeps the count at
		// 2 and the wait times out.
		waitFor(() -> requests("function=house_ads_result") == 1
				&& requests("result=" + result) == 1 && requests("house_ad_id=" + houseId) == 1);
	}

	@Test
	public void checkHandsOnEachAdUntilAllAreRecorded() throws Exception {
		// Frequency 1 makes every call send a check.
		HouseAds.checkHouseAds(activity, listener, 1);
		waitFor(() -> withAd == 1);
		assertEquals("pj.test.one|" + serverUrl + "ad.png|Title one|Message one|http://link/one|Yes|Later|No",
				String.join("|", received.houseId, received.imageUrl, received.title, received.message,
						received.link, received.buttonYes, received.buttonNeutral, received.buttonNo));
		assertNotNull(received.image);
		assertEquals(1, requests("app_id=pj.test.app"));

		// Once the id is recorded the server skips it, so the second check gets pj.test.two, whose
		// empty image URL leaves image null.
		Prefs.addHouseAds(activity, "pj.test.one");
		HouseAds.checkHouseAds(activity, listener, 1);
		waitFor(() -> withAd == 2);
		assertEquals("pj.test.two", received.houseId);
		assertNull(received.image);

		Prefs.addHouseAds(activity, "pj.test.two");
		HouseAds.checkHouseAds(activity, listener, 1);
		// With both ids recorded the server sends an empty body, which gives houseAdsNoAds and no
		// further ad.
		waitFor(() -> noAds == 1);
		assertEquals(2, withAd);
	}

	@Test
	public void installedAdIsRecordedAndReportedAsInstall() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = "pj.test.one";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = "pj.test.one";
		// With pj.test.one installed, the first ad is recorded and reported as INSTALL instead of
		// being offered, so noAds is called.
		shadowOf(activity.getPackageManager()).installPackage(info);

		HouseAds.checkHouseAds(activity, listener, 1);
		waitFor(() -> noAds == 1);
		assertEquals(0, withAd);
		// Recorded ids form one string with ';' before each id.
		assertEquals(";pj.test.one", Prefs.houseAds(activity));
		waitForResult("pj.test.one", "INSTALL");
	}

	@Test
	public void malformedReplyOrFailedRequestCallsNeitherCallback() throws Exception {
		// The eighth field is empty; the test expects neither callback for this reply.
		Files.writeString(adsFile, "pj.test.one;;Title;Message;http://link/one;Yes;Later;\n");
		HouseAds.checkHouseAds(activity, listener, 1);
		waitFor(() -> requests("function=check_house_ads") == 1);
		// Nothing arrives to wait for when no callback is made, so a fixed 300 ms pause gives any
		// callback time to appear.
		Thread.sleep(300);
		// The more specific /error/ context answers every request with 500 and no body, so
		// SendHttpPost throws IOException.
		HttpClient.SERVER_URL = serverUrl + "error/";
		server.createContext("/error/", exchange -> {
			HouseAdsServer.REQUESTS.add("error");
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		HouseAds.checkHouseAds(activity, listener, 1);
		waitFor(() -> requests("error") == 1);
		Thread.sleep(300);
		// Idles once more so that a callback posted during the sleep would run before the final
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, noAds + withAd);
	}

	@Test
	public void checkIsDueOnceEveryFrequencyCalls() throws Exception {
		HouseAds.checkHouseAds(activity, listener, 1);
		waitFor(() -> withAd == 1);
		// At frequency 3 these two calls send no check; only the third call after them does.
		HouseAds.checkHouseAds(activity, listener, 3);
		HouseAds.checkHouseAds(activity, listener, 3);
		Thread.sleep(300);
		assertEquals(1, requests("function=check_house_ads"));
		HouseAds.checkHouseAds(activity, listener, 3);
		waitFor(() -> withAd == 2);
		assertEquals(2, requests("function=check_house_ads"));

		Prefs.addHouseAds(activity, "a");
		Prefs.addHouseAds(activity, "b");
		assertEquals(";a;b", Prefs.houseAds(activity));
	}

	private AlertDialog showFirstAd() throws Exception {
		HouseAds.checkHouseAds(activity, listener, 1);
		waitFor(() -> withAd == 1);
		return show(received);
	}

	private AlertDialog show(HouseAd ad) {
		// Idling lets the dialog show before the latest dialog is taken from the shadow.
		HouseAds.showAd(activity, ad);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		// performClick runs the button handler, and idling then runs anything it posted.
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialogYesOpensLinkRecordsAndReportsInstall() throws Exception {
		AlertDialog dialog = showFirstAd();
		assertTrue(dialog.isShowing());
		assertEquals("Title one", shadowOf(dialog).getTitle().toString());
		assertEquals("Message one", shadowOf(dialog).getMessage().toString());
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		click(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://link/one", intent.getDataString());
		assertEquals(";pj.test.one", Prefs.houseAds(activity));
		waitForResult("pj.test.one", "INSTALL");
	}

	@Test
	public void dialogLaterRecordsNothingAndNoRecordsTheId() throws Exception {
		click(showFirstAd(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("", Prefs.houseAds(activity));
		waitForResult("pj.test.one", "LATER");

		// Cleared so that the next waitForResult sees only the DISMISS report, since it requires
		// exactly one result request.
		HouseAdsServer.REQUESTS.clear();
		AlertDialog dialog = show(received);
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertEquals(";pj.test.one", Prefs.houseAds(activity));
		waitForResult("pj.test.one", "DISMISS");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void finishingActivityShowsNoDialog() throws Exception {
		// The ad is built straight from its fields, with no server involved.
		HouseAd ad = new HouseAd("a;;Title;Message;http://link/a;Yes;Later;No".split(";"));
		activity.finish();
		HouseAds.showAd(activity, ad);
		// Checks for the latest dialog of any kind, so no dialog at all may be created for a
		// finishing activity.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
