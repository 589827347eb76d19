/*
 * Hosts the app's drawer-based main screen. A module handler owns the drawer and dialog modules,
 * and this activity forwards each lifecycle, menu and memory callback to it. The launch intent's
 * extras choose the first content fragment: a notification target, then a view link, and otherwise
 * the dashboard. Later intents replace the content after clearing the back stack. Back presses go
 * first to visible content fragments registered on attach, then to the fragment back stack, and
 * finally fall back to the dashboard. A sync service is bound while the activity is in the
 * foreground, with this activity as its responder, and unbound on pause.
 */
package com.jallafen.android.common.activities;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.activeandroid.manager.DBManagerRuntime;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.MenuFragment;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.plans.PlanFragment;
import com.jallafen.android.common.push.PushUtils;
import com.jallafen.android.common.receivers.NetworkReceiver;
import com.jallafen.android.common.responses.NotificationResponseHelper;
import com.jallafen.android.common.services.SyncService;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.fuzz.android.activities.BackstackHandler;
import com.fuzz.android.dialogs.DialogModule;
import com.fuzz.android.drawerlayout.DrawerLayoutModule;
import com.fuzz.android.module.FuzzModuleHandler;
import com.fuzz.android.util.ClassUtil;
import com.fuzz.android.util.ViewUtils;
import com.fuzz.android.widget.PressStateButton;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.simonvt.messagebar.MessageBar;

