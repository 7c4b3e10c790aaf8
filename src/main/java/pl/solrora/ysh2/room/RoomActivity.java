/*
 * Shows one room, passed in the "room" intent extra, and hosts a RoomDevicesFragment that lists
 * the room's devices. On each resume it registers itself with the shared DevicesSynchroniser and
 * reloads the device list from the SDK. Depending on what it finds, it closes, moves on to room
 * editing, or rebuilds the fragment and asks the synchroniser for fresh device info. Device data
 * and sync timeouts arrive through listener callbacks and are passed to the current fragment to
 * redraw single rows.
 */
package pl.solrora.ysh2.room;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solmeno.id3.sdk.data.Cmd;
import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Room;

import java.util.ArrayList;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.base.ListFragmentInteractionListener;
import pl.solrora.ysh2.base.ListViewAdapter;
import pl.solrora.ysh2.device.DeviceActivity;
import pl.solrora.ysh2.utils.CustomToolbarActionListener;
import pl.solrora.ysh2.utils.DevicesSynchroniser;
import pl.solrora.ysh2.utils.Toolbar;

public class RoomActivity extends BaseActivity implements CustomToolbarActionListener,
        ListFragmentInteractionListener, DevicesSynchroniser.DevicesSynchroniserListener {

    private Room mRoom;
    /**
     * Device count taken once at creation and never updated; it tells a room emptied while shown
     * apart from one that was empty from the start.
     */
    private int originalRoomCount;
    private ArrayList<Device> mDevices = new ArrayList<>();

    /**
     * The synchroniser is a shared singleton, so its listener and sync view are set again in
     * onResume to send callbacks to this screen.
     */
    private DevicesSynchroniser devicesSynchroniser = DevicesSynchroniser.getInstance();
    /**
     * Null until the first refresh and replaced on each refresh, which is why the callbacks check
     * it for null.
     */
    private RoomDevicesFragment roomDevicesFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room);
        init();
        setToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering again on every resume points the synchroniser back at this screen after
        // other screens have taken it over.
        devicesSynchroniser.setListener(this);
        devicesSynchroniser.setSyncView(findViewById(R.id.synchronization_layout));
        // Reloading here picks up rooms or devices changed in the edit or device screens opened
        // from this one.
        updateDevicesList();
    }

    private void init() {
        mRoom = (Room) getIntent().getSerializableExtra("room");
        originalRoomCount = id3Sdk.getDeviceList(mRoom).size();
    }

    protected void setToolbar() {
        Toolbar toolbar = setToolbar(mRoom.getName());
        toolbar.setActionListener(this);
        // Since && binds tighter than ||, edit is offered in demo mode, or to a non-guest user who
        // is not in LAN mode.
        if (id3Sdk.isDemoMode() || !id3Sdk.isGuestUser() &&
                !id3Sdk.isLanMode()) {
            toolbar.addAction(Toolbar.ActionType.EDIT);
        }
    }

    private void updateDevicesList() {
        if (mRoom != null) {
            // jesli obecny pokoj zostal usuniety to wychodzimy z ekranu
            if (id3Sdk.getRoom(mRoom.getCode()) == null) {
                finish();
                return;
            }

            mDevices.clear();
            mDevices.addAll(id3Sdk.getDeviceList(mRoom));

            if (mDevices.size() == 0) {
                // jesli wszystkie urzadzenia zostaly usuniete z pokoju to zamykamy ekran, jesli pokoj
                // od poczatku byl pusty to przerzucamy na ekran edycji pokoju
                if (originalRoomCount > 0) {
                    finish();
                } else {
                    // The room was empty from the start, so the editor opens in place of this
                    // screen, and finish() keeps it from staying underneath.
                    Intent intent = new Intent(this, EditRoomActivity.class);
                    intent.putExtra("room", mRoom);
                    startActivity(intent);
                    finish();
                }
            } else {
                refreshDevicesFragment();
                // Device info is requested only when the room has devices; the replies come back
                // through didDeviceDataReceive and onDeviceSyncTimeOut.
                devicesSynchroniser.askForDevicesInfo(mDevices);
            }
        } else {
            finish();
        }
    }
    private void refreshDevicesFragment() {
        // No fragment transaction is committed once the activity is finishing, for example after
        // the redirect in updateDevicesList.
        if (isFinishing()) return;
        // A new fragment is built on each refresh, holding the current mDevices through its
        // arguments.
        roomDevicesFragment = RoomDevicesFragment.newInstance(mRoom,mDevices);
        getSupportFragmentManager().beginTransaction().replace(R.id.edit_room_fragment_room_devices_container,roomDevicesFragment).commit();
    }
    @Override
    public void onClick(View view) {
        if (view.getTag() instanceof Toolbar.ActionType) {
            onCustomToolbarActionClick((Toolbar.ActionType) view.getTag());
        }
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType actionType) {
        switch (actionType) {
            case EDIT:
                Intent intent = new Intent(this, EditRoomActivity.class);
                intent.putExtra("room", mRoom);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onListItemClick(final Object item, ListViewAdapter.ItemView view) {
        if (item instanceof Device) {
            Intent intent = new Intent(this, DeviceActivity.class);
            intent.putExtra("device", (Device) item);
            startActivity(intent);
        }
    }
    @Override
    public void didDeviceDataReceive(String intentMac, String intentDeviceType, ArrayList<Cmd.DataCmd<Object>> cmds) {
        super.didDeviceDataReceive(intentMac, intentDeviceType, cmds);

        // The device is looked up by MAC and updated without forcing, so the fragment may skip the
        // redraw.
        final Device device = id3Sdk.getDevice(intentMac);
        if (roomDevicesFragment != null) {
            roomDevicesFragment.updateDeviceView(device);
        }
    }

    @Override
    public void onDeviceSyncTimeOut(String deviceId) {
        if (roomDevicesFragment != null) {
            roomDevicesFragment.updateDeviceView(id3Sdk.getDevice(deviceId));
        }
    }

}
