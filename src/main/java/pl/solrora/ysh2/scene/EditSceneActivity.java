/*
 * Lets the user create or edit a scene: its name, the devices it drives with one command each,
 * and, for an existing scene, its timers and stopper. The scene arrives as the "scene" intent
 * extra; without it a blank scene is built and the timer and stopper controls stay hidden. Each
 * device's command is a SceneCmd kept in sceneCmds, while sceneDevices holds the selected devices
 * that are passed to and from the device picker. The bulk buttons and the per-row dialog rewrite
 * those commands and rebuild the list, and save copies them into the scene's rules before sending
 * an add or an update through id3Sdk. onCreate must find the views before init runs, because init
 * hides views and fills the device data that the later refreshes read.
 */
package pl.solrora.ysh2.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Scene;
import com.solmeno.id3.sdk.data.Timer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import pl.solrora.ysh2.DataActivity;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.base.ListFragmentInteractionListener;
import pl.solrora.ysh2.base.ListRecyclerViewAdapter;
import pl.solrora.ysh2.base.ListViewAdapter;
import pl.solrora.ysh2.base.RecyclerViewListItemClickListener;
import pl.solrora.ysh2.base.StgOnTouchListener;
import pl.solrora.ysh2.base.app;
import pl.solrora.ysh2.device.GeneralDeviceType;
import pl.solrora.ysh2.utils.CustomToolbarActionListener;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.Toolbar;

public class EditSceneActivity extends BaseActivity implements CustomToolbarActionListener, ListFragmentInteractionListener, RecyclerViewListItemClickListener {

    TextView tvName;
    private LinearLayout timersView;
    private View addTimersButton;
    private View editStopperButton;
    private View addDevices;
    private View setAllUpButton;
    private View setAllDownButton;
    private View setAllPositionButton;
    private Scene mScene;
    private String sceneName;
    private Timer updatedTimer;
    /**
     * One listener instance is shared by the three bulk-command buttons and is built with the
     * dimmed surface colour from resources.
     */
    private View.OnTouchListener touchListener = new StgOnTouchListener(app.getContext().getResources().getColor(R.color.colorOnSurfaceDimmed));