public class MainActivity extends FragmentActivity implements DrawerLayout.DrawerListener, SyncService.SyncResponder{
	/**
	 * Receives the lifecycle, menu, memory and state callbacks this activity forwards; it is
	 * created in onCreate, so every forwarding method relies on onCreate having run.
	 */
	private FuzzModuleHandler mModuleHandler;
	private DrawerLayoutModule mDrawerLayoutModule;
	private DrawerLayout mDrawerLayout;
	private DialogModule mDialogModule;
	private PressStateButton appButton;
	private MessageBar mMessageBar;
	/**
	 * Mirrors the drawer state: onDrawerOpened sets it and onDrawerClosed clears it, and
	 * isDrawerOpen reads it.
	 */
	private boolean isOpen = false;
	private SyncService mService;
	/**
	 * Becomes true in onServiceConnected and false on disconnect or in onPause; onResume checks it
	 * before binding again.
	 */
	private boolean mBound = false;
	private Handler mHandler = new Handler();

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// The notification intent is tried first, and the deep-link parser runs only when that
		// returns false, because || stops at its first true operand.
		boolean handled = handleNotificationIntent(intent);
		if (handled || (handled = handleDeepLinkIntent(intent))){
			// The content is swapped only when the menu fragment can be found; otherwise the
			// extras the handlers wrote are left unused.
			if(getMenuFragment() != null){
				String fragmentClassName = intent.getStringExtra("fragment_load");
				String tag = intent.getStringExtra("$tag");
				Bundle extras = intent.getBundleExtra("fragment_extras");

				try
				{
					// Clears the whole back stack so the linked screen becomes the root, and Back
					// then follows the dashboard fallback in onBackPressed.
					getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					getDrawerLayoutModule().onResume(this);
					// Class.forName throws for a name it cannot load; the catch absorbs that and
					// the method returns.
					getDrawerLayoutModule().replaceFragment(
							Class.forName(fragmentClassName), extras, true, R.id.ContentView, tag);

				}
				catch (Exception e)
				{
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Restarts the database managers before any other setup in this method.
		DBManagerRuntime.restartManagers();
		Intent intent = getIntent();
		// These extras are written onto the launch intent before the modules are created and their
		// onCreate runs, so they are already present at that point.
		intent.putExtra("menu_fragment_load", ClassUtil.getPackageClassName(MenuFragment.class));
		intent.putExtra("menu_fragment_tag", getString(R.string.tag_menu));
		boolean handled = handleNotificationIntent(intent);
		// When neither a notification nor a deep link supplied a target, the dashboard fragment
		// and its tag become the default content.
		if (!(handled || (handled = handleDeepLinkIntent(intent)))){
			intent.putExtra("fragment_load", ClassUtil.getPackageClassName(DashboardParentFragment.class));
			intent.putExtra("$tag", getString(R.string.tag_dashboard));
		}
		intent.putExtra("intent_drawer_id", R.id.drawer_layout);
		intent.putExtra("intent_drawer_icon_id", R.drawable.ic_menu);
		// Each module is kept in a field as it is registered, so other methods can call it
		// directly as well as through the handler.
		mModuleHandler = FuzzModuleHandler.createInstance()
				.registerModule(mDialogModule = new DialogModule())
				.registerModule(mDrawerLayoutModule = new DrawerLayoutModule());
		// This method sets no content view itself, so the findViewById calls below depend on the
		// module handler's onCreate having run first.
		super.onCreate(savedInstanceState);
		mModuleHandler.onCreate(this, savedInstanceState);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		appButton = (PressStateButton) findViewById(R.id.appButton);
		appButton.setFontName(
				getResources().getString(R.string.font_roboto_regular), Typeface.BOLD);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(true);			
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getDrawerLayoutModule().getToggle().setDrawerIndicatorEnabled(true);
		
		// Registered here and unregistered in onDestroy, so the shared receiver stays paired with
		// this activity's full lifetime.
		registerReceiver(NetworkReceiver.
				getSharedReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		mMessageBar = new MessageBar(this);
		// Set up push notifications
		PushUtils.checkPushRegistration();

		// Start the sync service
		Intent syncIntent = new Intent(this, SyncService.class);
		// Binding delivers the service to mConnection, while startService keeps it running apart
		// from the binding, so unbinding in onPause does not by itself stop it.
		bindService(syncIntent, mConnection, BIND_AUTO_CREATE);
		startService(syncIntent);

		// Opens the drawer and shows the notifications list when the intent asks for it
		if(intent.hasExtra("ShowNotification")){
			// Opens the drawer and tells the toggle directly, so the indicator matches the open
			// state.
			getDrawerLayout().openDrawer(Gravity.LEFT);
			getDrawerLayoutModule().getToggle().onDrawerOpened(null);
			// The notifications list is shown half a second later, and only if the menu fragment
			// can be found by its tag by then.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					MenuFragment fragment = getMenuFragment();
					if(fragment != null)
						fragment.showNotificationsList();
				}
			}, 500);
		}
		
		// Loads the Google Tag Manager container
		TagManager mTagManager = TagManager.getInstance(this);
		mTagManager.setVerboseLoggingEnabled(true);
		// Loads a container, preferring a non-default one, with the bundled raw resource as the
		// default; the result callback is given a two-second timeout.
		PendingResult<ContainerHolder> pending =
				mTagManager.loadContainerPreferNonDefault("GTM-XXXXXX",
						R.raw.gtm_default);
		pending.setResultCallback(new ResultCallback<ContainerHolder>() {
			@Override
			public void onResult(ContainerHolder containerHolder) {
				containerHolder.getContainer();
			}
		}, 2, TimeUnit.SECONDS);
	}

	/**
	 * Only intents that carry a notificationUrl extra go to the helper, and its boolean result
	 * decides whether the intent counts as handled.
	 */
	private Boolean handleNotificationIntent(Intent intent){
		if(intent.hasExtra("notificationUrl"))
			return NotificationResponseHelper.applyNotificationIntent(intent);
		return false;
	}

