/*
 * Second page of the guide. It inflates its layout and starts the slide-up animation on the hand
 * image inside onCreateView.
 */
package com.ralsalia.android.tctgamerecorder.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ralsalia.android.tctgamerecorder.R;

/**
 * Second guide page: the hand slides up the phone as soon as the view is created.
 */
public class GuideFragment02 extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_guide_02, container, false);

        ImageView upHand = (ImageView) view.findViewById(R.id.id_up_hand);
        // Started here, so the animation runs again each time the view is recreated.
        Animation animationUp = AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_to_top);
        upHand.startAnimation(animationUp);

        return view;
    }
}
