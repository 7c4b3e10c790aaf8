/*
 * One list screen serves six kinds of data, chosen by the "data_type" extra: hubs, devices, rooms,
 * locations, general device types and group control types. init reads the extras once, setToolbar
 * picks the title and any ADD or SAVE action, and refreshData rebuilds the list and its fragment
 * on every resume. Clicking an item either opens an editor or, when the screen is used as a
 * picker, returns the choice through setResult with a result code per type and finishes. The
 * selected list is shared by the incoming extra, the item toggles, the fragment and the SAVE
 * result.
 */
package pl.solrora.ysh2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.util.Pair;

import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Home;
import com.solmeno.id3.sdk.data.Room;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.base.ListFragment;
import pl.solrora.ysh2.base.ListFragmentInteractionListener;
import pl.solrora.ysh2.base.ListViewAdapter;
import pl.solrora.ysh2.device.GeneralDeviceType;
import pl.solrora.ysh2.device.GroupControlType;
import pl.solrora.ysh2.hub.EditHubActivity;
import pl.solrora.ysh2.hub.SelectHubModelActivity;
import pl.solrora.ysh2.location.EditLocationActivity;
import pl.solrora.ysh2.room.AddRoomActivity;
import pl.solrora.ysh2.scene.SelectDialogHelper;
import pl.solrora.ysh2.utils.CustomToolbarActionListener;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.Toolbar;

public class DataActivity extends BaseActivity implements CustomToolbarActionListener, ListFragmentInteractionListener {

    private Toolbar toolbar;
    private ListFragment rdListFragment;
    /**
     * Holds the "data_type" extra; its values 0 to 5 follow the order of DataType, but the code
     * compares the raw ints.
     */
    private int type = 0;
    private boolean selectMode = false;
    /**
     * Cleared and refilled on each refresh, then handed to the new fragment.
     */
    private ArrayList<Object> datas = new ArrayList<>();
    /**
     * Starts with any "list_of_devices" passed in, and device clicks change it in place.
     */
    private List<Object> selected = new ArrayList<>();

    public enum DataType {
        HUB(0), DEVICE(1), ROOM(2), LOCATION(3), DEVICE_TYPE(4), GROUP_CONTROL(5);

        DataType(int i) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(isLayoutLite ? R.layout.activity_data_lite : R.layout.activity_data);
        init();
        setToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means the list shows changes made in the editor or add screens
        // this one opens.
        refreshData();
    }

    private void init() {
        // If the extra is missing, type defaults to 0, so the screen shows hubs.
        type = getIntent().getIntExtra("data_type", 0);
        selectMode = getIntent().getBooleanExtra("select_mode", false);

        // This is a raw cast to Collection, so the element types are not checked.
        if (getIntent().getSerializableExtra("list_of_devices") != null)
            selected.addAll((Collection) getIntent().getSerializableExtra("list_of_devices"));
    }

    public List getSelectedItems() {
        return selected;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    protected void setToolbar() {
        // The title follows type: for example, type 2 gives select_group, and type 0 in select
        // mode gives select_hub instead of hubs.
        toolbar = setToolbar(type == 0 ? (selectMode ? R.string.select_hub : R.string.hubs) :
                (type == 1 ? R.string.select_device :
                        (type == 2 ? R.string.select_group :
                                (type == 3 ? R.string.select_location :
                                        (type == 4 ? R.string.select_device_type :
                                                (type == 5 ? R.string.group_control_type : 0))))));
        toolbar.setActionListener(this);
        // The device picker gets SAVE, while the other types except 4 and the hub picker get ADD.
        // Guests and LAN mode get neither.
        if (type == 1 && selectMode) {
            if (!id3Sdk.isGuestUser() && !id3Sdk.isLanMode())
                toolbar.addAction(Toolbar.ActionType.SAVE);
        } else if (type != 4 && !id3Sdk.isGuestUser() && !id3Sdk.isLanMode() && !(type == 0 && selectMode))
            toolbar.addAction(Toolbar.ActionType.ADD);
    }

    public void refreshData() {
        datas.clear();
        if (type == 0) {
            // The hub picker lists only online hubs, while the plain hub list shows them all.
            if (selectMode) {
                final ArrayList<Device> hostForEdit = new ArrayList<>();
                for (Device host : id3Sdk.getHostList()) {
                    if (host.isOnline()) hostForEdit.add(host);
                }
                datas.addAll(hostForEdit);
            } else {
                datas.addAll(id3Sdk.getHostList());
            }
        } else if (type == 1) {
            datas.addAll(id3Sdk.getDeviceList());
        } else if (type == 2) {
            datas.addAll(id3Sdk.getRoomList());
        } else if (type == 3) {
            datas.addAll(id3Sdk.getLocationList());
        } else if (type == 4) {
            // A passed-in device decides by whether it is bidirectional. Without one, the flags
            // decide, and is_device_wifi wins over is_device_bidirectional when both are set.
            final Device device = (Device) getIntent().getSerializableExtra("device");
            if (device == null) {
                if (getIntent().getBooleanExtra("is_device_wifi", false)) {
                    datas.addAll(GeneralDeviceType.getAllWifi(this));
                } else {
                    if (getIntent().getBooleanExtra("is_device_bidirectional", false)) {
                        datas.addAll(GeneralDeviceType.getAllBidirectional(this));
                    } else datas.addAll(GeneralDeviceType.getAll(this));
                }
            } else {
                if (Helpers.isDeviceBidirectional(device)) {
                    datas.addAll(GeneralDeviceType.getAllBidirectional(this));
                } else datas.addAll(GeneralDeviceType.getAll(this));
            }
        } else if (type == 5) {
            final GeneralDeviceType generalDeviceType = (GeneralDeviceType) getIntent().getSerializableExtra("device_type");
            datas.addAll(GroupControlType.getChoosableForDeviceType(generalDeviceType));
        }
        final int listItemLayout = (isLayoutLite ? R.layout.fragment_list_device_item_lite :
                R.layout.fragment_list_item_light);
        // The overload that takes selected is used only when something is already selected, so
        // those items show as marked.
        if (selected.isEmpty())
            rdListFragment = ListFragment.newInstance(1, datas, listItemLayout);
        else
            rdListFragment = ListFragment.newInstance(1, datas, 0, listItemLayout, selected);
        // Each refresh puts a new fragment in the container in place of the old one.
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_data_fragment_list_container, rdListFragment).commit();
    }

