/*
 * Edits an existing room passed in the "room" extra: its name, its icon chosen from a grid, and
 * which devices belong to it, plus deletion of the whole room. Name and icon changes only update
 * local fields and add a SAVE action to the toolbar, and save then sends both in one updateRoom
 * call. Device taps add or remove membership at once through the SDK and rebuild the device list
 * fragment, which is also rebuilt in every onStart. In demo mode toolbar actions and device taps
 * do nothing.
 */
package pl.solrora.ysh2.room;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Room;
import com.solmeno.id3.sdk.service.ApiException;

import java.util.ArrayList;
import java.util.List;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.base.ListFragment;
import pl.solrora.ysh2.base.ListFragmentInteractionListener;
import pl.solrora.ysh2.base.ListRecyclerViewAdapter;
import pl.solrora.ysh2.base.ListViewAdapter;
import pl.solrora.ysh2.base.RecyclerViewListItemClickListener;
import pl.solrora.ysh2.device.GeneralDeviceType;
import pl.solrora.ysh2.utils.CustomToolbarActionListener;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.Toolbar;

public class EditRoomActivity extends BaseActivity implements CustomToolbarActionListener, ListFragmentInteractionListener, RecyclerViewListItemClickListener {

    private TextView roomNameTextView;
    private ImageView roomIconView;

    private LinearLayout roomIconEditView;

    private View roomIconsContainer;

    private Toolbar toolbar;

    /**
     * Pending name and icon number, compared against mRoom in save to decide whether anything
     * changed.
     */
    private String roomName, roomPictureName;

    /**
     * Replaced in init with the SDK's own room for the same code, so later checks see the SDK's
     * current data rather than the serialized copy from the intent.
     */
    private Room mRoom;

