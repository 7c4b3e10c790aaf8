/*
 * Row operations that ListItemContentFiller calls to fill a list item, so the same fill code can
 * drive any row holder that implements them.
 */
package pl.solrora.ysh2.base;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface ListItemViewInterface {
  void setNameViewText(String text);
  void setExtraText(String text);
  void setImageViewDrawable(Drawable d);
  void setImageViewResource(int res);
  void setExtraViewImage(int res);
  void setExtraViewImage(int res, boolean rotate180);
  void setExtraViewOnClickListener(View.OnClickListener listener);
  void setExtraViewOnLongClickListener(View.OnLongClickListener listener);
  void setExtraViewOnTouchListener(View.OnTouchListener listener);
  Drawable getImageViewDrawable();
  Drawable getExtraViewDrawable();
  View getView();
}
