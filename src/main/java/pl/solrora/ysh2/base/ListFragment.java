/*
 * Shows a list of arbitrary items in a ListView or a RecyclerView, whichever the root of the
 * inflated layout turns out to be. Items, selected items, column count and layout ids travel in
 * the fragment arguments, so the framework can recreate the fragment from them. onAttach captures
 * the host as listener, onCreate reads the arguments back and sorts the items, and onCreateView
 * builds the matching adapter. The adapter is kept so that notifyObjectChanged can refresh the
 * list once the view exists.
 */
package pl.solrora.ysh2.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.List;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.utils.Helpers;

public class ListFragment extends Fragment {

  /**
   * Bundle keys; a value is found again only if newInstance and onCreate use the same string.
   */
  private static final String ARG_COLUMN_COUNT =
      "pl.solrora.yoodafeedback.core.ListFragment.argumentColumnCount";
  private static final String ARG_ITEMS_LIST =
      "pl.solrora.yoodafeedback.core.ListFragment.itemsList";
  private static final String ARG_LIST_LAYOUT_RES_ID =
      "pl.solrora.yoodafeedback.core.ListFragment.listLayoutResId";
  private static final String ARG_ITEM_LAYOUT_RES_ID =
      "pl.solrora.yoodafeedback.core.ListFragment.itemLayoutResId";
  private static final String ARG_SELECTED_ITEMS_LIST =
      "pl.solrora.yoodafeedback.core.ListFragment.selectedItemsList";

  private int mColumnCount = 1;
  private List mItems;
  private int mListLayoutResId;
  private int mItemLayoutResId;
  private List mSelectedItems;

  /**
   * Typed as Object; onCreateView casts it to ListFragmentInteractionListener, and also to
   * RecyclerViewListItemClickListener when the host implements that too.
   */
  private Object mListener;
  private View listView;

  /**
   * Holds either a ListViewAdapter or a ListRecyclerViewAdapter, set in onCreateView; it stays
   * null if the root view is neither, and then notifyObjectChanged does nothing.
   */
  private Object adapter;

  /**
   * Mandatory empty constructor for the fragment manager to instantiate the
   * fragment (e.g. upon screen orientation changes).
   */
  public ListFragment() {
  }

  @SuppressWarnings("rawtypes")
  public static ListFragment newInstance(int columnCount, List items, int listLayoutResId, int itemLayoutResId,
                                         List selectedItems) {
    ListFragment fragment = new ListFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_COLUMN_COUNT, columnCount);
    // The casts require Serializable lists, such as ArrayList; a null list is stored as null and
    // read back as null.
    args.putSerializable(ARG_ITEMS_LIST, (Serializable) items);
    args.putSerializable(ARG_SELECTED_ITEMS_LIST, (Serializable) selectedItems);
    // 0 means the default list layout
    if (listLayoutResId == 0)
      args.putInt(ARG_LIST_LAYOUT_RES_ID, R.layout.fragment_list);
    else
      args.putInt(ARG_LIST_LAYOUT_RES_ID, listLayoutResId);
    args.putInt(ARG_ITEM_LAYOUT_RES_ID, itemLayoutResId);
    fragment.setArguments(args);
    return fragment;
  }

  // item selection is not needed
  @SuppressWarnings("rawtypes")
  public static ListFragment newInstance(int columnCount, List items, int itemLayoutResId) {
    // Passing 0 selects the default list layout, and null means no item starts selected.
    return newInstance(columnCount, items, 0, itemLayoutResId, null);
  }

  // item selection is not needed
  @SuppressWarnings("rawtypes")
  public static ListFragment newInstance(int columnCount, List items, int listLayoutResId, int itemLayoutResId) {
    return newInstance(columnCount, items, listLayoutResId, itemLayoutResId, null);
  }


  @SuppressWarnings("unchecked")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
      mSelectedItems = (List)getArguments().getSerializable(ARG_SELECTED_ITEMS_LIST);
      mItems = (List)getArguments().getSerializable(ARG_ITEMS_LIST);
      // Items are reordered by Helpers.sortListByName before any adapter sees them.
      Helpers.sortListByName(mItems);
      mListLayoutResId = getArguments().getInt(ARG_LIST_LAYOUT_RES_ID);
      mItemLayoutResId = getArguments().getInt(ARG_ITEM_LAYOUT_RES_ID);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // The root of the inflated layout decides which adapter is built; a root that is neither a
    // ListView nor a RecyclerView is returned without one.
    View view = inflater.inflate(mListLayoutResId, container, false);

    // Set the adapter
    if (view instanceof ListView) {
      // mListener was set in onAttach, which runs before onCreateView, so this cast sees the host
      // activity.
      adapter = new ListViewAdapter(view.getContext(), mItems, (ListFragmentInteractionListener)mListener, mItemLayoutResId, mSelectedItems);
      ((ListView)view).setAdapter((ListViewAdapter)adapter);
    }
    if (view instanceof RecyclerView) {
      Context context = view.getContext();
      RecyclerView recyclerView = (RecyclerView) view;
      // A count of 0, 1 or a negative value gives a vertical linear list; 3 gives a three-column
      // grid.
      if (mColumnCount <= 1) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
      } else {
        recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
      }
      adapter = new ListRecyclerViewAdapter(context, mItems,
          mListener instanceof RecyclerViewListItemClickListener ? (RecyclerViewListItemClickListener)mListener : null,
          mItemLayoutResId, mSelectedItems);
      recyclerView.setAdapter((RecyclerView.Adapter)adapter);
      recyclerView.setFocusable(false);
    }
    listView = view;
    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A host that does not implement ListFragmentInteractionListener fails at attach time rather
    // than later on a click.
    if (context instanceof ListFragmentInteractionListener) {
      mListener = (ListFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement ListFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  public View getListView(){
    // Null until onCreateView has run.
    return listView;
  }

  /**
   * For a ListView every row is refreshed and obj is ignored; the recycler adapter is given obj.
   */
  public void notifyObjectChanged(Object obj) {
    if (adapter instanceof ListViewAdapter) {
      ((ListViewAdapter)adapter).notifyDataSetChanged();
    } else if (adapter instanceof ListRecyclerViewAdapter) {
      ((ListRecyclerViewAdapter)adapter).notifyObjectChanged(obj);
    }
  }

}
