/*
 * Inflates the first guide page and starts slide-in animations on its left-hand and right-hand
 * images, the left one sliding in from the left and the right one from the right. The animations
 * start each time the view is created, so they replay whenever the pager rebuilds this page.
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

public class GuideFragment01 extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_01, container, false);

        ImageView leftHand = (ImageView) view.findViewById(R.id.id_key_left_hand);
        Animation animationLeft = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_left);
        leftHand.startAnimation(animationLeft);

        ImageView rightHand = (ImageView) view.findViewById(R.id.id_key_right_hand);
        Animation animationRight = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
        rightHand.startAnimation(animationRight);

        return view;
    }
}
