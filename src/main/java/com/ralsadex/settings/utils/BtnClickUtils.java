/*
 * Click throttling helpers. A global check rejects any click that arrives within 800 ms of the
 * last accepted one. DelayExecute debounces repeated requests, so its runnable runs once, 500 ms
 * after the last call.
 */
package com.ralsadex.settings.utils;

import android.os.Handler;

/**
 * 用于防止按钮频繁点击的工具类
 */

public class BtnClickUtils {
    /**
     * Shared by every caller, so a click on one button can block a click on another.
     */
    private static long mLastClickTime = 0;
    private static final long DOUBLECLICK_INTERVAL = 800;

    private BtnClickUtils(){

    }

    public static boolean isFastDoubleClick() {
        long curTime = System.currentTimeMillis();
        long timeD = curTime-mLastClickTime;
        boolean ret = false;
        // Rejected clicks keep the old time. With a last time of 1000, a click at 1500 returns
        // true; a click at 1900 is 900 ms later, returns false and sets the time to 1900. A zero
        // or negative gap, as after a clock change, counts as accepted.
        if (0<timeD && timeD < DOUBLECLICK_INTERVAL) {
            ret = true;
        }else {
            mLastClickTime = curTime;
        }
        return ret;
    }

    /**
     * 用于延时执行Runnable的类
     */
    public static class DelayExecute {
        private static final long DELAY_INTERVAL = 500;
        private Handler mHandler;
        private Runnable delayRunnable;
        private Runnable mRunnable;

        public DelayExecute() {
            // Handler() binds to the calling thread's Looper, so construct this on a Looper thread
            // such as the main thread.
            mHandler = new Handler();
            delayRunnable = new Runnable() {
                @Override
                public void run() {
                    if(mRunnable != null){
                        mRunnable.run();
                    }
                }
            };
        }

        public DelayExecute(Runnable runnable) {
            mHandler = new Handler();
            delayRunnable = new Runnable() {
                @Override
                public void run() {
                    if(mRunnable != null){
                        mRunnable.run();
                    }
                }
            };
            mRunnable = runnable;
        }

        public void setRunnable(Runnable runnable){
            mRunnable = runnable;
        }

        /**
         * Cancels any pending run before posting, so only the last call in a burst runs.
         */
        public void delayRun(){
            mHandler.removeCallbacks(delayRunnable);
            mHandler.postDelayed(delayRunnable, DELAY_INTERVAL);
        }
    }
}
