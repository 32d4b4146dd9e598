/*
 * Robolectric tests that run a Lua script inside a CoronaApp and check the events its listener
 * records. Each test starts an app from MAIN plus an init call, with the network on or off. It
 * then runs Lua snippets and compares values read back with eval.
 */
package RalbeVia.ads.heyzap;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ansca.corona.CoronaApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	/**
	 * The listener stores each event as name/provider/response/isError/tag, so each event can be
	 * checked as one string.
	 */
	private static final String MAIN = "heyzap = require 'RalbeVia.ads.heyzap'\n"
			+ "events = {}\n"
			+ "local function listener(e)\n"
			+ "  events[#events + 1] = e.name .. '/' .. e.provider .. '/' .. e.response .. '/' .. tostring(e.isError) .. '/' .. e.tag\n"
			+ "end\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CoronaApp start(boolean connected) throws IOException {
		return new CoronaApp(folder.getRoot(), MAIN + "ok = heyzap.init('heyzap', 'app', listener)\n", connected);
	}

	@Test
	public void initReturnsTrueAndKeepsTheListener() throws IOException {
		CoronaApp app = start(true);
		assertEquals("true", app.eval("ok"));
		app.run("heyzap.fetch('menu')");
		assertEquals("adsRequest/heyzap/ON_AD_FETCH/false/menu", app.eval("events[1]"));
	}

	@Test
	public void fetchWithoutNetworkFails() throws IOException {
		CoronaApp app = start(false);
		app.run("heyzap.fetch('menu')");
		assertEquals("adsRequest/heyzap/ON_AD_FETCH_FAILED/true/menu", app.eval("events[1]"));
	}

	@Test
	public void showDisplaysAFetchedAdAndReportsItsClick() throws IOException {
		CoronaApp app = start(true);
		app.run("heyzap.fetch('menu') heyzap.show('interstitial', 'menu')");
		AlertDialog ad = (AlertDialog) ShadowDialog.getLatestDialog();
		ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The first gsub strips the shared prefix and the second drops everything from each
		// remaining slash up to the next comma, leaving only the response names in order.
		assertEquals("ON_AD_FETCH,ON_AD_SHOW,ON_AD_CLICK,ON_AD_HIDE",
				app.eval("table.concat(events, ','):gsub('adsRequest/heyzap/', ''):gsub('/[^,]*', '')"));
	}

	@Test
	public void showWithoutAFetchedAdFails() throws IOException {
		CoronaApp app = start(true);
		app.run("heyzap.show('interstitial', 'level2')");
		assertEquals("adsRequest/heyzap/ON_AD_FAILED_SHOW/true/level2", app.eval("events[1]"));
	}

	@Test
	public void hideClosesTheShownAd() throws IOException {
		CoronaApp app = start(true);
		app.run("heyzap.fetch() heyzap.show()");
		app.run("heyzap.hide()");
		// Event 3 comes after the fetch and show events; with no tag passed, the tag field is
		// empty, so the string ends in a slash.
		assertEquals("adsRequest/heyzap/ON_AD_HIDE/false/", app.eval("events[3]"));
	}

	@Test
	public void initWithoutAListenerDeliversNoEvents() throws IOException {
		CoronaApp app = new CoronaApp(folder.getRoot(), MAIN + "ok = heyzap.init('heyzap', 'app', 42)\n", true);
		app.run("heyzap.fetch('menu')");
		// Passing 42 instead of a function as the listener records no events at all.
		assertEquals("0", app.eval("#events"));
	}
}
