/*
 * Offers two ways to pair a hub, opening AddEthernetHubActivity or AddBlutoothHubActivity on top
 * of this screen without finishing it.
 */
package pl.solrora.ysh2.hub;

import android.content.Intent;
import android.os.Bundle;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;

public class SelectHubPairModeActivity extends BaseActivity {
    private int titleResId = R.string.select_hub_pair_mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(isLayoutLite ? R.layout.activity_select_hub_pair_mode_lite : R.layout.activity_select_hub_pair_mode);
        setToolbar(titleResId);
        setViews();
    }

    private void setViews() {
        findViewById(R.id.pair_mode_eth_layout).setOnClickListener(view -> startActivity(new Intent(this, AddEthernetHubActivity.class)));
        // Started without the "btdevice" extra that ScanBlutoothForHubActivity puts on the same
        // activity.
        findViewById(R.id.pair_mode_bt_layout).setOnClickListener(view -> startActivity(new Intent(this, AddBlutoothHubActivity.class)));
    }
}
