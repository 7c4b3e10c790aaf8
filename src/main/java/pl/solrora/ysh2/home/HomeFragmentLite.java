/*
 * Drives a home screen that lists rooms, shows the devices of the chosen room in a grid, and sends
 * group commands to those devices. onCreate loads the location, rooms and devices and restores the
 * chosen room and control type. onViewCreated wires every listener and binds the shared
 * GroupControlType constants to this view's icons. onResume rebuilds the room row and reapplies
 * the selection. The devices list is passed to the grid adapter and is only cleared and refilled
 * in place, with notifyDataSetChanged after each refill. roomDevicesByControlType sorts the chosen
 * room's devices by control type and decides which selectors, control panels and help cards
 * appear.
 */
package pl.solrora.ysh2.home;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Home;
import com.solmeno.id3.sdk.data.Room;

import java.util.ArrayList;
import java.util.HashMap;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.MainActivity;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.base.ListFragmentInteractionListener;
import pl.solrora.ysh2.base.ListRecyclerViewAdapter;
import pl.solrora.ysh2.base.ListViewAdapter;
import pl.solrora.ysh2.base.RecyclerViewListItemClickListener;
import pl.solrora.ysh2.base.StgOnTouchListener;
import pl.solrora.ysh2.base.app;
import pl.solrora.ysh2.device.AddDeviceActivity;
import pl.solrora.ysh2.device.DeviceActivity;
import pl.solrora.ysh2.device.DeviceGroupControlTypeStorage;
import pl.solrora.ysh2.device.DeviceInfoRequestLooper;
import pl.solrora.ysh2.device.GeneralDeviceType;
import pl.solrora.ysh2.device.GroupControlType;
import pl.solrora.ysh2.hub.SelectHubModelActivity;
import pl.solrora.ysh2.room.AddRoomActivity;
import pl.solrora.ysh2.room.EditRoomActivity;
import pl.solrora.ysh2.room.RoomActivity;
import pl.solrora.ysh2.room.RoomIcon;
import pl.solrora.ysh2.scene.SelectDialogHelper;
import pl.solrora.ysh2.utils.Cache;
import pl.solrora.ysh2.utils.DeviceStateHolder;
import pl.solrora.ysh2.utils.DevicesSynchroniser;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;

