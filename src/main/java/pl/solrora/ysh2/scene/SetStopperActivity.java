/*
 * Lets the user set how many seconds after a run a scene is stopped automatically. The delay can
 * be typed in or measured. Pressing record runs the scene without its stopper, and a timer counts
 * seconds until record is pressed again, which also stops the scene. Saving writes the offset
 * through SceneStopperStorage, which SceneHelper.stopSceneIfNeeded reads on later runs, and delete
 * removes it. Destroying the activity or saving during a recording stops the scene first.
 */
package pl.solrora.ysh2.scene;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmeno.id3.sdk.data.Scene;

import java.util.Calendar;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.utils.CustomToolbarActionListener;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Toolbar;

public class SetStopperActivity extends BaseActivity implements CustomToolbarActionListener {
  /**
   * Smallest delay, in seconds, kept after measuring or typing.
   */
  private static final int MIN_OFFSET = 3;
  private TextView sceneNameTextView;
  private ImageView recordImageView;
  private TextView recordTextView;
  private TextView offsetTextView;
  private int offset = 0;
  private boolean isStopperSet = false;
  private boolean isRecording = false;
  /**
   * Counts one per second for up to three minutes while recording, so a measured offset cannot go
   * past about 180 seconds.
   */
  private CountDownTimer recordTimer =
      new CountDownTimer(60 * 3 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
          offset++;
        }

        @Override
        public void onFinish() {
          // Nothing
        }
      };
  private Scene mScene;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(
        isLayoutLite ? R.layout.activity_set_stopper_lite : R.layout.activity_set_stopper);
    findView();
    init();
    setToolbar();
  }

  @Override
  protected void onResume() {
    super.onResume();
    setViews();
  }

  @Override
  protected void onDestroy() {
    // A scene started for measuring was run without its stopper, so it is stopped when the screen
    // goes away.
    if (isRecording) {
      SceneHelper.stopScene(this, mScene);
      isRecording = false;
    }
    recordTimer.cancel();
    super.onDestroy();
  }

  private void findView() {
    sceneNameTextView = (TextView) findViewById(R.id.tv_name);
    recordImageView = (ImageView) findViewById(R.id.set_stopper_type_icon);
    recordTextView = (TextView) findViewById(R.id.set_timer_type_textview);
    offsetTextView = (TextView) findViewById(R.id.set_stopper_offset_textview);
  }

  private void init() {
    mScene = (Scene) getIntent().getSerializableExtra("scene");
    if (mScene == null) {
      finish();
      return;
    }

    // An offset of 0 means no stopper is stored; the DELETE action is offered only when one is.
    offset = SceneStopperStorage.getStopper(mScene.getSceneCode());
    isStopperSet = offset > 0;
  }

  protected void setToolbar() {
    Toolbar ctb = setToolbar(R.string.scene_stopper);
    ctb.setActionListener(this);

    if (isStopperSet) {
      ctb.addAction(Toolbar.ActionType.DELETE);
    }
    ctb.addAction(Toolbar.ActionType.SAVE);
  }

  private void setOffsetText() {
    offsetTextView.setText(offset > 0 ? offset + " " + getString(R.string.seconds) : getString(R.string.off));
  }

  private void setViews() {
    sceneNameTextView.setText(mScene.getSceneName());

    recordImageView.setOnClickListener(
        view -> {
          // Ending a measurement stops the scene and raises results under three seconds to
          // MIN_OFFSET; for example, stopping after about two seconds gives 2, which becomes 3.
          if (isRecording) {
            SceneHelper.stopScene(this, mScene);
            isRecording = false;
            recordImageView.setImageDrawable(getDrawable(R.drawable.ic_play_arrow_white_48dp));
            recordTextView.setHint(R.string.stopper_auto_setting_desc);
            recordTimer.cancel();
            if (offset < MIN_OFFSET) {
              offset = MIN_OFFSET;
            }
            setOffsetText();
          } else {
            // The scene runs without its saved stopper, so an existing delay cannot cut the
            // measurement short. Offset restarts at -1, since the first tick fires at once.
            SceneHelper.runScene(this, mScene, false);
            isRecording = true;
            recordTextView.setHint(R.string.stopper_auto_setting_stop_desc);
            recordImageView.setImageDrawable(getDrawable(R.drawable.ic_stop_white_48dp));
            offset = -1;
            recordTimer.start();
          }
        });

    setOffsetText();

    findViewById(R.id.set_stopper_offset_layout)
        .setOnClickListener(
            view -> {
              DialogHelper dh =
                  new DialogHelper(
                      this,
                      DialogHelper.DialogType.ENTER_INFO,
                      R.string.scene_stopper,
                      R.string.stopper_offset_desc);

              // The field starts blank when the stopper is off. Parsed values below 3, negative
              // ones included, become 3, and text that is not a number turns the stopper off (0).
              // A null result leaves the offset unchanged.
              dh.setEditText(offset > 0 ? String.valueOf(offset) : "");
              String name = dh.showSetInfoDialog();

              if (name != null) {
                try {
                  offset = Integer.parseInt(name);
                  if (offset < MIN_OFFSET) {
                    offset = MIN_OFFSET;
                  }
                } catch (NumberFormatException nfe) {
                  offset = 0;
                }

                setOffsetText();
              }
            });
  }

  private void setAlarm() {
    if (!checkAlarmPermissions()) {
      return;
    }

    PendingIntent pIntent =
        PendingIntent.getBroadcast(
            this, 0, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
    Calendar ct = Calendar.getInstance();
    ct.setTimeInMillis(System.currentTimeMillis());
    ct.set(Calendar.HOUR_OF_DAY, 12);
    ct.set(Calendar.MINUTE, 55);
    ct.set(Calendar.SECOND, 10);

    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      alarmManager.setExactAndAllowWhileIdle(
          AlarmManager.RTC, ct.getTimeInMillis(), pIntent);
    } else {
      alarmManager.set(AlarmManager.RTC, ct.getTimeInMillis(), pIntent);
    }
  }

  private boolean checkAlarmPermissions() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return true;
    }

    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    return alarmManager.canScheduleExactAlarms();
  }

  /**
   * Saving during a recording ends it first, as pressing stop does. An offset of 0 is stored as
   * "0", which stopSceneIfNeeded treats as no stopper.
   */
  private void save() {
    if (isRecording) {
      SceneHelper.stopScene(this, mScene);
      isRecording = false;
      recordTimer.cancel();
      if (offset < MIN_OFFSET) {
        offset = MIN_OFFSET;
      }
    }
    SceneStopperStorage.setStopper(mScene.getSceneCode(), offset);
    finish();
  }

  private void delete() {
    SceneStopperStorage.deleteStopper(mScene.getSceneCode());
    finish();
  }

  @Override
  public void onClick(View view) {
    if (view.getTag() instanceof Toolbar.ActionType) {
      onCustomToolbarActionClick((Toolbar.ActionType) view.getTag());
    }
  }

  @Override
  public void onCustomToolbarActionClick(Toolbar.ActionType actionType) {
    // In demo mode neither save nor delete does anything, so the screen stays open.
    if (id3Sdk.isDemoMode()) {
      return;
    }

    switch (actionType) {
      case DELETE:
        delete();
        break;
      case SAVE:
        save();
        break;
    }
  }
}
