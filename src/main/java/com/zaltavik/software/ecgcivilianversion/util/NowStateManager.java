package com.zaltavik.software.ecgcivilianversion.util;

import com.zaltavik.software.ecgcivilianversion.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the five status choices shown to the user.
 */
public class NowStateManager {

    /**
     * Returns a new list of new maps on each call, so toggling "isChecked" on one list does not
     * affect the next. The entries always follow the order 饮酒, 吃饭, 运动, 疲劳, 失眠.
     */
    public static List<Map<String, Object>> getNowStateList() {
        List<Map<String, Object>> list = new ArrayList<>();
        // The style only picks the icon set: 0 uses the white icons and 1 the youth icons. Any
        // other style returns an empty list.
        switch (SettingManager.getInstance().getStyle()) {
            case SettingManager.STYLE_NIGHT:
                Map<String, Object> map1 = new HashMap<>();
                // The icon resource goes under "device_mac" and the label under "master_slave".
                // Readers of these maps must use the same keys.
                map1.put("device_mac", R.drawable.white_drink);
                map1.put("master_slave", "饮酒");
                map1.put("isChecked", false);
                list.add(map1);
                Map<String, Object> map2 = new HashMap<>();
                map2.put("device_mac", R.drawable.white_eat);
                map2.put("master_slave", "吃饭");
                map2.put("isChecked", false);
                list.add(map2);
                Map<String, Object> map3 = new HashMap<>();
                map3.put("device_mac", R.drawable.white_sport);
                map3.put("master_slave", "运动");
                map3.put("isChecked", false);
                list.add(map3);
                Map<String, Object> map4 = new HashMap<>();
                map4.put("device_mac", R.drawable.white_weary);
                map4.put("master_slave", "疲劳");
                map4.put("isChecked", false);
                list.add(map4);
                Map<String, Object> map5 = new HashMap<>();
                map5.put("device_mac", R.drawable.white_sleeplessness);
                map5.put("master_slave", "失眠");
                map5.put("isChecked", false);
                list.add(map5);
                break;
            case SettingManager.STYLE_YOUTH:
                Map<String, Object> map6 = new HashMap<>();
                map6.put("device_mac", R.drawable.drink_youth);
                map6.put("master_slave", "饮酒");
                map6.put("isChecked", false);
                list.add(map6);
                Map<String, Object> map7 = new HashMap<>();
                map7.put("device_mac", R.drawable.eat_youth);
                map7.put("master_slave", "吃饭");
                map7.put("isChecked", false);
                list.add(map7);
                Map<String, Object> map8 = new HashMap<>();
                map8.put("device_mac", R.drawable.sport_youth);
                map8.put("master_slave", "运动");
                map8.put("isChecked", false);
                list.add(map8);
                Map<String, Object> map9 = new HashMap<>();
                map9.put("device_mac", R.drawable.weary_youth);
                map9.put("master_slave", "疲劳");
                map9.put("isChecked", false);
                list.add(map9);
                Map<String, Object> map10 = new HashMap<>();
                map10.put("device_mac", R.drawable.sleeplessness_youth);
                map10.put("master_slave", "失眠");
                map10.put("isChecked", false);
                list.add(map10);
                break;
        }
        return list;
    }
}
