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
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspector.R;

/**
 * One fragment serves three confirmation prompts. The target request code picks the message and
 * the confirm-button label, and both taps go to the target fragment's listener.
 */
public class DeleteQuestionDialogFragment extends SherlockDialogFragment
{
    /**
     * These request codes are passed with setTargetFragment and read back in onCreateDialog
     * through getTargetRequestCode.
     */
    public static final int                       DELETE_PARENT_DIALOG     = 1;

    public static final int                       DELETE_PRE_DAMAGE_DIALOG = 2;

    public static final int                       DISCAD_PARENT_QUESTION_DIALOG = 3;

    public final static String                    TAG                      = LogUtil.makeLogTag(DeleteQuestionDialogFragment.class);
    public final static String                    DELETE_PARENT_MESSAGE    = "You did not answer this sub-question. Delete parent answer?";

    public final static String                    DELETE_PARENT_BUTTON     = "Delete Parent Answer";
    public final static String                    DELETE_PRE_DAMAGE_BUTTON = "Delete Answer";
    public final static String                    DELETE_PRE_DAMAGE_MESSAGE = "Previously Selected Damage Descriptor";
    public final static String                    DISCARD_EVAL_MESSAGE = "Discard answer and/or photo?";
    public final static String                    DISCARD_EVAL_BUTTON = "Discard";
    

    /*
     * The fragment that targets this dialog fragment must
     * implement this interface in order to receive event callbacks. This
     * ensures the target fragment implements and handles the call back method.
     */
    public interface DeleteQuestionDialogListener
    {
        public void onDialogCancelClick(SherlockDialogFragment dialog);

        public void onDialogDeleteClick(SherlockDialogFragment dialog);

    }

    // Use this instance of the interface to deliver action events
    DeleteQuestionDialogListener mListener;

    // we will use the same fragment for all dialogs, the differences are the
    // text that needs to be displayed and the target fragment.
    // by default the message and the button text are empty

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflate the layout and define the butons listener
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.delete_question_dialog, (ViewGroup) getActivity().findViewById(R.id.layout_root));

        // Inflate and set the layout for the dialog
        builder.setView(layout);

        // The buttons belong to the custom layout, not to AlertDialog's own button bar, so a tap
        // does not dismiss the dialog. The listener has to do that.
        Dialog dialog = builder.create();

        final Button deleteButton = (Button) layout.findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // mListener was set in onAttach, which always runs before the dialog is created,
                // so it is in place by the time a tap arrives.
                mListener.onDialogDeleteClick(DeleteQuestionDialogFragment.this);
            }
        });

        final Button cancel = (Button) layout.findViewById(R.id.cancel_btn);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onDialogCancelClick(DeleteQuestionDialogFragment.this);
            }
        });

        // Any request code other than the three constants leaves both the message and the confirm
        // label as empty strings.
        int requestCode = getTargetRequestCode();
        String dialogMessage = "";
        String dialogButtonText = "";
        switch (requestCode)
        {
            case DELETE_PARENT_DIALOG:
                dialogMessage = DELETE_PARENT_MESSAGE;
                dialogButtonText = DELETE_PARENT_BUTTON;
                break;
            case DELETE_PRE_DAMAGE_DIALOG:
                dialogMessage = DELETE_PRE_DAMAGE_MESSAGE;
                dialogButtonText = DELETE_PRE_DAMAGE_BUTTON;
                break;
            case DISCAD_PARENT_QUESTION_DIALOG:
                dialogMessage = DISCARD_EVAL_MESSAGE;
                dialogButtonText = DISCARD_EVAL_BUTTON;
                break;
            default:
                break;
        }
        TextView messageTextView = (TextView) layout.findViewById(R.id.message);
        messageTextView.setText(dialogMessage);

        // The label is set after the click listener was attached; both act on the same view, so
        // the order does not matter.
        deleteButton.setText(dialogButtonText);
        return dialog;
    }

    /*
     * Override the Fragment.onAttach() method to instantiate the
     * DeleteQuestionDialogListener
     */
    @Override
    public void onAttach(Activity activity)
    {
        // Callers must call setTargetFragment with a fragment implementing
        // DeleteQuestionDialogListener before showing. A fragment that does not implement it
        // throws here. A null target passes the cast and leaves mListener null.
        super.onAttach(activity);
        // Verify that the target fragment implements the callback interface
        try
        {
            // Instantiate the DeleteQuestionDialogListener so we can send events
            // to the target fragment
            // The target fragment must implement the callback interface
            mListener = (DeleteQuestionDialogListener) getTargetFragment();

        }
        catch (ClassCastException e)
        {
            // The target fragment doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement ReviewAnswerDialogFragment");
        }

    }
}
