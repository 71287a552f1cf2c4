/*
 * Lists the pick options passed in the host intent under the field's title. A tap sets the chosen
 * option and the original row position as the activity's OK result, then finishes the activity.
 * DynamicInspectionFragment.onActivityResult reads both values.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspector.R;

public class DynamicPickFragment extends BaseListFragment {

	public static final String OPTION_RESPONSE = "option_respone";

	private static final String TAG = LogUtil.makeLogTag(OptionSelectorFragment.class);

    private String[] optionArray;

    private int pickListPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dynamic_pick, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so getView is non-null when ensureUi looks up the title view.
        ensureUi();
        Intent intent = getActivity().getIntent();
        Bundle bundle = intent.getExtras();
        // The host intent must carry PICK_LIST; without it pickList is null and building the
        // options fails.
        String[] pickList = bundle.getStringArray(DynamicInspectionFragment.PICK_LIST);
        // Defaults to 0 when the extra is missing.
        pickListPosition = bundle.getInt(DynamicInspectionFragment.PICK_LIST_POSITION);
        optionArray = new String[pickList.length];
        for (int i = 0; i < pickList.length; i++) {
            optionArray[i] = pickList[i];
        }

        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, optionArray));
    }

    private void ensureUi() {
        TextView titleView = (TextView) getView().findViewById(R.id.title);
        String title = getActivity().getIntent().getStringExtra(DynamicInspectionFragment.PICK_LIST_TITLE);
        titleView.setText(title);

    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {

        // Used only as the result's data carrier; setResult does not start the named activity.
        Intent returnIntent = new Intent(getActivity(), DynamicInspectionActivity.class);
        returnIntent.putExtra(OPTION_RESPONSE, optionArray[position]);
        // Echoed back so the caller knows which row the pick belongs to.
        returnIntent.putExtra(DynamicInspectionFragment.PICK_LIST_POSITION, pickListPosition);
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();

    }

}