    @Override
    public void onListItemClick(Object item, ListViewAdapter.ItemView view) {
        // Demo mode blocks clicks, except on the device list or in select mode.
        if (id3Sdk.isDemoMode() && type != 1 && !selectMode) return;
        if (type == 0) {
            // Guests and LAN mode can neither pick nor edit hubs.
            if (id3Sdk.isGuestUser() || id3Sdk.isLanMode()) return;
            final Device hub = (Device) item;
            if (selectMode) {
                final Intent intent = new Intent();
                intent.putExtra("hostbox", hub);
                // The result codes are 5 for a hub, 1 for a room, 4 for a device type, 8 for a
                // group control type, and 3 for the device list sent on SAVE.
                setResult(5, intent);
                finish();
            } else {
                final Intent intent = new Intent(this, EditHubActivity.class);
                intent.putExtra("hostbox", hub);
                startActivity(intent);
            }
        } else if (type == 1) {
            if (selectMode) {
                // Toggles membership by equals, shows or clears the check icon (0 clears it), and
                // returns nothing until SAVE.
                if (selected.contains(item)) {
                    selected.remove(item);
                    view.setExtraViewImage(0);
                } else {
                    selected.add(item);
                    view.setExtraViewImage(R.drawable.ic_check_circle_red_24dp);
                }
            }
        } else if (type == 2) {
            final Intent intent = new Intent();
            intent.putExtra("room", (Room) item);
            setResult(1, intent);
            finish();
        } else if (type == 3) {
            final Intent intent = new Intent(this, EditLocationActivity.class);
            intent.putExtra("location", (Home) item);
            startActivity(intent);
        } else if (type == 4) {
            final Intent intent = new Intent();
            // Sends the type's int value rather than the object, while group control below sends
            // the object itself.
            intent.putExtra("general_device_type_value", ((GeneralDeviceType) item).getIntValue());
            setResult(4, intent);
            finish();
        } else if (type == 5) {
            final Intent intent = new Intent();
            intent.putExtra("group_control_type_value", ((GroupControlType) item));
            setResult(8, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof Toolbar.ActionType) onCustomToolbarActionClick((Toolbar.ActionType) v.getTag());
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType action) {
        switch (action) {
            case ADD:
                // In demo mode a dialog explains that nothing can be created, and addEntity is not
                // called.
                if (id3Sdk.isDemoMode())
                    new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.demo_mode, R.string.no_creation_in_demo_mode)
                            .showNoResuleDialog();
                else addEntity();
                break;
            case SAVE:
                // SAVE is acted on only for the device list. The Serializable cast holds because
                // selected is created as an ArrayList.
                if (type == 1) {
                    final Intent intent = new Intent();
                    intent.putExtra("list_of_devices", (Serializable) selected);
                    setResult(3, intent);
                    finish();
                }
                break;
        }
    }

    private void addEntity() {
        if (type == 0) {
            // The numbers 5, 20 and 5 only fill the error message; the limit checks themselves are
            // in Helpers.
            if (Helpers.isHubMaxLimit()) {
                new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, getResources().getString(R.string.title_error),
                        getString(R.string.max_number_of_objects_reached_for_location, 5)).showNoResuleDialog();
            } else startActivity(new Intent(this, SelectHubModelActivity.class));
        } else if (type == 1) {
            // devices are not created from this screen
        } else if (type == 2) {
            if (Helpers.isRoomMaxLimit()) {
                new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, getResources().getString(R.string.title_error),
                        getString(R.string.max_number_of_objects_reached_for_location, 20)).showNoResuleDialog();
            } else startActivity(new Intent(this, AddRoomActivity.class));
        } else if (type == 3) {
            if (Helpers.isLocationMaxLimit()) {
                new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, getResources().getString(R.string.title_error),
                        getString(R.string.max_number_of_objects_reached_for_location, 5)).showNoResuleDialog();
            } else startActivity(new Intent(this, EditLocationActivity.class));
        }

    }

    /**
     * Pairs each hub_types entry with its index as the key, so the first entry becomes Pair(0, its
     * name).
     */
    private ArrayList<Pair<Object, SelectDialogHelper.NameForObject>> makeHubTypesListForSelect() {
        final ArrayList<Pair<Object, SelectDialogHelper.NameForObject>> hubTypes = new ArrayList<>();
        final String[] arrayForSpinner = this.getResources().getStringArray(R.array.hub_types);
        for (int i = 0; i < arrayForSpinner.length; i++) {
            hubTypes.add(new Pair<>(i, new SelectDialogHelper.NameForObject(arrayForSpinner[i])));
        }
        return hubTypes;
    }
}
