/*
 * Keeps each scene's stopper delay, in seconds, as a string under the key "seconds" in the remote
 * user data of type SCENE_STOPPER, keyed by scene code. SetStopperActivity writes and deletes it,
 * and SceneHelper reads it to schedule the delayed stop.
 */
package pl.solrora.ysh2.scene;

import java.util.HashMap;
import java.util.Map;

import pl.solrora.ysh2.firebase.RemoteUserData;
import pl.solrora.ysh2.firebase.RemoteUserDataStorage;

public class SceneStopperStorage {
  public static final String remoteDataParamKey = "seconds";
  public static final RemoteUserData.DataType remoteDataType = RemoteUserData.DataType.SCENE_STOPPER;
  private static RemoteUserDataStorage storage = RemoteUserDataStorage.getInstance();

  SceneStopperStorage() {}

  /**
   * Flattens the per-scene maps into scene code to seconds string; a scene without the key maps to
   * null.
   */
  public static HashMap<String, String> getAll() {
    HashMap<String, String> map = new HashMap<>();
    HashMap<String, HashMap<String, String>> allDatas =
        storage.getAllData(SceneStopperStorage.remoteDataType);
    for (Map.Entry<String, HashMap<String, String>> entry : allDatas.entrySet()) {
      map.put(entry.getKey(), entry.getValue().get(SceneStopperStorage.remoteDataParamKey));
    }
    return map;
  }

  public static void deleteStopper(String sceneId) {
    storage.deleteDataForItem(remoteDataType, sceneId, remoteDataParamKey);
  }

  public static void setStopper(String sceneId, Integer offset) {
    storage.setDataForItem(remoteDataType, sceneId, remoteDataParamKey, offset.toString());
  }

  /**
   * Returns 0 when the scene has no stored data, which callers read as no stopper.
   */
  public static Integer getStopper(String sceneId) {
    HashMap<String, String> itemData = storage.getDataForItem(remoteDataType, sceneId);

    if (itemData != null) {
      return Integer.valueOf(itemData.get(SceneStopperStorage.remoteDataParamKey));
    }

    return 0;
  }
}
