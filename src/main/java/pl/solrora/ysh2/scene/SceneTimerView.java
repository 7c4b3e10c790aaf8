/*
 * Builds one row that shows a scene's timer: its clock time, or sunrise or sunset with an offset,
 * the repeat days on a second line, and an on/off button. Tapping the row or its text opens
 * SetTimerActivity with the scene and the timer code. The on/off button acts only inside
 * EditSceneActivity, where it asks that activity to flip the timer's status. The lite or full
 * layout, and the matching button styling, follow the hosting BaseActivity's isLayoutLite.
 */
package pl.solrora.ysh2.scene;

import android.content.Context;
import android.content.Intent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solmeno.id3.sdk.data.Scene;
import com.solmeno.id3.sdk.data.Timer;

import pl.solrora.ysh2.Configuration;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.utils.Helpers;

public class SceneTimerView extends RelativeLayout {

  private TextView timerTextView;
  private TextView timerOnOffButton;
  private Context mContext;
  private Timer mTimer;
  private boolean isLayoutLite = false;
  private int bgUnselectedTintColor;
  private int bgSelectedTintColor;

  public SceneTimerView(Context context, final Scene s, Timer timer) {
    super(context);

    // With a null scene or timer the view is left empty: nothing is inflated and the fields stay
    // null.
    if (s == null || timer == null) {
      return;
    }

    mContext = context;
    mTimer = timer;

    if (mContext instanceof BaseActivity) {
      isLayoutLite = ((BaseActivity) mContext).isLayoutLite();
    }

    inflate(
        context, isLayoutLite ? R.layout.scene_timer_lite : R.layout.scene_timer, SceneTimerView.this);

    timerTextView = (TextView) findViewById(R.id.timer_textview);
    timerTextView.setOnClickListener(
        v -> {
          Intent intent = new Intent(mContext, SetTimerActivity.class);
          intent.putExtra("scene", s);
          intent.putExtra("timer_id", mTimer.getTimerCode());
          mContext.startActivity(intent);
        });

    setOnClickListener(
        v -> {
          Intent intent = new Intent(mContext, SetTimerActivity.class);
          intent.putExtra("scene", s);
          intent.putExtra("timer_id", mTimer.getTimerCode());
          mContext.startActivity(intent);
        });

    // A non-empty day list goes on its own line below the time.
    String repeatDescription = Helpers.daysSelectedToString(mTimer.getLoopMark(), true);
    if (repeatDescription.length() > 0) {
      repeatDescription = "\n" + repeatDescription;
    }

    // Positive offsets get an explicit plus sign, while negative ones already carry their minus:
    // 15 shows " +15", -10 shows " -10" and zero shows nothing.
    String offset = "";
    if (mTimer.getTimeOffset() > 0) {
      offset = " +" + mTimer.getTimeOffset();
    } else if (mTimer.getTimeOffset() < 0) {
      offset = " " + mTimer.getTimeOffset();
    }

    // Sunrise is checked first, then sunset, then clock time. Seconds are shown only when the
    // configuration asks for them and the scene has a standard device: hour 7, minute 5, second 0
    // gives 07:05:00, otherwise 07:05.
    String description =
        mTimer.isSunrise()
            ? mContext.getString(R.string.timer_type_sunrise) + offset
            : mTimer.isSunset()
                ? mContext.getString(R.string.timer_type_sunset) + offset
                : Configuration.shouldShowSceneSeconds(mContext)
                        && Helpers.hasSceneAnyStandardDevice(s)
                    ? String.format(
                        "%02d:%02d:%02d",
                        mTimer.getHour(), mTimer.getMinite(), mTimer.getSecond())
                    : String.format("%02d:%02d", mTimer.getHour(), mTimer.getMinite());
    timerTextView.setText(description + repeatDescription);

    bgUnselectedTintColor = getResources().getColor(R.color.colorOnSurfaceDimmedMore);
    bgSelectedTintColor =
        getResources()
            .getColor(
                Helpers.isNightMode()
                    ? R.color.colorOnSurfaceDimmed
                    : R.color.colorOnSurfaceDimmedLess);

    // Status 1 means on; any other value is shown as off.
    boolean isTimerOn = mTimer.getTimerStatus() == 1;
    timerOnOffButton = findViewById(R.id.timer_on_off_button);
    timerOnOffButton.setText(context.getString(isTimerOn ? R.string.timer_on : R.string.timer_off));
    timerOnOffButton.setTextColor(
        ContextCompat.getColor(context, isTimerOn ? R.color.white : R.color.mediumGray));
    // The lite layout tints the existing background, with a tint that differs between night and
    // day mode; the full layout swaps whole drawables.
    if (isLayoutLite) {
      timerOnOffButton
          .getBackground()
          .setTint(isTimerOn ? bgSelectedTintColor : bgUnselectedTintColor);
    } else {
      timerOnOffButton.setBackgroundResource(
          isTimerOn ? R.drawable.button_round_blue : R.drawable.button_round_gray);
    }

    // isTimerOn holds the status at construction, so the request asks for its opposite; the row is
    // not redrawn here.
    timerOnOffButton.setOnClickListener(
        v -> {
          {
            if (mContext instanceof EditSceneActivity) {
              ((EditSceneActivity) mContext).setTimer(mTimer, !isTimerOn);
            }
          }
        });
  }
}
