/*
 * Shows a room's toolbar, group controls and a child ListFragment of its devices, built from the
 * room and device list that newInstance stores in the arguments. The close, stop and open buttons
 * send room-wide commands through AdapterSDK. So does a position seek bar, shown only when the
 * room has bidirectional group devices. On success, or at once when roomExecute returns null, most
 * of these commands mark the devices as moving and force each row to redraw. Requests go to the
 * hosting BaseActivity through addObservable, and the host calls updateDeviceView for
 * single-device changes.
 */
package pl.solrora.ysh2.room;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Room;
import com.solmeno.id3.sdk.service.ApiObservable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.base.ListFragment;
import pl.solrora.ysh2.base.MyOnTouchListener;
import pl.solrora.ysh2.device.DeviceInfoRequestLooper;
import pl.solrora.ysh2.device.GeneralDeviceType;
import pl.solrora.ysh2.utils.DeviceStateHolder;
import pl.solrora.ysh2.utils.DevicesSynchroniser;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.UserMetrics;

public class RoomDevicesFragment extends Fragment {
    private static final String ARG_ROOM = "pl.solrora.yoodafeedback.core.home.RoomDevicesFragment.argumentRoom";
    private static final String ARG_ROOM_DEVICES = "pl.solrora.yoodafeedback.core.home.RoomDevicesFragment.argumentRoomDevices";

    private Room room;
    private ArrayList<Device> roomDevices;
    private ListFragment devicesListFragment;

    public RoomDevicesFragment() {
        // Required empty public constructor
    }

