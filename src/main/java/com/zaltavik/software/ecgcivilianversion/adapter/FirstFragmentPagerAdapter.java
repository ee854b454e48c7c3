/*
 * Feeds a ViewPager from a list of fragments supplied by the caller; the page count and order
 * follow that list.
 */
package com.zaltavik.software.ecgcivilianversion.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 主界面各页面的Fragment适配器
 */
public class FirstFragmentPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragmentList;

    public FirstFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
        super(fm);
        // The caller's list is kept by reference, not copied, so changes made through it affect
        // the pages this adapter reports.
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it has no fragment stored for that position
        // yet.
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }
}
