package com.bramerix.mobileinspect.app.mi.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspector.R;

/**
 * Asks whether to keep a VIN flagged as invalid or to edit it. Unlike the other dialogs here, the
 * listener is the host activity, not a target fragment.
 */
public class InvalidVinDialogFragment  extends SherlockDialogFragment
{
    public final static String TAG = LogUtil.makeLogTag(InvalidVinDialogFragment.class);
    
    /* 
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. This
     * ensures the host activity implements and handles the call back method.
     */
    public interface InvalidVinDialogListener
    {
        public void onDialogPositiveClick(SherlockDialogFragment dialog);

        public void onDialogNegativeClick(SherlockDialogFragment dialog);
    }

  //Use this instance of the interface to deliver action events
    InvalidVinDialogListener mListener;
    
    /**
     * This uses AlertDialog's built-in positive and negative buttons, which dismiss the dialog
     * after the listener runs.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setMessage(R.string.invalid_vin).setPositiveButton(R.string.use_vin, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // Send the positive button event back to the host activity
                mListener.onDialogPositiveClick(InvalidVinDialogFragment.this);
            }        
        })
        .setNegativeButton(R.string.edit_vin, new DialogInterface.OnClickListener()
        {         
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // Send the negative button event back to the host activity
                mListener.onDialogNegativeClick(InvalidVinDialogFragment.this);
            }
        });
        
        // Create the AlertDialog object and return it
        return builder.create();
    }
    
    /*
     * Override the Fragment.onAttach() method to instantiate the InvalidVinDialogListener
     */
    @Override
    public void onAttach(Activity activity)
    {
        // The host activity must implement InvalidVinDialogListener. Otherwise attaching throws
        // ClassCastException naming the activity, so the failure shows up when the dialog is shown
        // rather than at the first tap.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try
        {
            // Instantiate the InvalidVinDialogListener so we can send events to the host
            mListener = (InvalidVinDialogListener) activity;
        }
        catch (ClassCastException e)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement InvalidVinDialogListener");
        }
    }
}
