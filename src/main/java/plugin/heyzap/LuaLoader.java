package plugin.heyzap;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.heyzap.sdk.HeyzapLib;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Hashtable;
import java.util.Map;

/**
 * Implements the Lua interface for the Heyzap plugin.
 * <p>
 * An instance of this class is returned when a require() call is made using the Heyzap plugin's reverse domain name.
 * Require() calls are typically made from your "main.lua" script.
 * <p>
 * The following is a listing of the Lua functions exposed library.
 * <p>
 * [load(<listener>, <showHeyzapInstallSplash>(boolean))] Loads the library and sets up necessary callbacks.
 * isSupported Checks whether or not the client supports Heyzap.
 * showLeaderboard Displays leaderboards.
 * showAchievements Displays achievements.
 * submitScore Submits a score.
 * unlockAchievements Unlocks achievements.
 * checkin Performs a checkin.
 */

public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	/**
	 * The activity to which this plugin is bound.
	 */
	private CoronaActivity fParentActivity;

	/**
	 * Registry reference to the Lua listener receiving event callbacks, or -1 if none.
	 */
	private int fListener;

	/**
	 * Handler to dispatch events from the native side to the Lua side.
	 */
	private CoronaRuntimeTaskDispatcher fDispatcher;


	/**
	 * Creates a new Lua interface to this plugin.
	 */
	@SuppressWarnings("unused")
	public LuaLoader()
	{
		// Initialize member variables.
		fParentActivity = CoronaEnvironment.getCoronaActivity();
		// Plugin setup fails at construction when there is no Corona activity, so later methods
		// can use fParentActivity without checking.
		if (fParentActivity == null)
		{
			throw new IllegalArgumentException("Activity cannot be null.");
		}
		fListener = -1;

		// Listen for the Corona runtime's events; onLoaded sets up fDispatcher.
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 * <p>
	 * Note that this method will be called everytime a new CoronaActivity has been launched.
	 * This means that you'll need to re-initialize this plugin here.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 *
	 * @param L Reference to the Lua state that the require() function was called from.
	 *
	 * @return Returns the number of values that the require() function will return.
	 *         <p>
	 *         Expected to return 1, the library that the require() function is loading.
	 */
	@Override
	public int invoke(LuaState L)
	{
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new loadWrapper(),
				new isSupportedWrapper(),
				new showLeaderboardWrapper(),
				new submitScoreWrapper(),
				new showAchievementsWrapper(),
				new unlockAchievementsWrapper(),
				new checkinWrapper()
		};
		// The first argument to require() is the library name, so the functions are registered
		// under whatever name the script required.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);

		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}

	/**
	 * Called after the Corona runtime has been created and just before executing the "main.lua" file.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 *
	 * @param runtime Reference to the CoronaRuntime object that has just been loaded/initialized.
	 *                Provides a LuaState object that allows the application to extend the Lua API.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime)
	{
		// Set up an event dispatcher so that Lua events can be sent from a different thread.
		fDispatcher = new CoronaRuntimeTaskDispatcher(runtime);
	}

	/**
	 * Called just after the Corona runtime has executed the "main.lua" file.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 *
	 * @param runtime Reference to the CoronaRuntime object that has just been started.
	 */
	@Override
	public void onStarted(CoronaRuntime runtime)
	{
	}

	/**
	 * Called just after the Corona runtime has been suspended which pauses all rendering, audio, timers,
	 * and other Corona related operations. This can happen when another Android activity (ie: window) has
	 * been displayed, when the screen has been powered off, or when the screen lock is shown.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 *
	 * @param runtime Reference to the CoronaRuntime object that has just been suspended.
	 */
	@Override
	public void onSuspended(CoronaRuntime runtime)
	{
	}

	/**
	 * Called just after the Corona runtime has been resumed after a suspend.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 *
	 * @param runtime Reference to the CoronaRuntime object that has just been resumed.
	 */
	@Override
	public void onResumed(CoronaRuntime runtime)
	{
	}

	/**
	 * Called just before the Corona runtime terminates.
	 * <p>
	 * This happens when the Corona activity is being destroyed which happens when the user presses the Back button
	 * on the activity, when the native.requestExit() method is called in Lua, or when the activity's finish()
	 * method is called. This does not mean that the application is exiting.
	 * <p>
	 * Warning! This method is not called on the main thread.
	 *
	 * @param runtime Reference to the CoronaRuntime object that is being terminated.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime)
	{
		LuaState L = runtime.getLuaState();
		// The registry reference is released so the listener can be collected; resetting to -1
		// makes later dispatchEvent calls return without doing anything.
		CoronaLua.deleteRef(L, fListener);
		fListener = -1;
	}

	/**
	 * Dispatches an event with the given name to the Corona runtime.
	 *
	 * @param eventName Name of the event being dispatched.
	 */
	public void dispatchEvent(String eventName)
	{
		dispatchEvent(eventName, null);
	}

	/**
	 * Dispatches an event with the given name to the Corona runtime.
	 *
	 * @param eventName Name of the event being dispatched.
	 * @param members Table of key value pairs to associate with the event.
	 */
	public void dispatchEvent(final String eventName, final Hashtable<String, Object> members)
	{
		// Validate.
		if (fListener == -1)
		{
			// No listener registered so cannot dispatch any events to Lua.
			return;
		}

		// Pass the event data to the Corona runtime via a CoronaRuntimeTask object and
		// dispatch it using the CoronaRuntimeTaskDispatcher object created earlier.
		// Note: This is done so that event is dispatched from the correct thread. 
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		// The event is first posted to the UI thread and only from there handed to the runtime
		// dispatcher, so delivery is asynchronous and in posting order.
		Runnable runnableActivity = new Runnable()
		{
			public void run()
			{
				CoronaRuntimeTask task = new CoronaRuntimeTask()
				{
					@Override
					public void executeUsing(CoronaRuntime runtime)
					{
						// Push the listener and a new event table to be passed to it.
						LuaState L = runtime.getLuaState();
						// The stack now holds the listener function, then the event table;
						// L.call(1, 0) calls the function with that one table.
						L.rawGet(LuaState.REGISTRYINDEX, fListener);
						if (members == null){
							// The size passed here is only a hint; the "name" field is always
							// present, so the table needs at least one slot.
							L.newTable(0, 1);
						}else{
							L.newTable(0, 1 + members.size());
						}

						int tableIndex = L.getTop();

						// event.name
						L.pushString(eventName);
						L.setField(tableIndex,"name");

						// event.my_key = "my_value"
						if (members != null){
							for (Map.Entry<String,Object> member : members.entrySet()){
								Object value = member.getValue();
								if (value instanceof String){
									L.pushString((String)value);
								}else if (value instanceof Integer){
									L.pushInteger((Integer)value);
								}else if (value instanceof Double){
									L.pushNumber((Double)value);
								}else{
									// Values that are not String, Integer or Double are skipped
									// rather than pushed, so each setField always pops exactly one
									// value.
									continue;
								}
								// A member keyed "name" overwrites the event name set above,
								// because members are applied after it.
								L.setField(tableIndex, member.getKey());
							}
						}

						// Dispatch the event to Lua's listener.
						int narg = 1;
						L.call(narg, 0);
					}
				};
				// The task runs on the Corona runtime's thread, where the registry reference in
				// fListener can be read.
				fDispatcher.send(task);
			}
		};

		// CoronaActivity.runOnUiThread ensures the runnableActivity Runnable is run on the UI thread
		activity.runOnUiThread(runnableActivity);
	}

	//region loadWrapper
	private class loadWrapper implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 *
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "load";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 *
		 * @param luaState Reference to the Lua state. Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 *
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState luaState) {
			return load(luaState);
		}
	}
	//endregion

	//region isSupportedWrapper
	private class isSupportedWrapper implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 *
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "isSupported";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 *
		 * @param luaState Reference to the Lua state. Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 *
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState luaState) {
			return isSupported(luaState);
		}
	}
	//endregion

	//region showLeaderboardWrapper
	private class showLeaderboardWrapper implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 *
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "showLeaderboard";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 *
		 * @param luaState Reference to the Lua state. Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 *
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState luaState) {
			return showLeaderboards(luaState);
		}
	}
	//endregion

	//region submitScoreWrapper
	private class submitScoreWrapper implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 *
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "submitScore";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 *
		 * @param luaState Reference to the Lua state. Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 *
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState luaState) {
			return submitScore(luaState);
		}
	}
	//endregion

	//region showAchievementsWrapper
	private class showAchievementsWrapper implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 *
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "showAchievements";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 *
		 * @param luaState Reference to the Lua state. Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 *
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState luaState) {
			return showAchievements(luaState);
		}
	}
	//endregion

	//region unlockAchievementsWrapper
	private class unlockAchievementsWrapper implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 *
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "unlockAchievements";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 *
		 * @param luaState Reference to the Lua state. Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 *
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState luaState) {
			return unlockAchievements(luaState);
		}
	}
	//endregion

	//region checkinWrapper
	private class checkinWrapper implements NamedJavaFunction
	{
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 *
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName()
		{
			return "checkin";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 *
		 * @param luaState Reference to the Lua state. Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 *
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState luaState) {
			return checkin(luaState);
		}
	}
	//endregion

	/**
	 * Initialise the Heyzap library.
	 */
	public int load(LuaState L) {

		if (!CoronaLua.isListener(L, 1, "")) {
			throw new IllegalArgumentException("You must supply an event listener");
		}

		// Calling load again replaces fListener without deleting the previous registry reference.
		fListener = CoronaLua.newRef(L, 1);

		// A missing or non-boolean second argument raises a Lua error here, after the listener
		// reference has already been stored.
		boolean showHeyzapInstallSplash = L.checkBoolean(2);

		HeyzapLib.load(fParentActivity, showHeyzapInstallSplash);

		HeyzapLib.setLevelRequestListener(new HeyzapLib.LevelRequestListener() {
			@Override
			public void onLevelRequested(String levelId) {
				Hashtable<String, Object> members = new Hashtable<String, Object>();
				// Level requests with a null id are dropped, so listeners never see an
				// ON_LEVEL_REQUESTED event without a levelId.
				if (levelId != null) {
					members.put("levelId", levelId);
					dispatchEvent("ON_LEVEL_REQUESTED", members);
				}
			}
		});

		// Returning 0 gives the Lua caller no values; results arrive later as events through the
		// listener.
		return 0;
	}

	/**
	 * Determine whether Heyzap is supported.
	 */
	public int isSupported(LuaState L) {
		boolean isSupported = HeyzapLib.isSupported(fParentActivity);
		L.pushBoolean(isSupported);
		return 1;
	}

	/**
	 * Show the leaderboards with the given level ID or the default view.
	 * @param L (Optional) String containing a level id to view
	 */
	public int showLeaderboards(LuaState L) {
		// Only a missing argument selects the default view; an explicit nil or a non-string raises
		// a Lua error in checkString.
		if (L.isNone(1)) {
			HeyzapLib.showLeaderboards(fParentActivity);
		}else{
			String levelId = L.checkString(1);
			HeyzapLib.showLeaderboards(fParentActivity, levelId);
		}
		return 0;
	}

	/**
	 * Submit a score to Heyzap.
	 */
	public int submitScore(LuaState L) {
		// Score and display score are passed on as strings; a Lua number is accepted by
		// checkString and converted.
		String score = L.checkString(1);  // Required
		String displayScore = L.checkString(2); // Required
		String levelId = L.checkString(3);  // Required
		HeyzapLib.submitScore(fParentActivity, score, displayScore, levelId);
		return 0;
	}

	/**
	 * Bring up the Heyzap achievements view.
	 */
	public int showAchievements(LuaState L) {
		HeyzapLib.showAchievements(fParentActivity);
		return 0;
	}

	/**
	 * Unlock the achievement with the given ID.
	 */
	public int unlockAchievements(LuaState L) {
		String achievementIds = L.checkString(1);
		HeyzapLib.unlockAchievement(fParentActivity, achievementIds);
		return 0;
	}

	/**
	 * Perform a checkin, optionally with a message.
	 */
	public int checkin(LuaState L) {
		// As with showLeaderboards, the message-less checkin is used only when no argument is
		// passed at all.
		if (L.isNone(1)) {
			HeyzapLib.checkin(fParentActivity);
		}else{
			String message = L.checkString(1);
			HeyzapLib.checkin(fParentActivity, message);
		}
		return 0;
	}
}
