/*
 * Builds the list of five selectable states (drinking, eating, exercise, fatigue, insomnia), each
 * with an icon that matches the current style and an unchecked flag. Each call returns a new list
 * of new maps, so toggling isChecked in one list does not affect a later call.
 */
package com.zaltavik.software.ecgcivilianversion.util;

import com.zaltavik.software.ecgcivilianversion.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NowStateManager {

    /**
     * Every map uses device_mac for the icon drawable, master_slave for the label and isChecked
     * starting at false. The labels and their order are the same in both styles, so only the icons
     * differ, and for a style other than night or youth the list is empty.
     */
    public static List<Map<String, Object>> getNowStateList() {
        List<Map<String, Object>> list = new ArrayList<>();
        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                // The night style uses the white icon set.
                Map<String, Object> whiteDrink = new HashMap<>();
                whiteDrink.put("device_mac", R.drawable.white_drink);
                whiteDrink.put("master_slave", "饮酒");
                whiteDrink.put("isChecked", false);
                list.add(whiteDrink);
                Map<String, Object> whiteEat = new HashMap<>();
                whiteEat.put("device_mac", R.drawable.white_eat);
                whiteEat.put("master_slave", "吃饭");
                whiteEat.put("isChecked", false);
                list.add(whiteEat);
                Map<String, Object> whiteSport = new HashMap<>();
                whiteSport.put("device_mac", R.drawable.white_sport);
                whiteSport.put("master_slave", "运动");
                whiteSport.put("isChecked", false);
                list.add(whiteSport);
                Map<String, Object> whiteWeary = new HashMap<>();
                whiteWeary.put("device_mac", R.drawable.white_weary);
                whiteWeary.put("master_slave", "疲劳");
                whiteWeary.put("isChecked", false);
                list.add(whiteWeary);
                Map<String, Object> whiteSleeplessness = new HashMap<>();
                whiteSleeplessness.put("device_mac", R.drawable.white_sleeplessness);
                whiteSleeplessness.put("master_slave", "失眠");
                whiteSleeplessness.put("isChecked", false);
                list.add(whiteSleeplessness);
                break;
            case SettingManager.STYLE_YOUTH:
                // Youth style: the same five entries in the same order, with the youth icon set.
                Map<String, Object> youthDrink = new HashMap<>();
                youthDrink.put("device_mac", R.drawable.drink_youth);
                youthDrink.put("master_slave", "饮酒");
                youthDrink.put("isChecked", false);
                list.add(youthDrink);
                Map<String, Object> youthEat = new HashMap<>();
                youthEat.put("device_mac", R.drawable.eat_youth);
                youthEat.put("master_slave", "吃饭");
                youthEat.put("isChecked", false);
                list.add(youthEat);
                Map<String, Object> youthSport = new HashMap<>();
                youthSport.put("device_mac", R.drawable.sport_youth);
                youthSport.put("master_slave", "运动");
                youthSport.put("isChecked", false);
                list.add(youthSport);
                Map<String, Object> youthWeary = new HashMap<>();
                youthWeary.put("device_mac", R.drawable.weary_youth);
                youthWeary.put("master_slave", "疲劳");
                youthWeary.put("isChecked", false);
                list.add(youthWeary);
                Map<String, Object> youthSleeplessness = new HashMap<>();
                youthSleeplessness.put("device_mac", R.drawable.sleeplessness_youth);
                youthSleeplessness.put("master_slave", "失眠");
                youthSleeplessness.put("isChecked", false);
                list.add(youthSleeplessness);
                break;
        }
        return list;
    }
}
