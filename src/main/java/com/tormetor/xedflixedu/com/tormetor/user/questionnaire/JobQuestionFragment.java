/*
 * Shows a yes/no job question as two buttons that act as a toggle pair: pressing one fills it with
 * the primary color and white text, resets the other to white with black text if that one was
 * chosen, records the answer in state and reports it to the host as a questionnaire URI. The host
 * context must implement OnFragmentInteractionListener, which onAttach checks and onDetach clears,
 * so clicks after detaching send nothing.
 */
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

public class JobQuestionFragment extends Fragment {

    private Button yesBtn, noBtn;
    /**
     * Which button is highlighted; reset to NONE at the end of every onCreateView, so a recreated
     * view starts with neither answer chosen.
     */
    private State state;

    private OnFragmentInteractionListener mListener;

    public JobQuestionFragment() {
        // Required empty public constructor
    }

    public static JobQuestionFragment newInstance() {
        JobQuestionFragment fragment = new JobQuestionFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_job_question, container, false);
        yesBtn = (Button) view.findViewById(R.id.positive_button);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a previously chosen opposite button needs restoring; from NONE or YES
                // nothing else is touched, so repeated yes clicks just re-send the yes URI.
                if(state==State.NO) {
                    noBtn.setBackground(getResources().getDrawable(R.color.white));
                    noBtn.setTextColor(getResources().getColor(R.color.black));
                }
                yesBtn.setBackground(getResources().getDrawable(R.color.colorPrimary));
                yesBtn.setTextColor(getResources().getColor(R.color.white));
                state=State.YES;
                onButtonPressed(Uri.parse("questionnaire://job/yes"));

            }
        });

        noBtn = (Button) view.findViewById(R.id.negative_button);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the yes handler: the yes button is restored only when it was the
                // current answer.
                if(state==State.YES){
                    yesBtn.setBackground(getResources().getDrawable(R.color.white));
                    yesBtn.setTextColor(getResources().getColor(R.color.black));
                }
                noBtn.setBackground(getResources().getDrawable(R.color.colorPrimary));
                noBtn.setTextColor(getResources().getColor(R.color.white));
                state=State.NO;
                onButtonPressed(Uri.parse("questionnaire://job/no"));
            }
        });
        // Set after both handlers are wired, overwriting any answer held by an earlier view of
        // this fragment.
        state=State.NONE;
        return view;
    }

    /**
     * Forwards uri to the host only while attached; between onDetach and the next onAttach the
     * listener is null and the event is dropped silently.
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
            // Fails at attach time rather than on the first click, so a host without the interface
            // is found at once.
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
    /**
     * NONE means unanswered; only the two click handlers move it to YES or NO.
     */
    private enum State {
        YES, NO, NONE
    }
}
