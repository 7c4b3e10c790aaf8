/*
 * Shows the home screen, with either the room list or the device list in the root frame, chosen by
 * two submenu buttons. Each resume reloads rooms and devices from the SDK into new list fragments.
 * It then restores the list recorded in presentedFragment, or picks one from the user's click
 * counts when that is NONE. The add button, where allowed, opens the add screen for the list on
 * show and resets the choice so the next resume picks again. A back-stack listener shows the
 * submenu again once the stack empties, since showing a RoomDevicesFragment hides it.
 */
package pl.solrora.ysh2.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.MainActivity;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.ListFragment;
import pl.solrora.ysh2.base.ListFragmentInteractionListener;
import pl.solrora.ysh2.base.ListRecyclerViewAdapter;
import pl.solrora.ysh2.base.ListViewAdapter;
import pl.solrora.ysh2.base.MyOnTouchListener;
import pl.solrora.ysh2.base.RecyclerViewListItemClickListener;
import pl.solrora.ysh2.device.AddDeviceActivity;
import pl.solrora.ysh2.device.DeviceActivity;
import pl.solrora.ysh2.room.AddRoomActivity;
import pl.solrora.ysh2.room.RoomActivity;
import pl.solrora.ysh2.room.RoomDevicesFragment;
import pl.solrora.ysh2.utils.DevicesSynchroniser;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.UserMetrics;

public class HomeFragment extends Fragment implements ListFragmentInteractionListener, RecyclerViewListItemClickListener {
	private enum FragmentType {NONE, ROOMS, DEVICES, ROOM_DEVICES}
	
	private View submenuView;
	private View showRooms;
	private View showDevices;
	private View refreshDevices;
	
	private ListFragment roomsListFragment;
	private ListFragment devicesListFragment;
	
