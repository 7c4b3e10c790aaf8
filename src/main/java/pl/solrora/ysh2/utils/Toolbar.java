/*
 * Builds a header bar in code with a back button, a title and a row of action buttons, inflated
 * from the lite or full layout depending on BaseActivity.isLayoutLite. The constructor inflates
 * the views first and then wires the back button to finish the hosting Activity, so the context
 * must be an Activity. Actions are added as ActionView children tagged with their ActionType, and
 * all of them share one click listener, which must be set before any action is added. The actions
 * list mirrors the container and decides whether the placeholder view is shown.
 */
package pl.solrora.ysh2.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;

public class Toolbar extends LinearLayout {

    private Context context;
    private View backButtonView;
    private TextView titleView;
    private ViewGroup actionsContainerView;
    private View noActionsView;
    private CustomToolbarActionListener listener;
    /**
     * Types currently in the container; CUSTOM may appear several times, other types at most once.
     */
    private ArrayList<ActionType> actions = new ArrayList<>();


    public Toolbar(Context context, String title, CustomToolbarActionListener customListener) {
        super(context);
        this.context = context;
        this.listener = customListener;
        // Must run before createDefault, which uses the views found here.
        setViews();
        createDefault(title);
    }

    public Toolbar(Context context, String title) {
        this(context, title, null);
    }

    public Toolbar(Context context, int titleId) {
        this(context, context.getResources().getString(titleId), null);
    }

    private void setViews() {
        inflate(context, BaseActivity.isLayoutLite(context) ? R.layout.toolbar_lite : R.layout.toolbar, this);
        backButtonView = findViewById(R.id.toolbar_back);
        titleView = findViewById(R.id.toolbar_title);
        actionsContainerView = findViewById(R.id.toolbar_actions_container);
        noActionsView = findViewById(R.id.toolbar_dummy_view);
    }

    private void createDefault(String title) {
        backButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Activity) context).finish();
            }
        });
        // Lets a listener passed to setBackListener recognise the back button by its tag.
        backButtonView.setTag(ActionType.BACK);

        setTitle(title);
        // Hidden until the first action is added.
        actionsContainerView.setVisibility(GONE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setBackListener(CustomToolbarActionListener customListener) {
        // Replaces the default finish() handler.
        backButtonView.setOnClickListener(customListener);
    }

    public void setActionListener(CustomToolbarActionListener customListener) {
        // Only affects actions added afterwards; existing action views keep the listener they were
        // given.
        this.listener = customListener;
    }

    private void setActions(ArrayList<ActionType> actions) {
        actionsContainerView.removeAllViews();
        for (ActionType action : actions) {
            addAction(action);
        }
    }

    public void addAction(ActionType action) {
        // A type already present is ignored, so calling addAction(EDIT) twice yields one button.
        if (actions.contains(action)) {
            return;
        }
        if (listener == null) {
            throw new RuntimeException(this.toString() + " has no listener - use its: setActionListener() method first");
        }
        ActionView actionView = new ActionView(context, action);
        actionView.setOnClickListener(listener);
        actionsContainerView.addView(actionView);
        actionsContainerView.setVisibility(VISIBLE);
        actions.add(action);
        noActionsView.setVisibility(GONE);
    }

    /**
     * Unlike addAction there is no duplicate check: each call adds another CUSTOM button with the
     * given icon, all tagged CUSTOM.
     */
    public void addCustomAction(int drawableId) {
        if (listener == null) {
            throw new RuntimeException(this.toString() + " has no listener - use its: setActionListener() method first");
        }
        ActionView actionView = new ActionView(context, ActionType.CUSTOM, drawableId);
        actionView.setOnClickListener(listener);
        actionsContainerView.addView(actionView);
        actionsContainerView.setVisibility(VISIBLE);
        actions.add(ActionType.CUSTOM);
        noActionsView.setVisibility(GONE);
    }

    public void removeAction(ActionType action) {
        // Searches only the actions container, so the BACK-tagged back button is never removed
        // here; with several CUSTOM views, the first one found is removed.
        View toBeRemoved = actionsContainerView.findViewWithTag(action);
        if (toBeRemoved != null) actionsContainerView.removeView(toBeRemoved);
        // Drops one matching entry; the placeholder returns only when the list empties, and the
        // container's visibility is left as it is.
        actions.remove(action);
        if (actions.size() == 0) noActionsView.setVisibility(VISIBLE);
    }

    /**
     * Hides the buttons without clearing the actions list, so a later addAction for a type already
     * listed returns without showing them again.
     */
    public void hideActions() {
        actionsContainerView.setVisibility(GONE);
        noActionsView.setVisibility(VISIBLE);
    }

    public void setStyleForFragment(Fragment fragment) {
    }

    private class ActionView extends LinearLayout {
        public ActionView(Context context, ActionType action) {
            this(context, action, action.getIconResId(context));
        }

        public ActionView(Context context, ActionType action, int drawableResId) {
            super(context);
            inflate(context, R.layout.toolbar_action, this);
            this.setTag(action);
            TextView actionLabelTextView = findViewById(R.id.toolbar_action_textview);
            Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
            // Sizes the icon square, using the toolbar_icon_size dimension for both width and
            // height.
            drawable.setBounds(0, 0, Helpers.dpToPx(context, R.dimen.toolbar_icon_size), Helpers.dpToPx(context, R.dimen.toolbar_icon_size));
            actionLabelTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            if(BaseActivity.isLayoutLite(context)){
                // The lite layout tints icons with the surface colour; the full layout keeps the
                // drawable's own colours.
                drawable.setTint(getResources().getColor(R.color.colorOnSurface));
            }
        }
    }

    public enum ActionType {
        ADD, BACK, DELETE, EDIT, SAVE, CUSTOM;

        /**
         * Picks the 32dp icon set when the isTablet boolean resource is true and the 24dp set
         * otherwise; BACK and CUSTOM have no case here and fall through to 0.
         */
        public int getIconResId(Context context) {
            boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
            if (isTablet) {
                switch (this) {
                    case ADD:
                        return R.drawable.ic_add_white_32dp;
                    case DELETE:
                        return R.drawable.ic_delete_white_32dp;
                    case EDIT:
                        return R.drawable.ic_edit_white_32dp;
                    case SAVE:
                        return R.drawable.ic_done_white_32dp;
                }
            } else {
                switch (this) {
                    case ADD:
                        return R.drawable.ic_add_white_24dp;
                    case DELETE:
                        return R.drawable.ic_delete_white_24dp;
                    case EDIT:
                        return R.drawable.ic_edit_white_24dp;
                    case SAVE:
                        return R.drawable.ic_done_white_24dp;
                }
            }
            return 0;
        }
    }
}