    private List<Device> mDevices = new ArrayList<>();
    private List<Device> mAllDevices = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(this.isLayoutLite ? R.layout.activity_edit_room_lite : R.layout.activity_edit_room);
        findView();
        init();
        addListener();
        setToolbar();
        setIcon(roomPictureName);
        setIconsSelectionView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        refreshDevicesList();
    }

    private void findView() {
        roomNameTextView = findViewById(R.id.edit_room_group_name_textview);
        roomIconEditView = findViewById(R.id.edit_room_icon_layout);
        roomIconView = findViewById(R.id.room_icon_imageview);
        roomIconsContainer = findViewById(R.id.edit_room_fragment_room_icons_container);
    }

    private void init() {
        mRoom = (Room) getIntent().getSerializableExtra("room");
        if (mRoom != null) {
            // Looks the room up by code in the SDK rather than using the deserialized extra.
            mRoom = id3Sdk.getRoom(mRoom.getCode());
            roomName = mRoom.getName();
            roomPictureName = mRoom.getLogo();
            roomNameTextView.setText(mRoom.getName());
            mAllDevices.addAll(id3Sdk.getDeviceList());
        } else
            finish();
    }

    private void addListener() {
        findViewById(R.id.edit_room_name_layout).setOnClickListener(view -> setName());
        roomIconEditView.setOnClickListener(view -> roomIconsContainer.setVisibility(roomIconsContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
    }

    protected void setToolbar() {
        toolbar = setToolbar(R.string.edit_group);
        toolbar.setActionListener(this);

        // Delete is offered only to non-guest users outside LAN mode.
        if (!id3Sdk.isGuestUser() && !id3Sdk.isLanMode())
            toolbar.addAction(Toolbar.ActionType.DELETE);
    }

    private void setIconsSelectionView() {

        List<RoomIcon> icons = RoomIcon.getIconsList(this);
        // One grid cell is a big icon plus a tiny margin on each side, and columns is how many
        // such cells fit in the screen width minus four small margins.
        int iconSize = this.getResources().getDimensionPixelSize(R.dimen.icon_size_big) + (this.getResources().getDimensionPixelSize(R.dimen.margin_tiny) * 2);
        float columns = (float) (this.getResources().getDisplayMetrics().widthPixels - this.getResources().getDimensionPixelSize(R.dimen.margin_small) * 4) / (float) iconSize;
        int spanCount = icons.size();

        // Example with columns = 5.3 (ceil 6, ceil of twice 11): 4 icons keep 4 spans in one row,
        // 8 icons get 5 spans, 11 get 6, and 12 get ceil(12/2) = 6.
        if (spanCount >= (int) Math.ceil(columns))
            if (spanCount > (int) Math.ceil(columns) && spanCount < (int) Math.ceil(columns * 2))
                spanCount = (int) Math.ceil(columns) - 1;
            else if (spanCount >= ((int) Math.ceil(columns)) * 2)
                spanCount = (int) Math.ceil(spanCount / 2f);
            else
                spanCount = (int) Math.ceil(columns);

        RecyclerView recyclerView = findViewById(R.id.list_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
        recyclerView.setAdapter(new ListRecyclerViewAdapter(this, icons, this, R.layout.fragment_room_icon_grid_item));
        recyclerView.setFocusable(false);
    }

    private void refreshDevicesList() {
        if (mRoom != null) {
            mDevices.clear();
            mDevices.addAll(id3Sdk.getDeviceList(mRoom));

            // A fresh fragment replaces the container's content on each refresh, so membership
            // changes show up after every add, remove or delete callback.
            ListFragment inOthersRoomFragment = ListFragment.newInstance(1, mAllDevices, this.isLayoutLite ? R.layout.fragment_list_device_item_lite : R.layout.fragment_list_device_item_light);
            getSupportFragmentManager().beginTransaction().replace(R.id.edit_room_fragment_room_devices_container, inOthersRoomFragment).commit();
        }
    }

    private void setName() {
        DialogHelper dialogHelper = new DialogHelper(this, DialogHelper.DialogType.ENTER_INFO, R.string.title_room_name, R.string.enter_room_name);
        dialogHelper.setEditText(roomName);
        String newName = dialogHelper.showSetInfoDialog();
        if (newName != null) {
            // Stored trimmed but not upper-cased here; save upper-cases it when sending. SAVE
            // appears only if the name differs from the current one ignoring case.
            roomName = newName.trim();
            roomNameTextView.setText(newName.trim());
            if (!roomName.equalsIgnoreCase(mRoom.getName()))
                toolbar.addAction(Toolbar.ActionType.SAVE);
        }
    }

    private void setIcon(String picNo) {
        roomPictureName = picNo;
        Drawable drawable = RoomIcon.getDrawable(this, picNo);
        roomIconView.setImageDrawable(drawable);
    }

    private void save() {
        // Closes without a request when the name matches ignoring case and the icon is unchanged.
        // A room whose logo is null never takes this shortcut.
        if (roomName.equalsIgnoreCase(mRoom.getName()) && mRoom.getLogo() != null && mRoom.getLogo().equals(roomPictureName)) {
            finish();
            return;
        }

        if (roomName.equals("")) {
            Toast.makeText(this, R.string.name_cannot_be_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // The room's own code is excluded, so keeping the same name in different case does not
        // count as a clash.
        for (Room room : id3Sdk.getRoomList())
            if (roomName.equalsIgnoreCase(room.getName()) && !room.getCode().equals(mRoom.getCode())) {
                Toast.makeText(this, R.string.name_must_be_unique, Toast.LENGTH_SHORT).show();
                return;
            }

        showLoadingDialog();
        addObservable(id3Sdk.updateRoom(mRoom.getCode(), roomName.toUpperCase(), roomPictureName).success(rn -> {
            closeLoadingDialog();
            finish();
        }).error(e -> {
            closeLoadingDialog();
            Helpers.displayError(this, e);
        }));
    }

    private void delete() {
        if (mRoom != null) {
            showLoadingDialog();

            // detach the room's devices before the room itself is deleted; a copy is walked, since
            // each detach takes its device off the room's list while this loop runs
            if (mRoom.getDevices() != null)
                for (Device device : new ArrayList<>(mRoom.getDevices()))
                    addObservable(id3Sdk.updateDevice(device, false).success(item -> {
                    }).error(e -> {
                        closeLoadingDialog();
                        Helpers.displayError(this, e);
                    }));

            // The delete request is queued right after the detach requests, without waiting for
            // them. A detach error closes the loading dialog and shows the error independently of
            // the delete result.
            addObservable(id3Sdk.deleteRoom(mRoom.getCode()).success(item -> {
                closeLoadingDialog();
                finish();
            }).error((ApiException e) -> {
                closeLoadingDialog();
                Helpers.displayError(this, e);
            }));
        }
    }

    public Room getRoom() {
        return mRoom;
    }

    @Override
    public void onClick(View view) {

        if (view.getTag() instanceof Toolbar.ActionType)
            onCustomToolbarActionClick((Toolbar.ActionType) view.getTag());
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType actionType) {
        // In demo mode every toolbar action, including Back handling routed here, is ignored.
        if (id3Sdk.isDemoMode())
            return;

        switch (actionType) {
            case DELETE:
                // Deletion needs an explicit yes in a confirmation dialog.
                DialogHelper dialogHelper = new DialogHelper(this, DialogHelper.DialogType.WEIGHT_ATTENTION_YES_OR_NOT, R.string.delete, R.string.delete_group_confirm);
                if (dialogHelper.showYesOrNoDialog())
                    delete();
                break;

            case SAVE:
                save();
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onRecyclerViewListItemClick(Object item, ListRecyclerViewAdapter.ViewHolder viewHolder) {
        if (item instanceof RoomIcon) {
            roomIconsContainer.setVisibility(View.GONE);
            // The icon number is derived from the tapped grid position through
            // RoomIcon.getPicNoByOrder and kept as a decimal string, the same form as
            // mRoom.getLogo().
            String picNo = Short.toString(RoomIcon.getPicNoByOrder(viewHolder.getAdapterPosition()));

            // SAVE is added only when the picked icon differs from the stored logo, or when no
            // logo is stored.
            if (mRoom.getLogo() == null || !mRoom.getLogo().equals(picNo))
                toolbar.addAction(Toolbar.ActionType.SAVE);
            setIcon(picNo);
        }
        return false;
    }

    @Override
    public void onListItemClick(Object item, ListViewAdapter.ItemView itemView) {
        if (id3Sdk.isDemoMode())
            return;

        if (item instanceof Device) {
            Device deviceData = (Device) item;

            GeneralDeviceType type = GeneralDeviceType.getForDevice(deviceData);
            // Device types not available for groups are refused with a dialog before any
            // membership change.
            if (!type.isAvailableForGroup()) {
                DialogHelper dialogHelper = new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.edit_group, R.string.device_not_for_group);
                dialogHelper.showNoResuleDialog();
                return;
            }

            // A tap toggles membership: a device already in this room is detached, while one in
            // another room is moved only after confirmation.
            if (Helpers.isDeviceInRoom(deviceData, mRoom)) {
                showLoadingDialog();
                addObservable(id3Sdk.updateDevice(deviceData, false).success(item1 -> {
                    closeLoadingDialog();
                    refreshDevicesList();
                }).error(e -> {
                    closeLoadingDialog();
                    Helpers.displayError(this, e);
                }));
            } else {
                if (Helpers.isDeviceInAnyRoom(deviceData)) {
                    DialogHelper dialogHelper = new DialogHelper(this, DialogHelper.DialogType.WEIGHT_ATTENTION_YES_OR_NOT, R.string.move_device, R.string.move_device_confirm);
                    if (!dialogHelper.showYesOrNoDialog())
                        return;
                }
                showLoadingDialog();
                addObservable(id3Sdk.addDeviceToRoom(deviceData, mRoom).success(item1 -> {
                    closeLoadingDialog();
                    refreshDevicesList();
                }).error(e -> {
                    closeLoadingDialog();
                    Helpers.displayError(this, e);
                }));
            }
        }
    }

    @Override
    public void didChildDeviceDelete(boolean result, ApiException apiException, String mac, String deviceType) {
        // Closes the loading dialog after the base handling. On failure the ApiException message
        // is shown as a toast, and on success the device list is rebuilt.
        super.didChildDeviceDelete(result, apiException, mac, deviceType);
        closeLoadingDialog();

        if (result)
            refreshDevicesList();
        else
            Toast.makeText(this, apiException.getMessage(), Toast.LENGTH_LONG).show();
    }
}