	private Boolean handleDeepLinkIntent(Intent intent){
		String action = intent.getAction();
		String data = intent.getDataString();
		if(Intent.ACTION_VIEW.equals(action) && data != null){
			URL url = null;
			try{
				// A string that java.net.URL cannot parse, such as one whose scheme has no
				// handler, throws here, and the intent then counts as unhandled.
				url = new URL(data);
			}catch(Exception e){return false;}
			String fragmentClass = "";
			String tag = "";
			Bundle extras = new Bundle();
			Boolean handled = false;
			// A groups page opens in the web screen only from the app's own web host.
			if(url.getPath().startsWith("/groups/") && url.getHost().equalsIgnoreCase(Uri.parse(getString(R.string.web_base_url)).getHost())){
				handled = true;
				fragmentClass = ClassUtil.getPackageClassName(WebFragment.class);
				extras.putString("Url", url.toString());
				extras.putBoolean("ShowBack", true);
				// The tag includes the full URL, so each web page gets its own fragment tag.
				tag = Application.getResourceString(R.string.tag_web) + url;
			}else if(url.getPath().startsWith("/exercises/")){
				handled = true;
				fragmentClass = ClassUtil.getPackageClassName(ExerciseFragment.class);
				extras.putString("exerciseSlug", getLastPathComponentFromUrl(url.toString()));
				tag = Application.getResourceString(R.string.tag_exercise);
			}else if(url.getPath().startsWith("/workout-plans/")){
				handled = true;
				fragmentClass = ClassUtil.getPackageClassName(PlanFragment.class);
				extras.putString("planIdOrSlug", getLastPathComponentFromUrl(url.toString()));
				tag = Application.getResourceString(R.string.tag_plan);
			}
			// Paths that match none of the prefixes leave the intent untouched and return false.
			if(handled){
				intent.putExtra("fragment_load", fragmentClass);
				intent.putExtra("$tag", tag);
				intent.putExtra("fragment_extras", extras);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onBackPressed(){
		// Looks for a back press handler on any of the current drawer layout module fragments
		for(WeakReference<DrawerLayoutModule.ActionBarListener> currentFragmentRef : mDrawerLayoutModule.getCurrentFragments()){
			DrawerLayoutModule.ActionBarListener currentFragment = currentFragmentRef.get();
			if(currentFragment != null && currentFragment instanceof BackstackHandler){
				BackstackHandler ourFragment = (BackstackHandler)currentFragment;
				if(ourFragment.isVisible() && ourFragment.onBackPressed()){
					return;
				}
			}
		}
		// Default handle back
		if(getSupportFragmentManager().getBackStackEntryCount() > 0){
			super.onBackPressed();
		}else{
			// If there are none, shows the Dashboard
			DashboardParentFragment dash = (DashboardParentFragment)getSupportFragmentManager().findFragmentByTag(getString(R.string.tag_dashboard));
			if(dash != null && dash.isVisible()){
				super.onBackPressed();
			}else{
				getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				mDrawerLayoutModule.replaceFragment(DashboardParentFragment.class, null, false, R.id.ContentView, getString(R.string.tag_dashboard));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		// The menu is rebuilt from nothing on each call, and only the registered modules add items
		// to it.
		mModuleHandler.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home goes first to the drawer module, which may use it to toggle the drawer; any press
		// it declines is handled as Back.
		if(item.getItemId() == android.R.id.home){
			if(mDrawerLayoutModule.onOptionsItemSelected(item)){
				return true;
			}
			onBackPressed();
			return true;		
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mModuleHandler.onPostCreate(savedInstanceState);
		// Sync the state of our drawer layout after setup
		mDrawerLayoutModule.getToggle().syncState();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mModuleHandler.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		mModuleHandler.onSaveInstanceState(outState);
	}


	@Override
	protected void onStart() {
		super.onStart();
		mModuleHandler.onStart(this);
		FlurryAgent.onStartSession(this, getString(R.string.auth_flurry_key));
	}

	@Override
	protected void onResume() {
		super.onResume();
		mModuleHandler.onResume(this);
		AppEventsLogger.activateApp(this);
		// onPause releases the binding, so a resume binds again unless mBound is still true.
		if(!mBound){
			Intent syncIntent = new Intent(this, SyncService.class);
			bindService(syncIntent, mConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mModuleHandler.onPause(this);
		// The responder is cleared and the service marked inactive before unbinding, so the
		// service no longer holds this paused activity as its responder.
		if (mService != null) {
			mService.setResponder(null);
			mService.setActive(false);
		}
		mService = null;
		if(mBound){
			// unbindService throws IllegalArgumentException for a connection that is not
			// registered, and the finally resets mBound in every case.
			try{
				unbindService(mConnection);
			}catch(IllegalArgumentException e){}
			finally{
				mBound = false;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		View v = getCurrentFocus();
		boolean ret = true;
		// A null event is not dispatched, and the method reports true.
		if (event != null) {
			ret = super.dispatchTouchEvent(event);
			// The touch may have cleared the field's focus, leaving no view to measure.
			if (v instanceof EditText && getCurrentFocus() != null) {
				View w = getCurrentFocus();
				int scrcoords[] = new int[2];
				w.getLocationOnScreen(scrcoords);
				// Converts the raw screen touch into the focused view's parent coordinates so it
				// can be compared with getLeft through getBottom. Example: a view at screen x 100
				// with left 20 and a raw x of 90 gives x = 90 + 20 - 100 = 10, left of the view.
				float x = event.getRawX() + w.getLeft() - scrcoords[0];
				float y = event.getRawY() + w.getTop() - scrcoords[1];

				// Only a finger lift outside the focused field hides the keyboard and clears
				// focus, so touches inside the field keep editing.
				if (event.getAction() == MotionEvent.ACTION_UP &&
						(x < w.getLeft() || x >= w.getRight() ||
						y < w.getTop() || y > w.getBottom()) ) { 
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
					View focus = getWindow().getCurrentFocus();
					if(focus instanceof EditText)
						focus.clearFocus();
				}
			}
		}
		return ret;
	}

	@Override
	protected void onStop() {
		super.onStop();
		mModuleHandler.onStop(this);
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mModuleHandler.onDestroy(this);
		unregisterReceiver(NetworkReceiver.getSharedReceiver());
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mModuleHandler.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		mModuleHandler.onTrimMemory(level);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Content fragments that drive the action bar are registered so onBackPressed can offer
		// them the press; the menu fragment is left out of that list.
		if(fragment instanceof DrawerLayoutModule.ActionBarListener &&
				!(fragment instanceof MenuFragment)){
			mDrawerLayoutModule.registerFragment((DrawerLayoutModule.ActionBarListener) fragment);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		mDrawerLayoutModule.getToggle().onConfigurationChanged(newConfig);
	}

	/**
	 * Shows the bottom bar and sets its button's text and click handler, replacing any earlier
	 * listener.
	 */
	public void showBottomBar(String bottomText, View.OnClickListener listener){
		ViewUtils.setViewsVisible(this, R.id.bottomBar);
		appButton.setText(bottomText);
		appButton.setOnClickListener(listener);
	}

	public void hideBottomBar(){
		ViewUtils.setViewsGone(this, R.id.bottomBar);
	}

	public DrawerLayoutModule getDrawerLayoutModule(){
		return mDrawerLayoutModule;
	}
	public DrawerLayout getDrawerLayout(){
		return mDrawerLayout;
	}

	public boolean isDrawerOpen(){
		return isOpen;
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		isOpen = true;
		getActionBar().setTitle(getString(R.string.app_name));
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getActionBar().setDisplayShowTitleEnabled(true);			
		getActionBar().setTitle(getString(R.string.app_name_long));
		MenuFragment frag = getMenuFragment();
		if(frag != null)
			frag.actionBarForFragment(true);

	}

	@Override
	public void onDrawerClosed(View drawerView) {
		isOpen = false;
	}
	@Override
	public void onDrawerStateChanged(int newState) {
	}

	public DialogModule getDialogModule(){
		return mDialogModule;
	}

	/**
	 * Returns null when no fragment carries the menu tag, and callers check for that.
	 */
	protected MenuFragment getMenuFragment(){
		return (MenuFragment)getSupportFragmentManager().
				findFragmentByTag(getString(R.string.tag_menu));
	}

	/*
	 * This helper method takes an url and returns the portion after the last "/" up to
	 * the first "?".
	 */
	protected static String getLastPathComponentFromUrl(String url){
		// The greedy .* backtracks to the last slash that is followed by at least one character
		// other than / or ?. Example: .../exercises/push-up/?a=1 yields push-up. A URL with no
		// match is returned unchanged.
		return url.replaceFirst(".*/([^/?]+).*", "$1");
	}

	@Override
	public void onSyncStarted() {
		
	}

	@Override
	public void onSyncEnded() {
		
	}

	@Override
	public void onSyncPaused() {
		
	}

	@Override
	public void onSyncResumed() {
		
	}
	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the sync service, cast the IBinder and get the service instance
			mBound = true;
			SyncService.SyncBinder binder = (SyncService.SyncBinder) service;
			mService = binder.getService();
			mService.setResponder(MainActivity.this);
			mService.setActive(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
			if(mService != null){
				mService.setActive(false);
			}
			mService = null;
		}
	};
}
