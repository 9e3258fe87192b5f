package com.tormetor.xedflixedu.com.tormetor.user.questionnaire;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tormetor.xedflixedu.R;

/**
 * Yes/no question on assistance in finding a job, highlighting the chosen answer as
 * JobQuestionFragment does; the host Activity must implement OnFragmentInteractionListener.
 */
public class AssistanceQuestionFragment extends Fragment {

    private Button yesBtn, noBtn;
    /**
     * The click handlers read this to know whether the other button is highlighted and must be
     * reset.
     */
    private State state;

    private OnFragmentInteractionListener mListener;

    public AssistanceQuestionFragment() {
    }

    public static AssistanceQuestionFragment newInstance() {
        AssistanceQuestionFragment fragment = new AssistanceQuestionFragment();
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_assistance_question, container, false);
        yesBtn = (Button) view.findViewById(R.id.positive_button);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a previous NO needs resetting. Pressing Yes twice just repaints Yes and
                // sends the yes URI again.
                if(state==State.NO) {
                    noBtn.setBackground(getResources().getDrawable(R.color.white));
                    noBtn.setTextColor(getResources().getColor(R.color.black));
                }
                yesBtn.setBackground(getResources().getDrawable(R.color.colorPrimary));
                yesBtn.setTextColor(getResources().getColor(R.color.white));
                state=State.YES;
                // Sent on every press, including a repeat of the same answer, so the host may
                // receive the same URI more than once.
                onButtonPressed(Uri.parse("questionnaire://assistance/yes"));

            }
        });

        noBtn = (Button) view.findViewById(R.id.negative_button);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the Yes handler: only a previous YES is reset to white with black text.
                if(state==State.YES){
                    yesBtn.setBackground(getResources().getDrawable(R.color.white));
                    yesBtn.setTextColor(getResources().getColor(R.color.black));
                }
                noBtn.setBackground(getResources().getDrawable(R.color.colorPrimary));
                noBtn.setTextColor(getResources().getColor(R.color.white));
                state=State.NO;
                onButtonPressed(Uri.parse("questionnaire://assistance/no"));
            }
        });
        // Set after both listeners are attached, and again on every view creation. A recreated
        // view therefore starts with no answer recorded, whatever was chosen before.
        state=State.NONE;
        return view;
    }

    /**
     * When no listener is attached, for instance after onDetach, the URI is dropped.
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
            // A host without the listener makes attaching fail at once.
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
    private enum State {
        YES, NO, NONE
    }
}
