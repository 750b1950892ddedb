/*
 * Fills RatePopWindow's bound fields from views in the source and routes clicks on the three
 * buttons to onViewClicked. unbind reverses this. The clicked views are kept in their own fields
 * so unbind can detach their listeners after the target's fields are nulled.
 */
package com.ralsalia.soundrecorder.popWindow;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.ralsalia.soundrecorder.R;

public class RatePopWindow_ViewBinding<T extends RatePopWindow> implements Unbinder {
  protected T target;

  /**
   * view2131624179, view2131624178 and view2131624180 hold the star, feedback and close buttons,
   * for unbind.
   */
  private View view2131624179;

  private View view2131624178;

  private View view2131624180;

  public RatePopWindow_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    // The findRequired lookups throw if the id is missing or the view has another type, so the
    // layout must contain every bound view.
    target.tips = finder.findRequiredViewAsType(source, R.id.tips, "field 'tips'", TextView.class);
    View view;
    view = finder.findRequiredView(source, R.id.star_btn, "field 'starBtn' and method 'onViewClicked'");
    target.starBtn = finder.castView(view, R.id.star_btn, "field 'starBtn'", Button.class);
    view2131624179 = view;
    // The debouncing listener drops further clicks on bound views until the main thread has
    // handled the current one, so a double tap runs onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.feed_btn, "field 'feedBtn' and method 'onViewClicked'");
    target.feedBtn = finder.castView(view, R.id.feed_btn, "field 'feedBtn'", Button.class);
    view2131624178 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.close_btn, "field 'closeBtn' and method 'onViewClicked'");
    target.closeBtn = finder.castView(view, R.id.close_btn, "field 'closeBtn'", ImageView.class);
    view2131624180 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.fiveStar = finder.findRequiredViewAsType(source, R.id.five_star, "field 'fiveStar'", ImageView.class);
    target.starParent = finder.findRequiredViewAsType(source, R.id.star_parent, "field 'starParent'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target is null after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.tips = null;
    target.starBtn = null;
    target.feedBtn = null;
    target.closeBtn = null;
    target.fiveStar = null;
    target.starParent = null;

    // Detaching the listeners stops the views from calling back into the popup.
    view2131624179.setOnClickListener(null);
    view2131624179 = null;
    view2131624178.setOnClickListener(null);
    view2131624178 = null;
    view2131624180.setOnClickListener(null);
    view2131624180 = null;

    // Nulling target marks the bindings as cleared.
    this.target = null;
  }
}
