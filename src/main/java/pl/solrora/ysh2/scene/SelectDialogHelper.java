/*
 * Shows a list in a dialog and blocks the caller until an item is picked or the dialog is
 * cancelled. showSelectDialog shows the dialog and runs a nested loop on the calling thread's
 * Looper. endDialog records the outcome, dismisses the dialog and posts a message whose handler
 * throws, which unwinds that loop so showSelectDialog can return. Items may be plain objects,
 * named through Helpers.getObjectName, or Pairs whose second element is a NameForObject label, in
 * which case the first element is returned.
 */
package pl.solrora.ysh2.scene;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.util.Pair;

import java.util.List;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.utils.Helpers;

public class SelectDialogHelper extends Dialog {

  private Handler handler;
  private Context mContext;
  private TextView tv_title;
  private TextView tv_content;
  private ListView lv;
  private Button bt_cancel;
  private List mItems;
  private boolean result;
  private Object selectedItem;
  private boolean translateItems = true;

  public SelectDialogHelper(Context context, String title, List items) {
    this(context, title, null, items);
  }

  public SelectDialogHelper(Context context, String title, String content, List items) {
    super(context);
    mContext = context;
    mItems = items;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The dialog ends through an item, the cancel button or the back key (as cancel), since those
    // are the paths that post the message ending the wait.
    setCanceledOnTouchOutside(false);
    setOnCancelListener(dialog -> endDialog(false));
    setSelectDialog(title, content);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  }

  /**
   * Resolves the clicked item; a labelled Pair is unwrapped to its first element before the dialog
   * ends with a positive result.
   */
  private AdapterView.OnItemClickListener mMessageClickedHandler =
      new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            selectedItem = mItems.get(position);

            if (selectedItem instanceof Pair && ((Pair)selectedItem).second instanceof NameForObject) {
                selectedItem = ((Pair)selectedItem).first;
            }

          endDialog(true);
        }
      };

  /**
   * Uses the NameForObject label for labelled Pairs and Helpers.getObjectName otherwise, falling
   * back to toString when the name is empty.
   */
  private String getTextForObject(Object item) {
      String name = "";
      Pair pair;

      if (item instanceof Pair
              && (pair = ((Pair<?, ?>) item)).second instanceof NameForObject) {
          name = pair.second.toString();
      } else {
          name = Helpers.getObjectName(item);
      }

      return name.isEmpty() ? item.toString() : name;
  }

  private void setSelectDialog(String title, String content) {
    setContentView(R.layout.dialog_select);
    tv_title = (TextView) findViewById(R.id.tv_title);
    tv_content = (TextView) findViewById(R.id.tv_content);
    lv = (ListView) findViewById(R.id.list);
    bt_cancel = (Button) findViewById(R.id.bt_cancel);

    tv_title.setText(title);
    if (content != null && !content.equals("")) {
      tv_content.setText(content);
    } else {
      tv_content.setVisibility(View.GONE);
    }

    ArrayAdapter<String> adapter =
        new SelectDialogArrayAdapter(mContext, R.layout.dialog_list_item, mItems);
    lv.setAdapter(adapter);
    lv.setOnItemClickListener(mMessageClickedHandler);

      bt_cancel.setOnClickListener((view) -> endDialog(false));
  }

  /**
   * Must run on a thread with a Looper, normally the main thread, because the Handler binds to the
   * current thread and Looper.loop runs that thread's queue. The RuntimeException thrown by
   * handleMessage is the exit signal and is caught below; other events keep being dispatched
   * meanwhile. Returns the picked item, or null after cancel or back.
   */
  public Object showSelectDialog() {
    handler =
        new Handler() {
          public void handleMessage(Message msg) {
            super.handleMessage(msg);
            throw new RuntimeException();
          }
        };
    show();
    try {
      Looper looper = Looper.getMainLooper();
      Looper.loop();
    } catch (RuntimeException e2) {
      e2.printStackTrace();
    }

    if (!result) {
      return null;
    }

    return selectedItem;
  }

  /**
   * The handler is created in showSelectDialog, so this path relies on that method already
   * running.
   */
  private void endDialog(boolean result) {
    this.result = result;
    dismiss();

    Message m = handler.obtainMessage();
    handler.sendMessage(m);
  }

  /**
   * True only when the dialog ended by picking an item.
   */
  public boolean isResult() {
    return result;
  }

  /**
   * Display label attached to an item as the second element of a Pair; its toString is the text
   * shown.
   */
  static public class NameForObject {
    private final String name;

    public NameForObject(String n) {
      name = n;
    }

    public String toString() {
      return name;
    }
  }

  private class SelectDialogArrayAdapter extends ArrayAdapter {

    public SelectDialogArrayAdapter(Context context, int layout, List objects) {
      super(context, layout, objects);
    }

    /**
     * Replaces the default text with the resolved name, centred, and shows "[unknown]" when even
     * toString is empty.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = super.getView(position, convertView, parent);
      String text = getTextForObject(getItem(position));
      if (text.isEmpty()) {
        text = "[unknown]";
      }

      ((TextView) view.findViewById(R.id.text1)).setText(text);
      ((TextView) view.findViewById(R.id.text1)).setGravity(Gravity.CENTER);

      return view;
    }
  }
}
