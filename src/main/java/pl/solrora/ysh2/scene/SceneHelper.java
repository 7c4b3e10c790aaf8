/*
 * Starts and stops scenes and keeps the local device state in step with them. runScene marks each
 * rule's device with its expected level and sends the scene command. When a stopper delay is
 * stored for the scene, runScene also enqueues a delayed SceneStopperWorker, which comes back
 * through the worker variant of stopScene. Stopping sends operation value 2 to the scene's
 * stoppable devices, either as one batch that leaves out bidirectional devices or one request per
 * device in stopSceneManually. Activity variants report through toasts, loading dialogs and error
 * displays, while the worker variant logs and completes the worker's result future.
 */
package pl.solrora.ysh2.scene;

import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Scene;
import com.solmeno.id3.sdk.service.ApiObservable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.base.ListItemViewInterface;
import pl.solrora.ysh2.device.DeviceInfoRequestLooper;
import pl.solrora.ysh2.device.GeneralDeviceType;
import pl.solrora.ysh2.home.HomeFragmentLite;
import pl.solrora.ysh2.utils.DevicesSynchroniser;
import pl.solrora.ysh2.utils.Helpers;

public class SceneHelper {

  private static AdapterSDK SDK = AdapterSDK.getInstance();

  /**
   * Linear search of the SDK's scene list by code; returns null when no scene matches, which
   * callers treat as nothing to stop.
   */
  public static Scene getScene(String sceneCode) {
    List<Scene> scenes = SDK.getSceneList();

    for (Scene scene : scenes) {
      if (scene.getSceneCode().equals(sceneCode)) {
        return scene;
      }
    }

    return null;
  }

  public static void stopScene(SceneStopperWorker worker, String sceneId) {
    Scene scene = getScene(sceneId);
    // Failing the result here ends the worker at once when no scene has the tagged code.
    if (scene == null) {
      worker.result.set(ListenableWorker.Result.failure());
      return;
    }

    stopScene(worker, scene);
  }

  /**
   * Background variant used by SceneStopperWorker. There is no UI here, so results are logged and
   * end the worker's work.
   */
  public static void stopScene(SceneStopperWorker worker, Scene scene) {
    // Only stoppable devices that are not bidirectional get the stop command; isSceneStoppable and
    // the activity variant use the same filter.
    ArrayList<Device> stopableDevices = new ArrayList<>();

    for (Device device : Helpers.getSceneDevices(scene)) {
      if (GeneralDeviceType.isStoppable(device) && !Helpers.isDeviceBidirectional(device)) {
        stopableDevices.add(device);
      }
    }

    // The result future completes from the success or error callback. Handing the observable to
    // the worker lets onStopped dispose it if WorkManager stops the work first.
    worker.addObservable(
        SDK.batchExecute(stopableDevices, "operation", 2)
            .success(ignore -> {
              Log.d("SceneHelper", "stop SUCCESS");
              worker.result.set(ListenableWorker.Result.success());
            })
            .error(error -> {
              Log.e("SceneHelper", "stop ERROR", error);
              worker.result.set(ListenableWorker.Result.failure());
            }));
  }

  public static void stopScene(BaseActivity activity, String sceneId) {
    Scene scene = getScene(sceneId);
    if (scene == null) {
      return;
    }

    stopScene(activity, scene);
  }

  /**
   * Shows a stop button on the list item for five seconds after a run, then falls back to play.
   * Tapping stop stops the scene and shows play; tapping play runs the scene again and restarts
   * this cycle. Each call starts its own timer, and every timer's finish sets play whatever was
   * tapped since.
   */
  public static void showSceneStopButton(
      ListItemViewInterface view, BaseActivity activity, Scene scene) {
    view.setExtraViewImage(R.drawable.stop_round_48);
    view.setExtraViewOnClickListener(
        (v) -> {
          stopSceneManually(activity, scene);
          view.setExtraViewImage(R.drawable.play_round_48);
          view.setExtraViewOnClickListener(
              (v2) -> {
                SceneHelper.runScene(activity, scene);
                SceneHelper.showSceneStopButton(view, activity, scene);
              });
        });

    // Only onFinish matters; the one-second tick interval has no effect.
    new CountDownTimer(5000, 1000) {
      public void onTick(long millisUntilFinished) {
        // Nothing
      }

      public void onFinish() {
        view.setExtraViewImage(R.drawable.play_round_48);
        view.setExtraViewOnClickListener(
            (v) -> {
              SceneHelper.runScene(activity, scene);
              SceneHelper.showSceneStopButton(view, activity, scene);
            });
      }
    }.start();
  }

