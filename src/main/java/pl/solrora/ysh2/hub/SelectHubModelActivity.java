/*
 * Lets the user pick a hub model and opens the matching setup screen: two models open
 * AddHubActivity, one opens AddEthernetHubActivity, and two start ScanBlutoothForHubActivity for a
 * result. onActivityResult turns that scan screen's result codes into a dialog asking the user to
 * turn on location or Bluetooth; any other outcome shows nothing.
 */
package pl.solrora.ysh2.hub;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.DialogHelper.DialogType;

public class SelectHubModelActivity extends BaseActivity {
    private int titleResId = R.string.select_hub_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(isLayoutLite ? R.layout.activity_select_hub_model_lite : R.layout.activity_select_hub_model);
        setToolbar(titleResId);
        setViews();
    }

    private void setViews() {
        findViewById(R.id.hub_model_20_layout).setOnClickListener(view -> startActivity(new Intent(this, AddHubActivity.class)));
        findViewById(R.id.hub_model_usb_layout).setOnClickListener(view -> startActivity(new Intent(this, AddHubActivity.class)));
        findViewById(R.id.hub_model_21_layout).setOnClickListener(view -> startActivity(new Intent(this, AddEthernetHubActivity.class)));
        // Started for a result with BT_SCAN_REQUEST so that onActivityResult can pick out returns
        // from the scan screen; the null bundle means default launch options.
        findViewById(R.id.hub_model_30_layout).setOnClickListener(view -> ActivityCompat.startActivityForResult(this, new Intent(this, ScanBlutoothForHubActivity.class), ScanBlutoothForHubActivity.BT_SCAN_REQUEST, null));
        findViewById(R.id.hub_model_mouse_layout).setOnClickListener(view -> ActivityCompat.startActivityForResult(this, new Intent(this, ScanBlutoothForHubActivity.class), ScanBlutoothForHubActivity.BT_SCAN_REQUEST, null));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan screen finishes with RESULT_LOCATION_DISABLED or RESULT_BT_DISABLED only when a
        // scan cannot start; a back press or a device pick returns RESULT_CANCELED, which falls
        // through both branches.
        if( requestCode == ScanBlutoothForHubActivity.BT_SCAN_REQUEST) {
            if( resultCode == ScanBlutoothForHubActivity.RESULT_LOCATION_DISABLED) {
                new DialogHelper(this, DialogType.ATTENTION_SIGLE, R.string.add_hub, R.string.turn_on_location).showNoResuleDialog();
            } else if( resultCode == ScanBlutoothForHubActivity.RESULT_BT_DISABLED) {
                new DialogHelper(this, DialogType.ATTENTION_SIGLE, R.string.add_hub, R.string.turn_on_blutooth).showNoResuleDialog();
            }
        }
    }
}