    /**
     * Devices in the scene, filled from the rules in init or replaced from the picker's result; it
     * is also sent to the picker as list_of_devices, and its emptiness hides the device list and
     * blocks saving.
     */
    private ArrayList<Device> sceneDevices = new ArrayList<>();
    /**
     * Command for each device, keyed by the Device; these SceneCmd maps become the rows of the
     * device list and, on save, the scene rules.
     */
    private HashMap<Device, SceneCmd> sceneCmds = new HashMap<>();
    /**
     * Set only in init when no scene extra was passed and never reset, so a newly added scene is
     * reopened in a fresh activity to reach edit mode.
     */
    private boolean isNewScene = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isLayoutLite picks between two layouts, and several later steps also branch on it
        // because the layouts contain different views.
        setContentView(isLayoutLite ? R.layout.activity_edit_scene_lite : R.layout.activity_edit_scene);
        findView();
        init();
        addListener();
        setToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume shows timer and stopper changes made while another screen was
        // in front.
        refreshTimersView();
        refreshDevicesView();
        refreshStopperView();
    }

    private void findView() {
        tvName = findViewById(R.id.tv_name);
        timersView = findViewById(R.id.scene_timers_container);
        addTimersButton = findViewById(R.id.edit_scene_timers_layout);
        editStopperButton = findViewById(R.id.edit_scene_stopper_layout);
        addDevices = findViewById(R.id.edit_scene_devices_layout);
        setAllUpButton = findViewById(R.id.scene_set_all_up_button);
        setAllDownButton = findViewById(R.id.scene_set_all_down_button);
        setAllPositionButton = findViewById(R.id.scene_set_all_position_button);
    }

    private void init() {
        // A missing or null extra means a new scene; otherwise the scene to edit comes from the
        // intent.
        mScene = (Scene) getIntent().getSerializableExtra("scene");
        if (mScene == null) {
            isNewScene = true;
            mScene = new Scene();
            sceneName = "";

            // new scene, hides all active elements
            if (isLayoutLite) {
                // The lite layout hides the whole automation card, whereas the full layout hides
                // the timer and stopper controls one by one.
                findViewById(R.id.edit_scene_automation_card).setVisibility(View.GONE);
            } else {
                // hide unneeded buttons for new scene
                addTimersButton.setVisibility(View.GONE);
                editStopperButton.setVisibility(View.GONE);
                timersView.setVisibility(View.GONE);
            }
        } else {
            sceneName = mScene.getSceneName();
            tvName.setText(sceneName);

            // Add scene devices and their commands
            for (HashMap rule : mScene.getRules()) {
                // Each rule is a map whose "mac" entry identifies the device, and the rule map
                // itself seeds the SceneCmd, so stored operation or target keys carry over
                // unchanged.
                Device dev = id3Sdk.getDevice(rule.get("mac").toString());
                SceneCmd cmd = new SceneCmd(rule);
                // Rules without a stored alias take the device's current alias, so the list row
                // has a name.
                if (cmd.getDeviceName() == null) {
                    cmd.setDeviceName(dev.getDeviceAlias());
                }
                sceneDevices.add(dev);
                sceneCmds.put(dev, cmd);
            }

            // no bidir devices, so hide the button
            if (!Helpers.hasListBidirDevices(sceneDevices)) {
                // Position applies only to bidirectional devices, so the set-all-position button
                // is hidden when the loaded scene has none; its visibility is set only here.
                setAllPositionButton.setVisibility(View.GONE);
            }
        }
    }

    private void addListener() {
        findViewById(R.id.edit_scene_name_layout).setOnClickListener(v -> setName());

        addTimersButton.setOnClickListener(v -> {
            // Helpers clears orphaned timers first; the limit check then decides whether a new
            // timer may be added, and the message quotes a limit of 20.
            Helpers.deleteOrphanedTimers(this);
            if (Helpers.isTimerMaxLimit()) {
                new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, getResources().getString(R.string.title_error), getString(R.string.max_number_of_objects_reached_for_location, 20))
                        .showNoResuleDialog();
                return;
            }
            Intent intent = new Intent(this, SetTimerActivity.class);
            // The timer screen receives the scene as an extra, and the timer list is rebuilt in
            // onResume after returning.
            intent.putExtra("scene", mScene);
            startActivity(intent);
        });

        editStopperButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, SetStopperActivity.class);
            intent.putExtra("scene", mScene);
            startActivity(intent);
        });

        setAllUpButton.setOnTouchListener(touchListener);
        setAllUpButton.setOnClickListener(v -> {
            for (SceneCmd cmd : sceneCmds.values()) {
                // Operation 1 is also the default given to newly picked devices; setOperation
                // drops any stored target, so every row becomes a preset command.
                cmd.setOperation(1);
            }
            refreshDevicesView();
        });

        setAllDownButton.setOnTouchListener(touchListener);
        setAllDownButton.setOnClickListener(v -> {
            for (SceneCmd cmd : sceneCmds.values()) {
                // Operation 0 replaces every command and likewise clears any stored position or
                // angle.
                cmd.setOperation(0);
            }
            refreshDevicesView();
        });

        setAllPositionButton.setOnTouchListener(touchListener);
        setAllPositionButton.setOnClickListener(v -> {

            DialogHelper dialog = new DialogHelper(EditSceneActivity.this, DialogHelper.DialogType.ENTER_INFO, getString(R.string.command_CUSTOM), getString(R.string.enter_percentage_value), "0 - 100");
            // getValueFromDialog returns -1 only on cancel; any entered text yields a value
            // clamped to 0 to 100, with unparsable text giving 0.
            short position = getValueFromDialog(dialog, false);
            if (position == -1) {
                // cancelled
                return;
            }

            Device dev;
            for (SceneCmd cmd : sceneCmds.values()) {
                // Each device is looked up by the MAC stored in its command, not taken from
                // sceneDevices.
                dev = id3Sdk.getDevice(cmd.getDeviceMac());

                // only bidirectional motors get the position
                if (GeneralDeviceType.isMotor(dev) && Helpers.isDeviceBidirectional(dev)) {
                    // Angle -1 tells setTarget to store no angle; commands for other devices keep
                    // their current operation or target.
                    cmd.setTarget(position, -1);
                }
            }
            refreshDevicesView();
        });

        addDevices.setOnClickListener(v -> {
            Intent it = new Intent(this, DataActivity.class);
            it.putExtra("data_type", 1);
            it.putExtra("select_mode", true);
            // Request code 3 is matched in onActivityResult, which expects result code 3 and the
            // chosen devices under the same key.
            it.putExtra("list_of_devices", sceneDevices);
            startActivityForResult(it, 3);
        });
    }

    protected void setToolbar() {
        Toolbar toolbar = setToolbar(R.string.edit_scenario);
        toolbar.setActionListener(this);

        // A new scene gets no DELETE action because there is nothing to delete yet, and its title
        // switches to the add wording.
        if (isNewScene) {
            toolbar.setTitle(getString(R.string.add_scenario));
        } else {
            toolbar.addAction(Toolbar.ActionType.DELETE);
        }
        toolbar.addAction(Toolbar.ActionType.SAVE);
    }

    private void setName() {
        DialogHelper dialog = new DialogHelper(this, DialogHelper.DialogType.ENTER_INFO, R.string.title_scenario_name, R.string.enter_scenario_name);
        dialog.setEditText(sceneName);
        String name = dialog.showSetInfoDialog();
        if (name != null) {
            // null means the dialog was cancelled and the old name stays; otherwise the name is
            // trimmed and upper-cased, so " hall " becomes "HALL".
            sceneName = name.trim().toUpperCase();
            tvName.setText(sceneName);
        }
    }

    public void setTimer(Timer timer, boolean status) {
        // In demo mode nothing is changed or sent.
        if (id3Sdk.isDemoMode()) {
            return;
        }
        // The timer object gets the new status, 1 or 0, before the request is sent; on success the
        // timer list is rebuilt from id3Sdk, and on error only the message is shown.
        timer.setTimerStatus(status ? 1 : 0);
        updatedTimer = timer;
        showLoadingDialog();

        addObservable(id3Sdk.setTimerStatus(timer, status)
                .success(response -> {
                    refreshTimersView();
                    closeLoadingDialog();
                })
                .error(throwable -> {
                    closeLoadingDialog();
                    Helpers.displayError(this, throwable);
                })
        );
    }

    private void refreshStopperView() {
        // stopper view only for an existing scene which is stoppable
        if (!isNewScene && SceneHelper.isSceneStoppable(mScene)) {

            // The stored stopper is looked up by scene code; a positive value is shown in seconds,
            // and zero or less is shown as off.
            int stopper = SceneStopperStorage.getStopper(mScene.getSceneCode());

            // get seconds from the stopper
            if (stopper > 0) {
                ((TextView) findViewById(R.id.scene_stopper_offset_textview)).setText(stopper + " " + getString(R.string.seconds));
            } else {
                ((TextView) findViewById(R.id.scene_stopper_offset_textview)).setText(getString(R.string.off));
            }
            editStopperButton.setVisibility(View.VISIBLE);
        } else {
            editStopperButton.setVisibility(View.GONE);
        }
    }

    private void refreshTimersView() {
        if (isNewScene) {
            return;
        }

        // The container is cleared and hidden first, so an empty timer list leaves nothing on
        // screen.
        timersView.removeAllViews();
        timersView.setVisibility(View.GONE);

        ArrayList<Timer> list = id3Sdk.getSceneTimers(mScene);

        if (list.size() > 0) {
            timersView.setVisibility(View.VISIBLE);

            // The index is post-incremented in the divider check: with three timers, indexes 1 and
            // 2 are below 3 and get a divider and index 3 does not, giving two dividers; the lite
            // layout gets none.
            int timerIndex = 1;
            for (Timer timer : list) {
                timersView.addView(new SceneTimerView(this, mScene, timer));
                // divider between timers, none after the last one
                if (timerIndex++ < list.size() && !isLayoutLite) {
                    timersView.addView(new DividerView(this, timersView));
                }
            }
        }
        timersView.requestLayout();
    }

    private void refreshDevicesView() {
        // With no devices, both the commands header and the list are hidden.
        if (sceneDevices.isEmpty()) {
            findViewById(R.id.scene_devices_commands).setVisibility(View.GONE);
            findViewById(R.id.edit_scene_devices_container).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.scene_devices_commands).setVisibility(View.VISIBLE);
        findViewById(R.id.edit_scene_devices_container).setVisibility(View.VISIBLE);

        RecyclerView recyclerView = findViewById(R.id.edit_scene_devices_container);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A new adapter is built on every refresh from the current commands, so rows show the
        // latest operation or target; row order follows the HashMap's iteration, not sceneDevices.
        recyclerView.setAdapter(new ListRecyclerViewAdapter(EditSceneActivity.this, new ArrayList(sceneCmds.values()), this, isLayoutLite ? R.layout.fragment_list_device_item_lite : R.layout.fragment_list_device_item_light));
        recyclerView.setFocusable(false);
    }

    private void save() {
        // Checks run in order: the name is present, the name is unique, and at least one device is
        // chosen; the first failure shows a dialog and stops the save.
        if (sceneName.isEmpty()) {
            DialogHelper helper = new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.title_scenario_name, R.string
                    .name_cannot_be_ampty);
            helper.showNoResuleDialog();
            return;
        }

        // check for same scene name
        for (Scene existingScene : id3Sdk.getSceneList()) {

            // skip the scene being edited
            if (existingScene.getSceneCode().equals(mScene.getSceneCode())) {
                continue;
            }
            // The name check ignores case and skips the scene with the same code, so an edited
            // scene may keep its own name.
            if (existingScene.getSceneName().equalsIgnoreCase(sceneName)) {
                DialogHelper helper = new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.title_scenario_name, R.string
                        .name_must_be_unique);
                helper.showNoResuleDialog();
                return;
            }
        }

        if (sceneDevices.isEmpty()) {
            DialogHelper helper = new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.edit_scenario, R.string
                    .scenario_no_devices);
            helper.showNoResuleDialog();
            return;
        }

        showLoadingDialog();
        mScene.setSceneName(sceneName);
        // The rules are rebuilt from the commands, so devices removed in the picker are dropped
        // from the scene.
        ArrayList deviceList = new ArrayList(sceneCmds.values());
        mScene.setRules(deviceList);

        if (isNewScene) {
            addObservable(id3Sdk.addScene(mScene)
                    .success(scene -> {
                        // open the same scene to show timers, etc.
                        Intent intent = new Intent(EditSceneActivity.this, EditSceneActivity.class);
                        // Reopening with the scene returned by addScene starts the activity in
                        // edit mode, where timers and stopper are available, and this instance
                        // then finishes.
                        intent.putExtra("scene", scene);
                        startActivity(intent);
                        closeLoadingDialog();
                        finish();
                    })
                    .error(throwable -> {
                        closeLoadingDialog();
                        Helpers.displayError(this, throwable);
                    })
            );
        } else {
            // After an update the scene may no longer be stoppable, and in that case its stored
            // stopper is deleted on success.
            addObservable(id3Sdk.updateScene(mScene)
                    .success(scene -> {
                        // some devices are removed or not stoppable anymore
                        if (!SceneHelper.isSceneStoppable(scene)) {
                            // delete the stopper if exists
                            SceneStopperStorage.deleteStopper(scene.getSceneCode());
                        }
                        closeLoadingDialog();
                        finish();
                    })
                    .error(throwable -> {
                        closeLoadingDialog();
                        Helpers.displayError(this, throwable);
                    })
            );
        }
    }

    private void delete() {
        showLoadingDialog();
        // On success the stopper stored under this scene's code is deleted as well, so it does not
        // outlive the scene.
        addObservable(id3Sdk.deleteScene(mScene)
                .success(response -> {
                    // remove the stopper if exists
                    SceneStopperStorage.deleteStopper(mScene.getSceneCode());
                    closeLoadingDialog();
                    finish();
                })
                .error(throwable -> {
                    closeLoadingDialog();
                    Helpers.displayError(this, throwable);
                })
        );
    }

    @Override
    public void onClick(View v) {
        // Toolbar action views carry their ActionType as the tag, which routes them to the same
        // handler the toolbar listener uses.
        if (v.getTag() instanceof Toolbar.ActionType) {
            onCustomToolbarActionClick((Toolbar.ActionType) v.getTag());
        } else if (v.getId() == R.id.tv_room) {
            Intent it = new Intent(this, DataActivity.class);
            it.putExtra("data_type", 2);
            it.putExtra("select_mode", true);
            startActivityForResult(it, 1);
        }
    }

    @Override
    public void onListItemClick(Object object, ListViewAdapter.ItemView convertView) {

    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType action) {
        // Demo mode blocks both delete and save.
        if (id3Sdk.isDemoMode()) {
            return;
        }
        switch (action) {
            case DELETE:
                DialogHelper helper = new DialogHelper(this, DialogHelper.DialogType.WEIGHT_ATTENTION_YES_OR_NOT, R.string.delete, R.string
                        .delete_scenario_confirm);
                // showYesOrNoDialog returns the choice directly, so delete runs only after a yes.
                if (helper.showYesOrNoDialog()) {
                    delete();
                }
                break;
            case SAVE:
                save();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3:
                // The picker's result code must also be 3; any other result leaves the devices and
                // commands as they were.
                if (resultCode == 3) {
                    // The list is cleared before adding, so it holds exactly the returned
                    // selection, and a null extra leaves the scene with no devices.
                    sceneDevices.clear();
                    if (data.getSerializableExtra("list_of_devices") != null) {
                        sceneDevices.addAll((Collection<? extends Device>) data.getSerializableExtra("list_of_devices"));
                    }

                    for (Device newDevice : sceneDevices) {
                        // Devices that are still selected keep their existing command; only newly
                        // selected devices get a fresh command with name, type, MAC and the
                        // default operation 1.
                        if (!sceneCmds.containsKey(newDevice)) {
                            SceneCmd cmd = new SceneCmd();
                            cmd.setDeviceName(newDevice.getDeviceAlias());
                            cmd.setDeviceType(newDevice.getDeviceType());
                            cmd.setDeviceMac(newDevice.getMac());
                            cmd.setOperation(1);    // default command
                            sceneCmds.put(newDevice, cmd);
                        }
                    }

                    // Stale commands are found by walking every device known to id3Sdk and
                    // dropping each one that is no longer in sceneDevices.
                    for (Device device : id3Sdk.getDeviceList()) {
                        if (!sceneDevices.contains(device)) {
                            sceneCmds.remove(device);
                        }
                    }

                    refreshDevicesView();
                    // A change in the device set can change whether the scene is stoppable, so the
                    // stopper row is refreshed too.
                    refreshStopperView();
                }
                break;
        }
    }

    @Override
    public boolean onRecyclerViewListItemClick(Object object, ListRecyclerViewAdapter.ViewHolder convertView) {
        if (object instanceof SceneCmd) {

            SceneCmd cmd = (SceneCmd) object;
            // The commands offered depend on this device's type and on whether it is
            // bidirectional.
            Device dev = id3Sdk.getDevice(cmd.getDeviceMac());

            SelectDialogHelper dialog = new SelectDialogHelper(this, this.getResources()
                    .getString(R.string.select_device_command), makeCommandsListForSelect(dev));
            Object obj = dialog.showSelectDialog();
            if (obj == null) {
                // cancelled
                return false;
            }

            // -1 marks the custom entry; any other value is a preset operation code.
            int command = (int) obj;
            short percentage;
            int angle;

            if (command == -1) {
                DialogHelper dialogS = new DialogHelper(EditSceneActivity.this, DialogHelper.DialogType.ENTER_INFO, getString(R.string.command_CUSTOM), getString(R.string.enter_percentage_value), "0 - 100");
                percentage = getValueFromDialog(dialogS, false);
                // Cancelling the percentage dialog leaves the command unchanged.
                if (percentage == -1) {
                    // cancelled
                    return true;
                }

                if (GeneralDeviceType.hasTiltPercentageControl(dev)) {
                    dialogS = new DialogHelper(EditSceneActivity.this, DialogHelper.DialogType.ENTER_INFO, getString(R.string.command_CUSTOM), getString(R.string.enter_angle_value), "-90 - 90");
                    // The angle dialog yields 0 to 180 after its +90 shift; if it is cancelled it
                    // yields -1, so only the position is stored.
                    angle = getValueFromDialog(dialogS, true);
                } else {
                    angle = -1;
                }

                // set target
                cmd.setTarget(percentage, angle);
            } else {
                // preset
                cmd.setOperation(command);
            }

            refreshDevicesView();

        }
        return false;
    }

    /**
     * Builds one entry per scene command that the device's type allows; each Pair holds the int
     * command, which the select dialog returns, together with its display name.
     */
    private ArrayList<Pair<Object, SelectDialogHelper.NameForObject>> makeCommandsListForSelect(Device dev) {
        ArrayList<Pair<Object, SelectDialogHelper.NameForObject>> list = new ArrayList<>();
        GeneralDeviceType type = GeneralDeviceType.getForDevice(dev);
        for (int command : type.getSceneCommands(Helpers.isDeviceBidirectional(dev))) {
            SelectDialogHelper.NameForObject name = new SelectDialogHelper.NameForObject(type.getCommandName(this, command, false));
            list.add(new Pair(command, name));
        }
        return list;
    }

    /**
     * Shows the dialog and turns its text into a short: -1 on cancel, otherwise a clamped value,
     * so a cancel can never be mistaken for an entry.
     */
    private short getValueFromDialog(DialogHelper dialog, boolean isAngle) {
        String value = dialog.showSetInfoDialog();
        if (value == null) {
            // cancelled
            return -1;
        }

        short percentage = 0;
        try {
            // Text that is not a number or is outside the short range throws, and the exception is
            // ignored, leaving 0.
            percentage = Short.valueOf(value);
        } catch (Exception e) {
        }

        // Angles are clamped to -90 to 90 and then stored shifted by 90: an entry of -30 becomes
        // 60, and 200 is clamped to 90 and stored as 180.
        if (isAngle) {
            if (percentage < -90) {
                percentage = -90;
            } else if (percentage > 90) {
                percentage = 90;
            }

            // add 90 for internal values
            percentage += 90;

        } else {
            // Percentages are clamped, so 150 becomes 100 and -5 becomes 0.
            if (percentage < 0) {
                percentage = 0;
            } else if (percentage > 100) {
                percentage = 100;
            }
        }
        return percentage;
    }

}
