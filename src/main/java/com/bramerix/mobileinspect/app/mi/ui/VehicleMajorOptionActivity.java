/*
 * Hosts the major-option list fragment and, when Submit is tapped, sends the chosen engine,
 * transmission, drivetrain, colours and body to VehicleMajorOptionService. Building the menu
 * attaches or reuses the fragment. The Submit handler then copies the fragment's current values
 * into an intent, along with a result receiver and, for a cloned record, its id. While the service
 * runs, a spinner dialog is shown and updated from two channels: broadcasts on
 * ACTION_SUBMIT_PROGRESS, and onReceiveResult through the detachable receiver. A result with no
 * error opens the stages screen; otherwise the error text is written into the dialog.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bramerix.mobileinspect.analytic.tracking.SimpleTracker;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.service.VehicleMajorOptionService;
import com.bramerix.mobileinspect.app.mi.util.DetachableResultReceiver;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspector.R;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * VehicleMajorOptionActivity.java
 * * acts as a container for VehicleMajorOptionFragment
 * * Action Bar
 * - Submit button
 *
 * Dependencies:
 * ** uses Result Receiver mechanism to retrieve data from a service
 * *** Submission of the selected major options
 */

public class VehicleMajorOptionActivity extends BaseActivity implements DetachableResultReceiver.Receiver {

    private static final String TAG = LogUtil.makeLogTag( VehicleMajorOptionActivity.class );
    /**
     * Starts disabled in onCreateOptionsMenu, and nothing in this class enables it; getSubmit
     * hands it to other code.
     */
    private MenuItem submitMenu;
    /**
     * Created in onCreate with this activity as its listener, then passed to the service so its
     * results arrive in onReceiveResult.
     */
    private DetachableResultReceiver m_receiver;

    public void setM_receiver(DetachableResultReceiver receiver) {
        this.m_receiver = receiver;
    }

    public DetachableResultReceiver getM_receiver() {
        return m_receiver;
    }

    private ProgressDialog progress;
    /**
     * Stays -1 unless onCreate reads CLONE_ID, and it is sent to the service only when cloned is
     * true.
     */
    int cloned_record_id = -1;
    boolean cloned = false;

    /**
     * Action of the broadcasts that progressReceiver listens for once registerSubmitReceiver has
     * run.
     */
    public static final String ACTION_SUBMIT_PROGRESS = "ACTION_SUBMIT_PROGRESS";
    public static final String CLONE_RECORD_ID ="CLONE_RECORD_ID";

    /**
     * Extra keys under which the Submit handler places each selected option in the service intent.
     */
    public static final String CURRENT_ENGINE = "CURRENT_ENGINE";
    public static final String CURRENT_TRANSMISSION = "CURRENT_TRANSMISSION";
    public static final String CURRENT_DRIVETRAIN = "CURRENT_DRIVETRAIN";
    public static final String CURRENT_INT_COLOR = "CURRENT_INT_COLOR";
    public static final String CURRENT_EXT_COLOR = "CURRENT_EXT_COLOR";
    public static final String CURRENT_BODY = "CURRENT_BODY";

    /**
     * One dialog shared by all submits. showNewProgressDialogue creates it on first use, and
     * progressReceiver, onReceiveResult and onResume then change it.
     */
    private ProgressDialog progDialogue;
    public static final String DIALOGUE_MESSAGE = "DIALOGUE_MESSAGE";

    /**
     * Stays null until setFragment runs from onCreateOptionsMenu, which is why the Submit handler
     * checks it before reading values.
     */
    VehicleMajorOptionFragment list;

    /**
     * Reads an int "status" from the broadcast extras. A status of 2 dismisses the shared dialog
     * when a context is passed, and the branch for status 3 copies any "error" extra into the
     * dialog title.
     */
    public BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();

            int status = b.getInt("status");
            b.getString(DIALOGUE_MESSAGE);

