/*
 * Shows a titled list of option strings passed in the launching intent and returns the tapped one
 * as the activity's result. onActivityCreated reads the title and items from the intent extras
 * into an array that backs the adapter. onListItemClick reads the same array by position, puts the
 * choice under OPTION_RESPONSE with RESULT_OK, and finishes the activity.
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

import java.util.List;

public class OptionSelectorFragment extends BaseListFragment {
    private static final String TAG = LogUtil.makeLogTag(OptionSelectorFragment.class);
    /**
     * Extra key under which the chosen option is returned. Callers should read it through this
     * constant rather than a literal.
     */
    public static final String OPTION_RESPONSE = "option_respone";

    private String[] optionArray;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_option_selector, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureUi();

        Intent intent = this.getActivity().getIntent();
        // The intent must carry extras with a serialized list of strings under
        // MAJOR_OPTION_SELECTED_ITEMS. An empty list gives an empty screen.
        List<String> majorOptionItems = (List<String>) intent.getExtras().getSerializable("MAJOR_OPTION_SELECTED_ITEMS");
        // Copied into an array so that click positions index the same strings the adapter shows.
        optionArray = new String[majorOptionItems.size()];
        for (int i = 0; i < majorOptionItems.size(); i++) {
            optionArray[i] = majorOptionItems.get(i);
        }

        setListAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, optionArray));
    }

    private void ensureUi() {
        TextView titleView = (TextView)getView().findViewById(R.id.title);
        String title = this.getActivity().getIntent().getStringExtra("MAJOR_OPTION_SELECTED_TITLE");
        titleView.setText(title);
    }

    @Override
    public void onListItemClick (ListView parent, View v, int position, long id) {
        Intent returnIntent = new Intent(getActivity(), VehicleMajorOptionActivity.class);
        // The position matches the adapter index, e.g. tapping the third row returns
        // optionArray[2].
        returnIntent.putExtra(OPTION_RESPONSE, optionArray[position]);

        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }
}
