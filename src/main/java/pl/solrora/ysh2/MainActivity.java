/*
 * Hosts the main screen, where a bottom menu switches between the home, scenes and settings
 * fragments, kept in a map by fragment type, in either a full or a lite layout chosen by
 * isLayoutLite. On create it builds the fragments and the menu, resets the shared synchroniser
 * and, outside demo mode, loads server data, after which the home fragment is shown. Device data
 * callbacks and sync time-outs go to the home fragment's updateDeviceView, cast to
 * HomeFragmentLite or HomeFragment to match the layout. It also manages the firmware badge and its
 * one-time dialog, the LAN mode banner and the log-write permission result.
 */
package pl.solrora.ysh2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solmeno.id3.sdk.data.Cmd;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Home;
import com.solmeno.id3.sdk.service.ApiException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.base.ListFragment;
import pl.solrora.ysh2.base.ListFragmentInteractionListener;
import pl.solrora.ysh2.base.ListRecyclerViewAdapter;
import pl.solrora.ysh2.base.ListViewAdapter;
import pl.solrora.ysh2.base.MainFragmentType;
import pl.solrora.ysh2.base.RecyclerViewListItemClickListener;
import pl.solrora.ysh2.device.DeviceGroupControlTypeStorage;
import pl.solrora.ysh2.device.DeviceInfoRequestLooper;
import pl.solrora.ysh2.device.DeviceLastCommand;
import pl.solrora.ysh2.firebase.RemoteUserDataStorage;
import pl.solrora.ysh2.home.HomeFragment;
import pl.solrora.ysh2.home.HomeFragmentLite;
import pl.solrora.ysh2.home.LogUploader;
import pl.solrora.ysh2.home.ScenesFragment;
import pl.solrora.ysh2.home.SettingsFragment;
import pl.solrora.ysh2.scene.SceneStopperStorage;
import pl.solrora.ysh2.utils.Cache;
import pl.solrora.ysh2.utils.DeviceStateHolder;
import pl.solrora.ysh2.utils.DevicesSynchroniser;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.HubUpdateState;

