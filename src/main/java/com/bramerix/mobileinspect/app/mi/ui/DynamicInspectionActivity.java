/*
 * Hosts the dynamic inspection screen. On first creation it adds a DynamicInspectionFragment to
 * the container. handleFailOver opens MakeModelActivity and passes the decode response as a
 * Serializable extra.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.PreWorkflowData;
import com.bramerix.mobileinspect.app.mi.data.model.plist.DecodeResponse;
import com.bramerix.mobileinspector.R;

public class DynamicInspectionActivity extends BaseActivity {
    private static final String NA = "N/A";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_inspection);

        getSupportActionBar().setHomeButtonEnabled(true);
        // Add content fragment
        FragmentManager fm = getSupportFragmentManager();
        // Adding only when there is no saved state keeps a second fragment from stacking on the
        // one the fragment manager restores after recreation.
        if (null == savedInstanceState) {
            fm.beginTransaction().add(R.id.fragment_container, new DynamicInspectionFragment(), DynamicInspectionFragment.TAG)
                    .commit();
        }
    }

    private void designScreens() {
        PreWorkflowData pwf = Mi.Current.preWorkflowData();
        if (pwf != null && pwf.getDatafeed() != null) {

        }

    }

    /*
     * Starts the Make Model activity after decode failure.
     */
    protected void handleFailOver(DecodeResponse decodedResponse) {
        Intent intent = new Intent(DynamicInspectionActivity.this, MakeModelActivity.class);
        Bundle bundle = new Bundle();
        // The response is keyed by the fragment's SAVED_LAST_DECODE_RESPONSE constant, so both
        // classes share one key string.
        bundle.putSerializable(DynamicInspectionFragment.SAVED_LAST_DECODE_RESPONSE, decodedResponse);
        intent.putExtras(bundle);
        startActivity(intent);
    }

}
