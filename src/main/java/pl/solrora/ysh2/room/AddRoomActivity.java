/*
 * Creates a new room. The user enters a name in a dialog, it is upper-cased and checked to be
 * non-empty and unique among existing rooms, then sent to the SDK. On success the new room opens
 * in EditRoomActivity and this screen closes. Entering a name saves at once, and the toolbar SAVE
 * action runs the same save.
 */
package pl.solrora.ysh2.room;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solmeno.id3.sdk.data.Room;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.utils.CustomToolbarActionListener;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.Toolbar;

public class AddRoomActivity extends BaseActivity implements CustomToolbarActionListener {

    private TextView roomNameTextView;

    /**
     * Starts empty, so a SAVE before any name has been entered stops at the empty-name check.
     */
    private String roomName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(this.isLayoutLite ? R.layout.activity_edit_room_lite : R.layout.activity_add_room);
        findView();
        addListener();
        setToolbar();
    }

    private void findView() {
        // The lite layout reuses the edit-room layout, so its devices and icon sections are hidden
        // because a room that does not exist yet has neither.
        if (this.isLayoutLite) {
            roomNameTextView = findViewById(R.id.edit_room_group_name_textview);
            View devicesContainer = findViewById(R.id.edit_room_devices_container);
            devicesContainer.setVisibility(View.GONE);
            View roomIconLayout = findViewById(R.id.edit_room_icon_layout);
            roomIconLayout.setVisibility(View.GONE);
        } else
            roomNameTextView = findViewById(R.id.add_room_group_name_edittext);
    }

    private void addListener() {
        findViewById(R.id.edit_room_name_layout).setOnClickListener(view -> setName());
    }

    protected void setToolbar() {
        Toolbar toolbar = setToolbar(R.string.add_group);
        toolbar.setActionListener(this);
        toolbar.addAction(Toolbar.ActionType.SAVE);
    }

    private void setName() {
        DialogHelper dialogHelper = new DialogHelper(this, DialogHelper.DialogType.ENTER_INFO, R.string.title_room_name, R.string.enter_room_name);
        dialogHelper.setEditText(roomName);
        String newName = dialogHelper.showSetInfoDialog();
        if (newName != null) {
            // Stored trimmed and upper-cased, so "  kitchen " becomes "KITCHEN". Submitting the
            // dialog saves right away.
            roomName = newName.trim().toUpperCase();
            roomNameTextView.setText(newName.trim().toUpperCase());
            save();
        }
    }

    private void save() {
        if (roomName.equals("")) {
            Toast.makeText(this, R.string.name_cannot_be_ampty, Toast.LENGTH_SHORT).show();
            return;
        }

        // The uniqueness check ignores case against every room the SDK lists, so "Kitchen" clashes
        // with an existing "KITCHEN".
        for (Room room : id3Sdk.getRoomList())
            if (roomName.equalsIgnoreCase(room.getName())) {
                Toast.makeText(this, R.string.name_must_be_unique, Toast.LENGTH_SHORT).show();
                return;
            }
        showLoadingDialog();
        // The room is created with a null second argument. The room returned by the SDK is passed
        // as the "room" extra that EditRoomActivity reads, and this activity finishes so that Back
        // does not return to the add form.
        addObservable(id3Sdk.addRoom(roomName, null).success(newRoom -> {
            closeLoadingDialog();
            Intent intent = new Intent(this, EditRoomActivity.class);
            intent.putExtra("room", newRoom);
            startActivity(intent);
            finish();
        }).error(e -> {
            closeLoadingDialog();
            Helpers.displayError(this, e);
        }));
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
            case SAVE:
                save();
                break;
            default:
                break;
        }
    }
}