public class HomeFragmentLite extends Fragment
        implements ListFragmentInteractionListener, RecyclerViewListItemClickListener {
    //region Fields
    private final boolean isVerticalDeviceList = true;

    private ImageView allRoomDevicesImageView;
    private TextView roomNameTextView;
    private View editRoomView;
    private View refreshDevicesView;
    private View aediView;
    private View andiView;
    private View groupControlHintView;
    private View curtainPositionControlButton;
    private View rollerPositionControlButton;
    private View positionControlView;
    private SeekBar positionControlSeekBar;
    private View subgroupSelectorSwitch;
    /**
     * Captured in onCreateView before setWholeRoomControlSelector(true) removes the background, so
     * the unselected state can restore the original tint.
     */
    private ColorStateList ardivbtl; // all room devices image background original tint list

    /**
     * Reloaded and sorted by name in updateRoomsListView; a non-empty list triggers the edit-room
     * help card.
     */
    private ArrayList<Room> rooms = new ArrayList<>();
    /**
     * Cleared and refilled by selectRoom and filterDevicesList and never reassigned after
     * onCreate, so the adapter keeps showing this same list.
     */
    private ArrayList<Device> devices = new ArrayList<>();
    private RecyclerView devicesRecyclerView;
    private ListRecyclerViewAdapter devicesRecyclerViewAdapter;
    /**
     * Rebuilt by updateRoomDevicesControlTypes for each room selection. A key exists only when at
     * least one device has that type, so size() counts the distinct types in the room, and more
     * than one type shows the subgroup selector.
     */
    private HashMap<GroupControlType, ArrayList<Device>> roomDevicesByControlType = new HashMap<>();
    /**
     * Maps a device MAC to a GroupControlType name that overrides the type computed for that
     * device; each value must be a valid enum name, or valueOf throws IllegalArgumentException.
     */
    private HashMap<String, String> customDeviceControlType = new HashMap<>();

    private AdapterSDK sdk = AdapterSDK.getInstance();
    private Home location;
    /**
     * Null means the whole home is shown, with the location name as the title.
     */
    private Room selectedRoom = null;
    /**
     * Unfiltered device set of the current room (or of the whole home); filterDevicesList(NONE)
     * restores the grid from it.
     */
    private ArrayList<Device> selectedRoomDevices = new ArrayList<>();
    /**
     * NONE means no subgroup is chosen, and group commands are then ignored; setRoomControls also
     * assigns this field.
     */
    private GroupControlType selectedControlType = GroupControlType.NONE;
    /**
     * Lets only one overlay help card show at a time; the other card is shown after this one
     * closes.
     */
    private boolean isAnyHelpShowing = false;
    /**
     * Persisted under IS_SUBGROUP_CONTROL_ENABLED and read back in onResume; when false, the type
     * selector row stays hidden.
     */
    private boolean groupControlEnabled = true;
    private boolean isGuestUser;
    // on button touch on top of screen view
    private View.OnTouchListener otl = new StgOnTouchListener(app.getContext().getResources().getColor(R.color.colorOnSurfaceDimmed));
    //endregion

    //region Fragment override

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept as a snapshot so onResume can detect a switch to another location by comparing
        // codes.
        location = sdk.getCurrentLocation();
        rooms = sdk.getRoomList();
        devices = sdk.getDeviceList();

        if (savedInstanceState != null) {
            // The room is looked up again by its code rather than restored from the bundle, so a
            // room removed meanwhile comes back as a missing entry that onResume clears.
            selectedRoom = sdk.getRoom(savedInstanceState.getString("selectedRoomCode"));
            // onSaveInstanceState always writes name(), so a bundle saved by this fragment has a
            // valid value here.
            selectedControlType = GroupControlType.valueOf(savedInstanceState.getString("selectedControlType"));
        }

        this.isGuestUser = sdk.isGuestUser();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A null code is stored when the whole home was shown.
        outState.putString("selectedRoomCode", selectedRoom != null ? selectedRoom.getCode() : null);
        outState.putString("selectedControlType", selectedControlType.name());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_home_lite, container, false);

        editRoomView = rootView.findViewById(R.id.edit_group);
        refreshDevicesView = rootView.findViewById(R.id.refresh_devices);

        roomNameTextView = rootView.findViewById(R.id.room_name_textview);
        allRoomDevicesImageView = rootView.findViewById(R.id.select_control_type_all);
        // Read before any selector state change alters the background.
        ardivbtl = allRoomDevicesImageView.getBackgroundTintList();
        aediView = rootView.findViewById(R.id.add_existing_device_instruction);
        andiView = rootView.findViewById(R.id.add_new_device_instruction);

        groupControlHintView = rootView.findViewById(R.id.group_control_hint);
        curtainPositionControlButton = rootView.findViewById(R.id.control_percent_curtain);
        rollerPositionControlButton = rootView.findViewById(R.id.control_percent_roller);
        positionControlView = rootView.findViewById(R.id.group_control_percent);
        positionControlSeekBar = rootView.findViewById(R.id.group_control_percent_seekbar);
        subgroupSelectorSwitch = rootView.findViewById(R.id.subgroup_selector_switch);
        devicesRecyclerView = rootView.findViewById(R.id.list_recycler_view);
        // Three-column grid of device tiles.
        devicesRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        devicesRecyclerView.setFocusable(false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setActions binds the GroupControlType icons that onSelectControlType needs later.
        // setDevicesGridView creates the adapter that selectRoom notifies in onResume, which runs
        // after this method.
        setActions();
        setTopActionViews();
        setDevicesGridView();
    }

    @Override
    public void onDestroyView() {
        // The group types are shared constants: each lets go of this view's icon, so the closed
        // screen is not kept alive. An icon of a newer screen stays.
        for (GroupControlType type : GroupControlType.values()) {
            // Runs before super.onDestroyView, while getView still returns this root. The identity
            // check compares this root's view with the same id against the bound icon.
            if (type.getImageView() != null && getView().findViewById(type.getImageView().getId()) == type.getImageView())
                type.setView(null);
        }
        super.onDestroyView();
    }

    /**
     * Set selected room and location correctly
     * Set proper control buttons icons
     */
    @Override
    public void onResume() {
        super.onResume();

        // check location change
        if (location == null || !location.getCode().equals(sdk.getCurrentLocation().getCode())) {
            // A new location makes the old room and type meaningless, so both reset, and the guest
            // flag and top buttons are refreshed for the new home.
            location = sdk.getCurrentLocation();
            selectedRoom = null;
            selectedControlType = GroupControlType.NONE;
            this.isGuestUser = sdk.isGuestUser();

            setTopActionViews();
        }
        // if smth wrong room is removed or code conflict
        if (selectedRoom != null && sdk.getRoom(selectedRoom.getCode()) == null) {
            // Handles a room deleted elsewhere while this screen was hidden.
            selectedRoom = null;
            selectedControlType = GroupControlType.NONE;
        }

        // Reloaded on every resume so overrides stored since the last visit apply when selectRoom
        // rebuilds the buckets.
        customDeviceControlType = DeviceGroupControlTypeStorage.getAll();
        updateRoomsListView();
        // Restores groupControlEnabled from the cache before selectRoom uses it in
        // setControlTypesSelector.
        setControlTypesSwitch(false);
        // Local copy is needed because selectRoom calls setRoomControls(NONE), which overwrites
        // the field; the saved choice is reapplied afterwards.
        GroupControlType selectedControlType = this.selectedControlType;
        selectRoom(selectedRoom);
        setWholeRoomControlSelector(false);
        // The restored type may have no devices in this room, for example after a device moved, so
        // it falls back to NONE rather than filtering by a missing bucket.
        if (!roomDevicesByControlType.containsKey(selectedControlType)) {
            selectedControlType = GroupControlType.NONE;
        }
        this.selectedControlType = selectedControlType;
        // The field now equals the argument, so onSelectControlType first restores the icon to its
        // unselected style and then styles it as selected.
        onSelectControlType(this.selectedControlType);
        filterDevicesList(this.selectedControlType);
        setRoomControls(this.selectedControlType);
        // With no specific type, falls back to the controls for the room's single type, or to
        // ALL_ROLLERS when rollers are mixed with other types.
        if (selectedControlType == GroupControlType.NONE || !roomDevicesByControlType.containsKey(selectedControlType)) {
            setDefaultRoomControls();
        }

        showOverlayHelpIfNeeded();
    }

    private void  setTopActionViews() {
        // Guests and LAN mode get neither the edit-group button nor the add button.
        if (isGuestUser || sdk.isLanMode()) {
            editRoomView.setVisibility(View.GONE);
            getView().findViewById(R.id.home_add_item).setVisibility(View.GONE);
        }
        else {
            editRoomView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.home_add_item).setVisibility(View.VISIBLE);
        }
    }
    //endregion

    //region Overlay help
    // show proper help depending on app use case
    private void showOverlayHelpIfNeeded() {
        // if any room exists show room edit useful info - but only when it is not shown yet
        if (rooms.size() > 0) {
            // Both checks may run in one pass. If the edit card is shown, the second call returns
            // on isAnyHelpShowing; after it closes, onOverlayHelpClose calls this method again,
            // the stored flag skips the first card, and the subgroups card appears.
            showOverlayHelpIfNeeded("DISPLAYED_EDIT_ROOM_INFO");
        }
        // if any devices exist show devices group useful info - but only when it is not shown yet
        if (roomDevicesByControlType.size() > 1) {
            // More than one key means at least two control types in the room, the same condition
            // that shows the subgroup selector.
            showOverlayHelpIfNeeded("DISPLAYED_EDIT_SUBGROUPS_INFO");
        }
    }

    /**
     * A card is shown only while its helpCode has no true flag stored in Cache, so each card
     * appears until the user closes it once.
     */
    private void showOverlayHelpIfNeeded(String helpCode) {
        if (isAnyHelpShowing) return;

        // Null when the flag was never stored, which counts as not yet shown.
        Boolean helpShown = (Boolean) Cache.restoreObject(getActivity(), helpCode, Boolean.class);
        if (helpShown == null || !helpShown) {
            // darkened background and prevent interaction
            getView().findViewById(R.id.overlay).setVisibility(View.VISIBLE);
            // The empty listener consumes taps so views behind the darkened overlay get no clicks
            // while the card is up.
            getView().findViewById(R.id.overlay).setOnClickListener((view) -> {
            });

            // set info card content
            if (helpCode.equals("DISPLAYED_EDIT_ROOM_INFO")) {
                ((ImageView) getView().findViewById(R.id.overlay_help_card_image))
                        .setImageResource(R.drawable.info_edit_group);
                ((TextView) getView().findViewById(R.id.overlay_help_card_text))
                        .setText(R.string.edit_group_ov_help);
            }
            else if (helpCode.equals("DISPLAYED_EDIT_SUBGROUPS_INFO")) {
                ((ImageView) getView().findViewById(R.id.overlay_help_card_image))
                        .setImageResource(R.drawable.info_subgroups);
                ((TextView) getView().findViewById(R.id.overlay_help_card_text))
                        .setText(R.string.subgroups_ov_help);
            }
            else {
                return;
            }

            // show info card
            getView().findViewById(R.id.overlay_help_card).setVisibility(View.VISIBLE);
            // set info card close button listener
            getView().findViewById(R.id.overlay_help_button).setOnClickListener((view) ->
                    onOverlayHelpClose(helpCode));

            // Set only after a known card is shown; cleared again in onOverlayHelpClose.
            isAnyHelpShowing = true;
        }
    }

    private void onOverlayHelpClose(String helpCode) {
        // Hides the card and the overlay, then stores the flag so this card will not show again.
        getView().findViewById(R.id.overlay_help_card).setVisibility(View.GONE);
        getView().findViewById(R.id.overlay).setVisibility(View.GONE);

        Cache.storeObject(getActivity(), helpCode, true);
        // Must be cleared before the call below, or the guard at the top of
        // showOverlayHelpIfNeeded would block the next card.
        isAnyHelpShowing = false;
        // recursive call - check if any other info to display exist
        showOverlayHelpIfNeeded();
    }
    //endregion

    //region Devices wrapper

    private void requestDevicesInfosIfNeeded(int timeoutMins) {
        // Throttles state requests using a timestamp in seconds kept in Cache. For example, with
        // timeoutMins 5 the limit is 300 s; a stored 1000 and a current 1301 differ by 301, so a
        // refresh runs and 1301 is stored.
        Long timeNowSec = System.currentTimeMillis() / 1000;
        Long lastRequestTimeSec = (Long) Cache.restoreObject(getActivity(), "LAST_DEVICES_STATES_REQUEST", Long.class);
        if (lastRequestTimeSec == null
                || timeNowSec - lastRequestTimeSec > 60 * timeoutMins) {
            // Reuses the refresh button's click action instead of repeating its logic.
            refreshDevicesView.callOnClick();
            Cache.storeObject(getActivity(), "LAST_DEVICES_STATES_REQUEST", timeNowSec);
        }
    }
    /**
     * For use with room details page device group control types view
     * Also clean up devices control type list
     */
    private void updateRoomDevicesControlTypes(ArrayList<Device> roomDevices) {
        // Cleared first so types from the previously selected room do not remain as keys.
        roomDevicesByControlType.clear();
        for (Device d : roomDevices) {
            GroupControlType deviceControlType = GroupControlType.getForDevice(d);
            // types not listed (gates, valves) have no group buttons, as NONE
            if (deviceControlType == null) {
                deviceControlType = GroupControlType.NONE;
            }

            // check if custom type defined
            if (customDeviceControlType.containsKey(d.getMac())) {
                // An override replaces the computed type, including the NONE fallback above.
                deviceControlType = GroupControlType.valueOf(customDeviceControlType.get(d.getMac()));
            }

            // crate new list of device group control type if needed
            if (!roomDevicesByControlType.containsKey(deviceControlType)) {
                // Buckets are created only on demand, so only types actually present become keys.
                roomDevicesByControlType.put(deviceControlType, new ArrayList<>());
            }

            roomDevicesByControlType.get(deviceControlType).add(d);
        }
    }
    //endregion

    //region General UI

    private void updateRoomsListView() {
        // Load rooms
        rooms = sdk.getRoomList();
        // Reloaded on each call so rooms added or renamed elsewhere appear, sorted by name.
        Helpers.sortListByName(rooms);

        // Remove rooms views if already exist
        LinearLayout roomsLinearLayoutView = getView().findViewById(R.id.rooms);
        // Rebuilt from scratch on every resume; without clearing, room items would be appended
        // again each time.
        roomsLinearLayoutView.removeAllViews();

        View roomItemView;
        // Show room My home item
        roomItemView = getLayoutInflater().inflate(R.layout.list_item_room, null);
        ImageView iconImg = roomItemView.findViewById(R.id.room_icon);
        iconImg.setImageResource(R.drawable.house);
        // The house drawable gets 4 dp padding and a dimmed tint, while room icons keep their own
        // resources.
        int padding = Helpers.dpToPx(getContext(), 4);
        iconImg.setPadding(padding, padding, padding, padding);
        iconImg.getDrawable().setTint(getResources().getColor(R.color.colorOnSurfaceDimmedLess));
        ((TextView) roomItemView.findViewById(R.id.room_name)).setText(getString(R.string.myHome));
        roomsLinearLayoutView.addView(roomItemView);
        roomItemView.setOnClickListener((view) -> selectRoom(null));

        // Show room list item
        for (Room r : rooms) {
            roomItemView = getLayoutInflater().inflate(R.layout.list_item_room, null);
            iconImg = roomItemView.findViewById(R.id.room_icon);
            iconImg.setImageResource(RoomIcon.getIconResourceId(r));
            ((TextView) roomItemView.findViewById(R.id.room_name)).setText(r.getName());
            roomsLinearLayoutView.addView(roomItemView);
            // Each lambda captures its own loop room, so every item selects the room it shows.
            roomItemView.setOnClickListener((view) -> selectRoom(r));
        }

        roomsLinearLayoutView.setVisibility(View.VISIBLE);
    }

    private void setDevicesGridView() {
        // The adapter receives the devices field itself, which later changes in place.
        devicesRecyclerViewAdapter = new ListRecyclerViewAdapter(getContext(), devices, this,
                R.layout.grid_item_device_vertical);
        devicesRecyclerView.setAdapter(devicesRecyclerViewAdapter);
    }

    private void showNoCreationDialog() {
        new DialogHelper(getActivity(), DialogHelper.DialogType.ATTENTION_SIGLE,
                getResources().getString(R.string.demo_mode),
                getString(R.string.no_creation_in_demo_mode)
        ).showNoResuleDialog();
    }

    /**
     * Setting fot select dialog
     */
    private ArrayList<Pair<Object, SelectDialogHelper.NameForObject>> makeTypeListForSelect() {
        // The first element of each pair is the key returned by the dialog and matched with equals
        // in setActions.
        ArrayList<Pair<Object, SelectDialogHelper.NameForObject>> types = new ArrayList<>();

        types.add(new Pair<>("ROOM", new SelectDialogHelper.NameForObject(getString(R.string.add_group))));
        types.add(new Pair<>("DEVICE", new SelectDialogHelper.NameForObject(getString(R.string.add_device))));
        types.add(new Pair<>("HUB", new SelectDialogHelper.NameForObject(getString(R.string.add_hub))));

        return types;
    }
    //endregion

    //region Set actions

    private void setActions() {
        getView().findViewById(R.id.home_add_item)
            .setOnClickListener(v -> {
                // Demo mode blocks every creation flow and only shows a notice.
                if (sdk.isDemoMode()) {
                    showNoCreationDialog();
                    return;
                }

                SelectDialogHelper selectDialog = new SelectDialogHelper(getActivity(),
                        getResources().getString(R.string.select),
                        makeTypeListForSelect());
                // Returns the first element of the chosen pair; a null result leaves without
                // opening anything.
                String selectedObj = (String) selectDialog.showSelectDialog();
                if (selectedObj == null) return;

                if (selectedObj.equals("DEVICE")) {
                    Intent addDeviceIntent = new Intent(getActivity(), AddDeviceActivity.class);
                    startActivity(addDeviceIntent);
                }
                else if (selectedObj.equals("ROOM")) {
                    Intent addRoomIntent = new Intent(getActivity(), AddRoomActivity.class);
                    startActivity(addRoomIntent);
                }
                else if (selectedObj.equals("HUB")) {
                    Intent addHubIntent = new Intent(getActivity(), SelectHubModelActivity.class);
                    startActivity(addHubIntent);
                }
            });

        // Set refresh devices action - force all devices states ask if possible
        refreshDevicesView.setOnClickListener((View v) -> {
            // Only a MainActivity host asks the synchroniser for fresh states; the tiles are
            // refreshed in every case.
            if (getActivity() instanceof  MainActivity) {
                DevicesSynchroniser.getInstance().askForDevicesInfo(devices, true);
            }
            for (Device d : devices) {
                updateDeviceView(d);
            }
        });

        // Set edit room (now group) action
        editRoomView.setOnClickListener((View v) -> {
            Intent intent = new Intent(getActivity(), EditRoomActivity.class);
            // The edit button is visible only when a room is selected (see selectRoom), so a room
            // is passed here.
            intent.putExtra("room", selectedRoom);
            startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
        });

        // Set control selection switch
        subgroupSelectorSwitch.setOnClickListener((view) -> setControlTypesSwitch(true));

        // Set room wide control actions
        allRoomDevicesImageView.setOnClickListener((view) -> {
            // Same steps as the type buttons below, plus setDefaultRoomControls, so the panel
            // shows the room's default controls instead of none.
            onSelectControlType(GroupControlType.NONE);
            filterDevicesList(GroupControlType.NONE);
            setRoomControls(GroupControlType.NONE);
            setDefaultRoomControls();
        });

        // Binds the shared enum constant to this view's icon; onSelectControlType styles that icon
        // and onDestroyView releases it.
        GroupControlType.OUTER.setView((ImageView) getView().findViewById(R.id.select_control_type_outer));
        getView().findViewById(R.id.select_control_type_outer).setOnClickListener((view) -> {
            onSelectControlType(GroupControlType.OUTER);
            filterDevicesList(GroupControlType.OUTER);
            setRoomControls(GroupControlType.OUTER);
        });

        GroupControlType.INNER_ROLLER.setView((ImageView) getView().findViewById(R.id.select_control_type_inner_roller));
        getView().findViewById(R.id.select_control_type_inner_roller).setOnClickListener((view) -> {
            onSelectControlType(GroupControlType.INNER_ROLLER);
            filterDevicesList(GroupControlType.INNER_ROLLER);
            setRoomControls(GroupControlType.INNER_ROLLER);
        });

        GroupControlType.INNER_VENETIAN.setView((ImageView) getView().findViewById(R.id.select_control_type_inner_venetian));
        getView().findViewById(R.id.select_control_type_inner_venetian).setOnClickListener((view) -> {
            onSelectControlType(GroupControlType.INNER_VENETIAN);
            filterDevicesList(GroupControlType.INNER_VENETIAN);
            setRoomControls(GroupControlType.INNER_VENETIAN);
        });

        GroupControlType.CURTAIN.setView((ImageView) getView().findViewById(R.id.select_control_type_curtain));
        getView().findViewById(R.id.select_control_type_curtain).setOnClickListener((view) -> {
            onSelectControlType(GroupControlType.CURTAIN);
            filterDevicesList(GroupControlType.CURTAIN);
            setRoomControls(GroupControlType.CURTAIN);
        });

        GroupControlType.LIGHT.setView((ImageView) getView().findViewById(R.id.select_control_type_light));
        getView().findViewById(R.id.select_control_type_light).setOnClickListener((view) -> {
            onSelectControlType(GroupControlType.LIGHT);
            filterDevicesList(GroupControlType.LIGHT);
            setRoomControls(GroupControlType.LIGHT);
        });

        // Set room wide control buttons actions
        getView().findViewById(R.id.control_down).setOnTouchListener(otl);
        // Codes follow operateSelectedDevices: 0 down, close or off; 1 up, open or on; 2 stop.
        getView().findViewById(R.id.control_down).setOnClickListener((view) ->
                operateSelectedDevices(0));
        getView().findViewById(R.id.control_up).setOnTouchListener(otl);
        getView().findViewById(R.id.control_up).setOnClickListener((view) ->
                operateSelectedDevices(1));
        getView().findViewById(R.id.control_stop).setOnTouchListener(otl);
        getView().findViewById(R.id.control_stop).setOnClickListener((view) ->
                operateSelectedDevices(2));
        getView().findViewById(R.id.control_open).setOnTouchListener(otl);
        // Open sends the same code as up, and close the same as down.
        getView().findViewById(R.id.control_open).setOnClickListener((view) ->
                operateSelectedDevices(1));
        getView().findViewById(R.id.control_close).setOnTouchListener(otl);
        getView().findViewById(R.id.control_close).setOnClickListener((view) ->
                operateSelectedDevices(0));

        getView().findViewById(R.id.control_percent_curtain).setOnTouchListener(otl);
        // Shows the percent panel by visibility; its slide-in and slide-out is handled by
        // translation below.
        getView().findViewById(R.id.control_percent_curtain).setOnClickListener((view) ->
                positionControlView.setVisibility(View.VISIBLE));

        getView().findViewById(R.id.control_stop1).setOnTouchListener(otl);
        getView().findViewById(R.id.control_stop1).setOnClickListener((view) ->
                operateSelectedDevices(2));
        getView().findViewById(R.id.control_on).setOnTouchListener(otl);
        getView().findViewById(R.id.control_on).setOnClickListener((view) ->
                operateSelectedDevices(1));
        getView().findViewById(R.id.control_off).setOnTouchListener(otl);
        getView().findViewById(R.id.control_off).setOnClickListener((view) ->
                operateSelectedDevices(0));

        // Devices percent chooser actions
        // Place view behind buttons
        positionControlView.setTranslationZ(-1);
        // The panel stays visible behind the buttons and is hidden by offset instead. A
        // translationY of 0 means open and -200 means hidden; setPercentControls moves it to -200
        // when a room is selected.
        positionControlView.setVisibility(View.VISIBLE);
        curtainPositionControlButton.setOnTouchListener(otl);
        curtainPositionControlButton.setOnClickListener((view) -> {
            // Sets the bar to the devices' common position before opening, so the user starts from
            // the current state.
            displayProgress(positionControlSeekBar);
            // Toggles the panel: at 0 it moves by -200 to close, otherwise by +200 to open. For
            // example, from -200 a tap moves it to 0.
            positionControlView.animate().translationYBy(positionControlView.getTranslationY() == 0 ? -200: 200).setDuration(200).setListener(null);
        });
        rollerPositionControlButton.setOnTouchListener(otl);
        rollerPositionControlButton.setOnClickListener((view) -> {
            displayProgress(positionControlSeekBar);
            positionControlView.animate().translationYBy(positionControlView.getTranslationY() == 0 ? -200 : 200).setDuration(200).setListener(null);
        });
        positionControlSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the labels, so setProgress from displayProgress leaves
                // them at 0% and 100%.
                if (fromUser) {
                    ((TextView) getView().findViewById(R.id.group_control_percent_seekbar_left_tv))
                            .setText(progress + "%");
                    ((TextView) getView().findViewById(R.id.group_control_percent_seekbar_right_tv))
                            .setText(progress + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The command is sent when the finger lifts, not on each step. The panel then
                // slides back by -200 and the labels reset.
                operateSelectedDevicesToPercent(seekBar.getProgress());
                positionControlView.animate().translationYBy(-200).setDuration(200).setListener(null);
                ((TextView) getView().findViewById(R.id.group_control_percent_seekbar_left_tv))
                        .setText("0%");
                ((TextView) getView().findViewById(R.id.group_control_percent_seekbar_right_tv))
                        .setText("100%");
            }
        });

        devicesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any vertical scroll fades out the type hint; setRoomControls fades it back in on
                // the next type selection.
                if (dy != 0) {
                    groupControlHintView.animate().alpha(0).setDuration(200).setListener(null);
                }
            }
        });

        getView().findViewById(R.id.add_new_device_instruction).setOnClickListener((view) -> {
            if (sdk.isDemoMode()) {
                showNoCreationDialog();
                return;
            }

            Intent addDeviceIntent = new Intent(getActivity(), AddDeviceActivity.class);
            startActivity(addDeviceIntent);
        });
        getView().findViewById(R.id.add_existing_device_instruction).setOnClickListener((view) -> {
            // Opens the room editor for the current room; this view is visible only for an empty
            // selected room.
            Intent addDeviceIntent = new Intent(getActivity(), EditRoomActivity.class);
            addDeviceIntent.putExtra("room", selectedRoom);
            startActivity(addDeviceIntent);
        });
    }
    // endregion

    //region UI helpers
    /**
     * Set selected control type, change actual and previous selection view
     */
    private void onSelectControlType(GroupControlType ct) {
        // set previous selected back
        if (selectedControlType != GroupControlType.ALL_ROLLERS
                && selectedControlType != GroupControlType.NONE
        ) {
            // The previous specific type goes back to its raised style: 4 dp elevation, 6 dp
            // padding and the unselected image.
            selectedControlType.getImageView().setElevation(Helpers.dpToPx(getContext(), 4));
            int padding = Helpers.dpToPx(getContext(), 6);
            selectedControlType.getImageView().setPadding(padding, padding, padding, padding);
            selectedControlType.getImageView().setImageResource(selectedControlType.getImageResource(false));
        }
        else {
            // The previous selection was the whole room, so its selector is unselected instead.
            setWholeRoomControlSelector(false);
        }

        // set new selected
        if (ct != GroupControlType.ALL_ROLLERS
                && ct != GroupControlType.NONE
        ) {
            // The chosen type is flattened, with no elevation and no padding, and shows its
            // selected image. This needs its icon bound by setActions.
            ct.getImageView().setElevation(0);
            ct.getImageView().setPadding(0, 0, 0, 0);
            ct.getImageView().setImageResource(ct.getImageResource(true));
        }
        else {
            // NONE and ALL_ROLLERS both use the whole-room selector as the visible selection.
            setWholeRoomControlSelector(true);
        }
    }
    /**
     * Change color background tint of 'all' views group icon (left side of view)
     */
    private void setWholeRoomControlSelector(boolean selected) {
        // Used as the icon when the whole home (null room) is shown.
        int placeholderRoomResource = R.drawable.filled_home_40;
        if (selected) {
            // Selected state: flat, with the background removed so only the icon shows, using the
            // room's icon or the house placeholder.
            allRoomDevicesImageView.setElevation(0);
            // unset some values to achieve proper bg color
            allRoomDevicesImageView.setBackground(null);
            // set proper icon
            allRoomDevicesImageView.setImageResource(
                    selectedRoom == null ?
                            placeholderRoomResource
                            : RoomIcon.getIconResourceId(selectedRoom));
        }
        else {
            // Unselected state: raised 4 dp, with the rounded background and its captured tint
            // restored, and the room icon taken from the second RoomIcon overload.
            allRoomDevicesImageView.setElevation(Helpers.dpToPx(getContext(), 4));
            allRoomDevicesImageView.setBackground(getResources().getDrawable(R.drawable.rectangle_rounded_surface_8));
            allRoomDevicesImageView.setBackgroundTintList(ardivbtl);
            // set proper icon
            allRoomDevicesImageView.setImageResource(
                    selectedRoom == null ?
                            placeholderRoomResource
                            : RoomIcon.getIconResourceId(selectedRoom, true));
            // set proper icon color
            if (selectedRoom == null) {
                // Only the placeholder is tinted; room icons keep their own colors.
                int colorRes = getResources().getColor(R.color.colorOnSurfaceDimmedLess);
                allRoomDevicesImageView.getDrawable().setTint(colorRes);
            }
        }
    }
    /**
     * Set controls group button view visibility depending on given type
     */
    private void setRoomControls(GroupControlType type) {
        // Stays 0 for NONE and any type not listed, so no control panel is shown.
        int showViewId = 0;
        // All three panels are hidden first, so at most one is visible afterwards.
        getView().findViewById(R.id.control_type_updown).setVisibility(View.GONE);
        getView().findViewById(R.id.control_type_openclose).setVisibility(View.GONE);
        getView().findViewById(R.id.control_type_onoff).setVisibility(View.GONE);
        switch (type) {
            case OUTER:
            case INNER_ROLLER:
            case INNER_VENETIAN:
            case ALL_ROLLERS:
                showViewId = R.id.control_type_updown;
                break;
            case CURTAIN:
                showViewId = R.id.control_type_openclose;
                break;
            case LIGHT:
            case SWITCH:
                showViewId = R.id.control_type_onoff;
                break;
        }
        if (showViewId != 0) {
            getView().findViewById(showViewId).setVisibility(View.VISIBLE);
        }

        // Side effect relied on by callers: this method is what commits the current control type.
        this.selectedControlType = type;

        // Only specific types show their name in the hint; NONE and ALL_ROLLERS fade it out.
        if (selectedControlType != GroupControlType.ALL_ROLLERS
                && selectedControlType != GroupControlType.NONE
        ) {
            // set proper control type name
            ((TextView) groupControlHintView.findViewById(R.id.group_control_hint_tv))
                    .setText(this.selectedControlType.getNameResource());
            // show hint
            groupControlHintView.animate().alpha(1).setDuration(400).setListener(null);
        }
        else {
            // hide hint
            groupControlHintView.animate().alpha(0).setDuration(200).setListener(null);
        }

        setPercentControls();
    }
    /**
     * Show window for devices progress selection if such option is supported for currently selected devices
     */
    private void setPercentControls() {
        // Both percent buttons are hidden first; at most one is shown again below.
        curtainPositionControlButton.setVisibility(View.GONE);
        rollerPositionControlButton.setVisibility(View.GONE);

        // Closes the panel if it is open, so changing the type never leaves a stale percent panel.
        if (positionControlView.getTranslationY() == 0) {
            // hide it and animate out
            positionControlView.animate().translationYBy(-200).setDuration(200).setListener(null);
        }

        // Lights never get a percent control, and neither does a displayed list without devices
        // that Helpers.hasListBidirDevices accepts.
        if (selectedControlType == GroupControlType.LIGHT
                || !Helpers.hasListBidirDevices(devices)) {
            return;
        }

        // Curtains use the curtain button; all roller kinds, including ALL_ROLLERS, use the roller
        // button. Other types show neither.
        if (selectedControlType == GroupControlType.CURTAIN) {
            curtainPositionControlButton.setVisibility(View.VISIBLE);
        }
        else if (selectedControlType == GroupControlType.OUTER
                || selectedControlType == GroupControlType.INNER_ROLLER
                || selectedControlType == GroupControlType.INNER_VENETIAN
                || selectedControlType == GroupControlType.ALL_ROLLERS
        ) {
            rollerPositionControlButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Set seek bar to the common position of all supporting devices, or to the middle if they differ
     */
    private void displayProgress(SeekBar seekBar) {
        // Defaults to 50 when devices disagree or when no device reports a position.
        int progress = 50;
        int position;
        boolean allSame = true;
        // check whether all known positions are the same
        int size = 0;
        for (Device listedDevice : devices) {
            position = Helpers.getDeviceMotorPercent(listedDevice);
            // A negative value marks an unknown position, so that device is skipped.
            if (position < 0) continue;

            // The first known position becomes the reference. For example, 30, -1, 30 gives 30,
            // while 30, 70 stops early and gives 50.
            if (size == 0) {
                progress = position;
            }
            else if (progress != position) {
                allSame = false;
                break;
            }
            size++;
        }
        if (allSame) {
            seekBar.setProgress(progress);
        }
        else {
            seekBar.setProgress(50);
        }
    }
    // endregion

    //region Room selection
    /**
     * Set model to show given room devices, all if param null.
     * When new room is selected set proper UI for it and room control types
     */
    private void selectRoom(Room room) {
        selectedRoom = room;
        // A null room loads the device list of the whole home.
        selectedRoomDevices = (room != null) ?
                sdk.getDeviceList(room)
                : sdk.getDeviceList();

        // Reset some UI
        roomNameTextView.setText(
                selectedRoom != null ?
                        selectedRoom.getName()
                        : location.getName());
        // The whole-room selector is highlighted because each room selection starts unfiltered.
        setWholeRoomControlSelector(true);
        // Refilled in place so the adapter's list stays the same object, then sorted and redrawn.
        devices.clear();
        devices.addAll(selectedRoomDevices);
        Helpers.sortListByName(devices);
        devicesRecyclerViewAdapter.notifyDataSetChanged();
        // update room device lis
        updateRoomDevicesControlTypes(selectedRoomDevices);
        // select and set room wide control
        subgroupSelectorSwitch.setVisibility(roomDevicesByControlType.size() > 1 ? View.VISIBLE : View.GONE);
        // Must follow the bucket rebuild, because visibility depends on the new keys.
        setControlTypesSelector();
        // Unselects any previously chosen type icon before the type is reset to NONE.
        onSelectControlType(GroupControlType.NONE);
        setRoomControls(GroupControlType.NONE);
        // Overrides NONE with the room's default controls when the buckets allow it.
        setDefaultRoomControls();
        setPercentControls();

        // set group edit and add new device/ existing button views state
        if (isGuestUser) {
            // Guests get neither add-device instruction.
            aediView.setVisibility(View.GONE);
            andiView.setVisibility(View.GONE);
        }
        else {
            // Editing needs a real room and is hidden in LAN mode.
            editRoomView.setVisibility(selectedRoom != null && !sdk.isLanMode() ? View.VISIBLE : View.GONE);
            // Adding an existing device only makes sense for a specific empty room; adding a new
            // device is offered for any empty view.
            aediView.setVisibility(devices.isEmpty() && selectedRoom != null ? View.VISIBLE : View.GONE);
            andiView.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void setControlTypesSwitch(boolean userClicked) {
        if (userClicked) {
            // A user tap toggles the flag and rebuilds the room view so the selector row follows
            // it; the new value is then persisted.
            groupControlEnabled = !groupControlEnabled;
            selectRoom(selectedRoom);
            Cache.storeObject(getActivity(), "IS_SUBGROUP_CONTROL_ENABLED", groupControlEnabled);
        }
        else {
            Boolean cache = (Boolean) Cache.restoreObject(getActivity(), "IS_SUBGROUP_CONTROL_ENABLED", Boolean.class);
            // With nothing stored yet, subgroup control defaults to enabled.
            groupControlEnabled = cache != null ? cache : true;
        }

        // The rotation turns the switch arrow to show whether the selector row is expanded.
        subgroupSelectorSwitch.setRotation(groupControlEnabled ? 270 : 90);
    }

    private void setControlTypesSelector() {
        LinearLayout controlTypesSelection = getView().findViewById(R.id.control_types_selection);
        // Disabled subgroup control hides the whole selector row regardless of the room's types.
        if (!groupControlEnabled) {
            controlTypesSelection.setVisibility(View.GONE);
        }
        else {
            // A single type needs no selector. A NONE bucket still counts as a key, so lights plus
            // unlisted devices show a row with only the light button.
            controlTypesSelection.setVisibility(roomDevicesByControlType.size() > 1 ? View.VISIBLE : View.GONE);
            if (roomDevicesByControlType.size() > 1) {
                // Each type button appears only when its bucket exists, which keeps
                // filterDevicesList from getting a missing key.
                getView().findViewById(R.id.select_control_type_outer)
                        .setVisibility(roomDevicesByControlType.containsKey(GroupControlType.OUTER) ? View.VISIBLE : View.GONE);
                getView().findViewById(R.id.select_control_type_inner_roller)
                        .setVisibility(roomDevicesByControlType.containsKey(GroupControlType.INNER_ROLLER) ? View.VISIBLE : View.GONE);
                getView().findViewById(R.id.select_control_type_inner_venetian)
                        .setVisibility(roomDevicesByControlType.containsKey(GroupControlType.INNER_VENETIAN) ? View.VISIBLE : View.GONE);
                getView().findViewById(R.id.select_control_type_curtain)
                        .setVisibility(roomDevicesByControlType.containsKey(GroupControlType.CURTAIN) ? View.VISIBLE : View.GONE);
                getView().findViewById(R.id.select_control_type_light)
                        .setVisibility(roomDevicesByControlType.containsKey(GroupControlType.LIGHT) ? View.VISIBLE : View.GONE);
            }
        }
    }
    /**
     * Set default controls view
     */
    private void setDefaultRoomControls() {
        // With a single type its own controls apply; for example, a room of lights alone shows
        // on/off. A single NONE bucket leaves every panel hidden.
        if (roomDevicesByControlType.size() == 1) {
            // The only key of the map.
            setRoomControls((GroupControlType) roomDevicesByControlType.keySet().toArray()[0]);
        }
        else if (roomDevicesByControlType.size() > 1 && (
                roomDevicesByControlType.containsKey(GroupControlType.OUTER)
                        || roomDevicesByControlType.containsKey(GroupControlType.INNER_ROLLER)
        )) {
            // Mixed rooms containing outer or inner rollers get the up/down panel for every roller
            // kind; other mixes, such as lights plus curtains, keep the current controls.
            setRoomControls(GroupControlType.ALL_ROLLERS);
        }
    }
    /**
     * Filter UI list by given type
     */
    private void filterDevicesList(GroupControlType ct) {
        devices.clear();
        // ct must be NONE or an existing key; otherwise get returns null and addAll throws.
        // Buttons exist only for present keys, and onResume falls back to NONE.
        devices.addAll(ct == GroupControlType.NONE ? selectedRoomDevices : roomDevicesByControlType.get(ct));
        Helpers.sortListByName(devices);
        devicesRecyclerViewAdapter.notifyDataSetChanged();
    }
    // endregion

    //region SDK/Devices API requests
    /**
     * Send command to generic general
     * @param operation 0 : DOWN/CLOSE/OFF, 1 : UP/OPEN/ON, 2 : STOP
     */
    private void operateSelectedDevices(int operation) {
        // Operation codes: 0 down, close or off; 1 up, open or on; 2 stop.
        operateSelectedDevices("operation", operation);
    }
    /**
     * Send devices operation command to position
     */
    private void operateSelectedDevicesToPercent(int percent) {
        // percent is the seek bar value from 0 to 100.
        operateSelectedDevices("targetPosition", percent);
    }
    /**
     * Send generic devices operation command
     * @param commandName "operation" or "targetPosition"
     * @param commandValue operation code or target position
     */
    private void operateSelectedDevices(String commandName, int commandValue) {
        // Without a chosen type, no command is sent.
        if (selectedControlType == GroupControlType.NONE) return;

        // Select return devices list of requested by user type
        ArrayList<Device> filteredDevices = new ArrayList<>();
        // ALL_ROLLERS sends to every roller bucket in the order inner roller, outer, venetian.
        // Other types send to the displayed list, which filterDevicesList or selectRoom last
        // filled.
        if (selectedControlType== GroupControlType.ALL_ROLLERS) {
            if (roomDevicesByControlType.containsKey(GroupControlType.INNER_ROLLER)) {
                filteredDevices.addAll(roomDevicesByControlType.get(GroupControlType.INNER_ROLLER));
            }
            if (roomDevicesByControlType.containsKey(GroupControlType.OUTER)) {
                filteredDevices.addAll(roomDevicesByControlType.get(GroupControlType.OUTER));
            }
            if (roomDevicesByControlType.containsKey(GroupControlType.INNER_VENETIAN)) {
                filteredDevices.addAll(roomDevicesByControlType.get(GroupControlType.INNER_VENETIAN));
            }
        }
        else {
            filteredDevices.addAll(devices);
        }

        // -1 marks a command with no target position, such as stop.
        int position = -1;
        if (commandName == "targetPosition") {
            position = commandValue;
        }
        else if (commandName == "operation") {
            // translate operation code to device motor percent position
            if (commandValue == 1) {
                // Up, open or on maps to 0 %, and down, close or off maps to 100 %; stop (2)
                // leaves -1.
                position = 0;
            } else if (commandValue == 0) {
                position = 100;
            }
        }
        else {
            // Any other command name sends nothing.
            return;
        }

        // If demo mode - change icons and return
        if (sdk.isDemoMode()) {
            // Demo mode makes no SDK calls and only marks the devices as working, so a stop
            // changes nothing.
            if (position > -1) {
                setAllDevicesWorking(filteredDevices, position);
            }
            return;
        }

        // Send command to SDK and process the response
        for (Device d : filteredDevices) {
            // Copied to a final local so the success lambda can read it.
            final int finalPosition = position;
            ((BaseActivity) getActivity()).addObservable(
                    sdk.deviceExecute(d, commandName, commandValue)
                            .success(res -> {
                                if (finalPosition == -1) {
                                    setDeviceStopped(d);
                                } else {
                                    setDeviceWorking(d, finalPosition);
                                }
                                devicesRecyclerViewAdapter.notifyObjectChanged(d);
                            })
                            .error(e -> Helpers.displayError(getActivity(), e))
            );
        }
    }
    // endregion

    //region Device state change

    private static void setDeviceWorking(Device d, int motorPercent) {
        // For device with no board send info request until getting proper response
        if (GeneralDeviceType.isRadioAdapter(d)
                || GeneralDeviceType.is35EV(d)
        ) {
            // These devices get a looper started with the target percent.
            DeviceInfoRequestLooper.getInstance().start(d, motorPercent);
        }
        else if (!GeneralDeviceType.isSwitch(d) && !GeneralDeviceType.isToggle(d)) {
            // Switches and toggles are skipped; other devices are marked working through the
            // synchroniser.
            DevicesSynchroniser.getInstance().setDeviceWorking(d, motorPercent);
        }
    }

    private static void setAllDevicesWorking(ArrayList<Device> devices, int motorPercent) {
        // Used in demo mode to mark each device as if the command had succeeded.
        for (Device d : devices) {
            setDeviceWorking(d, motorPercent);
        }
    }

    /**
     * Change device state to stopped and change proper view
     */
    public static void setDeviceStopped(Device d) {
        // Same device split as setDeviceWorking, with -1 passed as the target.
        if (GeneralDeviceType.isRadioAdapter(d)
                || GeneralDeviceType.is35EV(d)
        ) {
            DeviceInfoRequestLooper.getInstance().start(d, -1);
        }
        else if (!GeneralDeviceType.isSwitch(d)
                && !GeneralDeviceType.isToggle(d)
                && DevicesSynchroniser.getInstance().isDeviceWorking(d.getMac())
        ) {
            // The state is reset to UNKNOWN only for a device the synchroniser still counts as
            // working.
            DeviceStateHolder.getInstance().setDeviceState(d.getMac(), DeviceStateHolder.DeviceState.UNKNOWN);
        }
    }
    /**
     * Change all devices to stopped
     */
    public static void setAllDevicesStopped(ArrayList<Device> devices) {
        // Applies setDeviceStopped to each listed device.
        for (Device d : devices) {
            setDeviceStopped(d);
        }
    }
    //endregion

    /**
     * Click handler from different types of click
     */
    private void onItemClick(Object item) {
        // A device opens its detail screen with a shared-element transition; a room opens its room
        // screen without one.
        if (item instanceof Device) {
            Intent intent = new Intent(getContext(), DeviceActivity.class);
            intent.putExtra("device", (Device) item);
            startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
        } else if (item instanceof Room) {
            Intent intent = new Intent(getContext(), RoomActivity.class);
            intent.putExtra("room", (Room) item);
            startActivity(intent);
        }
    }
    //region Listeners

    @Override
    public void onListItemClick(Object item, ListViewAdapter.ItemView view) {
        // Both click paths meet in onItemClick.
        onItemClick(item);
    }

    @Override
    public boolean onRecyclerViewListItemClick(Object item, ListRecyclerViewAdapter.ViewHolder viewHolder) {
        // Returns false after handling the click.
        onItemClick(item);
        return false;
    }
    //endregion

    /**
     * Show proper icon for device in list view
     */
    public void updateDeviceView(Device device) {
        // The adapter exists only after onViewCreated, so earlier calls do nothing.
        if (devicesRecyclerViewAdapter != null) {
            devicesRecyclerViewAdapter.notifyObjectChanged(device);
        }
    }
}
