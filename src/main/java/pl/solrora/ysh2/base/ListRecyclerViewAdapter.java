/*
 * Adapts a list of arbitrary objects to a RecyclerView. It inflates one row layout per holder and
 * hands each item and holder to ListItemContentFiller, which writes the content through the
 * ListItemViewInterface methods of the nested ViewHolder. The listener also supplies the Activity
 * given to the filler: an Activity is passed directly, a Fragment passes its host Activity, and
 * anything else gives null. Taps on a row go back to the listener with the item and holder, and
 * every bound row gets a MyOnTouchListener for press highlighting.
 */
package pl.solrora.ysh2.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.solrora.ysh2.R;

/**
 * {@link RecyclerView.Adapter} that displays list items filled by {@link ListItemContentFiller}.
 */
public class ListRecyclerViewAdapter extends RecyclerView.Adapter<ListRecyclerViewAdapter.ViewHolder>{

    protected Context mContext;
    /**
     * Holds the caller's list itself rather than a copy, so items added or removed by the caller
     * show up in getItemCount and getItem; the adapter still has to be notified after such
     * changes.
     */
    protected final List<Object> mItems;
    private final RecyclerViewListItemClickListener mListener;
    protected final List<Object> mSelectedItems;
    /**
     * Inflated for every row; the ViewHolder looks up its ids inside it, and item_image and
     * item_name are used without null checks, so they must exist whenever the matching setters are
     * called.
     */
    private final int mLayoutResourceId;

    public ListRecyclerViewAdapter(Context context,
                                   List items,
                                   RecyclerViewListItemClickListener listener,
                                   int layout,
                                   List selectedItems) {
        mContext = context;
        mItems = items;
        mSelectedItems = selectedItems;
        mListener = listener;
        mLayoutResourceId = layout;
    }

