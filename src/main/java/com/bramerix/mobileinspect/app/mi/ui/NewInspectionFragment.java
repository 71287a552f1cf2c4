/*
 * Collects a VIN and stock number to start a new inspection. onCreate reads the launching intent's
 * extras and takes the values either from a StuffToDo hand-off or, for a cloned record, from
 * database lookups. onActivityCreated then fills the two text fields from saved preferences or the
 * hand-off, and applies clone values last so they win. Scanner activities report back through
 * onActivityResult, which writes into the VIN field. The submit button checks the VIN, caches the
 * inputs on the host NewInspectionActivity, and either starts ChromeService with the VIN or shows
 * an invalid-VIN dialog.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.plist.DecodeResponse;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordValueDao;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.database.model.RecordField;
import com.bramerix.mobileinspect.app.mi.database.model.RecordValue;
import com.bramerix.mobileinspect.app.mi.service.ChromeService;
import com.bramerix.mobileinspect.app.mi.service.VehicleMajorOptionService;
import com.bramerix.mobileinspect.app.mi.ui.dialog.InvalidVinDialogFragment;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspect.app.mi.util.Util;
import com.bramerix.mobileinspect.app.mi.util.VinUtil;
import com.bramerix.mobileinspector.R;

public class NewInspectionFragment extends BaseFragment  {
    public static final String TAG = LogUtil.makeLogTag(NewInspectionFragment.class);
    /**
     * Preference key for the last VIN. It is also reused as the extra key that carries the VIN to
     * ChromeService.
     */
    public static final String SAVED_LAST_VIN = "NEW_INSPECTION_FRAGMENT.SAVED_LAST_VIN";
    public static final String SAVED_LAST_STOCKNUMBER = "NEW_INSPECTION_FRAGMENT.SAVED_LAST_STOCKNUMBER";
    public static final String SAVED_LAST_DECODE_RESPONSE = "SAVED_LAST_DECODE_RESPONSE";

    private static final int ZBAR_SCANNER_REQUEST = 0;
    private static final int ZBAR_QR_SCANNER_REQUEST = 1;

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult, so a VIN
     * barcode scan can be told apart from a QR scan.
     */
    private static final int VIN_SCAN_REQUEST=1;
    private static final int QR_SCAN_REQUEST=2;

    /**
     * Record received in the intent for cloning. It is handed to the host activity on every submit
     * and stays null when the intent carried none.
     */
    private Record cloned_rec;
    String stuffToDoStockNo;
    String stuffToDoVIN;

    private String username;
    boolean cloned = false;
    String clone_vin = null;
    String clone_stockNo = null;
    boolean passedFromStuffToDo = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Check if there is a record that this is cloned
        Bundle extras = getActivity().getIntent().getExtras();

        // With no extras, neither the StuffToDo path nor the clone path applies, and the fields
        // are filled only from preferences, if that is enabled.
        if(extras != null){
            // This field is present if the newinspection fragment was opened from the StuffToDo
            if(extras.containsKey("passedFromStuffToDo")){
                passedFromStuffToDo = true;
                stuffToDoVIN = extras.getString("VIN");
                stuffToDoStockNo = extras.getString("stock");
            }
            else{ // Record was cloned from an old record
                // Any intent without the StuffToDo key is treated as a clone request. The record
                // is kept even when is_cloned is false, but the lookups run only when it is true.
                Record passed_cloned_rec = extras.getParcelable("cloned_record");
                cloned_rec = passed_cloned_rec;
                cloned = extras.getBoolean("is_cloned");
                if(cloned){
                    // Get the vin and stock number
                    fillVinAndStockNumber(passed_cloned_rec);
                }
            }
        }
    }

    /**
     * Finds the VIN and stock number field definitions by their ids, then the clone's value for
     * each. A value missing for this record leaves the matching clone_ field null. The record must
     * be non-null, since its id is read for both lookups.
     */
    private void fillVinAndStockNumber(Record passed_cloned_rec) {
        // Retrieve the vin number of the cloned record
        RecordField vin_record_field = Database.find(RecordField.class, VehicleMajorOptionService.VEHICLE_RECORD_FIELD_VIN);
        int vin_field_id = vin_record_field.getId();
        RecordValue vin_record_value = RecordValueDao.retrieveRecordValueFromFieldID(vin_field_id, passed_cloned_rec.getId());
        if(vin_record_value!=null) {
            clone_vin = vin_record_value.getRecord_value();
        }
        // Retrieve the Stock number of the cloned record
        RecordField stock_record_field = Database.find(RecordField.class, VehicleMajorOptionService.VEHICLE_RECORD_FIELD_STOCK_NUMBER);
        int stockNo_field_id = stock_record_field.getId();
        RecordValue stockNo_record_value = RecordValueDao.retrieveRecordValueFromFieldID(stockNo_field_id, passed_cloned_rec.getId());
        if(stockNo_record_value!=null) {
            clone_stockNo = stockNo_record_value.getRecord_value();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_inspection, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.username = AccountUtil.getUserName(getActivity());

        // The show_last_vin preference defaults to true, so unless it is turned off the fields are
        // pre-filled with the last saved VIN and stock number. A StuffToDo hand-off skips this
        // branch.
        boolean useLastVin = Util.getPrefs(getActivity()).getBoolean("show_last_vin", true);
        if (useLastVin && !passedFromStuffToDo) {
            String savedVin = Util.getPrefs(getActivity()).getString(SAVED_LAST_VIN, null);
            // For the tryout account, a missing or empty saved VIN is replaced by a fixed VIN
            // string, so this branch never leaves the VIN field blank.
            if (this.username.equals("tryout") &&
                    (savedVin == null || savedVin.length() <= 0)) {
                savedVin = "1GCHK231X3F166668";
            }
            String stockNumber = Util.getPrefs(getActivity()).getString(SAVED_LAST_STOCKNUMBER,
                    null);

            setStockNo(stockNumber);
            setVin(savedVin);
        } else{
            // Reached when the preference is off or the StuffToDo flag is set. With the preference
            // off and no hand-off, the fields keep their layout defaults.
            if(passedFromStuffToDo){
                setStockNo(stuffToDoStockNo);
                setVin(stuffToDoVIN);
            }
        }


        // Runs after the branches above, so clone values overwrite whatever those branches set.
        if(cloned){
            setStockNo(clone_stockNo);
            setVin(clone_vin);
        }

        Button submitButton = (Button) getView().findViewById(R.id.submit_button);
        setActionForSubmit(submitButton);

        ImageView imgVinScan=(ImageView)getView().findViewById(R.id.imgVinScan);
        imgVinScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the in-app ZBar camera. Its SCAN_RESULT comes back to onActivityResult
                // under VIN_SCAN_REQUEST.
                Intent intent = new Intent(getActivity(),ZBarCameraActivity.class);
                startActivityForResult(intent, VIN_SCAN_REQUEST);

            }
        });

        ImageView imgqRScan=(ImageView)getView().findViewById(R.id.imgQrScan);
        imgqRScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // zxing QR scanner intent call
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                // The SCAN action is served by an installed zxing-compatible scanner app, which
                // returns the decoded text in the SCAN_RESULT extra. The width extra is passed
                // through as 400.
                intent.putExtra("Intents.Scan.WIDTH", 400);
                startActivityForResult(intent, QR_SCAN_REQUEST);

            }
        });
    }

    private void setVin(String vin)
    {
        ((TextView)getView().findViewById(R.id.vin)).setText(vin);
    }
    private void setStockNo(String stockNo)
    {
        ((TextView)getView().findViewById(R.id.stocknumber)).setText(stockNo);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        if (requestCode == VIN_SCAN_REQUEST) {
            if (resultCode == getActivity().RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                // Fewer than 17 characters cannot hold a full VIN, so the user is asked to rescan
                // and the field is left unchanged. A cancelled scan never reaches this check,
                // because resultCode is not RESULT_OK.
                if ((contents == null) ||(contents.length() <17)) {
                    Toast toast = Toast.makeText(getActivity(),"Error Reading VIN Barcode!. Please Try Again",Toast.LENGTH_LONG);

                    toast.show();
                    return;
                }

                // Example: an 18-character scan drops its first character, leaving 17. A
                // 19-character scan keeps 18, which VinUtil.validVin then checks at submit.
                String vin;

                // Longer scans carry a leading character before the 17-character VIN
                if (contents.length() == 17)
                {vin=contents;}
                else
                {vin=contents.substring(1);}

                EditText vinEditText = (EditText)getView().findViewById(R.id.vin);
                vinEditText.setText(vin);
            }
        } else if (requestCode == QR_SCAN_REQUEST) {
            if (resultCode == getActivity().RESULT_OK) {
                // QR results are written as they are, without the length check or the
                // leading-character trim used for barcodes.
                String contents = intent.getStringExtra("SCAN_RESULT");
                EditText vinEditText = (EditText)getView().findViewById(R.id.vin);
                vinEditText.setText(contents);
            }}
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The cloned record is passed to the host first. The trimmed, upper-cased VIN then decides
     * between the invalid-VIN dialog and starting the decode service. The host is cast to
     * NewInspectionActivity directly, so this fragment must live in that activity.
     */
    private void setActionForSubmit(Button submitButton) {

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Pass a instance of the cloned record to the new inspection activity
                ((NewInspectionActivity)getActivity()).setClonedRec(cloned_rec);

                String vin = getVin();
                String sn = sanitizedStockNumber();

                // VinUtil.validVin alone picks the branch. On failure nothing is sent to
                // ChromeService, though the entered values are still cached on the host.
                Boolean validVin = VinUtil.validVin(vin);
                if (!validVin) {
                    if (getActivity() instanceof NewInspectionActivity) {
                        ((NewInspectionActivity) getActivity()).cacheVin(vin);
                        ((NewInspectionActivity) getActivity()).cacheStockNumber(sn);
                    }
                    showInvalidVinDialog();
                } else {
                    // The tryout account never caches its valid VIN or stock number on the host.
                    // Every other user does.
                    if (!username.equals("tryout")) {
                        if (getActivity() instanceof NewInspectionActivity) {
                            ((NewInspectionActivity) getActivity()).cacheVin(vin);
                            ((NewInspectionActivity) getActivity()).cacheStockNumber(sn);
                        }
                    }

                    if (validVin) {
                            // ChromeService receives the VIN under the SAVED_LAST_VIN key and a
                            // status receiver taken from the host activity, not from this
                            // fragment.
                            Intent chromeService = new Intent(getActivity(), ChromeService.class);
                            chromeService.putExtra(SAVED_LAST_VIN, vin);
                            chromeService.putExtra("com.bramerix.android.mi.extra.STATUS_RECEIVER",((NewInspectionActivity)getActivity()).getM_receiver());


                            getActivity().startService(chromeService);
                    }
                }
            }
        });
    }

    /**
     * Stores the decode response on Mi.Current before starting MakeModelActivity, so it is already
     * set when that activity launches.
     */
    private void handleFailOver(DecodeResponse decodedResponse)  {
        Intent intent = new Intent(getActivity(), MakeModelActivity.class);

        Mi.Current.DecodeResponse(decodedResponse);
        startActivity(intent);
    }

    private void showInvalidVinDialog() {
        SherlockDialogFragment dialog = new InvalidVinDialogFragment();
        dialog.show (getFragmentManager(), InvalidVinDialogFragment.TAG);
    }

    /**
     * Trims and upper-cases the field text, e.g. " 1gc123 " becomes "1GC123". An empty field gives
     * an empty string, which then goes to VinUtil.validVin.
     */
    private String getVin() {
        return ((EditText) getView().findViewById(R.id.vin)).getText().toString().trim().toUpperCase();
    }

    private String getStockNumber() {
        return ((EditText) getView().findViewById(R.id.stocknumber)).getText().toString().trim().toUpperCase();
    }

    /**
     * Runs the trimmed, upper-cased stock number through CdemoUtility.removeXmlCharacters. This is
     * the value cached on the host at submit.
     */
    private String sanitizedStockNumber() {
        return CdemoUtility.removeXmlCharacters(getStockNumber());
    }
}