	private Map<Long, RoomDevicesFragment> roomDevicesFragments = new HashMap<Long, RoomDevicesFragment>();
	private RecyclerView recyclerView;
	private ListRecyclerViewAdapter recyclerViewAdapter;
	/**
	 * Kept across resumes; NONE means the next onResume chooses rooms or devices afresh.
	 */
	private FragmentType presentedFragment = FragmentType.NONE;
	private ArrayList<Room> rooms = new ArrayList<Room>();
	private ArrayList<Device> devices = new ArrayList<Device>();
	private FragmentManager.OnBackStackChangedListener backStackListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		    
		backStackListener = () -> {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                submenuView.setVisibility(View.VISIBLE);
            }
        };
		getFragmentManager().addOnBackStackChangedListener(backStackListener);

		getArguments();
	}

	@Override
	public void onDestroy() {
		if (backStackListener != null && getFragmentManager() != null) {
			getFragmentManager().removeOnBackStackChangedListener(backStackListener);
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		
		submenuView = view.findViewById(R.id.fragment_home_submenu);
		showRooms = view.findViewById(R.id.fragment_home_show_rooms);
		showDevices = view.findViewById(R.id.fragment_home_show_devices);
		refreshDevices = view.findViewById(R.id.refresh_group_devices_button);
		
		return view;
	}

	/**
	 * With no rooms the device list is shown. Past 20 total clicks the more-clicked list wins: 12
	 * room and 9 device clicks give rooms, while a tie such as 10 and 10 gives devices.
	 */
	private boolean shouldShowRooms() {
		if (rooms.size() > 0) {
			int roomClicks = UserMetrics.getControlCount(getContext(), "CONTROL_COUNT_ROOM");
			int devicesClicks = UserMetrics.getControlCount(getContext(), "CONTROL_COUNT_DEVICE");
			// Until enough clicks are collected, rooms are shown by default
			if (roomClicks + devicesClicks < 20) {
				return true;
			} else {
				return roomClicks > devicesClicks;
			}
		}
		
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// setActions runs before updateFragments, but its listeners read the list fragment fields
		// only when clicked, so they get the fragments built here.
		setActions();
		updateFragments();
		
		if(presentedFragment == FragmentType.NONE) {
			if (shouldShowRooms()) {
				presentedFragment = FragmentType.ROOMS;
			} else {
				presentedFragment = FragmentType.DEVICES;
			}
		}
		
		// ROOM_DEVICES matches neither branch, so nothing is switched for it here.
		if(presentedFragment == FragmentType.ROOMS){
			switchFragment(roomsListFragment, false);
			submenuView.setVisibility(View.VISIBLE);
			refreshDevices.setVisibility(View.GONE);
			showRooms.setSelected(true);
			showDevices.setSelected(false);
		} else if(presentedFragment == FragmentType.DEVICES){
			switchFragment(devicesListFragment, false);
            submenuView.setVisibility(View.VISIBLE);
			refreshDevices.setVisibility(View.VISIBLE);
			showRooms.setSelected(false);
			showDevices.setSelected(true);
		}
	}

	/**
	 * Without an activity the lists and fragments from the last resume are kept.
	 */
	private void updateFragments() {
		if(getActivity() == null){
			return;
		}
		AdapterSDK sdk = AdapterSDK.getInstance();
		this.rooms = sdk.getRoomList();
		roomsListFragment = ListFragment.newInstance(1, rooms, R.layout.fragment_list_room_item_dark);
		this.devices = sdk.getDeviceList();
		devicesListFragment = ListFragment.newInstance(1, devices, R.layout.fragment_list_device_item_dark);
	}

	private void setActions() {
		// Guests and LAN mode get no add button at all; demo mode keeps it but it only shows a
		// notice.
		if (AdapterSDK.getInstance().isGuestUser() || AdapterSDK.getInstance().isLanMode()) {
			getView().findViewById(R.id.fragment_home_add_item).setVisibility(View.GONE);
		} else {
			//Click listener dla add room
			getView().findViewById(R.id.fragment_home_add_item).setOnClickListener((v) -> {
				if (AdapterSDK.getInstance().isDemoMode()) {
					new DialogHelper(getActivity(), DialogHelper.DialogType.ATTENTION_SIGLE, this.getResources().getString(R.string.demo_mode),
							getString(R.string.no_creation_in_demo_mode)).showNoResuleDialog();
				} else {
					if (presentedFragment == FragmentType.DEVICES) {
						startActivity(new Intent(getContext(), AddDeviceActivity.class));
					} else {
						// The limit dialog returns before presentedFragment is reset, so the room
						// list stays chosen.
						if (Helpers.isRoomMaxLimit()) {
							new DialogHelper(getActivity(), DialogHelper.DialogType.ATTENTION_SIGLE,
									this.getResources().getString(R.string.title_error),
									getString(R.string.max_number_of_objects_reached_for_location, 20)).showNoResuleDialog();
							return;
						}
						startActivity(new Intent(getContext(), AddRoomActivity.class));
					}
					// Clearing the choice makes the next onResume, after the add screen closes,
					// pick the list again from the click counts.
					presentedFragment = FragmentType.NONE;
				}
			});
		}
		
		//Click listener dla roomList
		showRooms.setOnClickListener((v) -> {
			// Called with null on every press, even when rooms are already shown.
			roomsListFragment.notifyObjectChanged(null);
			
			if(presentedFragment != FragmentType.ROOMS){
				showRooms.setSelected(true);
				showDevices.setSelected(false);
				switchFragment(roomsListFragment, false);
			}
			presentedFragment = FragmentType.ROOMS;
			refreshDevices.setVisibility(View.GONE);
		});
		
		//Click listener dla deviceList
		showDevices.setOnClickListener((v) -> {
			devicesListFragment.notifyObjectChanged(null);
			
			if(presentedFragment != FragmentType.DEVICES){
				if(presentedFragment == FragmentType.ROOM_DEVICES){
					// A room's device list is first popped off the back stack before the device
					// list replaces it.
					getFragmentManager().popBackStack();
				}
				
				showRooms.setSelected(false);
				showDevices.setSelected(true);
				switchFragment(devicesListFragment, false);
			}
			presentedFragment = FragmentType.DEVICES;
			refreshDevices.setVisibility(View.VISIBLE);
		});

		// Hidden until a device list is shown; onResume and the devices button make it visible.
		refreshDevices.setVisibility(View.GONE);
		refreshDevices.setOnTouchListener(new MyOnTouchListener());
		refreshDevices.setOnClickListener((v) -> {
			// Only ask for device info while hosted by MainActivity
			if(getActivity() instanceof MainActivity) {
				DevicesSynchroniser.getInstance().askForDevicesInfo(AdapterSDK.getInstance().getDeviceList(), true);
			}
			
			// Each device from the list loaded at the last resume is then pushed to the device
			// list fragment.
			for(Device item : devices) {
				updateDeviceView(item);
			}
		});
	}

	/**
	 * Devices and rooms open their detail screens with the clicked object as an extra; other items
	 * are ignored. Both click callbacks below route here.
	 */
	private void onItemClick(Object item) {
		if (item instanceof Device) {
			Intent intent = new Intent(getContext(), DeviceActivity.class);
			intent.putExtra("device", (Device) item);
			startActivity(intent);
		} else if (item instanceof Room) {
			Intent intent = new Intent(getContext(), RoomActivity.class);
			intent.putExtra("room", (Room) item);
			startActivity(intent);
		}
	}

    @Override
    public void onListItemClick(Object item, ListViewAdapter.ItemView v) {
		onItemClick(item);
    }

	@Override
	public boolean onRecyclerViewListItemClick(Object item, ListRecyclerViewAdapter.ViewHolder viewHolder) {
		onItemClick(item);
		return false;
	}

	/**
	 * Does nothing while the fragment has no view; otherwise the new fragment replaces the content
	 * of root_frame with a fade and goes on the back stack only when asked.
	 */
	private void switchFragment(Fragment newFragment, boolean addToBackStack) {
    	if(getView() == null){
			return;
		}
    	
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.root_frame, newFragment);

		if(newFragment instanceof RoomDevicesFragment) {
			submenuView.setVisibility(View.GONE);
		}

		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		
		if(addToBackStack){
			transaction.addToBackStack(null);
		}
		
		transaction.commit();
	}

	/**
	 * Ignored until onResume has built the device list fragment.
	 */
	public void updateDeviceView(Device device) {
		if(devicesListFragment != null) {
            devicesListFragment.notifyObjectChanged(device);
        }
	}
}
