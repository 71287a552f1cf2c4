/*
 * Shows the fields of one Datafeed record taken from the hosting activity's intent, and starts a
 * new inspection for it. onCreate reads the record. onCreateView looks up eight text views and
 * fills them through fillData, then wires the start button, which copies the record's fields into
 * extras for NewInspectionActivity. The record must be present before the view is built, because
 * fillData and the button both use it without a null check.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bramerix.mobileinspect.app.mi.database.model.Datafeed;
import com.bramerix.mobileinspect.app.mi.database.model.InspectionType;
import com.bramerix.mobileinspector.R;

import java.util.List;

public class StuffToDoFragmentDetails extends BaseFragment {

    public static final String INSPECTION_TYPE_ARRAY = "INSPECTION_TYPE_ARRAY";
    static List<InspectionType> m_inspection_types = null;

    TextView textView_title;
    TextView textView_vin;
    TextView textView_stock_no;
    TextView textView_status;
    TextView textView_date_created;
    TextView textView_category;
    TextView textView_record_type;
    TextView textView_comment;

    Datafeed datafeed;
    Button start;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The record is read from the activity's launch intent, not from fragment arguments, so it
        // must be put on the Intent that starts the activity, as StuffToDoFragment's item click
        // does.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            datafeed = bundle.getParcelable(StuffToDoFragment.CACHE_RECORD_SELECTED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_stuff_to_do_details, container, false);

        textView_title = (TextView) view.findViewById(R.id.textView_title);
        textView_vin = (TextView) view.findViewById(R.id.textView_vin);
        textView_stock_no = (TextView) view.findViewById(R.id.textView_stock_no);
        textView_status = (TextView) view.findViewById(R.id.textView_status);
        textView_date_created = (TextView) view.findViewById(R.id.textView_date_created);
        textView_category = (TextView) view.findViewById(R.id.textView_category);
        textView_record_type = (TextView) view.findViewById(R.id.textView_record_type);
        textView_comment = (TextView) view.findViewById(R.id.textView_comment);
        // Called only after every text view has been looked up, because it writes to each of them.
        fillData();

        start = (Button) view.findViewById(R.id.start);
        start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Extras are looked up by exact string, so these keys must stay spelled as they
                // are. passedFromStuffToDo marks that the inspection was started from this screen.
                Intent nextScreenIntent = new Intent(getActivity(), NewInspectionActivity.class);

                Bundle values = new Bundle();
                values.putString("VIN", datafeed.getVin());
                values.putString("stock", datafeed.getStockNumber());
                values.putString("inpectionTypeName", datafeed.getTypeName());
                values.putInt("inpectionTypeId", datafeed.getTypeId());

                values.putInt("catid", datafeed.getCatId());
                values.putString("catName", datafeed.getCatName());
                values.putBoolean("passedFromStuffToDo", true);

                values.putString("make", datafeed.getMake());
                values.putString("model", datafeed.getModel());
                values.putString("year", datafeed.getYear());
                nextScreenIntent.putExtras(values);
                startActivity(nextScreenIntent);
            }
        });

        return view;
    }

    /**
     * Each line is a label from resources, a space, then the record's value. The title and the
     * comment carry no label.
     */
    private void fillData() {
        String vin_lbl = getActivity().getResources().getString(R.string.lbl_VIN);
        String lbl_Stock_No = getActivity().getResources().getString(R.string.lbl_Stock_No);
        String lbl_Status = getActivity().getResources().getString(R.string.status);
        String lbl_type = getActivity().getResources().getString(R.string.lbl_record_type);
        String lbl_category = getActivity().getResources().getString(R.string.lbl_category);
        String lbl_date = getActivity().getResources().getString(R.string.lbl_date);
        // Same year, make and model order as the list rows in StuffToDoFragment.
        textView_title.setText(datafeed.getYear() + " " + datafeed.getMake() + " " + datafeed.getModel());
        textView_date_created.setText(lbl_date + " " + datafeed.getCreatedDt());
        textView_vin.setText(vin_lbl + " " + datafeed.getVin());
        textView_stock_no.setText(lbl_Stock_No + " " + datafeed.getStockNumber());
        textView_status.setText(lbl_Status + " " + datafeed.getStatus());
        textView_record_type.setText(lbl_type + " " + datafeed.getTypeName());
        textView_category.setText(lbl_category + " " + datafeed.getCatName());
        textView_comment.setText(datafeed.getComment());
    }
}
