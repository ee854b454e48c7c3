package com.zaltavik.software.ecgcivilianversion.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.zaltavik.software.ecgcivilianversion.cache.LruCacheManager;
import com.zaltavik.software.ecgcivilianversion.view.ChoiceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Helpers with the inputs that callers give them: the byte cache's budget, the choice chart's labels. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void cacheKeepsToItsBudgetInKilobytes() {
        LruCacheManager cache = new LruCacheManager(2);
        cache.putCache("a", new byte[1024]);
        cache.putCache("b", new byte[1024]);
        cache.putCache("c", new byte[1024]);
        assertNull(cache.getCache("a"));
        assertNotNull(cache.getCache("c"));
    }

    @Test
    public void choiceChartNumbersSpokesPastItsLabels() {
        ChoiceView chart = new ChoiceView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        chart.initView(2, 2, 1, 20, 0xff000000, 5, new int[12], new String[]{"咸", "甜", "辣"});
    }
}
