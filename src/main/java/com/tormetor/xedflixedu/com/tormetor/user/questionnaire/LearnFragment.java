package com.tormetor.xedflixedu.com.tormetor.user.questionnaire;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.tormetor.xedflixedu.R;

/**
 * Question on what the user would like to learn, one check box a subject; the host Activity must
 * implement OnFragmentInteractionListener.
 */
public class LearnFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    public LearnFragment() {
        // Required empty public constructor
    }

    public static LearnFragment newInstance() {
        LearnFragment fragment = new LearnFragment();
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast is needed to walk the children below. A layout whose root is not a ViewGroup
        // throws ClassCastException here.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_learn, container, false);
        CompoundButton.OnCheckedChangeListener subjectListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton subject, boolean checked) {
                if (checked) {
                    // Uri.encode keeps the label as one path segment. For example, "Web Design"
                    // becomes "Web%20Design".
                    onButtonPressed(Uri.parse("questionnaire://technologies/" + Uri.encode(subject.getText().toString())));
                }
            }
        };
        // Only direct children of the root are checked, so a CheckBox nested inside another layout
        // gets no listener.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof CheckBox) {
                ((CheckBox) view.getChildAt(i)).setOnCheckedChangeListener(subjectListener);
            }
        }
        return view;
    }

    /**
     * When no listener is attached, the URI is dropped.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
