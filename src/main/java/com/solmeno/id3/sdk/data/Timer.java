/*
 * Models a scheduled action: when it runs (time text, repeat type, selected days, time zone,
 * minute offset) and what it runs, kept in rules as a list of loosely typed maps so arbitrary JSON
 * values survive deserialization. Typed access goes through getRule, which rebuilds a Rule from
 * the first map, and the setRule overloads, which replace the list with one new map. Identity for
 * equals and hashCode rests on timerCode alone. update copies the scheduling and display fields
 * from another timer, and updateExtra copies only the order number.
 */
package com.solmeno.id3.sdk.data;

import com.solmeno.id3.sdk.utils.JSONUtils;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 定时器对象
 *
 */
public class Timer implements Serializable, Cloneable {

    private static final long serialVersionUID = 1374520036986140647L;

    public static final int STATUS_CLOSE = 0;//不激活状态
    public static final int STATUS_OPEN = 1;//激活状态
    /**
     * 一次性
     */
    public static final int REPEAT_ONCE = 2;
    /**
     * 一周循环
     */
    public static final int REPEAT_WEEK = 1;
    /**
     * 一月循环
     */
    public static final int REPEAT_MONTH = 0;
    public static final String SUNRISE = "0";//日出标记
    public static final String SUNSET = "1";//日落标记

    /**
     * Because the default is an empty string rather than null, equals works on a timer with no
     * code; two timers that both keep the default compare equal.
     */
    private String timerCode = "";//定时方案编号  定时模式没有编号，所以设置默认值为“”
    private String timerAlias;//定时方案别名
    private String timerLogo;//定时方案logo，例如倒计时
    private int repeat;//重复类型。0-每月循环；1-每周循环；2-一次性
    private String days;//重复选中的天。repeat为1，则为json数组[1,3]，其中1为周一，3为周三；如果repeat为2，则为具体某天如2015-10-11
    private String time;//定时时间，精确到时分秒，例如17:17:40
    private String timeZone;//定时时区，例如+08或者-11
    /**
     * Each map holds the fixed keys mac, deviceType, deviceAlias, deviceLogo, deviceOnline, status
     * and sceneCode, and every other key is a command name mapped to its data; getRule reads only
     * the first map.
     */
    private ArrayList<LinkedHashMap<String, Object>> rules;//设备指令列表，类Rule的属性，LinkedHashMap作为临时存储，为了解决JsonValue的数组问题
    /**
     * Gson reads and writes this field under the JSON key logo, not logoValue.
     */
    @SerializedName("logo")
    private String logoValue;//设备数据logo，例如D电安防
    private int timerStatus;//定时激活状态。0--不激活，1--激活
    private int timeOffset;//定时偏差时间，分钟为单位。如首页时间选择18:00，加上timeOffset结果为18:10，则表示最终执行时间为18:10
    private int order;//定时方案排序号，由服务器获取赋值
    private String areaCode;//定时关联区域号

