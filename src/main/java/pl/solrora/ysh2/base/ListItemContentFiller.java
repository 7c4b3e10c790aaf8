/*
 * Fills one list row through ListItemViewInterface according to the runtime type of the item, so
 * one adapter can show devices, device types, group controls, rooms, scenes, scene commands,
 * homes, icons and Bluetooth scan results. For device rows the kind of host activity also matters:
 * selection screens mark chosen devices, the main and room screens show live state, and the room
 * editor marks room membership. Devices are looked up again through AdapterSDK by MAC, and a
 * device it does not know leaves the row unfilled. Items of any other type leave the holder
 * unchanged.
 */
package pl.solrora.ysh2.base;

import android.app.Activity;
import android.bluetooth.le.ScanResult;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.solmeno.id3.sdk.data.Device;
import com.solmeno.id3.sdk.data.Home;
import com.solmeno.id3.sdk.data.Room;
import com.solmeno.id3.sdk.data.Scene;

import java.util.HashMap;
import java.util.List;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.DataActivity;
import pl.solrora.ysh2.MainActivity;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.device.GeneralDeviceType;
import pl.solrora.ysh2.device.GroupControlType;
import pl.solrora.ysh2.room.EditRoomActivity;
import pl.solrora.ysh2.room.RoomActivity;
import pl.solrora.ysh2.room.RoomIcon;
import pl.solrora.ysh2.scene.SceneCmd;
import pl.solrora.ysh2.scene.SceneHelper;
import pl.solrora.ysh2.scene.SceneStopperStorage;
import pl.solrora.ysh2.utils.DeviceStateHolder;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.HubUpdateState;

public class ListItemContentFiller {