  /**
   * Unlike stopScene, bidirectional devices are included and each device gets its own command, so
   * HomeFragmentLite can mark each one stopped as its reply arrives. Each reply, success or error,
   * closes the loading dialog.
   */
  public static void stopSceneManually(BaseActivity activity, Scene scene) {
    List<Device> stoppableDevices = new ArrayList<>();
    for (Device device : Helpers.getSceneDevices(scene)) {
      if (GeneralDeviceType.isStoppable(device)) {
        stoppableDevices.add(device);
      }
    }

    activity.showLoadingDialog();

    for (Device device : stoppableDevices) {
      activity.addObservable(
          SDK.deviceExecute(device, "operation", 2)
              .success(
                  ignore -> {
                    activity.closeLoadingDialog();
                    HomeFragmentLite.setDeviceStopped(device);
                  })
              .error(
                  error -> {
                    activity.closeLoadingDialog();
                    Helpers.displayError(activity, error);
                  }));
    }
  }

  /**
   * Batch stop for screens, with the same device filter as the worker variant; success is shown as
   * a long toast.
   */
  public static void stopScene(BaseActivity activity, Scene scene) {
    ArrayList<Device> stopableDevices = new ArrayList<>();

    for (Device device : Helpers.getSceneDevices(scene)) {
      if (GeneralDeviceType.isStoppable(device) && !Helpers.isDeviceBidirectional(device)) {
        stopableDevices.add(device);
      }
    }

    activity.addObservable(
        SDK.batchExecute(stopableDevices, "operation", 2)
            .success(
                ignore ->
                    Toast.makeText(
                            activity, activity.getString(R.string.scene_stopped), Toast.LENGTH_LONG)
                        .show())
            .error(error -> Helpers.displayError(activity, error)));
  }

  public static void runScene(BaseActivity activity, Scene scene) {
    runScene(activity, scene, true);
  }

  /**
   * Device states are set before the command is sent, so the expected positions appear straight
   * away. When sceneExecute returns null no dialog is shown, but the stopper is still scheduled if
   * shouldStop is true; SetStopperActivity passes false while it measures a delay.
   */
  public static void runScene(BaseActivity activity, Scene scene, boolean shouldStop) {
    setDevicesStates(scene);

    ApiObservable observable = SDK.sceneExecute(scene);
    if (observable != null) {
      activity.showLoadingDialog();
      activity.addObservable(
          observable
              .success(
                  (success) -> {
                    activity.closeLoadingDialog();
                  })
              .error(
                  (error) -> {
                    activity.closeLoadingDialog();
                    Helpers.displayError(activity, error);
                  }));
    }

    if (shouldStop) {
      stopSceneIfNeeded(activity, scene);
    }
  }

  /**
   * True when at least one device would receive a command from stopScene.
   */
  public static boolean isSceneStoppable(Scene scene) {
    for (Device device : Helpers.getSceneDevices(scene)) {
      if (GeneralDeviceType.isStoppable(device) && !Helpers.isDeviceBidirectional(device)) {
        return true;
      }
    }

    return false;
  }

  public static void stopSceneIfNeeded(BaseActivity activity, Scene scene) {
    // The stored value is in seconds and is turned into milliseconds here; for example, a stored
    // 12 gives a 12000 ms initial delay. A missing entry reads as 0, so nothing is enqueued.
    int offsetSeconds = 1000 * SceneStopperStorage.getStopper(scene.getSceneCode());
    if (offsetSeconds == 0) {
      return;
    }

    // SceneStopperWorker finds the scene by this tag.
    WorkManager.getInstance(activity).enqueue(new OneTimeWorkRequest.Builder(SceneStopperWorker.class)
        .setInitialDelay(offsetSeconds, TimeUnit.MILLISECONDS).addTag(scene.getSceneCode()).build());
  }

  /**
   * Maps each rule to a target level. Operation 1 gives 0, operation 0 gives 100, and any other
   * operation value gives no level. Without an operation, targetPosition is used as is. For
   * example, {operation: 0} sets 100 and {targetPosition: 40} sets 40.
   */
  private static void setDevicesStates(Scene scene) {
    for (HashMap<String, Object> rule : scene.getRules()) {
      Device device = SDK.getDevice((String) rule.get("mac"));
      int level = -1;

      if (rule.get("operation") != null) {
        if (((Integer) rule.get("operation")) == 1) {
          level = 0;
        } else if (((Integer) rule.get("operation")) == 0) {
          level = 100;
        }
      } else if (rule.get("targetPosition") != null) {
        level = (Integer) rule.get("targetPosition");
      }

      if (level != -1) {
        // Radio adapters and 35EV devices are followed by polling through DeviceInfoRequestLooper;
        // other devices are only marked working in DevicesSynchroniser.
        if (!GeneralDeviceType.isRadioAdapter(device) && !GeneralDeviceType.is35EV(device)) {
          DevicesSynchroniser.getInstance().setDeviceWorking(device, level);
        } else {
          DeviceInfoRequestLooper.getInstance().start(device, level);
        }
      }
    }
  }
}
