package RalbeVia.ads.heyzap;

import android.widget.AbsoluteLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.heyzap.internal.Logger;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.InterstitialOverlay;
import com.heyzap.sdk.ads.OnAdDisplayListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Implements the Lua interface for the Heyzap plugin.
 */
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	private static String ON_AD_SHOW_EVENT = "ON_AD_SHOW";
	private static String ON_AD_CLICK_EVENT = "ON_AD_CLICK";
	private static String ON_AD_HIDE_EVENT = "ON_AD_HIDE";
	private static String ON_AD_FETCHED_EVENT = "ON_AD_FETCH";
	private static String ON_AD_FETCH_FAILED_EVENT = "ON_AD_FETCH_FAILED";
	private static String ON_AD_FAILED_SHOW = "ON_AD_FAILED_SHOW";
	private static String TYPE_INTERSTITIAL = "interstitial";
	private static String ProviderName = "heyzap";
	private static String EVENT_TAG_KEY = "tag";

	/** Corona runtime task dispatcher used to send events from secondary threads to the main thread. */
	private CoronaRuntimeTaskDispatcher fDispatcher;

	private AbsoluteLayout fAbsoluteLayout;

	/** Application id, set to an empty string on creation. */
	private String fApplicationId;

	/** Reference to the Lua listener function passed to init(). */
	private int fListener;

	/**
	 * Creates a new Lua interface to this plugin.
	 */
	@SuppressWarnings("unused")
	public LuaLoader() {
		// Fetch the reference to the current Corona activity.
		CoronaActivity coronaActivityRef = CoronaEnvironment.getCoronaActivity();
		// Every later path (init, show, hide, fetch, dispatchEvent) looks up the Corona activity
		// again, so the loader is not built without one.
		if (coronaActivityRef == null) {
			throw new IllegalArgumentException("Activity cannot be null.");
		}

		// Set up members.
		this.fDispatcher = null;
		this.fApplicationId = "";
		// REFNIL means "no listener"; dispatchEvent drops every event while fListener holds it.
		this.fListener = CoronaLua.REFNIL;

		// Listen for the Corona runtime's events; onLoaded sets up fDispatcher.
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Called when the plugin is required from Lua.
	 * <p>
	 * The library variable that the plugin will use in Lua is defined in the plugin's metadata.lua
	 * file as modules = {} within the metadata return. That library variable value is also
	 * visible here as the name
	 *
	 * @param L Reference to the Lua state that the Lua function was called from. Needed to retrieve
	 *          the Lua function's parameters and to return values back to Lua.
	 * @return Returns the number of values that the Lua function is returning.
	 */
	@Override
	public int invoke(LuaState L) {
		// Each wrapper's getName() becomes the Lua-visible function name: init, show, hide and
		// fetch.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
				new InitWrapper(),
				new ShowWrapper(),
				new HideWrapper(),
				new FetchWrapper()
		};

		// The library variable that the plugin will use in Lua is defined in the plugin's metadata.lua
		String libName = L.toString( 1 );

		// Register this plugin into Lua with the lua set name.
		L.register(libName, luaFunctions );

		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}


	/**
	 * Called just after the Corona runtime has executed the main.lua file.
	 *
	 * @param runtime Reference to the CoronaRuntime object that has just been loaded/initialized.
	 *                Provides a LuaState object that allows the application to extend the Lua API.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		// Set up an instance of the Corona runtime task dispatcher that will be used to send tasks
		// to the Corona runtime thread from a secondary thread.
		if (this.fDispatcher == null) {
			// Created only once; a repeated onLoaded call keeps the first dispatcher, which every
			// event task is sent through.
			this.fDispatcher = new CoronaRuntimeTaskDispatcher(runtime);
		}
	}

	/**
	 * Called just after the Corona runtime has been started.
	 *
	 * @param runtime Reference to the CoronaRuntime object that has just been started.
	 */
	@Override
	public void onStarted(CoronaRuntime runtime) {
	}

	/**
	 * Called just after the Corona runtime has been suspended.
	 *
	 * @param runtime Reference to the CoronaRuntime object that has just been suspended.
	 */
	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}

	/**
	 * Called just after the Corona runtime has been resumed after a suspend.
	 *
	 * @param runtime Reference to the CoronaRuntime object that has just been resumed.
	 */
	@Override
	public void onResumed(CoronaRuntime runtime) {
	}

	/**
	 * Called just before the Corona runtime terminates.
	 *
	 * @param runtime Reference to the CoronaRuntime object that is being terminated.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Remove the Lua listener reference.
		CoronaLua.deleteRef( runtime.getLuaState(), this.fListener );
		// Reset so a callback arriving after exit is dropped by dispatchEvent instead of
		// dispatching a deleted reference.
		this.fListener = CoronaLua.REFNIL;
	}

	/**
	 * Initializes the Heyzap ads and registers the Lua listener passed as the 3rd parameter.
	 *
	 * @param L Reference to the Lua state that the Lua function was called from. Needed to retrieve the Lua function's parameters and to return values back to Lua.
	 * @return 1 (one) indicating that we returned 1 parameter (the ispresent boolean);
	 */
	public int init(LuaState L) {

		// Never changed, so init always reports true to Lua.
		boolean isPresent = true;

		// Get the Parameters from Lua
		int nextParam = 2; //since the first parameter from lua is the name of the lib it is 2 here
		L.toString( nextParam );

		// Each SDK callback below becomes one "adsRequest" event; only the two failure callbacks
		// set isError.
		HeyzapAds.start(CoronaEnvironment.getCoronaActivity(), 0, new OnAdDisplayListener() {

			@Override
			public void onShow(String tag) {
				// The tag can be null
				if(tag == null){
					// Replaced so the event's tag field is always a string; every callback below
					// does the same.
					tag = "";
				}

				//send message to lua world
				dispatchEvent(ON_AD_SHOW_EVENT, tag, false);
			}

			@Override
			public void onClick(String tag) {
				// The tag can be null
				if(tag == null){
					tag = "";
				}

				//send message to lua world
				dispatchEvent(ON_AD_CLICK_EVENT, tag, false);
			}

			@Override
			public void onHide(String tag) {
				// The tag can be null
				if(tag == null){
					tag = "";
				}

				//send message to lua world
				dispatchEvent(ON_AD_HIDE_EVENT, tag, false);
			}

			// This and onFailedToFetch are the only callbacks that report isError = true.
			@Override
			public void onFailedToShow(String tag) {
				// The tag can be null
				if(tag == null){
					tag = "";
				}

				//send message to lua world
				dispatchEvent(ON_AD_FAILED_SHOW, tag, true);
			}

			// A successful fetch reaches Lua as response "ON_AD_FETCH", not as a show.
			@Override
			public void onAvailable(String tag) {
				// The tag can be null
				if(tag == null){
					tag = "";
				}

				//send message to lua world
				dispatchEvent(ON_AD_FETCHED_EVENT, tag, false);
			}

			@Override
			public void onFailedToFetch(String tag) {
				// The tag can be null
				if(tag == null){
					tag = "";
				}

				//send message to lua world
				dispatchEvent(ON_AD_FETCH_FAILED_EVENT, tag, true);
			}
		});

		// Argument 3 is the listener. If it is not accepted as an "adsRequest" listener, fListener
		// keeps its old value, and with REFNIL every event is dropped.
		nextParam++; //next param, this is the function (for the listener)
		if ( CoronaLua.isListener( L, nextParam, "adsRequest" ) )
		{
			// The registry reference keeps the function alive until onExiting deletes it.
			this.fListener = CoronaLua.newRef( L, nextParam );
		}

		L.pushBoolean( isPresent );

		// Return the 1 result to Lua. (ispresent)
		return 1;
	}

	/**
	 * Displays the heyzap Ad
	 *
	 * @param LuaState L The Lua state that was invoked
	 *
	 * @return integer The number of items returned to Lua
	 */
	public int show(LuaState L)
	{
		// Arguments are show(type, tag), with "interstitial" and "" as defaults. Any other type
		// displays nothing and returns quietly.
		int nextParam = 1;

		// Get the Parameters from Lua and if not present or the wrong type then use the defaults
		String heyzapAdType = L.checkString( nextParam++, TYPE_INTERSTITIAL );
		String heyzapAdTag = "";

		// if its interstitial get the tag
		if( heyzapAdType.equals(TYPE_INTERSTITIAL) ) {
			heyzapAdTag = L.checkString(nextParam++, "");
			// Called directly on the thread that ran the Lua call, whereas hide posts its dismiss
			// to the UI thread.
			InterstitialOverlay.display(CoronaEnvironment.getCoronaActivity(), heyzapAdTag);
		}
		return 0;
	}

	/*Helper functions*/

	/**
	 * Dispatches a Lua event to the registered listener.
	 *
	 * @param EventAd A string representing the Ad event
	 * @param EventTag A string representing the Ad tag
	 * @param IsError Whether the event reports an error
	 */
	public void dispatchEvent(final String EventAd, final String EventTag, final Boolean IsError) {
		// There is no point to send an event if no listener was set
		if (this.fListener == CoronaLua.REFNIL) {
			// Events that arrive before init registers a listener, or after onExiting, are
			// discarded, not queued.
			return;
		}

		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		// Two hops: SDK callback, then the UI thread, then the Corona runtime thread through
		// fDispatcher. The Lua state is touched only inside executeUsing.
		Runnable runnableActivity = new Runnable() {
			public void run() {
				// Create a new Corona runtime task to dispatch the "adsRequest" event to Lua.
				CoronaRuntimeTask task = new CoronaRuntimeTask() {
					@Override
					public void executeUsing(CoronaRuntime runtime) {
						// Retrieve the Lua state object.
						LuaState L = runtime.getLuaState();

						// Create a new Corona event table and push it on the stack.
						CoronaLua.newEvent(L, "adsRequest" );

						// Stack index of the event table.
						int tableIndex = L.getTop();

						// Assign the "provider" field
						L.pushString(ProviderName);
						L.setField(tableIndex, "provider");

						// A fetch failure for tag "level1" yields {name="adsRequest",
						// provider="heyzap", response="ON_AD_FETCH_FAILED", isError=true,
						// tag="level1"}.
						L.pushString(EventAd);
						L.setField(tableIndex, "response");

						//if there was an error
						L.pushBoolean(IsError);
						L.setField(tableIndex, "isError");

						// Assign the tag field
						L.pushString(EventTag);
						L.setField(tableIndex, EVENT_TAG_KEY);


						// A listener that throws is logged here; the exception does not leave the
						// task.
						try {
							// Number of results expected back from the Lua listener.
							int nResults = 0;

							// Dispatch the event to the listener registered in init().
							CoronaLua.dispatchEvent(L, fListener, nResults);
						} catch (Exception ex) {
							Logger.log("Error sending event.");
							ex.printStackTrace();
						}
					}
				};
				fDispatcher.send(task);
			}
		};
		activity.runOnUiThread(runnableActivity);
	}

	/**
	 * Our function wrapper for the init.
	 */
	private class InitWrapper implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 *
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "init";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 *
		 * @param L Reference to the Lua state. Used to retrieve parameters passed from Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			return init(L);
		}
	}

	/**
	 * Our function wrapper for the show.
	 */
	private class ShowWrapper implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 *
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "show";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 *
		 * @param L Reference to the Lua state. Used to retrieve parameters passed from Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			return LuaLoader.this.show(L);
		}
	}

	/**
	 * Our function wrapper for the hide
	 */
	private class HideWrapper implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 *
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "hide";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 *
		 * @param L Reference to the Lua state. Used to retrieve parameters passed from Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			// Get the Corona Activity
			if (CoronaEnvironment.getCoronaActivity() != null) {
				// hide returns to Lua at once, before the dismiss has run on the UI thread.
				CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						InterstitialOverlay.dismiss();
					}
				});
			}
			return 0;
		}
	}

	/**
	 * Our function wrapper for the fetch.
	 */
	private class FetchWrapper implements NamedJavaFunction {

		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 *
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "fetch";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 *
		 * @param L Reference to the Lua state. Used to retrieve parameters passed from Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			// Get the Corona Activity
			if (CoronaEnvironment.getCoronaActivity() != null) {
				// fetch(tag) takes a tag that defaults to "". The result arrives later through
				// onAvailable or onFailedToFetch.
				int nextParam = 1;
				String heyzapTag = L.checkString(nextParam++, "");
				InterstitialOverlay.fetch(heyzapTag);
			}
			return 0;
		}
	}
}
