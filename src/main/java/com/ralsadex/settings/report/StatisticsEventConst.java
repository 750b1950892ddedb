/*
 * Event name strings for settings analytics: feedback submit click and submit success, plus two
 * feedback rating events, for use as report keys.
 */
package com.ralsadex.settings.report;

public class StatisticsEventConst {
    /**设置页反馈提交成功 */
    public static final String LAUNCHER_SETTINGS_FEEDBACK_SUBMIT_SUCCESS = "launcher_settings_feedback_submit_success";
    /**设置页反馈提交*/
    public static final String LAUNCHER_SETTINGS_FEEDBACK_SUBMIT_CLICK = "launcher_settings_feedback_submit_click";
    /**
     * 评分机制{@value}*/
    public static final String FEEDBACK_RATING_FIVE_STARS = "feedback_rating_five_stars";
    public static final String FEEDBACK_RATING_LESS_FOUR = "feedback_rating_stars_less_four";
}
