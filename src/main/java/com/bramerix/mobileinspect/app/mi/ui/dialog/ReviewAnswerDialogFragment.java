package com.bramerix.mobileinspect.app.mi.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspector.R;

/**
 * A three-way prompt with review, cancel and re-inspect, each forwarded to the target fragment's
 * listener. No text is set in code, so all wording comes from review_answer_dialog.
 */
public class ReviewAnswerDialogFragment extends SherlockDialogFragment
{
    public final static String TAG = LogUtil.makeLogTag(ReviewAnswerDialogFragment.class);

    /*
     * The fragment that targets this dialog fragment must
     * implement this interface in order to receive event callbacks. This
     * ensures the target fragment implements and handles the call back method.
     */
    public interface ReviewAnswerDialogListener
    {
        public void onDialogRevieweClick(SherlockDialogFragment dialog);

        public void onDialogCancelveClick(SherlockDialogFragment dialog);

        public void onDialogReInspectClick(SherlockDialogFragment dialog);

    }

    // Use this instance of the interface to deliver action events
    ReviewAnswerDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflate the layout and define the butons listener
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Activity activity = getActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.review_answer_dialog, (ViewGroup) getActivity().findViewById(R.id.layout_root));

        // Inflate and set the layout for the dialog
        builder.setView(layout);

        // The buttons live in the custom layout, so tapping one does not dismiss the dialog. Each
        // listener method is responsible for that.
        Dialog dialog = builder.create();

        final Button reviewButton = (Button) layout.findViewById(R.id.review_answer_btn);
        reviewButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // mListener is read when the tap happens, after onAttach has assigned it.
                mListener.onDialogRevieweClick(ReviewAnswerDialogFragment.this);
            }
        });

        final Button cancel = (Button) layout.findViewById(R.id.cancel_btn);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onDialogCancelveClick(ReviewAnswerDialogFragment.this);
            }
        });

        final Button reinspectButton = (Button) layout.findViewById(R.id.re_inspect_btn);
        reinspectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onDialogReInspectClick(ReviewAnswerDialogFragment.this);
            }
        });

        return dialog;
    }

    /*
     * Override the Fragment.onAttach() method to instantiate the ReviewAnswerDialogListener
     */
    @Override
    public void onAttach(Activity activity)
    {
        // Callers must call setTargetFragment with a fragment implementing
        // ReviewAnswerDialogListener before showing. A null target passes the cast and leaves
        // mListener null, so a later tap would fail.
        super.onAttach(activity);
        // Verify that the target fragment implements the callback interface
        try
        {
            // Instantiate the ReviewAnswerDialogListener so we can send events to the target
            // The target fragment must implement the callback interface
            mListener = (ReviewAnswerDialogListener) getTargetFragment();

        }
        catch (ClassCastException e)
        {
            // The target fragment doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement ReviewAnswerDialogFragment");
        }
    }
}
