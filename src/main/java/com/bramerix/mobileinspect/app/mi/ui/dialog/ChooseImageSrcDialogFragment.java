/*
 * Wires a three-button dialog to a target fragment. onAttach takes the target fragment as the
 * listener, and onCreateDialog builds the view through UIUtility with one click handler per
 * button. Each handler passes this fragment back, so the listener knows which dialog fired and can
 * close it. The target must be set before show(), because onAttach reads it when the dialog is
 * attached.
 */
package com.bramerix.mobileinspect.app.mi.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspect.app.mi.util.UIUtility;

/**
 * Asks whether a photo comes from the camera or the gallery. Callers show it only when both
 * sources, or neither, are allowed, so both are offered. Each tap goes to the target fragment's
 * listener, which dismisses the dialog.
 */
public class ChooseImageSrcDialogFragment extends SherlockDialogFragment
{
    public final static String TAG = LogUtil.makeLogTag(ChooseImageSrcDialogFragment.class);

    /*
     * The fragment that targets this dialog fragment must implement this interface in order to
     * receive event callbacks.
     */
    public interface ChooseImageSrcDialogListener
    {
        /**
         * Each callback receives the dialog itself, so one listener can serve several dialogs and
         * dismiss the right one.
         */
        public void onDialogCameraClick(SherlockDialogFragment dialog);

        public void onDialogGalleryClick(SherlockDialogFragment dialog);

        /**
         * Fired only from the cancel button's handler below; dismissing with the Back key does not
         * reach it in this code.
         */
        public void onDialogCancelClick(SherlockDialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    ChooseImageSrcDialogListener mListener;

    /**
     * The last argument, getTargetRequestCode(), is the request code that was given to
     * setTargetFragment.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The buttons live in the custom layout, so a tap does not dismiss the dialog; the
        // listener does that.
        return UIUtility.createChooseImageSrcDialog(getActivity(), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onDialogCameraClick(ChooseImageSrcDialogFragment.this);
            }
        }, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onDialogGalleryClick(ChooseImageSrcDialogFragment.this);
            }
        }, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onDialogCancelClick(ChooseImageSrcDialogFragment.this);
            }
        }, getTargetRequestCode());
    }

    /*
     * Callers must call setTargetFragment with a fragment implementing
     * ChooseImageSrcDialogListener before showing.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Read once per attach from the fragment given to setTargetFragment. A target of
            // another type fails the cast here, at attach time, rather than at the first tap.
            mListener = (ChooseImageSrcDialogListener) getTargetFragment();
        }
        catch (ClassCastException e)
        {
            // The target fragment doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement ChooseImageSrcDialogListener");
        }
    }
}