            if (context != null) {
                // 2: submission finished
                if (status == 2) {
                    progDialogue.dismiss();
                }
            } else {
                // 3: submission failed
                if (status == 3) {
                    String error = b.getString("error");
                    if (error != null) {
                        progDialogue.setTitle(error);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SimpleTracker.getTracker().setContext(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        //init the result receiver we want to receive result from service
        m_receiver = new DetachableResultReceiver( new Handler() );
        m_receiver.setReceiver(this);


        // Extras are optional. With none, the submit is for a new record; "is_cloned" set to true
        // also makes it read the record id from "CLONE_ID".
        Bundle b = getIntent().getExtras();

        if(b!=null){
            cloned = b.getBoolean("is_cloned");
            if(cloned)
                cloned_record_id = b.getInt("CLONE_ID");
        }

    }

    /***
     * SETTING UP FRAGMENT FOR LIST
     */
    private void setFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(android.R.id.content);
        // The cast runs before the null check; a null fragment casts to null, so list is null
        // until it is replaced below.
        list = (VehicleMajorOptionFragment) fragment;
        if (fragment == null) {
            list = new VehicleMajorOptionFragment();
            // commit only schedules the add, so list is set at once but its views exist only after
            // the transaction runs.
            fm.beginTransaction().add(android.R.id.content, list ).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.major_option, menu);

        submitMenu = menu.findItem(R.id.menu_submit);
        submitMenu.setEnabled(false);
        // The fragment is added only when none occupies the content view yet; otherwise list is
        // the one already there.
        setFragment();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        Intent service_intent;
        switch (item.getItemId()) {
            case R.id.menu_submit:
                // collect the current options from VehicleMajorOptionFragment
                // send to service for processing
                service_intent = new Intent(this, VehicleMajorOptionService.class);

                // Any exception while reading the fragment's values or starting the service is
                // shown in a toast, and the user is sent to HomeActivity.
                try {
                    if (list != null) {
                        // The receiver travels with the intent under this key so that the
                        // service's result can reach onReceiveResult.
                        service_intent.putExtra("com.bramerix.android.mi.extra.STATUS_RECEIVER", getM_receiver());

                        service_intent.putExtra(CURRENT_ENGINE, list.getCurrentEngine());

                        service_intent.putExtra(CURRENT_TRANSMISSION,  list.getCurrentTransmission());

                        service_intent.putExtra(CURRENT_DRIVETRAIN,  list.getCurrentDriveTrain()) ;

                        service_intent.putExtra(CURRENT_EXT_COLOR,  list.getCurrentExtColor());

                        service_intent.putExtra(CURRENT_INT_COLOR, list.getCurrentIntColor() );

                        service_intent.putExtra(CURRENT_BODY, list.getCurrentBody()) ;

                        // Only cloned submissions carry CLONE_RECORD_ID; new records leave it out.
                        if (cloned) service_intent.putExtra(CLONE_RECORD_ID, cloned_record_id);

                        // The dialog is created before the receiver is registered and the service
                        // started, so both result paths find progDialogue already set.
                        showNewProgressDialogue(this);
                        registerSubmitReceiver();
                        startService(service_intent);
                        return true;
                    } else {
                        // show alert
                        Toast.makeText(this, "Submission Time Out !!", Toast.LENGTH_SHORT).show();
                        i = new Intent(this, HomeActivity.class);
                        startActivity(i);
                        break;
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "Submission Time Out !! "+e.toString(), Toast.LENGTH_SHORT).show();
                    i = new Intent(this, HomeActivity.class);
                    startActivity(i);
                    break;
                }


        }
        // Other menu items, and submits that fell through with break, are passed to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    public MenuItem getSubmit() {
        return submitMenu;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Unregisters on the application context to match registerSubmitReceiver. Android
            // throws IllegalArgumentException for a receiver that was never registered, and that
            // case is caught.
            getApplicationContext().unregisterReceiver(progressReceiver);
        } catch (IllegalArgumentException notRegistered) {
            // nothing was submitted
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On returning to this screen, for example back from StagesActivity, a dialog left from an
        // earlier submit is closed.
        if (progDialogue != null) {
            progDialogue.dismiss();
            progDialogue.cancel();
        }
    }

    // if no error occurs start new activity
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

        if (progress != null) progress.dismiss();

        // A non-null "error" alone selects the error path. The "message" extra is parsed as JSON
        // and its "message" field is used when present; if parsing fails, msg stays null and the
        // dialog text starts with "null. ".
        String msg = null, error = resultData.getString("error");


        // getBoolean returns false when the key is missing, so a result with neither "status" nor
        // "error" opens the stages screen.
        Boolean status = resultData.getBoolean("status");
        //if error != null => error occured

        if (error != null) {
            try {
                JSONObject json_msg = new JSONObject(resultData.getString("message"));
                boolean validity = json_msg.isNull("message");
                if (!validity)
                    msg = json_msg.getString("message");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // no error
        if (!status && error == null) {

            //load stages screen
            Intent i = new Intent(this, StagesActivity.class);
            // kill dialogue box

            if (progress != null) {
                progress.dismiss();
                progress.cancel();
            }

            if (progDialogue != null) {
                progDialogue.dismiss();
                progDialogue.cancel();
            }


            // The inspection id is read here and passed to StagesActivity under
            // saved_info_last_inspection_id.
            String last_inspection_id = Mi.Current.DecodeResponse().getInspectionId();
            i.putExtra("saved_info_last_inspection_id", last_inspection_id);
            startActivity(i);
        }

        else if (error != null) {
            // show the error in the dialogue
            progDialogue.setMessage(msg + ". " + error);
            // The text above is built as msg plus ". " plus error, so msg "X" and error "Y" show
            // "X. Y". The title changes to the attention string, and the dialog stays open for the
            // user to read.
            progDialogue.setTitle(getString(R.string.attention));
        }
    }


    private String getSubmittingDescString() {
        String submitting_desc = getString(R.string.submitting_desc);
        return submitting_desc;
    }

    private void showNewProgressDialogue(Context context) {

        String progress_description = getSubmittingDescString();

        if (progDialogue == null) {
            // Built with the context passed in. Later calls reuse the same instance and reset its
            // title, which the error path may have changed.
            progDialogue = new ProgressDialog(context);
        }

        progDialogue.setTitle(progress_description);
        progDialogue.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialogue.show();


    }

    private void registerSubmitReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_SUBMIT_PROGRESS);
        // This registers on the application context, so the receiver is tied to the app rather
        // than this activity. Each submit registers it again; onDestroy unregisters it.
        getApplicationContext().registerReceiver(progressReceiver, filter);
    }

}