  public static void fill(Object item, ListItemViewInterface holder, Activity activity) {
    if (item instanceof Drawable) {
      holder.setImageViewDrawable((Drawable)item);
    } else if (item instanceof RoomIcon) {
      RoomIcon icon = (RoomIcon)item;
      holder.setImageViewDrawable(icon.getDrawable());
    } else if (item instanceof Device) {
      // Only the MAC of the item is used; if AdapterSDK no longer knows the device, the method
      // returns and leaves the holder as it was.
      Device dev = AdapterSDK.getInstance().getDevice(((Device)item).getMac());
      if (dev == null) {
        return;
      }
      if (dev.getDeviceType().equals("02000001")) {     // hub
        holder.setNameViewText(dev.getDeviceAlias() + "\nMAC: " + dev.getMac().toUpperCase());
        // A pending update replaces the hub image with a warning icon; in the lite layout that
        // icon is loaded as a drawable so it can be tinted before it is set.
        if (activity instanceof DataActivity) {
          if (HubUpdateState.isUpdateAvailable(dev.getMac())) {
            if (((DataActivity)activity).isLayoutLite) {
              Drawable d = activity.getResources().getDrawable(R.drawable.ic_warning_white_48dp);
              d.setTint(activity.getResources().getColor(R.color.colorOnSurfaceDimmedLess));
              holder.setImageViewDrawable(d);
            } else
              holder.setImageViewResource(R.drawable.ic_warning_white_48dp);
          } else
            holder.setImageViewResource(Helpers.getHubImgRes(dev));
          // Outside select mode the red check shows that the hub is online.
          if (!((DataActivity)activity).isSelectMode() && dev.isOnline())
            holder.setExtraViewImage(R.drawable.ic_check_circle_red_24dp);
        }
      } else {
        // This cast means non-hub devices must be shown in a BaseActivity.
        boolean isLayoutLite = ((BaseActivity)activity).isLayoutLite;
        GeneralDeviceType deviceType = GeneralDeviceType.getForDevice(dev);
        int img = deviceType.getImageResource(isLayoutLite);
        holder.setImageViewResource(img);
        holder.setNameViewText(dev.getDeviceAlias());
        if (activity instanceof DataActivity) {
          // The tint must come after setImageViewResource, because it acts on the drawable the
          // holder currently shows.
          holder.getImageViewDrawable().setTint(activity.getResources().getColor(Helpers.isNightMode() ? R.color.colorOnSurfaceDimmed : R.color.colorOnSurfaceDimmedLess));
          List selected = ((DataActivity)activity).getSelectedItems();
          // contains relies on Device equality, so the selected list must hold objects equal to
          // the SDK copy looked up above.
          if (selected != null && selected.contains(dev))
            holder.setExtraViewImage(R.drawable.ic_check_circle_red_24dp);
        } else if (activity == null || activity instanceof MainActivity || activity instanceof RoomActivity) {
          // Bidirectional devices show their reported state; the others show the name of their
          // last operation instead.
          if (Helpers.isDeviceBidirectional(dev)) {
            String extra = DeviceStateHolder.getInstance().getDeviceStateName(dev.getMac());
            // WORK, ? and RESP show an icon rather than text, and the icon is tinted only in the
            // lite layout.
            if (extra.equals("WORK")) {
              holder.setExtraViewImage(R.drawable.ic_work_white_100dp);
              if (isLayoutLite)
                holder.getExtraViewDrawable().setTint(activity.getResources().getColor(R.color.colorOnSurfaceDimmedLess));
            } else if (extra.equals("?") || extra.equals("RESP")) {
              holder.setExtraViewImage(R.drawable.ic_sync_white_100dp);
              if (isLayoutLite)
                holder.getExtraViewDrawable().setTint(activity.getResources().getColor(R.color.colorOnSurfaceDimmedLess));
            } else if (extra.equals("LAN")) {
              holder.setExtraText("LAN");
            } else {
              // Types without a displayable state show text only for OFF; any other state leaves
              // the extra text unchanged.
              if (!deviceType.hasDisplayableState()) {
                if (extra.equals("OFF"))
                  holder.setExtraText(extra);
              } else {
                // OK becomes a position such as 40%, or for a venetian blind 40% | followed by the
                // translated angle and a degree sign, and switches replace it with the on or off
                // string. WARN gives the same position with a leading ! but has no switch case,
                // and any other state name is shown as it is.
                if (extra.equals("OK")) {
                  extra = String.valueOf(Helpers.getDeviceMotorPercent(dev)) + "%";
                  if (deviceType == GeneralDeviceType.VENETIAN_BLIND) {
                    extra += " | " + Helpers.angleTranslated(Helpers.getDeviceMotorAngle(dev)) + "°";
                  } else if (deviceType.isSwitch()) {
                    extra = activity.getString(Helpers.isSwitchOn(dev) ? R.string.on : R.string.off);
                  }
                } else if (extra.equals("WARN")) {
                  extra = "! " + String.valueOf(Helpers.getDeviceMotorPercent(dev)) + "%";
                  if (deviceType == GeneralDeviceType.VENETIAN_BLIND) {
                    extra += " | " + Helpers.angleTranslated(Helpers.getDeviceMotorAngle(dev)) + "°";
                  }
                }
                holder.setExtraText(extra);
              }
            }
          } else {
            holder.setExtraText(deviceType.getCommandName(activity, Helpers.getDeviceLastOperation(dev), true));
          }
        } else if (activity instanceof EditRoomActivity) {
          holder.getImageViewDrawable().setTint(activity.getResources().getColor(Helpers.isNightMode() ? R.color.colorOnSurfaceDimmed : R.color.colorOnSurfaceDimmedLess));
          // Devices already in the edited room get a red check, devices in some other room get a
          // gray one, and devices in no room get none.
          if (Helpers.isDeviceInRoom(dev, ((EditRoomActivity)activity).getRoom()))
            holder.setExtraViewImage(R.drawable.ic_check_circle_red_24dp);
          else if (Helpers.isDeviceInAnyRoom(dev))
            holder.setExtraViewImage(R.drawable.ic_check_circle_gray_24dp);
        }
      }
    } else if (item instanceof GeneralDeviceType) {
      GeneralDeviceType deviceType = (GeneralDeviceType)item;
      holder.setNameViewText(deviceType.getName());
      // As with device rows, this cast means device types must be shown in a BaseActivity.
      holder.setImageViewResource(deviceType.getImageResource(((BaseActivity)activity).isLayoutLite));
      holder.getImageViewDrawable().setTint(activity.getResources().getColor(Helpers.isNightMode() ? R.color.colorOnSurfaceDimmed : R.color.colorOnSurfaceDimmedLess));
    } else if (item instanceof GroupControlType) {
      GroupControlType controlType = (GroupControlType)item;
      holder.setNameViewText(activity.getString(controlType.getNameResource()));
      // Group controls use the non-lite image whatever the layout.
      holder.setImageViewResource(controlType.getImageResource(false));
    } else if (item instanceof Room) {
      Room room = (Room)item;
      holder.setImageViewDrawable(RoomIcon.getDrawable(activity, room));
      holder.setNameViewText(room.getName());
      // Room rows set an empty extra text, so no state text appears for them.
      holder.setExtraText("");
    } else if (item instanceof Scene) {
      Scene scene = (Scene)item;
      holder.setNameViewText(scene.getSceneName());

      // The extra view works as a run button: a tap calls runScene, a long press calls runScene
      // with false, and both then show the stop button on this holder.
      holder.setExtraViewOnTouchListener(new MyOnTouchListener(MyOnTouchListener.FilterReceiver.BACKGROUND, MyOnTouchListener.FilterMode.LIGHTEN));
      holder.setExtraViewOnClickListener(view -> {
        BaseActivity baseActivity = (BaseActivity)activity;
        SceneHelper.runScene(baseActivity, scene);
        SceneHelper.showSceneStopButton(holder, baseActivity, scene);
      });
      holder.setExtraViewOnLongClickListener(view -> {
        BaseActivity baseActivity = (BaseActivity)activity;
        SceneHelper.runScene(baseActivity, scene, false);
        SceneHelper.showSceneStopButton(holder, baseActivity, scene);
        return true;
      });

      // Lite rows fill extra counters found by id in the row view, so the scene row layout must
      // contain the scene_v1 to scene_v4 views.
      if (activity instanceof BaseActivity && ((BaseActivity)activity).isLayoutLite) {
        int totalCommands = scene.getSceneRuleList().size();
        TextView devicesView = holder.getView().findViewById(R.id.scene_v1_text);
        devicesView.setText(String.valueOf(totalCommands));

        // Each timer counter is shown only when its map value is not the string 0; the map must
        // hold both the hour and astro keys, because equals is called on each value.
        HashMap<String, String> timerInfo = Helpers.getSceneTimersInfos(scene);
        if (!timerInfo.get("hour").equals("0")) {
          holder.getView().findViewById(R.id.scene_v2).setVisibility(View.VISIBLE);
          holder.getView().findViewById(R.id.scene_v2_text).setVisibility(View.VISIBLE);
          ((TextView)holder.getView().findViewById(R.id.scene_v2_text)).setText(timerInfo.get("hour"));
        } else {
          holder.getView().findViewById(R.id.scene_v2).setVisibility(View.GONE);
          holder.getView().findViewById(R.id.scene_v2_text).setVisibility(View.GONE);
        }
        if (!timerInfo.get("astro").equals("0")) {
          holder.getView().findViewById(R.id.scene_v3).setVisibility(View.VISIBLE);
          holder.getView().findViewById(R.id.scene_v3_text).setVisibility(View.VISIBLE);
          ((TextView)holder.getView().findViewById(R.id.scene_v3_text)).setText(timerInfo.get("astro"));
        } else {
          holder.getView().findViewById(R.id.scene_v3).setVisibility(View.GONE);
          holder.getView().findViewById(R.id.scene_v3_text).setVisibility(View.GONE);
        }
        // A stopper time of 5 shows as 5 s; zero or less hides both the icon and its text.
        int stopperTime = SceneStopperStorage.getStopper(scene.getSceneCode());
        if (stopperTime > 0) {
          holder.getView().findViewById(R.id.scene_v4).setVisibility(View.VISIBLE);
          TextView stopperTimeView = holder.getView().findViewById(R.id.scene_v4_text);
          stopperTimeView.setVisibility(View.VISIBLE);
          stopperTimeView.setText(stopperTime > 0 ? stopperTime + " s" : "-");
        } else {
          holder.getView().findViewById(R.id.scene_v4).setVisibility(View.GONE);
          holder.getView().findViewById(R.id.scene_v4_text).setVisibility(View.GONE);
        }
      }
    } else if (item instanceof SceneCmd) {
      SceneCmd cmd = (SceneCmd)item;
      // The command is matched to its device by MAC to pick the type icon, but the row name comes
      // from the command itself.
      Device dev = AdapterSDK.getInstance().getDevice(cmd.getDeviceMac());
      if (dev == null) {
        return;
      }
      holder.setNameViewText(cmd.getDeviceName());
      GeneralDeviceType deviceType = GeneralDeviceType.getForDevice(dev);
      holder.setImageViewResource(deviceType.getImageResource(((BaseActivity)activity).isLayoutLite));
      holder.getImageViewDrawable().setTint(activity.getResources().getColor(Helpers.isNightMode() ? R.color.colorOnSurfaceDimmed : R.color.colorOnSurfaceDimmedLess));
      holder.setExtraText(Helpers.sceneCmdToString(activity, cmd, deviceType));
    } else if (item instanceof Home) {
      Home h = (Home)item;
      // A home is current when its code matches the SDK's current location; homes for which the
      // user is a guest get their own pair of icons.
      boolean isCurrent = h.getCode().equals(AdapterSDK.getInstance().getCurrentLocation().getCode());
      holder.setImageViewResource(AdapterSDK.getInstance().isGuestUser(h)
              ? (isCurrent ? R.drawable.location_shared_selected : R.drawable.location_shared)
              : (isCurrent ? R.drawable.location_selected : R.drawable.settings_location));
      // Only homes that are not current are dimmed, and only the current one gets the red check.
      if (!isCurrent)
        holder.getImageViewDrawable().setTint(activity.getResources().getColor(R.color.colorOnSurfaceDimmed));
      holder.setNameViewText(h.getName());
      if (isCurrent) {
        holder.setExtraViewImage(R.drawable.ic_check_circle_red_24dp);
      }
    } else if (item instanceof ScanResult) {
      ScanResult result = (ScanResult)item;
      String devName = result.getDevice().getName();
      // The suffix of the device name chooses between the two images.
      holder.setImageViewResource(devName.endsWith("7010")? R.drawable.yshmouse_400 : R.drawable.ysh3_400);
      holder.setNameViewText(devName);
    }
  }

}