    /**
     * The list is cast to Serializable, so the caller must pass a serializable List such as
     * ArrayList; onCreate casts it back to ArrayList.
     */
    public static RoomDevicesFragment newInstance(Room room,List<Device> roomDevices) {
        RoomDevicesFragment fragment = new RoomDevicesFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ROOM, room);
        args.putSerializable(ARG_ROOM_DEVICES, (Serializable) roomDevices);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            room = (Room) getArguments().getSerializable(ARG_ROOM);
            roomDevices = (ArrayList<Device>) getArguments().getSerializable(ARG_ROOM_DEVICES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_room_devices, container, false);
        // The back button pops the parent fragment manager's back stack rather than finishing the
        // activity.
        view.findViewById(R.id.toolbar_back).setOnClickListener(v -> getParentFragmentManager().popBackStack());
        ((TextView) view.findViewById(R.id.toolbar_title)).setText(room.getName());
        view.findViewById(R.id.toolbar_actions_container).setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), EditRoomActivity.class);
            intent.putExtra("room", room);
            startActivity(intent);
        });
        View closeAllView = view.findViewById(R.id.fragment_room_devices_close_all);
        View stopAllView = view.findViewById(R.id.fragment_room_devices_stop_all);
        final View openAllView = view.findViewById(R.id.fragment_room_devices_open_all);

        final SeekBar seekBar = view.findViewById(R.id.group_to_position_seekbar);

        // With no bidirectional group devices, both the seek bar and its underline are hidden.
        if (Helpers.hasGroupBidirDevices(room)) {
            displayProgress(seekBar);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    final int percent = seekBar.getProgress();

                    // At the two ends an extra "operation" command goes out first: 0 sends
                    // operation 1, the one the open button uses, and 100 sends operation 0, the
                    // one the close button uses. "targetPosition" is sent in every case.
                    if (percent == 0 || percent == 100) {
                        // na skrajnych pozycjach wysylamy dodatkowo komende otwarcia lub zamkniecia
                        ApiObservable edge = AdapterSDK.getInstance().roomExecute(room, "operation",
                                percent == 0 ? 1 : 0);
                        if (edge != null) ((BaseActivity)getActivity()).addObservable(edge);
                    }

                    ApiObservable observable = AdapterSDK.getInstance().roomExecute(room,
                            "targetPosition",percent);

                    // A null observable counts as immediate success: devices are marked working at
                    // once, without updating the control count.
                    if (observable == null) {
                        setAllDevicesWorking(percent);
                    } else {
                        ((BaseActivity)getActivity()).addObservable(observable.success(object -> {
                            UserMetrics.updateControlCount(getContext(), "CONTROL_COUNT_ROOM");
                            setAllDevicesWorking(percent);
                        }).error(e -> Helpers.displayError(getActivity(), e)));
                    }

                    openAllView.setSelected(false);
                }
            });
        } else {
            seekBar.setVisibility(View.GONE);
            view.findViewById(R.id.group_to_position_underline).setVisibility(View.GONE);
        }

        // With no devices the command row is hidden, though the seek bar may still be shown.
        if (roomDevices.size() > 0) {
            closeAllView.setOnTouchListener(new MyOnTouchListener());
            closeAllView.setOnClickListener(v -> {
                ApiObservable observable = AdapterSDK.getInstance().roomExecute(room, "operation", 0);

                if (observable == null) {
                    // Close sends operation 0 and marks devices working toward 100; open below
                    // sends operation 1 toward 0.
                    setAllDevicesWorking(100);
                } else {
                    ((BaseActivity)getActivity()).addObservable(observable.success(object -> {
                        UserMetrics.updateControlCount(getContext(), "CONTROL_COUNT_ROOM");
                        setAllDevicesWorking(100);
                    }).error(e -> Helpers.displayError(getActivity(), e)));
                }

                openAllView.setSelected(false);
            });

            stopAllView.setOnTouchListener(new MyOnTouchListener());
            stopAllView.setOnClickListener(v -> {
                // stopAllDevices sends nothing in demo mode, but both selections are still
                // cleared.
                stopAllDevices();
                stopAllView.setSelected(false);
                closeAllView.setSelected(false);
            });

            openAllView.setOnTouchListener(new MyOnTouchListener());
            openAllView.setOnClickListener(v -> {
                ApiObservable observable = AdapterSDK.getInstance().roomExecute(room, "operation", 1);

                if (observable == null) {
                    setAllDevicesWorking(0);
                } else {
                    ((BaseActivity)getActivity()).addObservable(observable.success(object -> {
                        UserMetrics.updateControlCount(getContext(), "CONTROL_COUNT_ROOM");
                        setAllDevicesWorking(0);
                    }).error(e -> Helpers.displayError(getActivity(), e)));
                }

                closeAllView.setSelected(false);
            });
        } else {
            view.findViewById(R.id.fragment_room_devices_commands).setVisibility(View.GONE);
        }

        // Synchronizuj dane grupy urzadzen
        view.findViewById(R.id.refresh_group_devices_button).setOnTouchListener(new MyOnTouchListener());
        view.findViewById(R.id.refresh_group_devices_button).setOnClickListener(v -> {
            // Sync is requested for every device with the true flag, and each row is redrawn with
            // force.
            DevicesSynchroniser.getInstance().askForDevicesInfo(roomDevices, true);
            for (Device device : roomDevices) {
                updateDeviceView(device, true);
            }
        });

        // The child list gets the same roomDevices instance, so the devices passed to
        // notifyObjectChanged come from this list.
        devicesListFragment = ListFragment.newInstance(1,
                roomDevices, R.layout.fragment_list_room_device);

        // The child fragment manager keeps the list inside this fragment's lifecycle.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_room_devices_list_fragment_container,
                devicesListFragment);
        fragmentTransaction.commit();

        return view;
    }

    private void displayProgress(SeekBar seekBar) {
        // jesli wszystkie urzadzenia z odczytem maja ten sam procent to ustawiamy go na wskazniku,
        // jesli zadne nie ma odczytu to ustawiamy polowe, w przeciwnym razie wskaznika nie zmieniamy
        boolean allSame = true;
        int percent = 50;

        int count = 0;

        // Devices without a reading (negative percent) are skipped, and count grows only for
        // readings. Readings -1, 30, 30 set progress to 30; readings 30 and 60 leave the bar
        // unchanged; all negative gives 50.
        for (Device device : roomDevices) {
            int devicePercent = Helpers.getDeviceMotorPercent(device);
            if (devicePercent < 0) {
                continue;
            } else if (count == 0) {
                percent = devicePercent;
            } else if (percent != devicePercent) {
                allSame = false;
                break;
            }
            count++;
        }

        if (allSame) {
            seekBar.setProgress(percent);
        }
    }

    public void stopAllDevices() {
        // Sends "operation" 2 to the whole room; on success each device's state is adjusted and
        // its row forced to redraw.
        if (!AdapterSDK.getInstance().isDemoMode()) {
            ((BaseActivity)getActivity()).addObservable(AdapterSDK.getInstance().roomExecute(room, "operation",
                    2).success(object -> {
                // aktualizuj stan kazdego urzadzenia
                for (Device device : roomDevices) {
                    // dla RA i 35EV uruchamiamy odpytywanie o stan urzadzenia
                    if (GeneralDeviceType.isRadioAdapter(device) || GeneralDeviceType.is35EV(device)) {
                        // Polling for radio adapters and 35EV devices starts with -1 as the
                        // target.
                        DeviceInfoRequestLooper.getInstance().start(device, -1);
                    } else {
                        // urzadzenia w ruchu (poza switch i toggle) ustawiamy w stan nieznany
                        if (!GeneralDeviceType.isSwitch(device) && !GeneralDeviceType.isToggle(device)) {
                            // Only devices the synchroniser still marks as working are set to
                            // UNKNOWN.
                            if (DevicesSynchroniser.getInstance().isDeviceWorking(device.getMac())) {
                                DeviceStateHolder.getInstance().setDeviceState(device.getMac(), DeviceStateHolder.DeviceState.UNKNOWN);
                            }
                        }
                    }
                    updateDeviceView(device, true);
                }
            }).error(e -> Helpers.displayError(getActivity(), e)));

        }
    }

    /**
     * Uses percent as the target position: radio adapters and 35EV devices start polling toward
     * it, and other devices except switches and toggles are marked working with it.
     */
    public void setAllDevicesWorking(int percent) {
        for (Device device : roomDevices) {
            // dla RA i 35EV uruchamiamy odpytywanie o stan urzadzenia
            if (GeneralDeviceType.isRadioAdapter(device) || GeneralDeviceType.is35EV(device)) {
                DeviceInfoRequestLooper.getInstance().start(device, percent);
            } else {
                // switch i toggle nie sa oznaczane jako pracujace
                if (!GeneralDeviceType.isSwitch(device) && !GeneralDeviceType.isToggle(device)) {
                    DevicesSynchroniser.getInstance().setDeviceWorking(device, percent);
                }
            }
            updateDeviceView(device, true);
        }
    }

    public void updateDeviceView(Device device) {
        updateDeviceView(device, false);
    }

    private void updateDeviceView(Device device, boolean force) {
        // Unforced updates go through only when DeviceInfoRequestLooper allows; before
        // onCreateView the list is null and nothing is redrawn.
        if (devicesListFragment != null && (force || DeviceInfoRequestLooper.getInstance().shouldUpdateView(device))) {
            devicesListFragment.notifyObjectChanged(device);
        }
    }
}