    public Timer() {
        super();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Timer)) {
            return false;
        }

        if (this == o) {
            return true;
        }

        Timer timer = (Timer) o;
        return null != timerCode && timerCode.equals(timer.getTimerCode());
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getDays() {
        return days;
    }


    /**
     * Returns the text before the first colon as a number, so 17:17:40 gives 17; a null time, a
     * time with no colon such as the sunrise or sunset marker, or a non-numeric part all give 0.
     */
    public int getHour() {
        if (null == time) {
            return 0;
        }

        try {
            if (time.contains(":")) {
                return Integer.valueOf(time.split(":")[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public String getLogoValue() {
        return logoValue;
    }

    /**
     * Parses days as a JSON integer array, so [1,3] yields a list of 1 and 3; when the parse
     * yields null an empty list is returned, so callers never get null.
     */
    public ArrayList<Integer> getLoopMark() {
        ArrayList<Integer> selectDays = (ArrayList<Integer>) JSONUtils.fromJson(days, new TypeToken<ArrayList<Integer>>() {
        }.getType());
        return null == selectDays ? new ArrayList<Integer>() : selectDays;
    }

    /**
     * Takes the second colon-separated part, so 17:17:40 gives 17; a value such as 17: splits into
     * a single part, and the caught index error makes the result 0.
     */
    public int getMinite() {
        if (null == time) {
            return 0;
        }

        try {
            if (time.contains(":")) {
                return Integer.valueOf(time.split(":")[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getOrder() {
        return order;
    }

    public int getRepeat() {
        return repeat;
    }

    /**
     * Only the first map is turned into a Rule, and any later maps are ignored. deviceOnline and
     * status are cast to Number rather than Integer so that any boxed numeric type is accepted,
     * and a missing value becomes 0.
     */
    public Rule getRule() {
        if (null == rules || rules.size() <= 0) {
            return null;
        }

        LinkedHashMap<String, Object> linkedHashMap = rules.get(0);
        Rule rule = new Rule();
        rule.setMac((String) linkedHashMap.get("mac"));
        rule.setDeviceType((String) linkedHashMap.get("deviceType"));
        rule.setDeviceAlias((String) linkedHashMap.get("deviceAlias"));
        rule.setDeviceLogo((String) linkedHashMap.get("deviceLogo"));
        Number tmp1 = (Number) linkedHashMap.get("deviceOnline");
        Number tmp2 = (Number) linkedHashMap.get("status");
        String sceneCode = (String) linkedHashMap.get("sceneCode");
        rule.setSceneCode(sceneCode);
        rule.setDeviceOnline(null == tmp1 ? 0 : tmp1.intValue());
        rule.setStatus(null == tmp2 ? 0 : tmp2.intValue());

        // 其余键均视为设备指令
        Set<Map.Entry<String, Object>> entrySet = linkedHashMap.entrySet();
        // Every key outside the fixed set becomes a command through Cmd.Factory.createCmd, in the
        // map's insertion order.
        for (Map.Entry<String, Object> entry : entrySet) {
            String key = entry.getKey();
            if ("mac".equals(key) || "deviceType".equals(key) || "deviceAlias".equals(key)
                    || "deviceLogo".equals(key) || "deviceOnline".equals(key) || "status".equals(key)
                    || "sceneCode".equals(key)) {
                continue;
            }

            rule.addCmd(Cmd.Factory.createCmd(key, entry.getValue()));
        }
        return rule;
    }

    public ArrayList<LinkedHashMap<String, Object>> getRules() {
        return rules;
    }


    /**
     * Takes the third colon-separated part, so 17:17:40 gives 40; 17:17 has no third part, and the
     * caught index error makes the result 0.
     */
    public int getSecond() {
        if (null == time) {
            return 0;
        }

        try {
            if (time.contains(":")) {
                return Integer.valueOf(time.split(":")[2]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public String getTime() {
        return time;
    }

    public int getTimeOffset() {
        return timeOffset;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getTimerAlias() {
        return timerAlias;
    }

    public String getTimerCode() {
        return timerCode;
    }

    public String getTimerLogo() {
        return timerLogo;
    }

    public int getTimerStatus() {
        return timerStatus;
    }

    @Override
    public int hashCode() {
        // Hashes only timerCode, to match equals; a null code hashes to 37.
        return (null == timerCode ? 0 : timerCode.hashCode()) + 37;
    }

    /**
     * The time field doubles as a marker: a time equal to SUNRISE marks a sunrise timer instead of
     * a clock time, and isSunset works the same way with SUNSET.
     */
    public boolean isSunrise(){
        return SUNRISE.equals(time);
    }

    public boolean isSunset(){
        return SUNSET.equals(time);
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public void setLogoValue(String logoValue) {
        this.logoValue = logoValue;
    }

    public void setOrder(int order) {
        this.order = order;
    }


    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }


    /**
     * Each setRule overload clears the list and stores exactly one new map, so earlier rules are
     * dropped; this overload stores only the scene code.
     */
    public void setRule(String sceneCode) {
        if (null == rules) {
            rules = new ArrayList<>();
        }
        rules.clear();

        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("sceneCode", sceneCode);
        rules.add(data);
    }

    /**
     * Writes mac and deviceType, then each command's name and data as a key; a command named like
     * a fixed key such as mac overwrites that entry, and getRule will not read it back as a
     * command. A null cmdList throws NullPointerException.
     */
    public void setRule(String mac, String deviceType, ArrayList<Cmd.DataCmd> cmdList) {
        if (null == rules) {
            rules = new ArrayList<>();
        }
        rules.clear();

        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("mac", mac);
        data.put("deviceType", deviceType);
        for (Cmd.DataCmd dataCmd : cmdList) {
            data.put(dataCmd.getName(), dataCmd.getData());
        }
        rules.add(data);
    }

    /**
     * sceneCode is put after the commands, so it overwrites a command with the same name. The
     * Rule's alias, logo, online and status values are not written, so getRule on the result gives
     * null or 0 for them.
     */
    public void setRule(Rule rule) {
        if (null == rules) {
            rules = new ArrayList<>();
        }
        rules.clear();

        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("mac", rule.getMac());
        data.put("deviceType", rule.getDeviceType());
        for (Cmd.DataCmd dataCmd : rule.getCmdList()) {
            data.put(dataCmd.getName(), dataCmd.getData());
        }
        data.put("sceneCode", rule.getSceneCode());
        rules.add(data);
    }

    public void setRules(ArrayList<LinkedHashMap<String, Object>> rules) {
        this.rules = rules;
    }

    public void setTime(String time) {
        this.time = time;
    }


    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setTimerLogo(String timerLogo) {
        this.timerLogo = timerLogo;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }


    public void setTimerAlias(String timerAlias) {
        this.timerAlias = timerAlias;
    }


    public void setTimerCode(String timerCode) {
        this.timerCode = timerCode;
    }


    public void setTimerStatus(int timerStatus) {
        this.timerStatus = timerStatus;
    }

    /**
     * Copies everything except order, which updateExtra handles; rules is assigned by reference,
     * so both timers then share one list and a later change to it shows in both.
     */
    public void update(Timer timer) {
        this.timerCode = timer.getTimerCode();//定时方案编号
        this.timerAlias = timer.getTimerAlias();//定时方案别名
        this.repeat = timer.getRepeat();//重复类型。0-每月循环；1-每周循环；2-一次性
        this.days = timer.getDays();//重复选中的天。repeat为1，则为json数组[1,3]，其中1为周一，3为周三；如果repeat为2，则为具体某天如2015-10-11
        this.time = timer.getTime();//定时时间，精确到时分秒，例如17:17:40
        this.timeZone = timer.getTimeZone();//定时时区，例如+08或者-11
        this.rules = timer.getRules();//设备指令列表，类Rule属性
        this.logoValue = timer.getLogoValue();//定时动态logoValue，例如D电安防
        this.timerLogo = timer.getTimerLogo();//定时模版Logo，例如倒计时
        this.timerStatus = timer.getTimerStatus();//定时激活状态，0--不激活 1--激活状态
        this.areaCode = timer.getAreaCode();//定时关联区域号
        this.timeOffset = timer.getTimeOffset();//定时偏差时间
    }


    /**
     * Copies only the order number, which update leaves alone.
     */
    public void updateExtra(Timer timer) {
        this.order = timer.order;
    }
}
