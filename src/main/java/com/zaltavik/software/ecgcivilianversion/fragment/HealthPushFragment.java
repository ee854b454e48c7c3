/*
 * Shows a fixed list of three health items in a ListView. getData builds one map per row, and a
 * SimpleAdapter binds the three keys of each map to the image and the two text views of the item
 * layout. No data comes from outside; every row is set in code.
 */
package com.zaltavik.software.ecgcivilianversion.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zaltavik.software.ecgcivilianversion.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 健康推送
 */
public class HealthPushFragment extends Fragment {
    private View view;
    private ListView lv_healthNews;
    private SimpleAdapter simpleAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_health_push, container, false);
        // Keys and view ids pair by position: health_img goes to im_health_img, health_title to
        // tv_health_title and health_info to tv_health_info. An Integer bound to an ImageView is
        // read as a drawable resource id.
        simpleAdapter = new SimpleAdapter(getContext(), getData(), R.layout.item_health_news, new String[] {"health_img", "health_title", "health_info"},
                new int[] {R.id.im_health_img, R.id.tv_health_title, R.id.tv_health_info});
        lv_healthNews = view.findViewById(R.id.lv_health_push);
        lv_healthNews.setAdapter(simpleAdapter);
        return view;
    }

    private List<? extends Map<String, ?>> getData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        // All three rows share the same image and title and differ only in their info text.
        map.put("health_img", R.drawable.ask_mark);
        map.put("health_title", "有毒食品谣言");
        map.put("health_info", "空心、尖头的西红柿都是打激素的？");
        list.add(map);

        // Each row needs a new map; refilling the same map would make every row show the last
        // values.
        map = new HashMap<String, Object>();
        map.put("health_img", R.drawable.ask_mark);
        map.put("health_title", "有毒食品谣言");
        map.put("health_info", "空心菜最容易富集重金属？");
        list.add(map);

        map = new HashMap<String, Object>();
        map.put("health_img", R.drawable.ask_mark);
        map.put("health_title", "有毒食品谣言");
        map.put("health_info", "顶花带刺的黄瓜有毒？");
        list.add(map);

        return list;
    }

}
