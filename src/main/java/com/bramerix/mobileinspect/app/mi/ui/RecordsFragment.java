/*
 * Lists the signed-in user's inspection records, opens one on tap, starts a new inspection from a
 * button, and deletes records either by checkbox selection or all at once. populateList fills the
 * shared items list and userVehicles from RecordDao in the same order, so a list position indexes
 * both. RecordAdapter renders items, and toggling a row's checkbox sets RecordItem.selected and
 * starts or refreshes an ActionMode whose callback counts the selections and offers delete.
 * onResume rebuilds the adapter each time, so the list reflects database changes made while the
 * fragment was hidden.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.MiConstant;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.AnswersDao;
import com.bramerix.mobileinspect.app.mi.database.dao.AppUserDao;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordDao;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;
import com.bramerix.mobileinspect.app.mi.database.model.PhotoPoint;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspector.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

public class RecordsFragment extends BaseListFragment {

	private static final String TAG = LogUtil.makeLogTag(RecordsFragment.class);
	/**
	 * Row models built by populateList, where index i describes userVehicles index i; the adapter
	 * receives this same list instance, so clearing it also empties the adapter's data.
	 */
	List<RecordItem> items = new ArrayList<RecordItem>();
	RecordAdapter adapter;
	/** Intent extra key for the inspection to open. */
	public static final String SAVED_INFO_LAST_INSPECTION_ID = "saved_info_last_inspection_id";

	private ListView mList;
	/**
	 * Non-null only while the selection action mode is showing; set by onCreateActionMode and the
	 * checkbox listener, and cleared in onDestroyActionMode.
	 */
	private ActionMode actionMode;
	private Button newButton;
	/**
	 * Records in the order returned by findByUsernameLastFirst; openInspection and deleteVehicle
	 * index into it with list positions.
	 */
	private List<Record> userVehicles;
	ImageView iv_tap_below;
	AppUser user;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		String language = Locale.getDefault().getDisplayLanguage();

		ViewGroup root_view = (ViewGroup) inflater.inflate(
				R.layout.fragment_records, container, false);
		iv_tap_below = (ImageView) root_view.findViewById(R.id.iv_tap_below);
		if (language != null) {
			// Only a display language of exactly "English" gets the English hint image; every
			// other language, e.g. "français" on a French-locale device, falls to the other
			// drawable.
			if (language.equals("English")) {
				iv_tap_below.setBackgroundResource(R.drawable.start_record);
			} else { // french
				iv_tap_below.setBackgroundResource(R.drawable.start_record_fr);
			}
		}
		mList = (ListView) root_view.findViewById(android.R.id.list);

		// Set the ListView to allow multiple items to be selected at any given
		// time.
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		return root_view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Let the system know the fragment has menu items to contribute to the
		// actionbar.
		setHasOptionsMenu(true);

		// ensureUi calls getView(), which is only available after onCreateView has returned, so
		// the button is wired here rather than there.
		ensureUi();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		SubMenu submenu = menu.addSubMenu(Menu.NONE, Menu.FIRST,
				Menu.NONE, null);

		submenu.setIcon(R.drawable.ic_action_overflow);	
	        // Item id 10 is the value matched by case 10 in onOptionsItemSelected, so the two must
	        // change together.
	        submenu.add(Menu.NONE, 10, Menu.NONE, getResources().getString(R.string.delete_all));

		submenu.getItem().setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {

		case 10:

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					getActivity());

			alertDialogBuilder.setTitle("Delete Records");

			alertDialogBuilder.setMessage("Do you want to Delete All Records ?")
					.setCancelable(false)
					.setPositiveButton("Delete",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									deleteAllVehicles();
									// Withdraws this fragment's overflow menu after deleting
									// everything; it returns only when setHasOptionsMenu(true)
									// runs again in onActivityCreated.
									setHasOptionsMenu(false);
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			// show it
			alertDialog.show();
			result = true;
			break;

		default:
			// Any id other than 10 is left to the superclass.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		openInspection(position);
	}

	private void openInspection(int position) {
		// The position is valid only while the adapter and userVehicles come from the same
		// populateList call, since both are built in the same order.
		Record selectedVehicle = userVehicles.get(position);

		
		Intent intent = new Intent( getActivity(), RecordDetailsActivity.class);
		intent.putExtra(SAVED_INFO_LAST_INSPECTION_ID, selectedVehicle.getInspectionId());
		startActivity(intent);

	}


	/**
	 * Builds a new adapter instead of notifying the old one. The rebuilt items all start with
	 * selected false, so invalidating an open action mode makes onPrepareActionMode count 0 and
	 * finish it.
	 */
	private void reloadData() {
		adapter = new RecordAdapter(getActivity(), populateList());
		setListAdapter(adapter);

		if (actionMode != null) {
			actionMode.invalidate();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (actionMode != null) {
			// Finishing triggers onDestroyActionMode, which nulls actionMode, so a later resume
			// starts with no mode.
			actionMode.finish();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is keyed by Mi.Current.Username(), not by user, so the order of these two calls
		// does not affect the query.
		reloadData();
		user = AppUserDao.getSignedInUser();
	}

	private void ensureUi() {

		// The new-inspection button routes by role and build version. Ambassadors go to
		// DealerActivity to choose a dealer. Other users have their own dealer copied into
		// preWorkflowData and then go through dealerOVEDirection under the two MiConstant version
		// checks, or straight to CategoryActivity otherwise.
		newButton = (Button) getView().findViewById(R.id.new_inspection_btn);
		newButton.setOnClickListener(new View.OnClickListener() {
			Bundle bundle = new Bundle();
			// Always true from this listener; it reaches CategoryActivity as the PassFlag extra
			// only through dealerOVEDirection's case 1.
			Boolean passFlag = true;


			@Override
			public void onClick(View v) {
				Mi.Current.setDealer_id(-1);
				user = AppUserDao.getSignedInUser();
				// SCI and Manheim versions
				if ((MiConstant.isSCIVersion())
						|| (MiConstant.isCodeManheimVersion())) {

					user = AppUserDao.getSignedInUser();
					// A null role takes the same route as any non-Ambassador role.
					if (user.role != null) {
						// Ambassadors choose a dealer first

						if (user.role.equals("Ambassador")) {
								Intent i = new Intent(getActivity(),
									DealerActivity.class);
							startActivity(i);
						} else {
							dealerOVEDirection(user, passFlag);
						}
					} else {
						dealerOVEDirection(user, passFlag);
					}

				} else {
					// For CDemo version

					if (user.role != null) {
						if (user.role.equals("Ambassador")) {

						
							Intent i = new Intent(getActivity(),
									DealerActivity.class);
							startActivity(i);
						} else {
							// The dealer id and name must be in preWorkflowData before
							// CategoryActivity starts, because no dealer was chosen on this path.
							Mi.Current.preWorkflowData().setDealerId(
									user.dealer_id);
							Mi.Current.preWorkflowData().setDealername(
									user.dealer_name);
							startActivity(new Intent(getActivity(),
									CategoryActivity.class));
						}
					} else {
						Mi.Current.preWorkflowData().setDealerId(
								user.dealer_id);
						Mi.Current.preWorkflowData().setDealername(
								user.dealer_name);
						startActivity(new Intent(getActivity(),
								CategoryActivity.class));
					}
				}
			}
		});
	}

	/**
	 * Copies the user's dealer into preWorkflowData and then branches on the listing-defaults
	 * flag. A value of 0 opens ListingDefault with the dealer id as a string "clientId" extra
	 * (dealer_id 42 gives "42"). A value of 1 opens CategoryActivity with PassFlag. Any other
	 * value starts nothing, and a null flag throws NullPointerException when the switch unboxes
	 * it.
	 */
	private void dealerOVEDirection(AppUser user, Boolean passFlag) {

		Mi.Current.preWorkflowData().setDealerId(user.dealer_id);
		Mi.Current.preWorkflowData().setDealername(user.dealer_name);
		int dealerId = user.dealer_id;
		Integer dealerFlag = user.getListing_defaults_flag();

		switch (dealerFlag) {
		case 0:
			Intent i = new Intent(getActivity(), ListingDefault.class);
			Bundle b = new Bundle();
			b.putString("clientId", Integer.toString(dealerId));
			i.putExtras(b);
			startActivity(i);
			break;
		case 1:
			Intent intent = new Intent(getActivity(), CategoryActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("PassFlag", passFlag);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		}

	}

	/**
	 * Only sets the flags on the models; rows show the change when getView next binds them.
	 */
	private void selectAllVehicles() {
		for (int i = 0; i < items.size(); i++) {
			items.get(i).selected = true;
		}
	}

	/**
	 * Deletes all the vehicles from the list
	 */
	private void deleteAllVehicles() {
		// After populateList, items and userVehicles have the same length, so index i is valid in
		// both lists; reloadData then requeries and rebinds.
		for (int i = 0; i < items.size(); i++) {

			deleteVehicle(i);

		}
		reloadData();
	}

	/**
	 * Selected flags live on items, and deleteVehicle(i) resolves the same index in userVehicles.
	 * populateList refills the list the adapter already holds, and the caller then calls
	 * notifyDataSetChanged so the rows redraw.
	 */
	private void deleteSelectedVehicles() {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).selected) {
				deleteVehicle(i);
			}
		}
		populateList();
	}

	/**
	 * Removes a record together with everything stored under its inspection id: the database row,
	 * its answers, the app-private directory named after the id, the videos and photos
	 * directories, and the plist file.
	 */
	private void deleteVehicle(int id) {
		// Get the vehicle to delete.
		Record vehicleToDelete = userVehicles.get(id);
		// The id is read before Database.delete so that each cleanup step below can still use it.
		String inspectionId = vehicleToDelete.getInspectionId();

		Database.delete(vehicleToDelete);
		AnswersDao.deleteAllAnswersByInspectionId(inspectionId);
		// First, delete root folder on mobile device.
		File dir = getActivity().getDir(inspectionId, Context.MODE_PRIVATE);
		CdemoUtility.deleteDirectory(dir);

		// Delete videos.
		File vidfile = new File(
				CdemoUtility.getVideosDirPath(inspectionId, getActivity()));
		CdemoUtility.deleteDirectory(vidfile);
		// Delete photos.
		File photoFile = CdemoUtility.retrieve_inspection_Photo_Directory(
				inspectionId, getActivity(), "photos");
		CdemoUtility.deleteDirectory(photoFile);
		File plistFile = CdemoUtility.getPlistFile(getActivity(), inspectionId);
		plistFile.delete();
	}

	private List<RecordItem> populateList() {
		// Clearing in place keeps the adapter's list reference valid; the hint image is hidden
		// once records exist, and this method never makes it visible again.
		items.clear();
		userVehicles = RecordDao.findByUsernameLastFirst(Mi.Current
				.Username());

		if (userVehicles.size() > 0) {
			iv_tap_below.setVisibility(View.GONE);
		}
		for (int i = 0; i < userVehicles.size(); i++) {
			Record vehicle = userVehicles.get(i);
			RecordItem item = new RecordItem();

			item.setInspectionID(vehicle.getInspectionId());
			item.setTitle(vehicle.toTitle(getActivity()));
			item.setDate(vehicle.getInspectionDate());
			item.setStore(vehicle.getDealerName());
			item.setTypeName(vehicle.getTypeName());
			// The adapter renders one line per map entry, in the map's key order.
			item.setRecordDetailList(vehicle.getSortedListRecordValues(getActivity()));
			
			item.setStatus(vehicle.toStatusString(getActivity()));
			items.add(item);

		}
		return items;
	}

	/**
	 * View model for one row; selected holds the checkbox state that the action mode and
	 * deleteSelectedVehicles read.
	 */
	private class RecordItem {

		public boolean selected = false;
		private int iconId;
		public String typeName;
		private String title;
		private String type;

		private String store;
		private TreeMap<String, String> recordDetailList;
		private Date date;
		private String status;
		private Bitmap iconBitmap;
		private String inspectionID;

		public String getInspectionID() {
			return inspectionID;
		}

		public void setInspectionID(String inspectionID) {
			this.inspectionID = inspectionID;
		}

		public int getIconId() {
			return iconId;
		}

		public void setIconId(int iconId) {
			this.iconId = iconId;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTypeName() {
			return typeName;
		}

		public void setTypeName(String typeName) {
			this.typeName = typeName;
		}

		public Date getDate() {
			return date;
		}

		public void setDate(Date date) {
			this.date = date;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public Bitmap getIconBitmap() {
			return iconBitmap;
		}

		public void setIconBitmap(Bitmap iconBitmap) {
			this.iconBitmap = iconBitmap;
		}

		public String getStore() {
			return store;
		}

		public void setStore(String store) {
			this.store = store;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {

			this.type = type;
		}

		private TreeMap<String, String> getRecordDetailList() {
			return recordDetailList;
		}

		private void setRecordDetailList(TreeMap<String, String> recordDetailList) {
			this.recordDetailList = recordDetailList;
		}		
		
	}

	/**
	 * ActionBar callback showing the number of selected records and offering
	 * deletion of them.
	 */
	private final class ActionModeCallback implements ActionMode.Callback {

		/**
		 * Appended to the count for the mode title, e.g. 3 selections give "3 item selected".
		 */
		private String selected = " item selected";

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			actionMode = mode;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Runs on every invalidate, so the menu is cleared and rebuilt from the current count:
			// zero ends the mode, and any other count inflates the delete menu again.
			menu.clear();

			int checked = 0;
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).selected) {
					checked++;
				}
			}

			mode.setTitle(checked + selected);
			switch (checked) {
			case 0:
				mode.finish();
				break;
			default:
				getSherlockActivity().getSupportMenuInflater().inflate(
						R.menu.records_list_context, menu);
			}

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = false;
			switch (item.getItemId()) {
			case R.id.menu_delete:
				// deleteSelectedVehicles requeries into the shared list; finish clears actionMode
				// through onDestroyActionMode; notifyDataSetChanged then redraws the refilled
				// rows.
				deleteSelectedVehicles();
				mode.finish();
				adapter.notifyDataSetChanged();
				result = true;
				break;
			default:
				// Ignore.
				break;
			}
			return result;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			actionMode = null;
		}
	}

	/**
	 * Binds RecordItem models to record_item rows; item ids are simply positions.
	 */
	private class RecordAdapter extends BaseAdapter {

		private List<RecordItem> items;
		private Context context;

		public RecordAdapter(Context context, List<RecordItem> items) {
			this.context = context;
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			final RecordItem item = items.get(position);

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				// A recycled convertView keeps whatever the previous row set, so each field below
				// is rewritten on every bind.
				convertView = inflater.inflate(R.layout.record_item, null);
			}

			// title
			TextView title = (TextView) convertView.findViewById(R.id.title);
			if (item.getTitle() == null || item.getTitle().equals("")) {
				title.setVisibility(View.GONE);
			} else {
				title.setText(item.getTitle());
			}
			// status
			TextView status = (TextView) convertView.findViewById(R.id.status);
			status.setText(item.getStatus());

			// store
			TextView store = (TextView) convertView.findViewById(R.id.store);
			store.setText(getString(R.string.store_name) + item.getStore());

			
			// Type
			TextView type = (TextView) convertView.findViewById(R.id.Type);
			type.setText(getString(R.string.inspectiontype_name) + item.getTypeName());
			
			
			LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.linearLayout1);
			LinearLayout dynamic_linearLayout = (LinearLayout) convertView.findViewById(R.id.dynamic_linearLayout);
			
			// One line per record detail
			dynamic_linearLayout.removeAllViews();
			Set recordDetailKeys = item.getRecordDetailList().keySet();  
			Iterator iterator = recordDetailKeys.iterator();
			while (iterator.hasNext()) {
				String recordDetail = (String) iterator.next();
				TextView textView = new TextView(getActivity());
				String displayText;
				String recordValue =item.getRecordDetailList().get(recordDetail); 
				// The "Stock Number" key gets a localized label; other keys are shown as they are,
				// e.g. key "Color" with value "Red" becomes "Color: Red".
				if(recordDetail.equals("Stock Number")){
					String stockNumberString = getString(R.string.record_field_stockNumber_display_label);
					displayText = stockNumberString+": "+recordValue ;
					textView.setText(displayText);
				}else {
					displayText = recordDetail+": "+recordValue;
					textView.setText(displayText);
				}
				// Text size is 10.5 dp, and the bottom padding converts 2.5 dp to pixels through
				// CdemoUtility.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.5f); // dp
				textView.setPadding(0, 0, 0,CdemoUtility.convertDpToPixels(getActivity(), 2.5f));  // dp
				dynamic_linearLayout.addView(textView);
			}	
			
			
										
			
			TextView date = (TextView) convertView.findViewById(R.id.date);
			date.setText(CdemoUtility.prettyTime(item.getDate()));

			// Queried from the database on every bind of this row.
			PhotoPoint primaryPhoto = AnswersDao
					.getPrimaryPhotoPoint(item.getInspectionID());

			if (primaryPhoto != null) {
				// Thumbnails use the "sm_" prefixed file name; a name containing "http:" gets no
				// bitmap, and a record with no primary photo gets the no_photo_medium drawable.
				String photoName = "sm_" + primaryPhoto.getPhotoName();

				// Only local photos get a thumbnail.
				if (!photoName.contains("http:")) {
					String path = CdemoUtility.getFullInspectionPhotoPath(
							item.getInspectionID(), context)
							+ File.separator + photoName;
					Bitmap iconBitmap = CdemoUtility.decodeThumbnailFile(
							new File(path), 2);
					item.setIconBitmap(iconBitmap);

				}

			} else {
				item.setIconId(R.drawable.no_photo_medium);
			}

			ImageView icon = (ImageView) convertView
					.findViewById(R.id.inspection_item_icon);

			if (item.getIconBitmap() != null) {
				icon.setImageBitmap(item.getIconBitmap());
			} else {
				icon.setImageResource(item.iconId);
			}

			final boolean checked = item.selected;

			final CheckBox checkBox = (CheckBox) convertView
					.findViewById(R.id.checkbox);
			// The old listener is detached before setChecked so that rebinding a recycled row does
			// not fire the previous row's listener and change that item's selected flag.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(checked);

			// Reset view to default value when re-bind
			convertView
					.setBackgroundColor(checked ? 0xFFFF0000 : Color.argb(0, 0,
							0, 0));
			final View v = convertView;

			// On each toggle, stores the flag and scans for any selected row. The first selection
			// starts the action mode, later toggles invalidate it to refresh the count, and
			// clearing the last selection finishes it.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					v.setBackgroundColor(isChecked ? 0xFFFF0000 : 0xFFFFFFFF);
					item.selected = isChecked;

					boolean hasCheckedElement = false;
					for (int i = 0; i < items.size(); i++) {
						if (hasCheckedElement)
							break;
						if (items.get(i).selected) {
							hasCheckedElement = true;
						}
					}

					if (hasCheckedElement) {
						if (actionMode == null) {
							actionMode = getSherlockActivity()
									.startActionMode(new ActionModeCallback());
							actionMode.invalidate();
						} else {
							actionMode.invalidate();
						}
					} else {
						if (actionMode != null) {
							actionMode.finish();
						}
					}
				}
			});
			// Blocking descendant focus keeps whole-row taps reaching onListItemClick even though
			// each row contains a focusable checkbox.
			parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

			return convertView;
		}
	}
}