public class MainActivity extends BaseActivity implements ListFragmentInteractionListener, RecyclerViewListItemClickListener
		, DevicesSynchroniser.DevicesSynchroniserListener
{
	/**
	 * Request code matched in onRequestPermissionsResult, where a grant uploads the app log and a
	 * denial shows a failure dialog.
	 */
	final static public int PERMISSIONS_REQUEST_LOG_WRITE = 1051;

	// This is just for debugging
	private int countInstance;

	/**
	 * Null until the first setCurrentFragment; several paths use that null to show HOME only when
	 * nothing is on screen yet.
	 */
	private Fragment currentFragment;
	FragmentManager fragmentManager;

	/**
	 * One fragment per menu type, built in createAllFragments and reused across switches; demo
	 * mode replaces HOME once in onResume.
	 */
	private Map<MainFragmentType, Fragment> fragments = new HashMap<>();
	private List<View> mainMenuItems = new ArrayList<>();
	private DevicesSynchroniser devicesSynchroniser = DevicesSynchroniser.getInstance();
	/**
	 * Cleared by the first demo-mode onResume, so the demo setup runs once per activity.
	 */
	private boolean loadDemoData = true;

	/**
	 * Set once the firmware dialog has been handled, so later resumes only show the badge.
	 */
	private boolean isHubUpdateShown = false;
	/**
	 * Runs the delayed firmware check; onDestroy removes all its callbacks so the check cannot
	 * touch a destroyed activity's views.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		++countInstance;
		Log.d("YSH2", "MainActivity onCreate: " + countInstance);
		id3Sdk.setContext(this);

		fragmentManager = getSupportFragmentManager();
		// The layout must be set before createAllFragments and setMainMenu, which pick fragment
		// classes and look up views by the same flag.
		setContentView(isLayoutLite ? R.layout.main_linear_lite : R.layout.main_linear);

		createAllFragments();
		setMainMenu();
		// The synchroniser is a shared singleton, so state from an earlier activity is cleared
		// before new positions are recorded.
		devicesSynchroniser.reset();

		// In demo mode no request is made; onResume shows the home fragment instead.
		if(!id3Sdk.isDemoMode()) {
			requestServerData();
		}

		RemoteUserDataStorage.getInstance(this);
		askForRatingIfNeeded(this);
	}

	/**
	 * Records the first-run time in seconds, only when no value is cached, so later calls keep the
	 * first start time.
	 */
	static void askForRatingIfNeeded(Context context) {
		// Milliseconds to whole seconds by integer division, e.g. 5999 ms gives 5.
		Long timeNow = System.currentTimeMillis() / 1000;
		Long appRatingTimeCounterStart = (Long) Cache.restoreObject(context, "APP_RATING_TIME_COUNTER_START", Long.class);
		if(appRatingTimeCounterStart == null) {
			Cache.storeObject(context, "APP_RATING_TIME_COUNTER_START", timeNow);
		}
	}

	/**
	 * Refreshes the home or scenes fragment by calling its onResume directly, only when the
	 * matching storage has entries and the fragment is attached.
	 */
	public void onRemoteUserDataLoaded()
	{
		if(!DeviceGroupControlTypeStorage.getAll().isEmpty()) {
			if (fragments.get(MainFragmentType.HOME) != null && fragments.get(MainFragmentType.HOME).isAdded()) {
				fragments.get(MainFragmentType.HOME).onResume();
			}
		}
		if(!SceneStopperStorage.getAll().isEmpty()) {
			if (fragments.get(MainFragmentType.SCENARIOS) != null && fragments.get(MainFragmentType.SCENARIOS).isAdded()) {
				fragments.get(MainFragmentType.SCENARIOS).onResume();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void requestServerData() {
		// In LAN mode no loading dialog is shown and HOME is set only when no fragment is shown yet.
		if (id3Sdk.isLan()) {
			// LAN path: no loading dialog; device state is cleared before the device list is read.
			DeviceStateHolder.getInstance().reset();
			List<Device> list = id3Sdk.getDeviceList();
			for (Device device : list) {
				device.getTargetPosition();
				device.getCurrentPosition();
			}
			if (currentFragment == null) {
				setCurrentFragment(MainFragmentType.HOME);
			}
			return;
		}

		// Cloud path: the dialog stays until the success or the error handler closes it.
		showLoadingDialog();
		addObservable(id3Sdk.requestServerData()
				.success(it -> {
					// Restores the last chosen location so the SDK works on the same home as
					// before.
					String currentLocation = (String) Cache.restoreObject(MainActivity.this, "location", String.class);
					if (currentLocation != null) {
						id3Sdk.setCurrentLocation(currentLocation);
					}

					DeviceStateHolder.getInstance().reset();
					// Both singletons get the context before any device info is requested.
					DeviceInfoRequestLooper.getInstance().setContext(this);
					DeviceLastCommand.getInstance().setContext(this);
					List<Device> list = AdapterSDK.getInstance().getDeviceList();
					for(Device device : list) {
						// Only bidirectional devices have their motor percent recorded as the last
						// known position, e.g. a device reporting 40 starts its sync from 40.
						if(Helpers.isDeviceBidirectional(device)) {
							devicesSynchroniser.setLastPosition(device.getMac(), Helpers.getDeviceMotorPercent(device));
						}
					}
					// In fast mode device info is not requested at start-up.
					if(!Configuration.isFastModeOn(this)) {
						devicesSynchroniser.askForDevicesInfo(id3Sdk.getDeviceList());
					}

					setCurrentFragment(MainFragmentType.HOME);
					closeLoadingDialog();
				}).error(it -> {
					// After a failure HOME is shown only if nothing is on screen, so a fragment
					// already shown stays.
					if(currentFragment == null) {
						setCurrentFragment(MainFragmentType.HOME);
					}
					closeLoadingDialog();
					Helpers.displayError(MainActivity.this, it);
				}));
	}

	/**
	 * The HOME entry is cast by isLayoutLite, so it must be the class matching the layout.
	 */
	private void updateAllDevicesViews() {
		List<Device> list = id3Sdk.getDeviceList();
		for (Device device : list) {
			if(isLayoutLite) {
				((HomeFragmentLite) fragments.get(MainFragmentType.HOME)).updateDeviceView(device);
			} else {
				((HomeFragment) fragments.get(MainFragmentType.HOME)).updateDeviceView(device);
			}
		}
	}

	/**
	 * Two chained uploads: the app log first, then device logs for the hosts of every location;
	 * success is shown through displayError with code "0000".
	 */
	private void reportError() {
		addObservable(
				((AdapterSDK)AdapterSDK.getInstance()).getSolmenoSDK().doRequestUploadLog()
						.success(log -> {
							// Gathers the hosts of every home into one list for the device log
							// request.
							ArrayList hostList = new ArrayList<>();
							List<Home> homeList = id3Sdk.getLocationList();
							for(Home home : homeList) {
								hostList.addAll(id3Sdk.getHostList(home));
							}
							addObservable(((AdapterSDK)AdapterSDK.getInstance()).getSolmenoSDK().doRequestUploadDeviceLog(hostList)
									.success(log2 -> {
										Helpers.displayError(MainActivity.this, ApiException.error("0000", "Error reported"));

									}).error(ee -> {
										Helpers.displayError(MainActivity.this, (ApiException) ee);
									}));
								}
						).error(e -> {
							Helpers.displayError(MainActivity.this, e);
						}));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs once per activity: HOME is replaced by a new instance, shown if nothing is on
		// screen, then device info is requested for the demo list.
		if(id3Sdk.isDemoMode() && loadDemoData) {
			loadDemoData = false;
			fragments.put(MainFragmentType.HOME, isLayoutLite ? new HomeFragmentLite() : new HomeFragment());
			if(currentFragment == null) {
				setCurrentFragment(MainFragmentType.HOME);
			}
			devicesSynchroniser.askForDevicesInfo(id3Sdk.getDeviceList());
		}
		updateLanModeView();
		checkFirmware();
		// The synchroniser is a singleton, so its context and listener are set on each resume.
		devicesSynchroniser.setContext(this);
		devicesSynchroniser.setListener(this);
	}

	/**
	 * The badge first shows the cached state; the check then starts and its result is read again
	 * after 5000 ms.
	 */
	private void checkFirmware() {
		findViewById(R.id.setting_warning_badge).setVisibility(HubUpdateState.isAnyUpdateAvailable() ? View.VISIBLE : View.GONE);

		HubUpdateState.checkIfFirmwareUpdateAvailable(this);
		handler.postDelayed(() -> {
			// The dialog appears at most once per activity, and only when an update is reported.
			if(HubUpdateState.isAnyUpdateAvailable() && !isHubUpdateShown) {
				findViewById(R.id.setting_warning_badge).setVisibility(View.VISIBLE);
				// Show dialog:
				if(new DialogHelper(MainActivity.this, DialogHelper.DialogType.ATTENTION_YES_OR_NO
							, getString(R.string.firmware)
							, getString(R.string.firmware_available_info)).showYesOrNoDialog()) {
					// Reached when showYesOrNoDialog returns true.
					HubUpdateState.switchToHubUpdateIfNeeded(this);
				}

				// Set whatever the answer, so the dialog is not shown again.
				isHubUpdateShown = true;
			}
		}, 5000);
	}

	private void updateLanModeView() {
		// The banner is visible only in LAN mode outside demo mode.
		findViewById(R.id.fragment_home_lan_mode_info).setVisibility(!AdapterSDK.getInstance().isDemoMode() && AdapterSDK.getInstance().isLanMode() ? View.VISIBLE : View.GONE);
	}

	private void createAllFragments() {
		fragments.put(MainFragmentType.HOME, isLayoutLite ? new HomeFragmentLite() : new HomeFragment());
		fragments.put(MainFragmentType.SCENARIOS, new ScenesFragment());
		fragments.put(MainFragmentType.SETTINGS, new SettingsFragment());
	}

	private ListFragment getDevicesFragment() {
		return ListFragment.newInstance(1, id3Sdk.getDeviceList(), R.layout.fragment_list_device_item_dark);
	}

	/**
	 * Full layout replaces the container contents on each switch; lite adds all three fragments
	 * once and then only hides and shows them, so their views stay alive.
	 */
	private void setCurrentFragment(MainFragmentType ft) {
		if(!isLayoutLite) {
			currentFragment = fragments.get(ft);
			fragmentManager.beginTransaction()
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					.replace(R.id.main_fragment_container, currentFragment).commit();
		} else {
			// First lite call: placeholder views are cleared and all fragments are added, with
			// only the requested fragment visible.
			if (currentFragment == null) {
				((FrameLayout) findViewById(R.id.main_fragment_container)).removeAllViews();
				// Adds and hides all three, then shows ft in the same transaction, so only ft is
				// visible after commit.
				fragmentManager.beginTransaction()
						.add(R.id.main_fragment_container, fragments.get(MainFragmentType.SETTINGS)).hide(fragments.get(MainFragmentType.SETTINGS))
						.add(R.id.main_fragment_container, fragments.get(MainFragmentType.SCENARIOS)).hide(fragments.get(MainFragmentType.SCENARIOS))
						.add(R.id.main_fragment_container, fragments.get(MainFragmentType.HOME)).hide(fragments.get(MainFragmentType.HOME))
						.show(fragments.get(ft))
						.commit();
			} else {
				fragmentManager.beginTransaction()
						.setReorderingAllowed(true)
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
						.hide(currentFragment).show(fragments.get(ft))
						.commit();
			}
			// Set after the transaction in lite mode because the else branch hides the previous
			// fragment first.
			currentFragment = fragments.get(ft);
		}
	}

	@Override
	public void onListItemClick(Object listData, ListViewAdapter.ItemView itemView) {
		((ListFragmentInteractionListener) currentFragment).onListItemClick(listData, itemView);
	}

	@Override
	public boolean onRecyclerViewListItemClick(Object listData, ListRecyclerViewAdapter.ViewHolder itemView) {
		// Forwarded only when the current fragment implements the listener; the method returns
		// false in every case.
		if(currentFragment instanceof RecyclerViewListItemClickListener) {
			((RecyclerViewListItemClickListener)currentFragment).onRecyclerViewListItemClick(listData, itemView);
		}
		return false;
	}

	/**
	 * Each item switches fragment and recolours the menu; every item goes into mainMenuItems for
	 * resetMainMenuItems.
	 */
	private void setMainMenu() {
		TextView homeMenuItem = (TextView)findViewById(R.id.menu_item_home);
		mainMenuItems.add(homeMenuItem);
		homeMenuItem.setOnClickListener((v) -> {
			setCurrentFragment(MainFragmentType.HOME);
			resetMainMenuItems(v, R.color.mmHomeItem);
		});

		TextView scenesMenuItem = (TextView)findViewById(R.id.menu_item_scenarios);
		mainMenuItems.add(scenesMenuItem);
		scenesMenuItem.setOnClickListener((v) -> {
			setCurrentFragment(MainFragmentType.SCENARIOS);
			resetMainMenuItems(v, R.color.mmScenesItem);
		});

		TextView settingsMenuItem = (TextView)findViewById(R.id.menu_item_settings);
		mainMenuItems.add(settingsMenuItem);
		settingsMenuItem.setOnClickListener((v) -> {
			setCurrentFragment(MainFragmentType.SETTINGS);
			resetMainMenuItems(v, R.color.mmSettingsItem);
			// Opening settings can also move on to the hub update flow.
			HubUpdateState.switchToHubUpdateIfNeeded(this);
		});

		// The shop item exists only in the full layout; it opens a web page in another app and is
		// highlighted like the others.
		if(!isLayoutLite) {
			TextView shopMenuItem = (TextView) findViewById(R.id.menu_item_shop);
			mainMenuItems.add(shopMenuItem);
			shopMenuItem.setOnClickListener((v) -> {
				Intent openURL = new Intent(android.content.Intent.ACTION_VIEW);
				openURL.setData(Uri.parse("http://shop.example/store"));
				startActivity(openURL);
				resetMainMenuItems(v, R.color.mmShopItem);
			});
		} else {
			// Lite starts with home highlighted; the colour argument is not read in the lite
			// branch.
			resetMainMenuItems(homeMenuItem, 0);
		}
	}

	/**
	 * Lite tints every icon dimmed, then the active item's icons full; full sets every background
	 * inactive, then the active one to color.
	 */
	private void resetMainMenuItems(View activeItem, int color) {
		if(isLayoutLite) {
			// The double cast views the List<View> as TextViews; setMainMenu adds only TextViews.
			for (TextView iv : (Iterable<TextView>) (Object) mainMenuItems) {
				iv.setCompoundDrawablePadding(0);
				for(Drawable d : iv.getCompoundDrawables()) {
					if(d != null) {
						d.setTint(getResources().getColor(R.color.colorOnSurfaceDimmed));
					}
				}
			}
			for(Drawable d : ((TextView)activeItem).getCompoundDrawables()) {
				if (d != null) {
					d.setTint(getResources().getColor(R.color.colorOnSurface));
				}
			}
		} else {
			for (View iv : mainMenuItems) {
				iv.setBackgroundColor(ContextCompat.getColor(this, R.color.mmInactiveItemBkg));
			}
			activeItem.setBackgroundColor(ContextCompat.getColor(this, color));
		}
	}

	@Override
	public void didMqConnectionStateChanged(boolean connect) {
		// The banner depends on LAN mode, so it is refreshed on each connection change.
		updateLanModeView();
	}

	@Override
	public void didDeviceDataReceive(String mac, String sn, ArrayList<Cmd.DataCmd<Object>> explains) {
		// Base handling runs first; a mac unknown to the SDK is ignored.
		super.didDeviceDataReceive(mac, sn, explains);

		Device device = id3Sdk.getDevice(mac);
		if(device == null) {
			return;
		}

		// The looper decides whether this data should redraw the device view.
		if(DeviceInfoRequestLooper.getInstance().shouldUpdateView(device)) {
			if(isLayoutLite) {
				((HomeFragmentLite) fragments.get(MainFragmentType.HOME)).updateDeviceView(device);
			} else {
				((HomeFragment) fragments.get(MainFragmentType.HOME)).updateDeviceView(device);
			}
		}
	}

	@Override
	public void onDeviceSyncTimeOut(String mac) {
		// On time-out the device view is redrawn from the SDK's current data.
		if(isLayoutLite) {
			((HomeFragmentLite) fragments.get(MainFragmentType.HOME)).updateDeviceView(id3Sdk.getDevice(mac));
		} else {
			((HomeFragment) fragments.get(MainFragmentType.HOME)).updateDeviceView(id3Sdk.getDevice(mac));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case PERMISSIONS_REQUEST_LOG_WRITE: {
				// A grant needs a non-empty result array with the first entry granted.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					LogUploader.sendAppLog(this);
				} else {
					new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.log_upload, R.string.log_uploaded_failure).showNoResuleDialog();
				}
				break;
			}
		}
	}
}
