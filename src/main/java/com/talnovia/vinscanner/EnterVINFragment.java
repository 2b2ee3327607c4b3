/*
 * Screen for typing a VIN by hand: onCreateView inflates the layout and wires the done button to
 * onClick, and onAttach takes the host activity as the listener. On a click the text is checked
 * and then either passed to onVINEntered or, when it is rejected, the invalid-VIN message is
 * shown.
 */
package com.talnovia.vinscanner;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class EnterVINFragment extends Fragment implements View.OnClickListener {

    private Button doneButton;
    private EditText vinText;
    private CheckBox isVintage;
    private TextView invalidVinText;

    private OnEnterVINFragmentInteractionListener mListener;

    public EnterVINFragment() {
    }

    /**
     * Attaches an empty argument bundle; this fragment reads no arguments from it.
     */
    public static EnterVINFragment newInstance() {
        EnterVINFragment fragment = new EnterVINFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enter_vin, container, false);

        doneButton = view.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(this);
        vinText = view.findViewById(R.id.vinText);
        isVintage = view.findViewById(R.id.isVintage);
        invalidVinText = view.findViewById(R.id.invalidVinText);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener comes from getActivity(), not from the passed context, so the host activity
        // must implement the interface or attaching fails.
        attachListener(getActivity());
    }

    private void attachListener(Activity activity) {
        try {
            mListener = (OnEnterVINFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with the activity's text in the message so the failure names the host that
            // lacks the interface.
            throw new ClassCastException(activity.toString()
                    + " must implement OnEnterVINFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment keeps no reference to its former activity.
        mListener = null;
    }


    @Override
    public void onClick(View view) {
        if (view == doneButton) {
            final String value = vinText.getText().toString();
            if (verifyVIN(value)) {
                mListener.onVINEntered(value);
            } else {
                invalidVinText.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean verifyVIN(final String value) {
        // A checked vintage box accepts any text, even empty, without calling VINValidator;
        // otherwise the validator alone decides.
        return isVintage.isChecked() || VINValidator.validate(value);
    }

    public interface OnEnterVINFragmentInteractionListener {
        void onVINEntered(String vin);
    }
}
