/*
 * Shows an eleven-row list of vehicle attributes taken from the shared DecodeResponse and lets the
 * user complete it before submitting. The first five rows (year, make, model, style, trim) are
 * filled straight from the decode, and only trim is editable in place. Its edits are trimmed and
 * written back into the same DecodeResponse. Each of the other six rows opens
 * OptionSelectorActivity with that attribute's choices, and the returned pick replaces the row's
 * value in onActivityResult. When the host intent marks the inspection as cloned, rows are
 * preselected from the cloned record's stored values. The activity's submit item is enabled only
 * once all six choice rows hold a real value.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.plist.ChromeStyle;
import com.bramerix.mobileinspect.app.mi.data.model.plist.DecodeResponse;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordValueDao;
import com.bramerix.mobileinspect.app.mi.database.model.RecordValue;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspector.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VehicleMajorOptionFragment extends BaseListFragment 
{
    private static final String TAG = LogUtil.makeLogTag(VehicleMajorOptionFragment.class);
	private static final String SERVER_ERROR = "Failed to connect to server. Please check your network connection";
	private static final String SUBMIT_ERROR = "Error in receiving inspection data";
	private static final int STATUS_IN_PROGRESS = 0;
	
	// positions of the rows in the Major Option list
	private static final int YEAR_POSITION = 0;
	private static final int MAKE_POSITION = 1;
	private static final int MODEL_POSITION = 2;
	private static final int STYLE_POSITION = 3;
	private static final int TRIM_POSITION = 4;
	private static final int ENGINE_POSITION = 5;
	private static final int TRANSMISSION_POSITION = 6;
	private static final int DRIVE_TRAIN_POSITION = 7;
	private static final int EXT_COLOR_POSITION = 8;
	private static final int INT_COLOR_POSITION = 9;
	private static final int BODY_POSITION = 10;
		
	/**
	 * Intent extra keys under which processListItemSelected sends the chooser's title and its list
	 * of choices.
	 */
	public static final String MAJOR_OPTION_SELECTED_TITLE = "MAJOR_OPTION_SELECTED_TITLE";
	public static final String MAJOR_OPTION_SELECTED_ITEMS = "MAJOR_OPTION_SELECTED_ITEMS";
	private static final String ENGINE_TITLE = "Select Engine";
	private static final String TRANSMISSION_TITLE = "Select Transmission";
	private static final String DRIVE_TRAIN_TITLE = "Select DriveTrain";
	private static final String EXT_COLOR_TITLE = "Select Exterior Color";
	private static final String INT_COLOR_TITLE = "Select Interior Color";
	private static final String BODY_TITLE = "Select Vehicle Body";
	
	/**
	 * Database field names used for clone lookups. They are static and are filled from string
	 * resources in onCreate only when the host intent has extras; getCloneValue reads them.
	 */
	private static String ENGINES_FIELD_NAME;
	private static String TRANSMISSION_FIELD_NAME;
	private static String DRIVE_TRAIN_FIELD_NAME;
	private static String EXT_COLOR_FIELD_NAME;
	private static String INT_COLOR_FIELD_NAME;
	private static String BODY_FIELD_NAME;
	
	/**
	 * Rows in the order fixed by the *_POSITION constants. The same list object backs the adapter,
	 * so setValue followed by notifyDataSetChanged updates the screen.
	 */
	ArrayList<MajorOptionItem> items;
	private MajorOptionAdapter adapter;
	
	/**
	 * Request codes for startActivityForResult. Each maps back to one row in onActivityResult,
	 * e.g. ENGINE_REQUEST 0 updates ENGINE_POSITION 5, and so on up to BODY_REQUEST 5 and
	 * BODY_POSITION 10.
	 */
	static final int ENGINE_REQUEST = 0;  
	static final int TRANSMISSION_REQUEST = 1;
	static final int DRIVE_TRAIN_REQUEST = 2;
	static final int EXT_COLOR_REQUEST = 3;
	static final int INT_COLOR_REQUEST = 4;
	static final int BODY_REQUEST = 5;
		
	private ListView mList;
	
	/**
	 * Shared decode result taken from Mi.Current. populateList reads it, and
	 * setDecodeResponseFields writes edits back into this same object.
	 */
	private DecodeResponse decodeResponse; 
	
	/**
	 * Set from the host intent. When true, populateList tries to preselect options from the record
	 * whose id is cloned_record_id; that id stays -1 otherwise.
	 */
	private boolean cloned = false;
	private int cloned_record_id = -1;
	
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Extras come from the hosting activity's intent, not from fragment arguments. Without
		// extras the fragment is treated as not cloned, and the static field names keep whatever
		// values they already had.
		Bundle extras = getActivity().getIntent().getExtras();
		if(extras != null)
		{
			cloned = extras.getBoolean("is_cloned");
			if(cloned)
			{
				cloned_record_id = extras.getInt("CLONE_ID");
			}
			setRecordFieldNamesFromStringsResource();
		}
	}
    
    //Hooks up equivalent field names from strings resource to their corresponding fields
    private void setRecordFieldNamesFromStringsResource()
    {
    	// The display-label strings used for row labels also serve as the database field names
    	// that getCloneValue looks up.
    	ENGINES_FIELD_NAME = getResources().getString(R.string.record_field_engine_display_label);
    	TRANSMISSION_FIELD_NAME = getResources().getString(R.string.record_field_transmission_display_label);
    	DRIVE_TRAIN_FIELD_NAME = getResources().getString(R.string.record_field_driveTrain_display_label);
    	EXT_COLOR_FIELD_NAME = getResources().getString(R.string.record_field_extColour_display_label);
    	INT_COLOR_FIELD_NAME = getResources().getString(R.string.record_field_intColour_display_label);
    	BODY_FIELD_NAME = getResources().getString(R.string.record_field_cdemoBodyName_display_label);
    }
    
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		ViewGroup root_view = (ViewGroup)inflater.inflate(R.layout.fragment_major_option, container, false);
	    // mList is kept so getItem can read rows back through its adapter by position.
	    mList = (ListView)root_view.findViewById(android.R.id.list);
	    return root_view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
	    super.onActivityCreated(savedInstanceState);
	    // ensureUi needs the attached activity, both as the adapter's context and to reach the
	    // submit menu item.
	    ensureUi();
	}
	
	private void ensureUi() 
	{
	    // The decode response must be read before populateList, which depends on it.
	    // toggleSubmitButton reads rows through the list's adapter, so it has to run after
	    // setListAdapter.
	    decodeResponse = Mi.Current.DecodeResponse();
		items = populateList();
		adapter = new MajorOptionAdapter(getActivity(), items);
		setListAdapter(adapter);
		toggleSubmitButton();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
	    List<String> items = new ArrayList<String>();
	    String title;
		
		// Only rows 5 to 10 open a chooser. Taps on year, make, model, style and trim match no
		// case and do nothing.
		switch(position)
		{
			case(ENGINE_POSITION):
				title = getString(R.string.select_engine);
				String[] enginesList = decodeResponse.getEngines();
				// Collections.addAll copies the decode array into the ArrayList, which is
				// Serializable and can therefore go into the Bundle.
				Collections.addAll(items, enginesList);
				processListItemSelected(ENGINE_REQUEST, title, items);
				break;
				
			case(TRANSMISSION_POSITION):
				title = getString(R.string.select_transmission);
				String[] transmissionList = decodeResponse.getTransmissions();
				Collections.addAll(items, transmissionList);
				processListItemSelected(TRANSMISSION_REQUEST, title, items);
				break;
				
			case(DRIVE_TRAIN_POSITION):
				title = getString(R.string.select_drivetrain);
				String[] driveTrainsList = decodeResponse.getDriveTrains();
				Collections.addAll(items, driveTrainsList);
				processListItemSelected(DRIVE_TRAIN_REQUEST, title, items);
				break;
				
			case(EXT_COLOR_POSITION):
				title = getString(R.string.select_exterior_color);
				String[] extColorsList = decodeResponse.getExtColours();
				Collections.addAll(items, extColorsList);
				processListItemSelected(EXT_COLOR_REQUEST, title, items);
				break;
				
			case(INT_COLOR_POSITION):
				title = getString(R.string.select_interior_color);
				String[] intColorsList = decodeResponse.getIntColours();
				Collections.addAll(items, intColorsList);
				processListItemSelected(INT_COLOR_REQUEST, title, items);
				break;
				
			case(BODY_POSITION):
				title = getString(R.string.select_vehicle_body);
				// Body names already arrive as a List, so that list is passed on as returned
				// rather than copied.
				items = decodeResponse.getBodyNames();
				processListItemSelected(BODY_REQUEST, title, items);
				break;
		}
	}
    
    private void processListItemSelected(int item_request, String title, List<String> items)
	{
	    // Gives the ListView focus ahead of its row children, such as the editable trim field.
	    mList.setDescendantFocusability(ListView.FOCUS_BEFORE_DESCENDANTS);  
	    Intent intent = new Intent(getActivity(), OptionSelectorActivity.class);
	    intent.putExtra(MAJOR_OPTION_SELECTED_TITLE, title);
		Bundle bundle = new Bundle();
	    bundle.putSerializable(MAJOR_OPTION_SELECTED_ITEMS, (Serializable) items);  
	    intent.putExtras(bundle);
	    // The request code comes back unchanged in onActivityResult and decides which row receives
	    // the choice.
	    startActivityForResult(intent, item_request);
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
     	    super.onActivityResult(requestCode, resultCode, data);
	    // The chooser returns its pick under the key "option_respone". On RESULT_OK, the pick
	    // replaces the value of the row that matches the request code, e.g. TRANSMISSION_REQUEST
	    // (1) writes TRANSMISSION_POSITION (6). Any other result code leaves the row as it was.
	    if (requestCode == ENGINE_REQUEST)
	    {
	        if (resultCode == Activity.RESULT_OK) 
	        {
	    	    String updatedTitle = (String) data.getExtras().get("option_respone");
	    	    items.get(ENGINE_POSITION).setValue(updatedTitle);
	        }
	    }
        else if (requestCode == TRANSMISSION_REQUEST)
        {
        	if (resultCode == Activity.RESULT_OK) 
            {
        	    String updatedTitle = (String) data.getExtras().get("option_respone");
        	    items.get(TRANSMISSION_POSITION).setValue(updatedTitle);
            }
        }
        else if (requestCode == DRIVE_TRAIN_REQUEST)
        {
            if (resultCode == Activity.RESULT_OK) 
                {
                String updatedTitle = (String) data.getExtras().get("option_respone");
                items.get(DRIVE_TRAIN_POSITION).setValue(updatedTitle);
                }
        }
        else if (requestCode == EXT_COLOR_REQUEST)
        {
            if (resultCode == Activity.RESULT_OK) 
                {
                String updatedTitle = (String) data.getExtras().get("option_respone");
                items.get(EXT_COLOR_POSITION).setValue(updatedTitle);
                }
        }
        else if (requestCode == INT_COLOR_REQUEST)
        {
            if (resultCode == Activity.RESULT_OK) 
                {
                String updatedTitle = (String) data.getExtras().get("option_respone");
                items.get(INT_COLOR_POSITION).setValue(updatedTitle);
                }
        }
        else if (requestCode == BODY_REQUEST)
        {
            if (resultCode == Activity.RESULT_OK) 
                {
                String updatedTitle = (String) data.getExtras().get("option_respone");
                items.get(BODY_POSITION).setValue(updatedTitle);
                }
        }
        
		// Runs for every result, cancelled ones included, so the list redraws and the submit state
		// is rechecked either way.
		adapter.notifyDataSetChanged();
		toggleSubmitButton();
    }
    
    private void toggleSubmitButton()
    {
    	// Submit stays disabled while any of the six choice rows still holds the select_msg
    	// placeholder that populateList put there. Year, make, model, style and trim are not
    	// checked.
    	String select_msg = getActivity().getString(R.string.select_msg);
    	boolean disable;
    	if (getCurrentEngine().equals(select_msg) || getCurrentTransmission().equals(select_msg) ||
    			getCurrentDriveTrain().equals(select_msg) || getCurrentExtColor().equals(select_msg) ||
    			getCurrentIntColor().equals(select_msg) || getCurrentBody().equals(select_msg))
    			
    		disable = true;
    	else
    		disable = false;
    	
    	// The host activity is cast to VehicleMajorOptionActivity. When its submit item is null,
    	// nothing is changed.
    	MenuItem submitItem = ((VehicleMajorOptionActivity)getActivity()).getSubmit();
    	
    	if(disable)
    	{
    		if(submitItem != null)
	    	{
	    		submitItem.setEnabled(false);
	    	}
    	}
    	else
    	{
	    	if(submitItem != null)
			{
				submitItem.setEnabled(true);
			}
    	}
    }
	
	public String getCurrentYear() 
	{
		// Rows are read back through the ListView's adapter by fixed position. Each getter
		// therefore relies on ensureUi having set the adapter, and on populateList having added
		// the rows in *_POSITION order.
		return getItem(YEAR_POSITION).getValue();
	}
	
	public String getCurrentMake() 
	{
		return getItem(MAKE_POSITION).getValue();
	}
	
	public String getCurrentModel() 
	{
		return getItem(MODEL_POSITION).getValue();
	}
	
	public String getCurrentStyle() 
	{
		return getItem(STYLE_POSITION).getValue();
	}
	
	public String getCurrentTrim() 
	{
		return getItem(TRIM_POSITION).getValue();
	}
	
	public String getCurrentEngine() 
	{
		return getItem(ENGINE_POSITION).getValue();
	}
	
	public String getCurrentTransmission() 
	{
		return getItem(TRANSMISSION_POSITION).getValue();
	}
	
	public String getCurrentDriveTrain() 
	{
		return getItem(DRIVE_TRAIN_POSITION).getValue();
	}
	
	public String getCurrentExtColor() 
	{
		return getItem(EXT_COLOR_POSITION).getValue();
	}
	
	public String getCurrentIntColor() 
	{
		return getItem(INT_COLOR_POSITION).getValue();
	}
	
	public String getCurrentBody() 
	{
		return getItem(BODY_POSITION).getValue();
	}
	
	/**
	 * @param position position of the row item in the list view
	 * @return the option item shown at that position
	 */
	private MajorOptionItem getItem(int position) {
		// Goes through the ListView rather than the items field, so it returns the adapter's item
		// at that index.
		return (MajorOptionItem)mList.getItemAtPosition(position);
	}
	
	/**
	 * 	  populateList 
	 *    builds the option rows from the current decode response, preferring the cloned record's values
	 */
	private ArrayList<MajorOptionItem> populateList() {
   		
		ArrayList<MajorOptionItem> items = new ArrayList<MajorOptionItem>();
		
		// For the first five rows, a null from the decode response becomes an empty string. Every
		// row value is therefore non-null, and getView's equals call on a row value does not fail.
		String year = decodeResponse.getYear();
		String make = decodeResponse.getMake();
		String model = decodeResponse.getModel();
		// The style name comes from the selected ChromeStyle. It stays null when no style is
		// selected, and the row then shows an empty value.
		String style = null;
		if (decodeResponse.getSelectedStyle() != null)
		{
			ChromeStyle chrome_style = decodeResponse.getSelectedStyle();
			style = chrome_style.getStyleName();
		}
		String trim = decodeResponse.getTrimLevel();
		
		MajorOptionItem year_MajorOptionItem;
		if(year != null)
		{
			year_MajorOptionItem = new MajorOptionItem(getString(R.string.record_field_year_display_label), year);
			items.add(year_MajorOptionItem);
		}
		else
		{
			year_MajorOptionItem = new MajorOptionItem(getString(R.string.record_field_year_display_label), "");
			items.add(year_MajorOptionItem);
		}
		year_MajorOptionItem.setIsHeaderOption(false);
		
		MajorOptionItem make_MajorOptionItem;
		if(make != null)
		{
			make_MajorOptionItem =  new MajorOptionItem(getString(R.string.record_field_make_display_label), make);
			items.add(make_MajorOptionItem);
		}
		else
		{
			make_MajorOptionItem =  new MajorOptionItem(getString(R.string.record_field_make_display_label), "");
			items.add(make_MajorOptionItem);
		}
		make_MajorOptionItem.setIsHeaderOption(false);
		
		MajorOptionItem model_MajorOptionItem;
		if(model != null)
		{
			model_MajorOptionItem =  new MajorOptionItem(getString(R.string.record_field_model_display_label), model);
			items.add(model_MajorOptionItem);
		}
		else
		{
			model_MajorOptionItem =  new MajorOptionItem(getString(R.string.record_field_model_display_label), "");
			items.add(model_MajorOptionItem);
		}
		model_MajorOptionItem.setIsHeaderOption(false);
		
		MajorOptionItem style_MajorOptionItem;
		if(style != null)
		{
			style_MajorOptionItem =  new MajorOptionItem(getString(R.string.record_field_chromeStyleName_display_label), style);
			items.add(style_MajorOptionItem);
		}
		else
		{
			style_MajorOptionItem =  new MajorOptionItem(getString(R.string.record_field_chromeStyleName_display_label), "");
			items.add(style_MajorOptionItem);
		}
		style_MajorOptionItem.setIsHeaderOption(false);
		
		MajorOptionItem trim_MajorOptionItem;
		if(trim != null)
		{
			trim_MajorOptionItem =  new MajorOptionItem(getString(R.string.record_field_trim_display_label), trim);
			items.add(trim_MajorOptionItem);
		}
		else
		{
			trim_MajorOptionItem =  new MajorOptionItem(getString(R.string.record_field_trim_display_label), "");
			items.add(trim_MajorOptionItem);
		}
		// Trim is the only row flagged as a header option. getView renders that flag as an
		// editable EditText; the other rows get a plain TextView.
		trim_MajorOptionItem.setIsHeaderOption(true);
		
		// Each choice row takes, in order of preference: the cloned record's value when it also
		// appears in the decode list; the only entry when the list has exactly one; otherwise the
		// select_msg placeholder. E.g. with engines {"2.0L", "2.5L"} and a cloned "2.5L", the row
		// shows "2.5L". A cloned "3.0L" is not in the list, and with two entries the row shows the
		// placeholder.
		String[] engineList = decodeResponse.getEngines();		
		String engineStr = null;
		if(cloned)
		{
			engineStr = checkIfCloneValueInList(ENGINES_FIELD_NAME, engineList);
		}
		if(engineStr != null)
		{
			items.add(new MajorOptionItem(getString(R.string.record_field_engine_display_label), engineStr));
		}
		else if(engineList.length == 1)
		{
			items.add(new MajorOptionItem(getString(R.string.record_field_engine_display_label), engineList[0]));
		}
		else
		{
			items.add(new MajorOptionItem(getString(R.string.record_field_engine_display_label), getString(R.string.select_msg)));
		}
		// items.size() - 1 is the row just added, here index 5, which is ENGINE_POSITION.
		items.get(items.size() -1).setIsHeaderOption(false);
		
		String transmissionStr = null;
		String[] transmissionList = decodeResponse.getTransmissions();
		if(cloned)
		{
			transmissionStr = checkIfCloneValueInList(TRANSMISSION_FIELD_NAME, transmissionList);
		}
		if(transmissionStr != null)
		{
			MajorOptionItem transmission_MajorOptionItem =  new MajorOptionItem(getString(R.string.record_field_transmission_display_label), 
					transmissionStr);
			items.add(transmission_MajorOptionItem);
		}
		else if(transmissionList.length == 1)
		{
			MajorOptionItem transmission_MajorOptionItem =  new MajorOptionItem(getString(R.string.record_field_transmission_display_label), 
					transmissionList[0]);
			items.add(transmission_MajorOptionItem);
		}
		else
		{
			MajorOptionItem transmission_MajorOptionItem =  new MajorOptionItem(getString(R.string.record_field_transmission_display_label), 
					getString(R.string.select_msg));
			items.add(transmission_MajorOptionItem);
		}
		items.get(items.size() -1).setIsHeaderOption(false);
		
		String[] driveTrainList = decodeResponse.getDriveTrains();
		String driveTrainStr = null;
		if(cloned)
		{
			driveTrainStr = checkIfCloneValueInList(DRIVE_TRAIN_FIELD_NAME, driveTrainList);
		}
		if(driveTrainStr != null)
		{
			items.add(new MajorOptionItem(getString(R.string.record_field_driveTrain_display_label), driveTrainStr));
		}
		else if(driveTrainList.length == 1)
		{
			items.add(new MajorOptionItem(getString(R.string.record_field_driveTrain_display_label), driveTrainList[0]));
		}
		else
		{
			items.add(new MajorOptionItem(getString(R.string.record_field_driveTrain_display_label), getString(R.string.select_msg)));
		}
		items.get(items.size() -1).setIsHeaderOption(false);

		String[] extColorList = decodeResponse.getExtColours();
		String extColorStr = null;
		if(cloned)
		{
			extColorStr = checkIfCloneValueInList(EXT_COLOR_FIELD_NAME, extColorList);
		}
		if(extColorStr != null)
		{
			items.add(new MajorOptionItem(getString(R.string.record_field_extColour_display_label), extColorStr));

		}
		else if(extColorList.length == 1)
		{
			items.add(new MajorOptionItem(getString(R.string.record_field_extColour_display_label), extColorList[0]));

		}
		else
		{
			items.add(new MajorOptionItem(getString(R.string.record_field_extColour_display_label), getString(R.string.select_msg)));
		}
		items.get(items.size() -1).setIsHeaderOption(false);

		String[] intColorList = decodeResponse.getIntColours();
        String intColorStr = null;
        if(cloned)
        {
        	intColorStr = checkIfCloneValueInList(INT_COLOR_FIELD_NAME, intColorList);
        }
        if(intColorStr != null)
        {
        	items.add(new MajorOptionItem(getString(R.string.record_field_intColour_display_label), intColorStr));
        }
		else if(intColorList.length == 1)
		{
			items.add(new MajorOptionItem(getString(R.string.record_field_intColour_display_label), intColorList[0]));
		}
		else
		{
			items.add(new MajorOptionItem(getString(R.string.record_field_intColour_display_label), getString(R.string.select_msg)));
		}
		items.get(items.size() -1).setIsHeaderOption(false);
		
		List<String> bodyList = decodeResponse.getBodyNames();
		String bodyStr = null;
        if(cloned)
        {
        	// Body names arrive as a List, so they are turned into an array to reuse
        	// checkIfCloneValueInList.
        	String[] bodyArray = bodyList.toArray(new String[0]);
        	bodyStr = checkIfCloneValueInList(BODY_FIELD_NAME, bodyArray);
        }
        if(bodyStr != null)
        {
        	items.add(new MajorOptionItem(getString(R.string.record_field_cdemoBodyName_display_label), bodyStr));
        }
		else if(bodyList.size() == 1)
		{
			items.add(new MajorOptionItem(getString(R.string.record_field_cdemoBodyName_display_label), bodyList.get(0)));
		}
		else
		{
			// An empty choice list also ends here, so the row shows the placeholder and submit
			// stays disabled.
			items.add(new MajorOptionItem(getString(R.string.record_field_cdemoBodyName_display_label), getString(R.string.select_msg)));
		}
		items.get(items.size() -1).setIsHeaderOption(false);
		
		// Eleven rows, indices 0 to 10, matching the *_POSITION constants.
		return items;
	}
	
	private String checkIfCloneValueInList(String field_name, String[] fromDecode)
    {
        // Returns the stored value only when cloning, when the record has a value for the field,
        // and when that exact string (case-sensitive equals) is among the decode choices.
        // Otherwise it returns null, which lets populateList fall back to the single entry or the
        // placeholder.
        if(cloned)
        {
        	List<String> fromDecodeAsList = Arrays.asList(fromDecode);
        	String clone_value = getCloneValue(field_name);
			if(clone_value != null)
			{
				if(fromDecodeAsList.contains(clone_value))
				{
					return clone_value;
				}
			}
        }
        return null;
    }
    
    private String getCloneValue(String field_name)
    {
    	// Two lookups: field name to field id, then the value stored for that field on the cloned
    	// record. The result is null when the record has no such value.
    	int field_id = RecordValueDao.retrieveFieldIDFromFieldName(field_name);
		RecordValue record_value = RecordValueDao.retrieveRecordValueFromFieldID(field_id, cloned_record_id);
		return record_value != null ? record_value.getRecord_value() : null;
    }
	
	/**
	 * One row: a display label, its current value, and a flag that makes getView show an editable
	 * field instead of text. setDecodeResponseFields also uses the label to tell which row an edit
	 * came from.
	 */
	private class MajorOptionItem
	{
		private String label;
		private String value;
		private boolean isHeaderOption;
		
		public MajorOptionItem(String lbl, String val) 
		{
			this.label = lbl;
			this.value = val;
		}
		
		public String getLabel() 
		{
			return label;
		}
		
		public String getValue() 
		{
			return value;
		}
		
		public void setValue(String val)
		{
			this.value = val;
		}
		
		public boolean getIsHeaderOption() 
		{
			return isHeaderOption;
		}
		
		public void setIsHeaderOption(boolean isHeaderOpt)
		{
			this.isHeaderOption = isHeaderOpt;
		}
	}
	
	/**
	 * Adapter over the fragment's own items list, so value changes appear after
	 * notifyDataSetChanged. Item ids are simply positions.
	 */
	private class MajorOptionAdapter extends BaseAdapter{

		private Context context;
		private List<MajorOptionItem> items;
		
		public MajorOptionAdapter(Context context, List<MajorOptionItem> items){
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
			MajorOptionItem item = items.get(position);
			
			// Recycled rows are reused; a new row view is inflated only when none is passed in.
			if(convertView == null){
				LayoutInflater inflater = (LayoutInflater)
						context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.major_option_item, null);
			}
			
			TextView label = (TextView) convertView.findViewById(R.id.label);
			label.setText(item.getLabel());
			
			TextView value = (TextView) convertView.findViewById(R.id.value);
						
			final EditText et_value = (EditText) convertView.findViewById(R.id.et_value);
			// The tag is reset on every bind, and the watcher reads the tag instead of capturing
			// item. On a recycled view, any watcher therefore updates whichever row the view shows
			// now.
			et_value.setTag(item);
			
			if(item.getIsHeaderOption())
			{
				value.setVisibility(View.GONE);
				et_value.setVisibility(View.VISIBLE);
				// Setting the text fires any watchers already attached to a reused view. They
				// store the trimmed text back into this item and into the decode response.
				et_value.setText(item.getValue());
			}
			else
			{
				et_value.setVisibility(View.GONE);
				value.setVisibility(View.VISIBLE);
				value.setText(item.getValue());
				// Rows still showing the placeholder are drawn grey, chosen values black.
				if(item.getValue().equals(getString(R.string.select_msg)))
				{
					value.setTextColor(Color.GRAY);
				}
				else
				{
					value.setTextColor(Color.BLACK);
				}
			}
			
			// A watcher is attached on each bind. After any edit, it trims the text into the
			// tagged item and pushes the new value into the decode response.
			et_value.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void afterTextChanged(Editable s) {
					
					MajorOptionItem listItem = (MajorOptionItem)et_value.getTag();  
					listItem.setValue(et_value.getText().toString().trim());
					setDecodeResponseFields(listItem);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
			});
			
			return convertView;
		}
	}

	private void setDecodeResponseFields(MajorOptionItem majorOptionItem) {
				
		// Matches the row by its display label, so these labels must equal the strings used in
		// populateList. The labels of the six choice rows match none of these branches and are not
		// written here.
		if(majorOptionItem.getLabel().equals(getString(R.string.record_field_year_display_label)))
		{
			decodeResponse.setYear(majorOptionItem.getValue());
		}
		else if(majorOptionItem.getLabel().equals(getString(R.string.record_field_make_display_label)))
		{
			decodeResponse.setMake(majorOptionItem.getValue());
		}
		else if(majorOptionItem.getLabel().equals(getString(R.string.record_field_model_display_label)))
		{
			decodeResponse.setModel(majorOptionItem.getValue());
		}
		else if(majorOptionItem.getLabel().equals(getString(R.string.record_field_chromeStyleName_display_label)))
		{
			// The style name is written only when a style is already selected. Otherwise the edit
			// stays in the row alone.
			if (decodeResponse.getSelectedStyle() != null)
			{
				ChromeStyle current_chromeStyle = decodeResponse.getSelectedStyle();
				current_chromeStyle.setStyleName(majorOptionItem.getValue());
				decodeResponse.setSelectedStyle(current_chromeStyle);
			}
		}
		else if(majorOptionItem.getLabel().equals(getString(R.string.record_field_trim_display_label)))
		{
			decodeResponse.setTrimLevel(majorOptionItem.getValue());
		}
	}
}
