/*
 * Gives ButterKnife the factory that builds a RatePopWindow_ViewBinding for a target and its
 * source.
 */
package com.ralsalia.soundrecorder.popWindow;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class RatePopWindow_ViewBinder implements ViewBinder<RatePopWindow> {
  @Override
  public Unbinder bind(Finder finder, RatePopWindow target, Object source) {
    return new RatePopWindow_ViewBinding<>(target, finder, source);
  }
}
