/*
 * Lets the user enter or pick a vehicle's year, make, model and series. onCreate reads the clone
 * flag and record id from the host activity's intent. onCreateView binds the four text fields and
 * prefills them, either from the cloned record's stored values or from year/make/model extras.
 * onActivityCreated then fills a make list and a model list from MakeModelDao and scrolls the make
 * list to the cloned make. Tapping a make writes it into the make field and swaps the model list
 * for that make's models; tapping a model writes it into the model field.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.bramerix.mobileinspect.app.mi.database.dao.MakeModelDao;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordValueDao;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.database.model.RecordValue;
import com.bramerix.mobileinspect.app.mi.service.VehicleMajorOptionService;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspector.R;

import java.util.ArrayList;
import java.util.List;

public class MakeModelFragment extends BaseFragment {

    @SuppressWarnings("unused")
    public static final String TAG = LogUtil.makeLogTag(MakeModelFragment.class);

    private boolean locationReady = false;

    EditText yearEditText;
    EditText makeEditText;
    EditText modelEditText;
    EditText seriesEditText;

    /**
     * record_make and record_model are filled by selectCloneMakeAndModel in onCreateView and are
     * then read by the position lookups in onActivityCreated.
     */
    Record cloned_rec = null;
    int cloned_record_id = -1;
    String record_make = null;
    String record_model = null;
    /**
     * Indices passed to setSelection on the make and model lists; 0 means the top row.
     */
    int make_position = 0;
    int model_position = 0;
    
    /**
     * Set from the "is_cloned" extra in onCreate; it decides both the text prefill and the
     * make-position lookup.
     */
    boolean cloned = false;
    
    // Dropdown lists
    private ListView makeView;
    ListView modelView;
    
    // Boolean to check if activity was started from StuffToDo
    boolean StuffToDoKey = false;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the extras of the host activity's launching intent, not fragment arguments; the
        // keys match those handleFailOver puts on the MakeModelActivity intent.
        Bundle extras = getActivity().getIntent().getExtras();
        if(extras!=null){
        	cloned = extras.getBoolean("is_cloned");
        	// getInt yields 0 when the key is absent, so -1 remains only when the intent has no
        	// extras at all.
        	cloned_record_id = extras.getInt("CLONE_ID");
        }
    }
    
    /**
     * For each of year, make and model whose field id from VehicleMajorOptionService is above -1,
     * fetches the record's stored value and writes it into the matching text field. Make and model
     * are also kept for the list-position search. It must run after the EditTexts are bound. A
     * field id of -1 leaves that field and its stored string untouched.
     */
    private void selectCloneMakeAndModel(int record_id){
        int year_field_id = VehicleMajorOptionService.VEHICLE_RECORD_FIELD_YEAR;
    	int make_field_id = VehicleMajorOptionService.VEHICLE_RECORD_FIELD_MAKE;
    	int model_field_id = VehicleMajorOptionService.VEHICLE_RECORD_FIELD_MODEL;
    	
    	if (year_field_id > -1) {
			RecordValue year_value = RecordValueDao
					.retrieveRecordValueFromFieldID(year_field_id, record_id);
			String record_year = year_value.getRecord_value();
			yearEditText.setText(record_year);
		}
    	if (make_field_id > -1) {
			RecordValue make_value = RecordValueDao
					.retrieveRecordValueFromFieldID(make_field_id, record_id);
			 record_make = make_value.getRecord_value();
			makeEditText.setText(record_make);
		}
    	if (model_field_id > -1) {
			RecordValue model_value = RecordValueDao
					.retrieveRecordValueFromFieldID(model_field_id, record_id);
			record_model = model_value.getRecord_value();
			modelEditText.setText(record_model);
		}
    	
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Bundle extras = getActivity().getIntent().getExtras();

        ViewGroup root_view = (ViewGroup) inflater
                .inflate(R.layout.fragment_make_model, container, false);

        makeEditText = (EditText) root_view
                .findViewById(R.id.editMake);
        yearEditText = (EditText) root_view
                .findViewById(R.id.editYear);
        modelEditText = (EditText) root_view
                .findViewById(R.id.editModel);
        seriesEditText = (EditText) root_view
                .findViewById(R.id.editSeries);

        // fill in with clone values
        if(cloned){
        	// Runs before the StuffToDo block, so when both apply, the StuffToDo extras overwrite
        	// the cloned text.
        	selectCloneMakeAndModel(cloned_record_id);
        }
        
        // Only the key's presence is tested, so an extra stored as false still takes this branch.
        if(extras != null && extras.containsKey("StuffToDoKey")){
        	StuffToDoKey = true;
        	String make = extras.getString("make");
        	String model = extras.getString("model");
        	String year = extras.getString("year");

        	yearEditText.setText(year);
    		makeEditText.setText(make);
    		modelEditText.setText(model);
        }
        return root_view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        locationReady = true;
        // getView() returns the root from onCreateView, which has already run by this callback.
        makeView = (ListView) getView().findViewById(R.id.makeList);

        final List<String> allMakes = MakeModelDao.findAllMakes();

        
        if(cloned){
        	// record_make was set in onCreateView; if no make matches, the position stays 0.
        	make_position = getCloneMakePosition(allMakes);
        }
        
        ArrayAdapter<String> makesAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, allMakes);

        makeView.setAdapter(makesAdapter);
        // setSelection only positions the list; it does not call the click listener set below.
        makeView.setSelection(make_position);
        
        makeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String make = allMakes.get(position);
				// Queried on every tap. This list is captured by the replacement model listener
				// installed below, so model taps then index the list now shown rather than
				// allModels.
				final List<String> modelsForMake = MakeModelDao.findAllModelsForMake(make);
				
				//Update makeEditText

				EditText makeField = (EditText)  getView().findViewById(R.id.editMake);
				// Overwrites any typed or cloned make.
				makeField.setText(make);
				
			    ((ListView) getView().findViewById(R.id.modelList))
			    .setAdapter(new ArrayAdapter(getActivity(),
			                android.R.layout.simple_list_item_1, modelsForMake));
			    
			    ((ListView) getView().findViewById(R.id.modelList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						String model = modelsForMake.get(position);
						
						//Update modelEditText
						EditText modelField = (EditText)  getView().findViewById(R.id.editModel);
						modelField.setText(model);
					}
				});
			}
		});
        
        modelView = (ListView) getView().findViewById(R.id.modelList);
        // The model list starts with the first make's models whatever make was selected above, and
        // is empty while there is no make.
        final List<String> allModels = allMakes.isEmpty() ? new ArrayList<String>() : MakeModelDao.findAllModelsForMake(allMakes.get(0));
        ArrayAdapter<String> modelsAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, allModels);

        modelView.setAdapter(modelsAdapter);
        modelView.setSelection(model_position);
        /**
         * Update the model field with the selected model
         */
        modelView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// This listener only applies until the first make tap replaces it.
				String model = allModels.get(position);
				//Update modelEditText
				EditText modelField = (EditText)  getView().findViewById(R.id.editModel);
				modelField.setText(model);
			}
		});
        
        //Reset StuffToDo
        StuffToDoKey = false;
    }

    /**
     * Linear scan that returns the index of the last make equal to record_make, or 0 when none
     * matches or record_make is null. For example, ["Ford","Honda","Ford"] with "Ford" gives 2.
     */
    private int getCloneMakePosition(List<String> allMakes){
    	int make_pos = 0;
    	for(int i = 0; i < allMakes.size(); i++){
    		String make = allMakes.get(i);
    		if(make.equals(record_make))
    			make_pos = i;
    	}
    	return make_pos;
    }
    
    /**
     * Same scan as the make lookup, against record_model; it returns the last match or 0.
     */
    private int getCloneModelPosition(List<String> allModels){
    	int model_pos = 0;
    	for(int i = 0; i < allModels.size(); i++){
    		String model = allModels.get(i);
    		if(model.equals(record_model))
    			model_pos = i;
    	}
    	return model_pos;
    }
    
    private void setListeners(){
    }

}
