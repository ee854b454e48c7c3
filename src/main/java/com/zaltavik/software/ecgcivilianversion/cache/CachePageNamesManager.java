/*
 * Keeps an in-memory stack of page names, backed by the private preferences file PAGE_NAMES so the
 * names outlast the process. getInstance builds the one shared instance on its first call, opens
 * the preferences and loads any saved names. Callers then push with setPageNames, read the top
 * with getNowPageName and pop with removeNowPageNames.
 */
package com.zaltavik.software.ecgcivilianversion.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltavik.software.ecgcivilianversion.base.CrashApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 缓存界面名称
 */
public class CachePageNamesManager {
    /**
     * Ordered list whose last element is the current page name.
     */
    private List<String> pageNames;
    private static SharedPreferences sharedPreferences;
    private static CachePageNamesManager cachePageNamesManager;

    public CachePageNamesManager() {
        pageNames = new ArrayList<>();
    }

    public String getPageName(int position) {
        return pageNames.get(position);
    }

    public List<String> getPageNames () {
        return pageNames;
    }

    public static CachePageNamesManager getInstance() {
        if(cachePageNamesManager == null) {
            cachePageNamesManager = new CachePageNamesManager();
            // The preferences must be open before readPageNames runs, because it reads from them.
            sharedPreferences = CrashApplication.getInstance().getSharedPreferences("PAGE_NAMES",
                    Context.MODE_PRIVATE);
            cachePageNamesManager.readPageNames();
        }
        return cachePageNamesManager;
    }

    public String getNowPageName() {
        // Throws IndexOutOfBoundsException when the list is empty.
        return pageNames.get(pageNames.size() - 1);
    }

    public void setPageNames(String name) {
        this.pageNames.add(name);
        // Each push rewrites the whole saved set and writes it synchronously with commit.
        cachePageNamesManager.savePageNames();
    }

    public void removeNowPageNames () {
        this.pageNames.remove(pageNames.size() - 1);
    }

    public void savePageNames() {
        // A set holds one copy of each name and keeps no order, so names read back can come in
        // another order, with repeats merged.
        Set<String> pageNameSet = new HashSet<String>();
        for(String pageName : pageNames)
            pageNameSet.add(pageName);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet("page_names", pageNameSet);
        editor.commit();
    }

    public void readPageNames() {
        Set<String> pageNameSet = sharedPreferences.getStringSet("page_names", new HashSet<String>());
        for(String pageName : pageNameSet)
            this.pageNames.add(pageName);
    }
}
