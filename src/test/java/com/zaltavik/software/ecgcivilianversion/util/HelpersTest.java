/*
 * Runs three Robolectric tests of app helpers: a byte cache with a size budget, a choice chart
 * given more values than labels, and a stamina pie drawn before it has data. Native graphics mode
 * makes the canvas really draw, so the test can read pie pixels back.
 */
package com.zaltavik.software.ecgcivilianversion.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zaltavik.software.ecgcivilianversion.R;
import com.zaltavik.software.ecgcivilianversion.cache.LruCacheManager;
import com.zaltavik.software.ecgcivilianversion.view.ChoiceView;
import com.zaltavik.software.ecgcivilianversion.view.StaminaPieView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Helpers with the inputs that callers give them: the byte cache's budget, the choice chart's labels, the stamina pie. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {
    @Test
    public void cacheKeepsToItsBudgetInKilobytes() {
        // Three 1024-byte entries go into a cache built with a budget of 2. After the third put,
        // the test expects the oldest entry to be gone and the newest to remain.
        LruCacheManager cache = new LruCacheManager(2);
        cache.putCache("a", new byte[1024]);
        cache.putCache("b", new byte[1024]);
        cache.putCache("c", new byte[1024]);
        assertNull(cache.getCache("a"));
        assertNotNull(cache.getCache("c"));
    }

    @Test
    public void choiceChartNumbersSpokesPastItsLabels() {
        // There is no assertion here, so the test passes as long as initView returns without
        // throwing when given twelve values and only three labels.
        ChoiceView chart = new ChoiceView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        chart.initView(2, 2, 1, 20, 0xff000000, 5, new int[12], new String[]{"咸", "甜", "辣"});
    }

    @Test
    public void staminaPieShowsItsNestedSectorsBeforeItHasData() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        StaminaPieView pie = new StaminaPieView(screen, null);
        // Measure and layout give the view its 100 x 100 size; without them it would be drawn at
        // zero size.
        pie.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        pie.layout(0, 0, 100, 100);
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        pie.draw(new Canvas(b));
        // first quarter from the top: the first sector; the second quarter: the second
        assertEquals(screen.getResources().getColor(R.color.mild_stamina), b.getPixel(71, 29));
        assertEquals(screen.getResources().getColor(R.color.medium_stamina), b.getPixel(71, 71));
    }
}
