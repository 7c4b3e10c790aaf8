/*
 * Models a scene: code, name, logo, linked area, server order and its device rules as raw maps.
 * getSceneRuleList turns those maps into Rule objects, sending the fixed keys to Rule fields and
 * every other key to a command. equals and hashCode use only sceneCode, and update and updateExtra
 * split a refresh into all fields but order, and order alone.
 */
package com.solmeno.id3.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 场景. Identity is sceneCode alone. Rules are kept as maps (mac, deviceType, optional
 * deviceAlias/deviceLogo/deviceOnline/status, then one entry per command), as the server sends them.
 */
public class Scene implements Serializable {
    private static final long serialVersionUID = 3318406727139853564L;

    private String sceneCode = "";//场景编号
    private String sceneName;//场景名称
    private String sceneLogo;//场景图标
    private String areaCode;//关联家庭号
    private int order;//排序号，由服务器赋值
    private ArrayList<LinkedHashMap<String, Object>> rules;//设备指令列表

    public Scene() {
        super();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Scene)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        Scene scene = (Scene) o;
        // Two distinct scenes with null codes are unequal; the identity check still makes a scene
        // equal itself.
        return sceneCode != null && sceneCode.equals(scene.getSceneCode());
    }

    @Override
    public int hashCode() {
        // sceneCode "a" hashes to 97 + 37 = 134, and a null code hashes to 37.
        return (null == sceneCode ? 0 : sceneCode.hashCode()) + 37;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Never null.
     */
    public ArrayList<LinkedHashMap<String, Object>> getRules() {
        // The new list is stored, not just returned, so rules a caller adds to it stay in this
        // scene.
        if (rules == null) {
            rules = new ArrayList<>();
        }
        return rules;
    }

    public String getSceneCode() {
        return sceneCode;
    }

    public String getSceneLogo() {
        return sceneLogo;
    }

    public String getSceneName() {
        return sceneName;
    }

    /**
     * The rule maps as Rule objects: the fixed keys fill the Rule, every other key becomes a command.
     */
    public ArrayList<Rule> getSceneRuleList() {
        // A fresh list on each call, so editing the returned Rules leaves the stored maps
        // unchanged.
        ArrayList<Rule> list = new ArrayList<>();
        // Goes through getRules, so a null rule list yields an empty result and, as a side effect,
        // is replaced by an empty stored list.
        for (LinkedHashMap<String, Object> map : getRules()) {
            Rule rule = new Rule();
            // LinkedHashMap keeps insertion order, so commands reach the Rule in the order their
            // keys arrived.
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                Object value = entry.getValue();
                switch (entry.getKey()) {
                    case "mac":
                        // The cast throws ClassCastException when the value is not a String, while
                        // null passes through.
                        rule.setMac((String) value);
                        break;
                    case "deviceType":
                        rule.setDeviceType((String) value);
                        break;
                    case "deviceAlias":
                        rule.setDeviceAlias((String) value);
                        break;
                    case "deviceLogo":
                        rule.setDeviceLogo((String) value);
                        break;
                    case "deviceOnline":
                        // Any Number is truncated to int, so 1.0 becomes 1; a non-number,
                        // including null or the string "1", becomes 0.
                        rule.setDeviceOnline(value instanceof Number ? ((Number) value).intValue() : 0);
                        break;
                    case "status":
                        rule.setStatus(value instanceof Number ? ((Number) value).intValue() : 0);
                        break;
                    case "sceneCode":
                        rule.setSceneCode((String) value);
                        break;
                    default:
                        // Every key not matched above goes to Cmd.Factory with its raw value, and
                        // the result is added as a command.
                        rule.addCmd(Cmd.Factory.createCmd(entry.getKey(), value));
                }
            }
            list.add(rule);
        }
        return list;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setRules(ArrayList<LinkedHashMap<String, Object>> rules) {
        this.rules = rules;
    }

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public void setSceneLogo(String sceneLogo) {
        this.sceneLogo = sceneLogo;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    /**
     * Copies every field except order; the rules list is shared, not copied.
     */
    public void update(Scene scene) {
        this.sceneCode = scene.getSceneCode();
        this.sceneName = scene.getSceneName();
        this.sceneLogo = scene.getSceneLogo();
        this.areaCode = scene.getAreaCode();
        // Reads the field rather than getRules, so a null source list stays null here until
        // getRules is called.
        this.rules = scene.rules;
    }

    /**
     * Takes only the order, which update leaves alone.
     */
    public void updateExtra(Scene scene) {
        this.order = scene.order;
    }
}
