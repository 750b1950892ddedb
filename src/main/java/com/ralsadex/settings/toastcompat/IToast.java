package com.ralsadex.settings.toastcompat;

import android.view.View;

/**
 * Toast abstraction whose setters return IToast, so calls can be chained. The duration is a long.
 * Margins are fractions of the container size, not pixels, as the setMargin notes say.
 */
public interface IToast {
    /**
     * show the view for the specified duration.
     */
    void show();

    /**
     * Close the view if it's showing, or don't show it if it isn't showing yet.
     * You do not normally have to call this.  Normally view will disappear on its own
     * after the appropriate duration.
     */
    void cancel();

    /**
     * Set how long to show the view for.
     *
     * @see Toast#LENGTH_SHORT
     * @see Toast#LENGTH_LONG
     */
    IToast setDuration(long duration);

    /**
     * Set the margins of the view.
     *
     * @param horizontalMargin The horizontal margin, in percentage of the
     *                         container width, between the container's edges and the view.
     * @param verticalMargin   The vertical margin, in percentage of the
     *                         container height, between the container's edges and the view
     */
    IToast setMargin(float horizontalMargin, float verticalMargin);

    /**
     * Set the view to show.
     */
    IToast setView(View view);

    /**
     * Set the location at which the notification should appear on the screen.
     *
     * @see Gravity
     */
    IToast setGravity(int gravity, int xOffset, int yOffset);

    /**
     * Set the text to show.
     */
    IToast setText(String s);
}
