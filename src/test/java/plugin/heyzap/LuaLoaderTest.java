/*
 * Drives the heyzap plug-in from Lua under Robolectric: each test builds a CoronaApp over a
 * temporary folder, runs Lua chunks, then checks Lua values read back as strings, the latest alert
 * dialog, or the log under the Heyzap tag. The SDK keeps scores, achievements and check-ins in
 * static fields, so each test uses its own level id and the all-level check matches with contains.
 */
package plugin.heyzap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ansca.corona.CoronaApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	/**
	 * The load listener appends "name:levelId" for each event to the global events table, so
	 * events[1] can be compared as one string.
	 */
	private static final String MAIN = "heyzap = require 'plugin.heyzap'\n"
			+ "events = {}\n"
			+ "heyzap.load(function(e) events[#events + 1] = e.name .. ':' .. e.levelId end, false)\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CoronaApp start() throws IOException {
		return new CoronaApp(folder.getRoot(), MAIN, true);
	}

	private static String shownMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void loadHandsLevelRequestsToTheListener() throws IOException {
		CoronaApp app = start();
		app.run("heyzap.showLeaderboard('castle')");
		// Pressing Play on the castle leaderboard hands "castle" to the level-request listener,
		// which reaches MAIN's function.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("ON_LEVEL_REQUESTED:castle", app.eval("events[1]"));
	}

	@Test
	public void loadWithoutAListenerRaisesALuaError() throws IOException {
		CoronaApp app = new CoronaApp(folder.getRoot(),
				"heyzap = require 'plugin.heyzap'\nok, err = pcall(heyzap.load, 'nope', false)\n", true);
		assertEquals("false", app.eval("ok"));
		assertTrue(app.eval("err").contains("You must supply an event listener"));
	}

	@Test
	public void isSupportedFollowsTheNetwork() throws IOException {
		CoronaApp app = start();
		assertEquals("true", app.eval("heyzap.isSupported()"));
		// With no connected network, isSupported finds no connected NetworkInfo and returns false.
		CoronaApp.setConnected(false);
		assertEquals("false", app.eval("heyzap.isSupported()"));
	}

	@Test
	public void showLeaderboardWithoutALevelShowsEveryLevel() throws IOException {
		CoronaApp app = start();
		app.run("heyzap.submitScore(10, '10 pts', 'moat') heyzap.showLeaderboard()");
		assertEquals("Leaderboards", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Only display scores are kept, and the map prints as "{moat=[10 pts]}".
		assertTrue(shownMessage().contains("moat=[10 pts]"));
	}

	@Test
	public void submitScoreReachesTheLevelsLeaderboard() throws IOException {
		CoronaApp app = start();
		app.run("heyzap.submitScore('120', '120 points', 'tower') heyzap.showLeaderboard('tower')");
		assertEquals("[120 points]", shownMessage());
	}

	@Test
	public void submitScoreWithAMissingArgumentRaises() throws IOException {
		CoronaApp app = start();
		// The level id, argument 3, is left out.
		app.run("ok, err = pcall(heyzap.submitScore, '5', '5 pts')");
		assertEquals("false", app.eval("ok"));
		assertTrue(app.eval("err").contains("bad argument #3"));
	}

	@Test
	public void unlockedAchievementsAreShown() throws IOException {
		CoronaApp app = start();
		app.run("heyzap.unlockAchievements('first-win,speedrun') heyzap.showAchievements()");
		assertEquals("Achievements", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The ids are split on commas and trimmed, and the set prints them joined by ", ".
		assertTrue(shownMessage().contains("first-win, speedrun"));
	}

	@Test
	public void checkinTakesAnOptionalMessage() throws IOException {
		CoronaApp app = start();
		app.run("heyzap.checkin() heyzap.checkin('at the castle')");
		String log = ShadowLog.getLogsForTag("Heyzap").toString();
		// A bare checkin logs the empty message, leaving "checkin " with a trailing space.
		assertTrue(log.contains("msg='checkin '"));
		assertTrue(log.contains("msg='checkin at the castle'"));
	}
}
