/*
 * Decides at launch whether to show the intro pages, using an "isFirstRun" flag in the
 * "login_shared" preferences that counts as true when absent. On a first run it shows three
 * swipeable pages with a matching dot indicator, and the skip text stores false and opens
 * FirstActivity. Otherwise it forwards straight to WelcomeActivity. Both paths finish this
 * activity, so it does not stay on the back stack.
 */
package com.zaltavik.software.ecgcivilianversion.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zaltavik.software.ecgcivilianversion.R;

import java.util.ArrayList;
import java.util.List;

/**
 * description：引导界面
 */
public class GuideActivity extends AppCompatActivity{

    private static final String TAG = GuideActivity.class.getSimpleName();

    private SharedPreferences sharedPreferences;
    /**
     * Read once in onCreate. Only the stored copy is changed later; this field is not updated.
     */
    private boolean isFirstRun;

    private ViewPager vp_guide;
    private TextView tv_guidePass;

    private List<View> list;

    private RadioGroup rg_guide;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        getSharedPreferences();

        // tv_guidePass must be looked up before setUpAdapterData runs, because its page listener
        // shows that view on the last page.
        if(isFirstRun) {
            tv_guidePass = (TextView) findViewById(R.id.tv_guide_pass);
            setUpAdapterData();

            tv_guidePass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(GuideActivity.this, FirstActivity.class);
                    // The flag is written before leaving, so later launches take the
                    // WelcomeActivity path. Leaving the guide any other way keeps the flag true.
                    setSharedPreferences();
                    startActivity(intent);
                    finish();
                }
            });
        }else {
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * andorid 不同activity之间传递、存储数据的方法sharedPreferences
     */
    private void getSharedPreferences() {
        /* 实例化sharedPreferences */
        sharedPreferences = getSharedPreferences("login_shared", Context.MODE_PRIVATE);/* 本地化自己的sharedPreferences */
         /*sharedPreferences下面有一个getxx方法（取决于你存进去的数据类型，getBoolean，getInt，getString等，两个参数，一个是取值对应的键，
         下面是第二个参数，第二个默认值。因为根据键根据去找值有可能找不到，这个可能存进去又删除了，或则对应的键取错了，那就需要一个默认值
         * 也就只用真才在第一次有用，这也是为什么起名为isFristRun判断是不是第一次运行的boolean类型
         */
        isFirstRun = sharedPreferences.getBoolean("isFirstRun", true);
    }

    private void setSharedPreferences(){
        /**
         * 实例化sharedPreferences、只有两种途径，直接getSharedPreferences相对于 Activity而言，
         * 或则getPreferences 对于某个Activity而言
         */
        SharedPreferences preferences = getSharedPreferences("login_shared", Context.MODE_PRIVATE);
        /**
         * sharedPreferences里面不能直接put进去东西，进去东西需要借助它里面的Editor
         */
        SharedPreferences.Editor editor = preferences.edit();
        // commit writes synchronously, so the flag is stored before FirstActivity starts.
        editor.putBoolean("isFirstRun", false);
        /**
         * 提交修改
         */
        editor.commit();
    }

    private void setUpAdapterData() {
        list= new ArrayList<>();
        // The three pages are created once and reused. The pager adds and removes these same View
        // objects as pages scroll in and out.
        View view_guide_one = LayoutInflater.from(this).inflate(R.layout.item_guide_one, null);
        View view_guide_two = LayoutInflater.from(this).inflate(R.layout.item_guide_two, null);
        View view_guide_three = LayoutInflater.from(this).inflate(R.layout.item_guide_three, null);
        list.add(view_guide_one);
        list.add(view_guide_two);
        list.add(view_guide_three);

        vp_guide = (ViewPager) findViewById(R.id.vp_guide);
        vp_guide.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Adds the stored view itself and returns it as the page key, which
                // isViewFromObject matches by identity.
                container.addView(list.get(position));
                return list.get(position);
            }
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Detaches the same view so it can be added again when its page returns. A view
                // that still has a parent cannot be added to another container.
                container.removeView(list.get(position));
            }
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
            @Override
            public int getCount() {
                return list.size();
            }
        });

        rg_guide = (RadioGroup)findViewById(R.id.rg_guide);
        // The first dot is checked here by hand to match page 0 at start.
        rg_guide.check(R.id.rb_dot1);
        vp_guide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                switch (position){
                    case 0:
                        rg_guide.check(R.id.rb_dot1);
                        break;
                    case 1:
                        rg_guide.check(R.id.rb_dot2);
                        break;
                    case 2:
                        rg_guide.check(R.id.rb_dot3);
                        // Reaching the third page reveals the skip text. Nothing hides it again if
                        // the user swipes back.
                        tv_guidePass.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
