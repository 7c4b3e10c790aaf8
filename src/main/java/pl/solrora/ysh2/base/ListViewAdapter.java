/*
 * Adapts a list of objects to an AdapterView through BaseAdapter, building a fresh ItemView row on
 * every getView call. ItemView is a LinearLayout that inflates the row layout into itself and
 * implements ListItemViewInterface, so ListItemContentFiller fills it just as it fills a
 * RecyclerView holder. Content, the click handler and touch feedback are applied only when the
 * listener is an Activity; a click passes the item and row to onListItemClick. The list is held by
 * reference, so the caller's changes appear once the adapter is notified.
 */
package pl.solrora.ysh2.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import pl.solrora.ysh2.R;

/**
 * {@link BaseAdapter} that displays list items filled by {@link ListItemContentFiller}.
 */
public class ListViewAdapter extends BaseAdapter {

    protected Context mContext;
    protected final List<Object> mItems;
    private final ListFragmentInteractionListener mListener;
    private final int mLayoutResourceId;

    public ListViewAdapter(Context context,
                           List items,
                           ListFragmentInteractionListener listener,
                           int layout,
                           List selectedItems){
        mContext = context;
        mItems = items;
        mListener = listener;
        mLayoutResourceId = layout;
    }

    public ListViewAdapter(Context context,
                           List items,
                           ListFragmentInteractionListener listener,
                           int layout) {
        this(context, items, listener, layout, null);
    }

    /**
     * Row view that is its own holder; its position is fixed at construction and reported through
     * getAdapterPosition, the same name RecyclerView holders use.
     */
    public class ItemView extends LinearLayout implements ListItemViewInterface {
        private int position;
        public final ImageView mImageView;
        private final TextView mNameView;
        private final View mExtraView;
        private final  TextView mExtraTextView;
        private final ImageView mExtraImageView;


        public ItemView(int positionArg) {
            // The outer adapter's context and layout id must already be set, since both the
            // superclass constructor and the inflation below use them.
            super(ListViewAdapter.this.mContext);
            position = positionArg;
            // With this as root, the layout's views become children of this LinearLayout, so the
            // findViewById calls below search that subtree; an id missing from the layout leaves
            // its field null.
            inflate(mContext, mLayoutResourceId, this);
            mImageView = (ImageView) findViewById(R.id.item_image);
            mNameView = (TextView) findViewById(R.id.item_name);
            mExtraView = (View) findViewById(R.id.item_extra);
            mExtraTextView = (TextView) findViewById(R.id.item_extra_text);
            mExtraImageView = (ImageView) findViewById(R.id.item_extra_image);
        }

        public int getAdapterPosition() {
            return position;
        }

        public void setNameViewGravity(int gravity) {
            mNameView.setGravity(gravity);
        }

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
        public Drawable getImageViewDrawable() {
            return mImageView.getDrawable();
        }

        @Override
        public void setImageViewDrawable(Drawable d) {
            mImageView.setImageDrawable(d);
        }

        @Override
        public void setExtraText(String text) {
            // Sets the text without changing the text view's visibility, so a text view hidden
            // earlier stays hidden; only the extra image is hidden here.
            if(mExtraTextView != null) {
                mExtraTextView.setText(text);
                if(mExtraImageView != null) {
                    mExtraImageView.setVisibility(View.GONE);
                }
            } else if(mExtraView instanceof TextView){
                ((TextView) mExtraView).setText(text);
            }
        }

        @Override
        public Drawable getExtraViewDrawable() {
            if(mExtraImageView != null)
                return mExtraImageView.getDrawable();
            if(mExtraView instanceof ImageView)
                return ((ImageView) mExtraView).getDrawable();
            return null;
        }

        @Override
        public void setExtraViewImage(int resId) {
            setExtraViewImage(resId, true);
        }

        @Override
        public void setExtraViewImage(int resId, boolean extraTextViewHide) {
            // Sets the image and optionally hides the text view, but leaves the image view's own
            // visibility as it was.
            if(mExtraImageView != null) {
                mExtraImageView.setImageResource(resId);
                if(extraTextViewHide && mExtraTextView != null) {
                    mExtraTextView.setVisibility(View.GONE);
                }
            } else if(mExtraView instanceof ImageView){
                ((ImageView) mExtraView).setImageResource(resId);
            }
        }

        @Override
        public void setExtraViewOnClickListener(View.OnClickListener  ocl) {
            // The same listener goes on every extra view present, so one handler covers the whole
            // extra area.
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

        @Override
        public View getView() {
            // Returns the row itself because ItemView is the view, not a holder around one.
            return this;
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Object entity = getItem(position);
        // A new row is built on each call and convertView is ignored, so the layout is inflated
        // again every time the list asks for a row.
        final ItemView iView = new ItemView(position);

        // When the listener is not an Activity, the row comes back inflated but unfilled, with no
        // click or touch handling.
        if (mListener instanceof Activity) {
            ListItemContentFiller.fill(entity, iView, (Activity) mListener);
            iView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener != null) mListener.onListItemClick(entity, iView);
                }
            });
            // The touch listener returns false, so the click listener set above still receives the
            // tap.
            iView.setOnTouchListener(new MyOnTouchListener());
        }

        return iView;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so an item's id changes when earlier items are inserted
        // or removed.
        return i;
    }
}
