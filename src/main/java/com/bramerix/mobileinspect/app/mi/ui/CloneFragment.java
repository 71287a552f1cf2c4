/*
 * Shows an existing inspection record and lets the user change its category and inspection type
 * before starting a new inspection from it. onCreate loads the record using the inspection id in
 * the activity's intent. onCreateView builds the views, wires the listeners, starts the loader for
 * the type list and fills in the record's title, category and type. A category is picked in
 * CategoryActivity and comes back through onActivityResult, while a type is picked from the list;
 * both are written onto cloned_record. Continue sends cloned_record as a parcelable to
 * NewInspectionActivity, and fill_data also puts the category and matching type into Mi.Current's
 * shared workflow data.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordDao;
import com.bramerix.mobileinspect.app.mi.database.model.Category;
import com.bramerix.mobileinspect.app.mi.database.model.InspectionType;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.service.CategoryService;
import com.bramerix.mobileinspector.R;

import java.util.List;

public class CloneFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<InspectionType>> {

	private ListView listView_types;
	private InspectionTypeFragment.InspectionTypeAdapter type_adapter;
	TextView textView_record_title;
	TextView textView_current_category;
	TextView textView_record_type;
	ImageButton imageButton_edit_category;
	private Record cloned_record = null;
	Category current_category;
	/**
	 * These match the literal extra keys put on the NewInspectionActivity intent in
	 * onOptionsItemSelected.
	 */
	public static final String CLONED_RECORD = "cloned_record";
	public static final String IS_CLONED = "is_cloned";

	/**
	 * Tags the CategoryActivity request so that onActivityResult acts only on that result.
	 */
	public static int REQUEST_CODE_CLONE_CATEGORY = 1;
	String inspection_id = null;
	Record passed_record = null;
	Category returned_category;
	
	InspectionType selectedInspectionType = null;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Expects the hosting activity's intent to carry extras with the inspection id; the record
		// found here backs everything fill_data and the listeners use.
		inspection_id = getActivity().getIntent().getExtras().getString("inspection_id_key");
		passed_record = RecordDao.findByInspectionId(inspection_id);
		// A reference assignment, not a copy, so type and category edits made through
		// cloned_record also show on passed_record.
		cloned_record = passed_record;
		
		
		Intent update_categories = new Intent(getActivity(), CategoryService.class);
		getActivity().startService(update_categories);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root_view = (ViewGroup) inflater.inflate(R.layout.fragment_clone, container, false);

		textView_record_title = (TextView) root_view.findViewById(R.id.textView_record_title);
		textView_current_category = (TextView) root_view.findViewById(R.id.textView_current_category);
		textView_record_type = (TextView) root_view.findViewById(R.id.textView_record_type);
		imageButton_edit_category = (ImageButton) root_view.findViewById(R.id.imageButton_edit_category);
		listView_types = (ListView) root_view.findViewById(R.id.listView_types);

		// Order matters: the views must be found first, showInspectionTypes creates the
		// type_adapter that the list click reads, and fill_data sets current_category, which the
		// edit-category button sends on.
		setListeners();
		showInspectionTypes();
		fill_data();
		return root_view;
	}

	private void setListeners() {

		imageButton_edit_category.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				Intent categoryIntent = new Intent(getActivity(), CategoryActivity.class);
				Bundle categoryBundle = new Bundle();
				categoryBundle.putBoolean("called_from_clone", true);
				// Sends current_category as set by fill_data or by an earlier pick; the new choice
				// comes back in onActivityResult under REQUEST_CODE_CLONE_CATEGORY.
				categoryBundle.putInt("clone_category_id", current_category.cat_id);
				categoryBundle.putInt("clone_parent_category_id", current_category.parent_cat_id);
				categoryIntent.putExtras(categoryBundle);

				startActivityForResult(categoryIntent, REQUEST_CODE_CLONE_CATEGORY);

			}
		});

		listView_types.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// A type pick updates both the label and cloned_record's type id and name.
				InspectionType clickedType = type_adapter.getItem(position);
				textView_record_type.setText(clickedType.description);
				cloned_record.setTypeId(clickedType.getId());
				cloned_record.setTypeName(clickedType.getDescription());
			}

		});
	}

	private void showInspectionTypes() {

		listView_types.setVisibility(View.VISIBLE);
		// InspectionTypeAdapter is a non-static inner class of InspectionTypeFragment, so a
		// fragment instance is made here only to construct it.
		type_adapter = new InspectionTypeFragment().new InspectionTypeAdapter(getActivity());
		listView_types.setAdapter(type_adapter);

		// Loader id 0 with this fragment as callbacks; onLoadFinished later hands the loaded types
		// to the adapter.
		getLoaderManager().initLoader(0, null, this);
	}

	private void fill_data() {
		textView_record_title.setText(passed_record.toTitle(getActivity()));
		
		// The record keeps the category's catId, not its row id.
		List<Category> record_categories = Database.findBy(Category.class, Category.CAT_ID_FIELD, passed_record.catId);
		// If no category has the record's catId, this falls back to the category already in the
		// pre-workflow data, and either way it writes the choice back there.
		current_category = record_categories.size() > 0 ? record_categories.get(0) : Mi.Current.preWorkflowData().getCategory();
		Mi.Current.preWorkflowData().setCategory(current_category);
		if(passed_record.getTypeName() != null) {
			textView_record_type.setText(passed_record.getTypeName());
			InspectionType clonedInspectionType = null;
			// Matches the type by its description against the record's type name; with several
			// matches the first is used, and with none the decode response keeps its current type.
			List<InspectionType> clonedInspectionTypeList = Database.findBy(InspectionType.class, "description", passed_record.getTypeName());
			if (clonedInspectionTypeList.size() > 0) {
				clonedInspectionType = clonedInspectionTypeList.get(0);
			}
			if(clonedInspectionType != null) {
				Mi.Current.DecodeResponse().setInspectionType(clonedInspectionType);
			}
			
		}
		
		// Without a stored category name the label keeps its layout text, even when
		// current_category came from the fallback.
		if(passed_record.getCatName() != null) {
			textView_current_category.setText(passed_record.getCatName());
		}
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from the category pick is handled; a cancelled pick leaves
		// current_category and the record unchanged.
		if (requestCode == REQUEST_CODE_CLONE_CATEGORY && resultCode == getActivity().RESULT_OK) {
			// A missing extra yields 0, which is still passed to Database.find. Unlike fill_data,
			// this looks the category up by row id.
			int returned_category_ID = data.getIntExtra("clone_returning_category_id", 0);
			returned_category = Database.find(Category.class, returned_category_ID);
			textView_current_category.setText(returned_category.description);
			current_category = returned_category;
			
			// Writes the picked category's getId value and description onto cloned_record, which
			// Continue sends on.
			cloned_record.setCatId(current_category.getId());
			cloned_record.setCatName(current_category.description);
		}
	}

	public Loader<List<InspectionType>> onCreateLoader(int id, Bundle args) {
		return new InspectionTypeActivity.InspectionTypeLoader(getActivity());
	}

	public void onLoadFinished(Loader<List<InspectionType>> listLoader, List<InspectionType> inspectionTypes) {
		type_adapter.setData(inspectionTypes);
	}

	public void onLoaderReset(Loader<List<InspectionType>> listLoader) {
		// Clears the adapter when the loader's data is reset, so the list stops showing the old
		// types.
		type_adapter.setData(null);
	}
	
	private SearchView m_search_view;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		m_search_view = new StudioFragment.MySearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
		inflater.inflate(R.menu.clone, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Passes the edited record to NewInspectionActivity with is_cloned set; the break leads to
		// the final return true.
		case R.id.menu_continue:
			Intent newActivityIntent = new Intent(getActivity(),NewInspectionActivity.class);
            Bundle b = new Bundle();
            b.putBoolean("is_cloned",true);
            b.putParcelable("cloned_record", cloned_record);
            newActivityIntent.putExtras(b);
            startActivity(newActivityIntent);
			break;
		case R.id.menu_available:
			// Sets the cached record status to 1 and consumes the event.
			Mi.Current.set_cache_rec_status(1);
			return true;
		case R.id.menu_reload:

			return true;
		default:
			// Items not handled here go to the superclass.
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
}
