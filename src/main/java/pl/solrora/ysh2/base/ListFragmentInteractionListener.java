package pl.solrora.ysh2.base;

/**
 * This interface must be implemented by activities that contain this
 * fragment to
 * allow an interaction in this fragment to be communicated
 * to the activity.
 * <p/>
 * A callback to just enable the ability to handle tap event is enough.
 */
public interface ListFragmentInteractionListener {
  /**
   * Called on a tap. item is the row's data object and view is its holder.
   */
  void onListItemClick(Object item, ListViewAdapter.ItemView view);
}
