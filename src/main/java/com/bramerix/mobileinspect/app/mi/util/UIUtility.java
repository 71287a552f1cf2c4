/*
 * Builds Android dialogs and header buttons without showing or attaching them, so callers show the
 * dialog or add the button to a layout themselves. The two notification dialogs differ only in the
 * title, and each has one OK button that cancels, and so closes, the dialog. The image-source
 * dialog wires caller-supplied listeners to buttons in an inflated layout, and the header button
 * converts dp values to pixels using the display density.
 */
package com.bramerix.mobileinspect.app.mi.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bramerix.mobileinspector.R;

/**
 * This class contains utility method for UI related logic.  
 *
 */
public class UIUtility {	
	/**
	 * Label of the single button on both notification dialogs.
	 */
	private static final String OK_BUTTON_TXT = "OK";
	/**
	 * Width presets in dp, the same unit createHeaderButton takes for its width.
	 */
	public static final int NORMAL_SIZE = 60; //in dp
	public static final int LARGE_SIZE = 80; //in dp
	
	/**
	 * This utility method should return an alert dialog for notification purpose.
	 * The dialog isn't shown. The caller should call .show() method to actually 
	 * present it to the user.
	 * 
	 * @param context : current context
	 * @param msg : your message
	 * @return alert_dialog : the alert dialog
	 */
	public static AlertDialog notificationAlertDialog(final Context context, String msg){
		AlertDialog alert_dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		/* set message and button listener */
		alert_dialog = builder.setMessage(msg)
		       .setPositiveButton(OK_BUTTON_TXT, new DialogInterface.OnClickListener() {
		           @Override
				public void onClick(DialogInterface dialog, int id) {
		               // cancel dismisses the dialog and also fires any cancel listener the caller
		               // adds to it.
		               dialog.cancel();
		           }
		       })
		       .create();
		
		return alert_dialog;
	}
	
	/**
	 * This utility method should return an alert dialog for notification purpose.
	 * The dialog isn't shown. The caller should call .show() method to actually 
	 * present it to the user.
	 * 
	 * @param context : current context
	 * @param title : your title
	 * @param msg : your message
	 * @return alert_dialog : the alert dialog
	 */
	public static AlertDialog notificationAlertDialog(final Context context, String title, String msg){
		AlertDialog alert_dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		/* set message and button listener */
		alert_dialog = builder.setMessage(msg)
		       .setPositiveButton(OK_BUTTON_TXT, new DialogInterface.OnClickListener() {
		           @Override
				public void onClick(DialogInterface dialog, int id) {
		               dialog.cancel();
		           }
		       }).setTitle(title)
		       .create();
		
		return alert_dialog;
	}
	
	/**
	 * Creates a dialog for choosing an image source, either camera or gallery
	 * 
	 * @param activity
	 * @param open_camera_action_lstnr
	 * @param select_from_gallery_action_lstnr
	 * @param cancel_action_lstnr
	 * @param dialog_id
	 * @return the dialog, not shown yet
	 */
	public static Dialog createChooseImageSrcDialog(Activity activity, final android.view.View.OnClickListener open_camera_action_lstnr,
			final android.view.View.OnClickListener select_from_gallery_action_lstnr,
			final android.view.View.OnClickListener cancel_action_lstnr,
			int dialog_id){
	     /* 
	      * stub dialog layout
	      */
	     LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	     // The layout must contain camera_btn, gallery_btn and cancel_btn, since each is looked up
	     // and given a listener without a null check.
	     View dialog_layout = inflater.inflate(R.layout.choose_image_dialog, null);
	     AlertDialog.Builder choose_img_dialog_builder = new AlertDialog.Builder(activity);
	     choose_img_dialog_builder.setView(dialog_layout);
	     
	     // The buttons are plain views in the custom layout, so tapping them does not close the
	     // dialog; the listeners must dismiss it if needed.
	     Dialog choose_img_src_dlg = choose_img_dialog_builder.create();
	     
	     //camera button
	     Button camera_btn = (Button) dialog_layout.findViewById(R.id.camera_btn);
	     camera_btn.setOnClickListener(open_camera_action_lstnr);
	     
	     Button select_from_gallery_btn = (Button) dialog_layout.findViewById(R.id.gallery_btn);
	     select_from_gallery_btn.setOnClickListener(select_from_gallery_action_lstnr);
	     
	     Button cancel_btn = (Button) dialog_layout.findViewById(R.id.cancel_btn);
	     // Replaces whatever label the layout gives the cancel button.
	     cancel_btn.setText("Cancel");
	     cancel_btn.setOnClickListener(cancel_action_lstnr);
	     
	     return choose_img_src_dlg;
	}
	
	/**
	 * This method creates a new button to be placed in the header bar
	 * 
	 * @param activity
	 * @param name
	 * @param width width in dp
	 * @return the button
	 */
	public static Button createHeaderButton(Activity activity, String name, int width){
		Button btn = new Button(activity);
		btn.setText(name);
		final float scale = activity.getResources().getDisplayMetrics().density;
	    // Text size is 7 dp in pixels, set in raw pixels so no further scaling applies; at density
	    // 2.0 that is 14.5 px.
	    float pixels = 7 * scale + 0.5f;
		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
	    
		// Adding 0.5 before the int cast rounds to nearest: 61 dp at density 1.5 is 91.5 and
		// becomes 92.
		int widthInPixels = (int) (width * scale + 0.5f);
	    // Height wraps the text; these are LinearLayout params, so the button is meant for a
	    // LinearLayout parent.
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthInPixels, LinearLayout.LayoutParams.WRAP_CONTENT);
	    btn.setLayoutParams(params);

		return btn;
	}
	
}
