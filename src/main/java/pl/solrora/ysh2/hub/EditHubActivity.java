/*
 * Shows one hub taken from the "hostbox" extra and lets the user rename it, save it, delete it,
 * change its Wi-Fi through AddHubActivity, or check its firmware. init picks the mode: a null
 * alias means add mode, with the Wi-Fi row hidden and back offering to cancel by deleting the hub;
 * otherwise edit mode adds a delete action. Renaming changes only local state until save, which
 * rejects empty names and names used by another hub in id3Sdk.getHostList before calling
 * updateHub. Toolbar clicks are routed through onClick into onCustomToolbarActionClick.
 */
package pl.solrora.ysh2.hub;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solmeno.id3.sdk.data.Device;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.utils.CustomToolbarActionListener;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.Toolbar;

public class EditHubActivity extends BaseActivity implements CustomToolbarActionListener {

    private TextView hubNameTextView;
    private TextView hubMacTextView;
    private TextView hubFirmwareTextView;
    private TextView hubFoundTextView;

    /**
     * Working copy of the name; it is written to the hub only in save.
     */
    private String hubName = "";

    private Device hub;

    /**
     * Kept so the uniqueness check in save can skip this hub's own entry.
     */
    private String macAdress;

    private Toolbar toolbar;
    private boolean isAddMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(isLayoutLite
                ? R.layout.activity_edit_hub_lite : R.layout.activity_edit_hub);
        // setToolbar must run before init, which sets the title and adds actions on the toolbar it
        // creates.
        findView();
        setToolbar();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In add mode the firmware check is skipped on every resume.
        if (!isAddMode) {
            Helpers.checkFirmwareUpdate(this, hub, true);
        }
    }

    // ------------------ init -----------------------------------------------------

    private void findView() {

        hubNameTextView = findViewById(R.id.edit_hub_name_textview);
        hubMacTextView = findViewById(R.id.hub_mac_textview);
        hubFirmwareTextView = findViewById(R.id.hub_firmware_textview);
        hubFoundTextView = findViewById(R.id.edit_hub_host_box_found_textview);

        findViewById(R.id.edit_hub_name_layout).setOnClickListener(v -> setName());

        findViewById(R.id.edit_hub_wifi_layout).setOnClickListener(v -> {
            // Passing the hub switches AddHubActivity into Wi-Fi-change mode; this screen closes,
            // and the user is not brought back to it afterwards.
            Intent intent = new Intent(this, AddHubActivity.class);
            intent.putExtra("hostbox", hub);
            startActivity(intent);
            finish();
        });

        findViewById(R.id.edit_hub_firmware_layout).setOnClickListener(v-> Helpers.checkFirmwareUpdate(EditHubActivity.this, hub, false));

    }

    private void init() {

        hub = (Device) getIntent().getSerializableExtra("hostbox");

        // Without a hub there is nothing to show, so the screen closes before any view is filled.
        if (hub == null) {
            finish();
            return;
        }

        macAdress = hub.getMac();

        hubMacTextView.setHint(hub.getMac().toUpperCase());
        hubFirmwareTextView.setText(hub.getFwVersion());

        hubName = hub.getDeviceAlias();
        hubNameTextView.setText(hubName);
        TextView connectedSSIDTextView = findViewById(R.id.hub_wifi_name_textview);
        connectedSSIDTextView.setText(hub.getSsid());

        // A missing alias is the only signal for add mode; any alias, even an empty one, means
        // edit mode.
        isAddMode = hubName == null;

        if (isAddMode) {
            toolbar.setTitle(getString(R.string.add_hub));
            findViewById(R.id.edit_hub_wifi_layout).setVisibility(View.GONE);
        } else {
            hubFoundTextView.setVisibility(View.GONE);
            toolbar.addAction(Toolbar.ActionType.DELETE);
            // Firmware checks are hidden for offline hubs.
            if (!hub.isOnline()) {
                findViewById(R.id.edit_hub_firmware_layout).setVisibility(View.GONE);
            }

            TextView hubModel = findViewById(R.id.hub_model_textview);
            hubModel.setHint("YOODA Smart Home " + Helpers.getHubModelName(hub));
        }

        // SAVE is added in both modes; in edit mode it follows DELETE.
        toolbar.addAction(Toolbar.ActionType.SAVE);
    }

    protected void setToolbar() {
        toolbar = setToolbar(R.string.edit_hub);
        toolbar.setBackListener(this);
        toolbar.setActionListener(this);
    }

    // ------------------------------- actions ---------------------------------------------------

    private void setName() {
        DialogHelper dialogHelper = new DialogHelper(EditHubActivity.this,
                DialogHelper.DialogType.ENTER_INFO,
                R.string.title_hub_name, R.string.enter_hub_name, R.string.enter_hub_name);
        // The dialog opens with the current name. A null result means the user cancelled, and the
        // name is left unchanged.
        dialogHelper.setEditText(hubName);
        String newName = dialogHelper.showSetInfoDialog();
        if (newName != null) {
            // Names are stored upper-cased, e.g. "kitchen" becomes "KITCHEN".
            hubName = newName.toUpperCase();
            hubNameTextView.setText(hubName);
        }
    }

    private void save() {
        if (hubName != null && !hubName.equals("")) {
            // check if hub name already exists
            boolean nameExist = false;
            for (Device device : id3Sdk.getHostList()) {
                // check if another hub has the same name
                if (hubName.equalsIgnoreCase(device.getDeviceAlias())
                        && !macAdress.equals(device.getMac())) {
                    nameExist = true;
                    break;
                }
            }
            if (!nameExist) {  //if name already not exist change it
                // The alias is set on the local object before the request, so it stays changed
                // there even if updateHub fails.
                hub.setDeviceAlias(hubName);
                showLoadingDialog();
                addObservable(id3Sdk.updateHub(hub)
                        .success(device -> {
                            closeLoadingDialog();
                            finish();
                        }).error(error -> {
                            closeLoadingDialog();
                            Helpers.displayError(EditHubActivity.this, error);
                        }));
            } else {
                Toast.makeText(EditHubActivity.this,
                        R.string.name_must_be_unique, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(EditHubActivity.this,
                    R.string.name_cannot_be_ampty, Toast.LENGTH_SHORT).show();
        }
    }

    public void delete() {
        showLoadingDialog();

        // The screen closes only after the server confirms the deletion; on error it stays open.
        addObservable(id3Sdk.deleteHub(hub)
                .success(bool -> {
                    closeLoadingDialog();
                    finish();

                }).error(error -> {
                    closeLoadingDialog();
                    Helpers.displayError(EditHubActivity.this, error);
                }));

    }

    @Override
    public void onBackPressed() {
        // In add mode, leaving means cancelling the new hub. Confirming deletes it, and the screen
        // closes when the deletion succeeds; declining keeps the user here.
        if (isAddMode) {
            DialogHelper dialogHelper = new DialogHelper(EditHubActivity.this,
                    DialogHelper.DialogType.WEIGHT_ATTENTION_YES_OR_NOT,
                    R.string.cancel, R.string.cancel_hub_add_confirm);
            if (dialogHelper.showYesOrNoDialog()) {
                delete();
            }
        } else {
            finish();
        }
    }

    // ---------------------------------   override action methods --------------------------------------------

    @Override
    public void onClick(View v) {

        // Only views tagged with a Toolbar.ActionType are dispatched; any other click is ignored.
        if (v.getTag() instanceof Toolbar.ActionType) {
            onCustomToolbarActionClick((Toolbar.ActionType) v.getTag());
        }

    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType id) {
        switch (id) {
            case BACK:

                // Mirrors onBackPressed, so the toolbar back arrow and the system back key behave
                // the same in both modes.
                if (isAddMode) {
                    DialogHelper dialogHelper = new DialogHelper(EditHubActivity.this,
                            DialogHelper.DialogType.WEIGHT_ATTENTION_YES_OR_NOT,
                            R.string.cancel, R.string.cancel_hub_add_confirm);
                    if (dialogHelper.showYesOrNoDialog()) {
                        delete();
                    }
                } else {
                    finish();
                }

                break;
            case DELETE:
                DialogHelper dialogHelper = new DialogHelper(EditHubActivity.this,
                        DialogHelper.DialogType.WEIGHT_ATTENTION_YES_OR_NOT,
                        R.string.delete, R.string.delete_hub_confirm);
                // Deletion happens only after the user confirms.
                if (dialogHelper.showYesOrNoDialog()) {
                    delete();
                }
                break;
            case SAVE:
                save();
                break;
        }

    }
}
