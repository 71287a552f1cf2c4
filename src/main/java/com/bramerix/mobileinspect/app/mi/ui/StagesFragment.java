/*
 * Shows an inspection's stages as a list with a status icon per stage, and lets the user open a
 * stage's questions or, once the inspection can be finished, go on to the record details screen.
 * The inspection ID comes from the hosting activity's intent extras, or from the activity's
 * private preferences when there are no extras. Each onResume re-reads that ID, builds a new
 * InspectionDataSource from the inspection file path, toggles the finish button and rebuilds the
 * whole list. The stages field filled there is what onListItemClick indexes, so tapped positions
 * line up with adapter rows.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bramerix.mobileinspect.app.mi.data.model.plist.InspectionDataSource;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Stage;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordDao;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspect.app.mi.util.UIUtility;
import com.bramerix.mobileinspector.R;

import java.util.ArrayList;
import java.util.List;

public class StagesFragment extends BaseListFragment {
    /**
     * When this extra is true in the launching intent, onResume shows a congratulations dialog,
     * and the same value is forwarded to RecordDetailsActivity.
     */
    public static final String PASSED_IS_FINISHED_INSPECTION = "passed_is_finished_inspection";
    public static final String TOTAL_INSPECTION_POINTS = "total_inspection_points";
    public static final String SAVED_INFO_LAST_STAGE = "saved_info_last_stage";
    public static final String SAVED_INFO_LAST_STAGE_INDEX = "saved_info_last_stage_index";
	public static final String INSPECTION_ID = "INSPECTION_ID";

    /**
     * Compared with Stage.getInspectedStatusCode() in onResume, where any code other than NEW or
     * IP is drawn as done.
     */
    public static final int STAGE_STATUS_NEW = 0;
    public static final int STAGE_STATUS_IP = 1; // stage is in progress
    public static final int STAGE_STATUS_DONE = 2;

    @SuppressWarnings("unused")
	private static final String TAG = LogUtil.makeLogTag(StagesFragment.class);

    private InspectionDataSource inspectionDataSource;

	/**
	 * Created at most once per fragment instance and appended to the body layout, so later resumes
	 * only change its visibility.
	 */
	Button finishOffButton;
    private List<Stage> stages;
    private String inspectionId;
	Bundle bundle;
	/**
	 * Holds the last value of the finished-inspection extra read in onResume, for forwarding in
	 * showVehicleDetailsActivity.
	 */
	private boolean showFinishingOffDialog = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.fragment_stages, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// Extras take precedence over preferences; if extras exist but lack the ID key,
		// Bundle.getString yields null.
		bundle = getActivity().getIntent().getExtras();
		if (bundle != null) {
           inspectionId = bundle.getString("saved_info_last_inspection_id");
		} else {
			// Fallback used only when the intent has no extras; an absent key gives an empty
			// string.
			SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE); 
			if (prefs != null) {
				inspectionId = prefs.getString("STAGE_INSPECTION_ID", "");
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(INSPECTION_ID, this.inspectionId);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Repeats the ID lookup from onCreate on every resume, then builds a fresh data source for
		// that ID, so the list is reread each time this screen comes back.
		Intent intent = getActivity().getIntent();
		bundle = intent.getExtras();
		if (bundle != null) {
           inspectionId = bundle.getString("saved_info_last_inspection_id");
		} else {
			SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE); 
			if (prefs != null) {
				inspectionId = prefs.getString("STAGE_INSPECTION_ID", "");
			}
		}

		String path = CdemoUtility.getFullInspectionFilePath(inspectionId, getActivity());
		inspectionDataSource = new InspectionDataSource(path, inspectionId);

		showFinishingOffDialog = intent.getBooleanExtra(PASSED_IS_FINISHED_INSPECTION, false);
		if (showFinishingOffDialog) {
			UIUtility.notificationAlertDialog(getActivity(),
					getActivity().getString(R.string.congratulations),
					getActivity().getString(R.string.finished)).show();
		}

		// Called on the freshly built data source before the finish check and before the stage
		// status codes are read below.
		Stage.loadInspectedStages(inspectionDataSource);
		if (inspectionDataSource.canFinishOff()) {
	        // onResume runs after onCreateView, so getView() is available here for adding the
	        // button.
	        if (finishOffButton == null) {
        		finishOffButton = new Button(getActivity());
		        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
		        		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		        buttonParams.bottomMargin = 2;
		        finishOffButton.setLayoutParams(buttonParams);
		        finishOffButton.setText(getString(R.string.menu_next));
		        
				LinearLayout layout = (LinearLayout) getView().findViewById(R.id.body);		        
				finishOffButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
			            // Sets the inspection's status to 1 in the record store before leaving for
			            // the details screen.
			            RecordDao.updateInspectionStatus(inspectionDataSource.getInspectionId(), 1);
						showVehicleDetailsActivity();
					}
				});
				layout.addView(finishOffButton);
	        }
	        // Shown on every resume where finishing is allowed; otherwise it is hidden but stays
	        // in the layout.
	        finishOffButton.setVisibility(View.VISIBLE);
	            
		} else {
			if (finishOffButton != null) {
				finishOffButton.setVisibility(View.GONE);
			}
		}

        stages = inspectionDataSource.getAllStages();

        List<StageItem> stageItemsList = new ArrayList<StageItem>();
		// One StageItem per stage in the same order, so adapter position i matches stages.get(i)
		// in onListItemClick.
		for (int i = 0; i < stages.size(); i++) {
			Stage stage = stages.get(i);
			StageItem stageItem = new StageItem();
			stageItem.setLabel(stage.getStageLabel());
			int inspectedStatus = stage.getInspectedStatusCode(); 
			// For example, code 0 gives the unchecked icon, 1 gives in progress, and 2 or any
			// unexpected value gives checked.
			if (inspectedStatus == STAGE_STATUS_NEW) {
				stageItem.setIconId(R.drawable.unchecked);
			} else if (inspectedStatus == STAGE_STATUS_IP) {
				stageItem.setIconId(R.drawable.in_progress);
			} else {
				stageItem.setIconId(R.drawable.checked);
			}
			stageItemsList.add(stageItem);
		}

        StageAdapter adapter = new StageAdapter(getActivity(), stageItemsList);

        setListAdapter(adapter);
    }
	
    /**
     * Row model for the adapter: a drawable resource ID and a label, filled through the setters in
     * onResume.
     */
    private class StageItem {
    	private int iconId;
    	private String label;
    	
    	public StageItem() {}
    	
    	public StageItem(int iconId, String label) {
    		this.iconId = iconId;
    		this.label = label;
    	}
    	
    	public int getIconId() {
			return iconId;
		}
		public void setIconId(int iconId) {
			this.iconId = iconId;
		}
		public String getLabel() {
			return label;
		}
		public void setLabel(String label) {
			this.label = label;
		}
    	
    }

    /**
     * Serves the StageItem list to the ListView; the item ID is simply the row position.
     */
    private class StageAdapter extends BaseAdapter {

    	private Context context;
    	private List<StageItem> items;

    	public StageAdapter(Context context, List<StageItem> items) {
    		this.context = context;
    		this.items = items;
    	}

    	@Override
    	public int getCount() {
    		return items.size();
    	}

    	@Override
    	public Object getItem(int position) {
    		return items.get(position);
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		StageItem item = items.get(position);
    		
    		// A recycled row is reused and stage_item is inflated only when none is given; icon,
    		// label and color are set on every call so recycled rows show no stale data.
    		if (convertView == null) {
    			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			convertView = inflater.inflate(R.layout.stage_item, null);
    		}

    		ImageView icon = (ImageView) convertView.findViewById(R.id.iconImage);
    		icon.setImageResource(item.getIconId());

    		TextView label = (TextView) convertView.findViewById(R.id.label);
       		label.setText(item.getLabel());
    		label.setTextColor(Color.BLACK);

    		return convertView;
    	}

    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
	    Intent intent = new Intent(getActivity(), QuestionListActivity.class);
	    // CLEAR_TOP reuses an existing QuestionListActivity in the task instead of stacking
	    // another one.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

	    Bundle bundle = new Bundle();
	    Stage stage = stages.get(position);
	    bundle.putSerializable(SAVED_INFO_LAST_STAGE, stage);
	    intent.putExtras(bundle);

	    intent.putExtra("saved_info_last_inspection_id", inspectionDataSource.getInspectionId());
	    intent.putExtra(SAVED_INFO_LAST_STAGE_INDEX, position);
	    // Recomputed on each tap from the current data source.
	    intent.putExtra(TOTAL_INSPECTION_POINTS, totalInspectionPoints());

	    startActivity(intent);
	}

	/**
	 * Sums the question counts of all stages; for example stages with 4, 5 and 2 questions give
	 * 11.
	 */
	private int totalInspectionPoints() {
		int total = 0;
		
		// This local list shadows the field and is read afresh from the data source.
		List<Stage> stages = inspectionDataSource.getAllStages();

		for (int i = 0; i < stages.size(); i++) {
			Stage stage = stages.get(i);
			total += stage.getQuestionsArray().size();
		}
		
		return total;
	}

	private void showVehicleDetailsActivity() {
		Intent intent = new Intent(getActivity(), RecordDetailsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

	    // Passes the ID field, whereas a list tap passes the data source's getInspectionId().
	    intent.putExtra("saved_info_last_inspection_id", inspectionId);
	    intent.putExtra(PASSED_IS_FINISHED_INSPECTION, showFinishingOffDialog);

		startActivity(intent);
	}
	
}
