/*
 * Lists the SDK's scenes sorted by name and opens the scene editor for new or existing scenes. The
 * layout variant comes from the isLayoutLite manifest value, read when the view is created. Each
 * resume re-reads the scene list, binds a new adapter and sets the add button's action. The
 * submenu is hidden for guests and in LAN mode.
 */
package pl.solrora.ysh2.home;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solmeno.id3.sdk.data.Scene;

import java.util.ArrayList;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.ListFragmentInteractionListener;
import pl.solrora.ysh2.base.ListRecyclerViewAdapter;
import pl.solrora.ysh2.base.ListViewAdapter;
import pl.solrora.ysh2.base.RecyclerViewListItemClickListener;
import pl.solrora.ysh2.scene.EditSceneActivity;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;

/**
 * A simple {@link Fragment} subclass.
 */
public class ScenesFragment extends Fragment implements ListFragmentInteractionListener, RecyclerViewListItemClickListener {
	/**
	 * Taken when the fragment is created; each check below asks it for the current mode.
	 */
	private AdapterSDK sdk = AdapterSDK.getInstance();
	private boolean isLayoutLite;
	private ArrayList<Scene> scenes = new ArrayList<Scene>();
	private View submenuView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.isLayoutLite = (boolean) Helpers.getManifestVar(getActivity(), "isLayoutLite");
		View view = inflater.inflate(isLayoutLite ? R.layout.fragment_scenes_lite  : R.layout.fragment_scenes, container, false);
		submenuView = view.findViewById(R.id.fragment_scenes_submenu);

		return view;
	}
	@Override
	public void onResume() {
		super.onResume();

		if(sdk.isGuestUser() || sdk.isLanMode()) {
			submenuView.setVisibility(View.GONE);
		}
		else {
			submenuView.setVisibility(View.VISIBLE);
		}

		// Demo mode and a reached scene limit each end in a dialog; otherwise the editor opens
		// with no scene extra, for a new scene.
		getView().findViewById(R.id.fragment_scenes_add_item).setOnClickListener((v) -> {
			if (sdk.isDemoMode()) {
				new DialogHelper(getActivity(), DialogHelper.DialogType.ATTENTION_SIGLE, this.getResources().getString(R.string.demo_mode),
						getString(R.string.no_creation_in_demo_mode)).showNoResuleDialog();
				return;
			}

			if (Helpers.isSceneMaxLimit()) {
				new DialogHelper(getActivity(), DialogHelper.DialogType.ATTENTION_SIGLE, this.getResources().getString(R.string.title_error),
						getString(R.string.max_number_of_objects_reached_for_location, 20)).showNoResuleDialog();
				return;
			}
			startActivity(new Intent(getContext(), EditSceneActivity.class));
		});
		
		refreshSceneList();
	}

	/**
	 * An empty list hides the recycler view and, except for guests, shows the add instruction;
	 * otherwise the instruction is hidden and a new adapter is bound each time.
	 */
	private void refreshSceneList(){
		this.scenes = sdk.getSceneList();
		Helpers.sortListByName(scenes);

		if(this.scenes.isEmpty()){
			getView().findViewById(R.id.list_recycler_view).setVisibility(View.GONE);

			if(!sdk.isGuestUser()){
				getView().findViewById(R.id.add_new_scene_instruction).setVisibility(View.VISIBLE);
			}

			return;
		}

		getView().findViewById(R.id.add_new_scene_instruction).setVisibility(View.GONE);
		RecyclerView scenesRecyclerView =  getView().findViewById(R.id.list_recycler_view);

		scenesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		scenesRecyclerView.setVisibility(View.VISIBLE);

        scenesRecyclerView.setAdapter(new ListRecyclerViewAdapter(getContext(), scenes, this, R.layout.grid_item_scene));
        scenesRecyclerView.setFocusable(false);
	}

	/**
	 * Non-scene items are ignored. Outside demo mode, guests and LAN mode cannot open the editor,
	 * while in demo mode anyone can: a guest in demo mode opens it, a guest outside demo mode does
	 * not.
	 */
	private void onItemClick(Object item) {
		if (!(item instanceof Scene)) {
            return;
        }
		
		if(!sdk.isDemoMode() && (sdk.isGuestUser() || sdk.isLanMode()))
			return;
		
		Intent intent = new Intent(getContext(), EditSceneActivity.class);
		intent.putExtra("scene", (Scene) item);

		// Opens the editor with a scene transition bundle built from the host activity.
		startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
	}

	@Override
	public void onListItemClick(Object item, ListViewAdapter.ItemView view) {
		onItemClick(item);
	}

	@Override
	public boolean onRecyclerViewListItemClick(Object item, ListRecyclerViewAdapter.ViewHolder viewHolder) {
		onItemClick(item);
		return false;
	}
}
