package pl.solrora.ysh2.base;

/**
 * Interface prezentujący możliwość obsługi zdarzenia naciśnięcia pozycji w liście
 */
public interface RecyclerViewListItemClickListener {
    /**
     * ListRecyclerViewAdapter ignores the returned value.
     */
    boolean onRecyclerViewListItemClick(final Object item, ListRecyclerViewAdapter.ViewHolder holder);
}
