/*
 * Plain view whose constructor inflates the divider layout and attaches it to the given parent.
 */
package pl.solrora.ysh2.scene;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import pl.solrora.ysh2.R;

public class DividerView extends View {
    public DividerView(Context context, ViewGroup parent) {
        super(context);
        inflate(context, R.layout.divider, parent);
    }
}
