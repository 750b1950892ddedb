/*
 * Runs a two-page guide in a ViewPager and then opens MainActivity. onCreate makes the window
 * title-less with a transparent status bar, wires the skip and next buttons, and attaches an inner
 * adapter that builds one fragment per page. A page-change listener keeps the dot indicators and
 * the next button's label in step with the current page. Both buttons end in startMainActivity,
 * which clears the first-time-run setting, starts MainActivity and finishes this activity.
 */
package com.ralsalia.android.tctgamerecorder.guide;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.android.tctgamerecorder.MainActivity;
import com.ralsalia.android.tctgamerecorder.R;
import com.ralsalia.android.tctgamerecorder.util.SettingsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the first-run guide pages and then starts MainActivity.
 */
public class GuideActivity extends FragmentActivity {
    /**
     * Page positions double as indexes into mDotList and as the cases in the adapter's getItem, so
     * all three must stay aligned with PAGE_COUNT.
     */
    public static final int POS_GUIDE_01 = 0;
    public static final int POS_GUIDE_02 = 1;
    public static final int PAGE_COUNT = 2;
    /**
     * Bits ORed into the decor view's system UI visibility on Lollipop and later; bits already set
     * are kept.
     */
    private static final int DEFAULT_IMMERSIVE_FLAGS = 0x00001400;

    private TextView mSkipView;
    private TextView mNextView;
    /**
     * Indicator dots in page order: the dot at index i is the one lit when page i is selected.
     */
    private List<ImageView> mDotList;
    private FragmentPagerAdapter mAdapter;
    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("ViewMe_YY", "GuideActivity onCreate");

        //  Remove the title bar and draw behind a transparent status bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Status bar colour 0 is fully transparent. The visibility flags go through a Handler
        // because the decor view may not exist yet at this point.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0);
            // Created here on the main thread, so every retry posted to it runs on the UI thread.
            final Handler handler = new Handler();
            final Window window = getWindow();
            addImmersiveFlagsToDecorView(window, handler, DEFAULT_IMMERSIVE_FLAGS);
        }

        setContentView(R.layout.activity_guide);

        mDotList = new ArrayList<>();
        mDotList.add((ImageView) findViewById(R.id.dot1));
        mDotList.add((ImageView) findViewById(R.id.dot2));

        mSkipView = (TextView) findViewById(R.id.id_skip);
        mSkipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startMainActivity();
            }
        });
        mNextView = (TextView) findViewById(R.id.id_next);
        mNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next moves forward one page, and on the last page it acts like skip. For
                // example, on page 0 it moves to page 1, and on page 1 it opens MainActivity.
                int pos = mViewPager.getCurrentItem();
                if (pos == POS_GUIDE_02) {
                    startMainActivity();
                } else {
                    mViewPager.setCurrentItem(pos + 1);
                }
            }
        });

        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.guide_view_pager);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The selected page's dot is white and every other dot is trans_white. With
                // position 1, dot2 turns white and dot1 dims.
                for (int i = 0; i < mDotList.size(); i++) {
                    if (i == position) {
                        mDotList.get(i).setImageResource(R.color.white);
                    } else {
                        mDotList.get(i).setImageResource(R.color.trans_white);
                    }
                }

                // The last page relabels the button as enter; paging back restores the next label.
                if (position == POS_GUIDE_02) {
                    mNextView.setText(getString(R.string.guide_button_enter));
                } else {
                    mNextView.setText(getString(R.string.guide_button_next));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Clears the first-time-run setting before leaving. finish removes the guide from the back
     * stack, so pressing Back in MainActivity does not return here.
     */
    private void startMainActivity() {
        SettingsUtil.setFirstTimeRun(this, false);
        Intent it = new Intent(GuideActivity.this, MainActivity.class);
        startActivity(it);
        finish();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void addImmersiveFlagsToDecorView(final Window window, final Handler handler, final int
            flags) {
        // peekDecorView returns null until the decor view has been created. In that case the
        // method re-posts itself to the handler and retries on a later pass of the message loop,
        // as often as needed.
        View decorView = window.peekDecorView();
        if (decorView != null) {
            addVisibilityFlag(decorView, flags);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    addImmersiveFlagsToDecorView(window, handler, flags);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("ViewMe_YY", "GuideActivity onDestroy");
    }

    /**
     * ORs the flag into the current visibility so existing bits survive; below Honeycomb it does
     * nothing.
     */
    public static void addVisibilityFlag(View view, int flag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int visibility = view.getSystemUiVisibility();
            view.setSystemUiVisibility(visibility | flag);
        }
    }

    /**
     * As a state adapter, it may destroy the fragments of pages out of view and later recreate
     * them through getItem.
     */
    private class FragmentPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Live page fragments keyed by position; entries are added in getItem and removed in
         * destroyItem.
         */
        private SparseArray<Fragment> mPageReferenceMap = new SparseArray<>();

        public FragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment ft = null;
            // Only positions 0 and 1 map to a fragment, and getCount limits the pager to those
            // two.
            switch (pos) {
                case POS_GUIDE_01:
                    ft = new GuideFragment01();
                    break;
                case POS_GUIDE_02:
                    ft = new GuideFragment02();
                    break;
                default:
                    break;
            }
            mPageReferenceMap.put(pos, ft);
            return ft;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mPageReferenceMap.remove(position);
        }
    }
}
