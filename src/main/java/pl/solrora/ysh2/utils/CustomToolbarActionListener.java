/*
 * Click listener that also receives toolbar action clicks by Toolbar.ActionType.
 */
package pl.solrora.ysh2.utils;

import android.view.View;

public interface CustomToolbarActionListener extends View.OnClickListener{
    void onCustomToolbarActionClick(Toolbar.ActionType actionType);
}
