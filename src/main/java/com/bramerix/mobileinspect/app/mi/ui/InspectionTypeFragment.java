/*
 * Shows the list of inspection types for a workflow and passes the tapped one to the host
 * activity. A loader fills the adapter, and a progress view stands in for the list until the load
 * finishes. If the host was started with the id of an existing record, the fragment runs in clone
 * mode. In that mode it preselects the record's category and inspection type in
 * Mi.Current.preWorkflowData() and highlights the matching row. It also lets the user pick another
 * category through CategoryActivity, whose choice comes back in onActivityResult. onCreate must
 * run before onCreateView, because the clone flag and record it sets decide what the view shows.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.Category;
import com.bramerix.mobileinspect.app.mi.database.model.InspectionType;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspector.R;

import java.util.List;

public class InspectionTypeFragment extends BaseListFragment implements
		LoaderManager.LoaderCallbacks<List<InspectionType>> {

	public static interface OnInspectionTypeSelectedListener {
        void onInspectionTypeSelected(InspectionType a_inspecitonType);
    }

	public ListView m_list;
	private InspectionTypeAdapter m_adapter;

	/**
	 * True only when onCreate found the record to clone; the view setup, the loader callback and
	 * the adapter all read it.
	 */
	private boolean cloned = false;
	private Record clone_vehicle = null;
	/**
	 * Static, so a value set by one instance is still seen by later instances of this fragment;
	 * the adapter compares each row's description against it.
	 */
	private static InspectionType clone_inspection_type = null;
	private Category clone_category = null;
	Category returned_category;
	private Record cloned_record = null;
	Category current_category;
	TextView tv_selected_category;	
	TextView tv_cloned_inspection_type;
	/**
	 * Request code that links the CategoryActivity launch in setListeners to its result in
	 * onActivityResult.
	 */
	public static int REQUEST_CODE_CLONE_CATEGORY = 1;
	ImageButton imageButton_edit_category;
	View mListContainer;
	View m_progress_container;
	boolean m_list_shown;

	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// If KEY_RECORD_ID is absent, getInt gives 0, which passes the > -1 test, so a lookup with
		// id 0 still runs; cloned stays false unless a record comes back.
		Bundle b = getActivity().getIntent().getExtras();
		if (b != null) {
			int clone_vehicle_id = b.getInt("KEY_RECORD_ID");
			if (clone_vehicle_id > -1) {
				clone_vehicle = Database.find(Record.class, clone_vehicle_id);
			}

			if (clone_vehicle != null) {
				cloned = true;
			}
		}
	}

	/**
	 * Swaps the progress view and the list. The m_list_shown check makes a call that asks for the
	 * current state do nothing, so no animation replays.
	 */
	public void setListShown(boolean shown, boolean animate) {
		if (m_list_shown != shown) {
			m_list_shown = shown;
			if (shown) {
				if (animate) {
					m_progress_container.startAnimation(AnimationUtils
							.loadAnimation(getActivity(),
									android.R.anim.fade_out));
					mListContainer.startAnimation(AnimationUtils.loadAnimation(
							getActivity(), android.R.anim.fade_in));
				}
				m_progress_container.setVisibility(View.GONE);
				mListContainer.setVisibility(View.VISIBLE);
			} else {
				if (animate) {
					m_progress_container.startAnimation(AnimationUtils
							.loadAnimation(getActivity(),
									android.R.anim.fade_in));
					mListContainer.startAnimation(AnimationUtils.loadAnimation(
							getActivity(), android.R.anim.fade_out));
				}
				m_progress_container.setVisibility(View.VISIBLE);
				// INVISIBLE keeps the list's layout space while it is hidden, while GONE takes the
				// progress view out of layout.
				mListContainer.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	@Override
	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup root_view = (ViewGroup) inflater.inflate(
				R.layout.fragment_inspection_type, container, false);
		m_list = (ListView) root_view.findViewById(android.R.id.list);
		mListContainer = root_view.findViewById(R.id.listContainer);
		m_progress_container = root_view.findViewById(R.id.progressContainer);
		// Because this starts as shown, the setListShown(false) in onActivityCreated gets past the
		// guard and really brings up the progress view.
		m_list_shown = true;

		imageButton_edit_category = (ImageButton) root_view
				.findViewById(R.id.imageButton_edit_category);
		TextView clone_msg_textview = (TextView) root_view
				.findViewById(R.id.clone_msg_textview);

		tv_cloned_inspection_type = (TextView) root_view.findViewById(R.id.tv_cloned_inspection_type);
		tv_cloned_inspection_type.setVisibility(View.INVISIBLE);
		
		if (cloned) {
			imageButton_edit_category.setVisibility(View.VISIBLE);
			clone_msg_textview.setVisibility(View.VISIBLE);
		}
		tv_selected_category = (TextView) root_view.findViewById(R.id.selected_category_text);
		if (cloned) {
			// clone_vehicle is non-null here because cloned is set only after a successful find.
			// Only the first category with a matching catId is used. With no match, the category
			// already in preWorkflowData stays, and the edit button passes that one on.
			List<Category> catlist = Database.findBy(Category.class, "catId",
					clone_vehicle.catId);
			if (catlist.size() > 0) {
				current_category = catlist.get(0);
				Mi.Current.preWorkflowData().setCategory(current_category);
			} else {
				current_category = Mi.Current.preWorkflowData().getCategory();
			}

			setListeners();
		}
		// Runs in both modes; outside clone mode the label shows whatever category preWorkflowData
		// already holds.
		tv_selected_category.setText(Mi.Current.preWorkflowData().getCategory().description);

		return root_view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		m_adapter = new InspectionTypeAdapter(getActivity());
		setListAdapter(m_adapter);
		// The progress view stays up until onLoadFinished delivers the list.
		setListShown(false);

		// Loader id 0: onCreateLoader builds the loader, and onLoadFinished receives its list.
		getLoaderManager().initLoader(0, null, this);

	}

	/**
	 * Set up only in clone mode. It sends the current category's id and parent id to
	 * CategoryActivity, and the chosen category comes back in onActivityResult.
	 */
	private void setListeners() {
		imageButton_edit_category.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent categoryIntent = new Intent(getActivity(),
						CategoryActivity.class);
				Bundle categoryBundle = new Bundle();
				categoryBundle.putBoolean("called_from_clone", true);
				categoryBundle.putInt("clone_category_id",
						current_category.cat_id);
				categoryBundle.putInt("clone_parent_category_id",
						current_category.parent_cat_id);
				categoryIntent.putExtras(categoryBundle);
				startActivityForResult(categoryIntent,REQUEST_CODE_CLONE_CATEGORY);
			}
		});
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		Activity activity = getActivity();
	
		// If the host activity does not implement the listener, the tap is ignored.
		if (activity instanceof OnInspectionTypeSelectedListener) {
			 InspectionType selected = (InspectionType)listView.getItemAtPosition(position);
			    if (cloned) {
			    	 // In clone mode the tapped type becomes the one the adapter highlights.
			    	 clone_inspection_type = selected;
			    }	    
			OnInspectionTypeSelectedListener callback = (OnInspectionTypeSelectedListener) activity;
			callback.onInspectionTypeSelected(selected);
		}

	}

	@Override
	public Loader<List<InspectionType>> onCreateLoader(int id, Bundle args) {
		return new InspectionTypeActivity.InspectionTypeLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<InspectionType>> listLoader,
			List<InspectionType> inspTypes) {
		m_adapter.setData(inspTypes);

		// Animates only when the fragment is resumed; a load that finishes earlier switches the
		// views without animation.
		if (this.isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}

		// In clone mode with a non-empty list, a new InspectionType is built from the record's
		// typeId and typeName, stored as the workflow's type and shown in its label. This runs on
		// every load result, so it replaces any type tapped earlier.
		if (inspTypes.size() > 0 && cloned) {
			cloned = true;
			clone_inspection_type = new InspectionType();
			clone_inspection_type.setTypeId(clone_vehicle.typeId);
			clone_inspection_type.setDescription(clone_vehicle.typeName);
			Mi.Current.preWorkflowData().setInspectionType(clone_inspection_type);
			tv_cloned_inspection_type.setVisibility(View.VISIBLE);
			tv_cloned_inspection_type.setText(clone_inspection_type.getDescription());
			 
		}
	}

	@Override
	public void onLoaderReset(Loader<List<InspectionType>> listLoader) {
		// Empties the adapter so it keeps no items from a loader that is being discarded.
		m_adapter.setData(null);
	}

	/**
	 * Rows use the platform simple_list_item_1 layout and show each type's description.
	 */
	public class InspectionTypeAdapter extends ArrayAdapter<InspectionType> {

		private final LayoutInflater m_inflator;

		public InspectionTypeAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
			m_inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public void setData(List<InspectionType> data) {
			clear();
			if (data != null) {
				for (InspectionType inspType : data) {
					add(inspType);
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			// Reuses a recycled row when the list offers one and inflates a new row otherwise.
			if (convertView == null) {
				view = m_inflator.inflate(
						android.R.layout.simple_list_item_1, parent, false);
			} else {
				view = convertView;
			}
			InspectionType item = getItem(position);

			final String description;

			description = item.description;

			TextView description_text = (TextView) view
					.findViewById(android.R.id.text1);
			// Rows are matched by description text, so every type with the same description is
			// highlighted. A recycled row first loses an earlier highlight.
			description_text.setBackgroundResource(0);
			if (cloned) {
				if (clone_inspection_type != null) {
					if (description.equals(clone_inspection_type
							.getDescription())) {
						description_text.setBackgroundColor(getResources()
								.getColor(R.color.blue_metro));
					}
				}
			}

			description_text.setText(description);

			
			return view;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_CLONE_CATEGORY) {
			getActivity();
			// On RESULT_OK the returned category replaces the current one; a missing extra reads
			// as id 0. The label, current_category and the in-memory record's catId and catName
			// all change, so the next tap on the edit button starts from the new category. No
			// database write follows in this method.
			if (resultCode == Activity.RESULT_OK) {
				int returned_category_ID = data.getIntExtra(
						"clone_returning_category_id", 0);
				returned_category = Database.find(Category.class,
						returned_category_ID);
				tv_selected_category.setText(returned_category.description);
				current_category = returned_category;
				clone_vehicle.setCatId(current_category.getId());
				clone_vehicle.setCatName(current_category.description);
			}
		}
	}

}