    public ListRecyclerViewAdapter(Context context,
                                   List items,
                                   RecyclerViewListItemClickListener listener,
                                   int layout) {
        // With this constructor mSelectedItems is null.
        this(context, items, listener, layout, null);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View  view = null;
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still lets the row's root take layout params from it.
        view = LayoutInflater.from(parent.getContext())
                .inflate(mLayoutResourceId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Object it = getItem(position);

        // Wypełnienie item
        if (mListener instanceof Activity) {
            ListItemContentFiller.fill(it, holder, (Activity) mListener);
        } else if (mListener instanceof Fragment) {
            ListItemContentFiller.fill(it, holder, ((Fragment) mListener).getActivity());
        } else {
            ListItemContentFiller.fill(it, holder, null);
        }

        final Object item = it;
        // The handler captures the bound object, not the position, so a click reports the item
        // that was displayed even if the list has shifted since the row was last bound. A null
        // listener makes the click a no-op.
        holder.mView.setOnClickListener(view -> {
            if (null != mListener)
                mListener.onRecyclerViewListItemClick(item, holder);
        });

        // Each bind sets a new touch listener, which replaces the one a recycled row already had;
        // it returns false, so the click listener above still fires.
        holder.mView.setOnTouchListener(new MyOnTouchListener());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Notyfikacja o zmianie obiektu
     */
    public void notifyObjectChanged(Object objectChanged) {
        if(objectChanged == null) return;

        for (int i = 0; i < mItems.size(); i++) {
            if (objectChanged.getClass() == mItems.get(i).getClass()) {
                if (objectChanged.equals(mItems.get(i)))
                    super.notifyItemChanged(i);
            }
        }
    }

    /**
     * Wraps one inflated row and exposes its name, its main image and an optional extra area. The
     * extra area may be a single item_extra view or separate item_extra_text and item_extra_image
     * views; an id the layout lacks leaves its field null, which is why each extra-view method
     * checks for it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements ListItemViewInterface {
        public final View mView;
        public final ImageView mImageView;
        private final TextView mNameView;
        private final View mExtraView;
        private final TextView mExtraTextView;
        private final ImageView mExtraImageView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (ImageView) view.findViewById(R.id.item_image);
            mNameView = (TextView) view.findViewById(R.id.item_name);
            mExtraView = (View) view.findViewById(R.id.item_extra);
            mExtraTextView = (TextView) view.findViewById(R.id.item_extra_text);
            mExtraImageView = (ImageView) view.findViewById(R.id.item_extra_image);
        }

        @Override
        public View getView() {
            return mView;
        }

        public void setNameViewGravity(int gravity) {
            mNameView.setGravity(gravity);
        }

        /**
         * Uses GONE so the row gives back the space. Recycled holders keep the visibility set for
         * a previous item, so hiding has to be applied again on each bind where no extra is
         * wanted.
         */
        public void hideExtraViews() {
            if(mExtraView != null)
                mExtraView.setVisibility(View.GONE);
            if(mExtraTextView != null)
                mExtraTextView.setVisibility(View.GONE);
            if(mExtraImageView != null)
                mExtraImageView.setVisibility(View.GONE);
        }

        @Override
        public void setNameViewText(String text) {
            mNameView.setText(text);
        }

        @Override
        public void setImageViewResource(int resId) {
            mImageView.setImageResource(resId);
        }

        @Override
        public void setImageViewDrawable(Drawable d) {
            mImageView.setImageDrawable(d);
        }

        @Override
        public Drawable getImageViewDrawable() {
            return mImageView.getDrawable();
        }

        /**
         * With a dedicated text view, it shows the text there and hides the extra image, so only
         * one extra is visible. Otherwise the text goes to item_extra only if that view is a
         * TextView, and nothing happens in any other case.
         */
        @Override
        public void setExtraText(String text) {
            if(mExtraTextView != null) {
                mExtraTextView.setText(text);
                mExtraTextView.setVisibility(View.VISIBLE);
                if(mExtraImageView != null) {
                    mExtraImageView.setVisibility(View.GONE);
                }
            } else if(mExtraView instanceof TextView){
                ((TextView) mExtraView).setText(text);
            }
        }

        @Override
        public Drawable getExtraViewDrawable() {
            // Prefers the dedicated image view, then item_extra if it is an ImageView, and returns
            // null when neither exists.
            if(mExtraImageView != null)
                return mExtraImageView.getDrawable();
            if(mExtraView instanceof ImageView)
                return ((ImageView) mExtraView).getDrawable();
            return null;
        }

        @Override
        public void setExtraViewImage(int resId) {
            // Defaults to hiding the extra text, so the image takes its place.
            setExtraViewImage(resId, true);
        }

        @Override
        public void setExtraViewImage(int resId, boolean extraTextViewHide) {
            // Makes the image view visible and hides the text view only when asked, so passing
            // false lets the text and image show side by side.
            if(mExtraImageView != null) {
                mExtraImageView.setImageResource(resId);
                mExtraImageView.setVisibility(View.VISIBLE);
                if(extraTextViewHide && mExtraTextView != null) {
                    mExtraTextView.setVisibility(View.GONE);
                }
            } else if(mExtraView instanceof ImageView){
                ((ImageView) mExtraView).setImageResource(resId);
            }
        }

        @Override
        public void setExtraViewOnClickListener(View.OnClickListener  ocl) {
            // The same listener goes on every extra view present, so a tap anywhere in the extra
            // area reaches it whichever layout variant the row uses.
            if(mExtraView!=null)
                mExtraView.setOnClickListener(ocl);
            if(mExtraTextView != null)
                mExtraTextView.setOnClickListener(ocl);
            if(mExtraImageView != null)
                mExtraImageView.setOnClickListener(ocl);
        }

        @Override
        public void setExtraViewOnTouchListener(View.OnTouchListener otl) {
            if(mExtraView!=null)
                mExtraView.setOnTouchListener(otl);
            if(mExtraTextView != null)
                mExtraTextView.setOnTouchListener(otl);
            if(mExtraImageView != null)
                mExtraImageView.setOnTouchListener(otl);
        }

        @Override
        public void setExtraViewOnLongClickListener(View.OnLongClickListener ocl) {
            if(mExtraView!=null)
                mExtraView.setOnLongClickListener(ocl);
            if(mExtraTextView != null)
                mExtraTextView.setOnLongClickListener(ocl);
            if(mExtraImageView != null)
                mExtraImageView.setOnLongClickListener(ocl);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mNameView.getText() + "'";
        }
    }
}
