/*
 * Lists the styles of the decode response held in Mi.Current and lets the user pick one. A tap
 * writes the choice into that shared response and starts ChromeStyleService with the host
 * ChromeStyleSelectViewActivity's result receiver, so the activity, not this fragment, handles the
 * reply. A progress dialog covers the wait and is dismissed when the fragment resumes. When the
 * screen is opened for a clone, the cloned record's saved style value is looked up once in
 * onCreate, and the adapter colors the matching row blue and all other rows white.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.plist.ChromeStyle;
import com.bramerix.mobileinspect.app.mi.data.model.plist.DecodeResponse;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordValueDao;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.database.model.RecordValue;
import com.bramerix.mobileinspect.app.mi.service.ChromeStyleService;
import com.bramerix.mobileinspect.app.mi.service.VehicleMajorOptionService;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspector.R;

import java.util.List;

public class ChromeStyleSelectViewFragment extends BaseListFragment
{

	// Track a reference to the current decode response, which is received
	// after the user has allowed the decode operation to continue.
	private DecodeResponse decodeResponse;
	private List<ChromeStyle> chromeStyles;
	private String[] stylesArray;

	private RecordValue styleRecordValue;

	// error messages
	private static final String SERVER_ERROR = "Failed to connect to server. Please check your network connection";
	private static final String DECODE_ERROR = "Error in decoding vehicle!";

	private static final String TAG = LogUtil.makeLogTag(ChromeStyleSelectViewFragment.class);

	ProgressDialog progressBar;
	
	boolean cloned = false;
	int cloned_record_id = -1;
	Record cloned_record = null;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Reads the same extras as the host activity, from the activity's intent, so the keys must
		// match those the launcher passes.
		Bundle extras = getActivity().getIntent().getExtras();
		if(extras != null)
		{
			cloned = extras.getBoolean("is_cloned");
			cloned_record = extras.getParcelable("RECORD_CLONE");
			cloned_record_id = extras.getInt("CLONE_ID");
			
			// The saved style is looked up only when a record parcel came along.
			if(cloned_record != null)
			{
				styleRecordValue = getStyleFromClonedRecord();
				
			}
		}
	    
	}
	
	 @Override
	 public void onResume() {
		 super.onResume();
		//hide loading 
			if(progressBar != null)
				progressBar.dismiss();
	 }
	 
	 private RecordValue getStyleFromClonedRecord()
	 {
		 RecordValue styleRecVal = null;
		 
		 // If extras exist but lack CLONE_ID, getInt yields 0, so the lookup still runs, with id
		 // 0.
		 if(cloned_record_id > -1)
		 {
			 // 13 is the style field id
			 styleRecVal = RecordValueDao.retrieveRecordValueFromFieldID(VehicleMajorOptionService.VEHICLE_RECORD_FIELD_CHROME_STYLE_NAME,cloned_record_id);
		 }
		 
		 return styleRecVal;
	 }
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// The last two arguments ensure LayoutParams are inflated
		// properly.
		return inflater.inflate(R.layout.fragment_chrome_style_select, container, false);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		
		super.onActivityCreated(savedInstanceState);

		// The shared decode response must already hold styles when this fragment is attached;
		// chromeStyles backs both the adapter and the position lookup on tap.
		decodeResponse = Mi.Current.DecodeResponse();
		chromeStyles = decodeResponse.getStyles();
		stylesArray = decodeResponse.getStylesNames();

		// Might be easier to format into a key value set than using a list
		// adapter, should evaluate...
		// Also, page break behavior vs table model for large sets of data is
		// just not pretty to look at..?
		setListAdapter(new ChromeStyleAdapter(getActivity(), android.R.layout.simple_list_item_1, chromeStyles));

		TextView textViewSelectedStyle = (TextView) getView().findViewById(R.id.title);
		textViewSelectedStyle.setText(CdemoUtility.createTitle(decodeResponse));

		


	}

	// When an item is pressed from the list view, this is the callback
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id)
	{
		// A new cancelable dialog is made for each tap; it stays up until onResume dismisses it,
		// for example when the user comes back to this screen.
		progressBar = new ProgressDialog(getActivity());
		progressBar.setCancelable(true);
		progressBar.setMessage(getString(R.string.loading_data));
		progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressBar.show();
		
		
		// style of the pressed row
		ChromeStyle selectedStyle = chromeStyles.get(position);
		// Update the current decode response
		Mi.Current.DecodeResponse().setSelectedStyle(selectedStyle);
		
		
		
		Intent chromeStyleService = new Intent(getActivity(), ChromeStyleService.class);

		// Add the receiver to the intent
		chromeStyleService.putExtra("com.bramerix.android.mi.extra.STATUS_RECEIVER", ((ChromeStyleSelectViewActivity) getActivity()).getM_receiver());
		chromeStyleService.putExtra("SELECTED_CHROME_STYLE", chromeStyles.get(position));
		
		// Start the service
		getActivity().startService(chromeStyleService);

	}
	
	private RecordValue retreiveClonedRecordStyle()
	{
		RecordValue styleRecordValue = null;
		
		int styleRecordFieldID = RecordValueDao.retrieveFieldIDFromFieldName("Style");
		
		if(styleRecordFieldID > -1)
		{
			styleRecordValue = RecordValueDao.retrieveRecordValueFromFieldID(styleRecordFieldID,cloned_record_id);		
		}
		
		return styleRecordValue;
	}
	
	private boolean checkAgainstClonedRecordStyle(ChromeStyle style,RecordValue styleRecordValue)
	{
		
		boolean found=false;
		
		// String.equals makes the match exact and case-sensitive; a saved value that differs only
		// in case or spacing highlights no row.
		if(style.getStyleName().equals(styleRecordValue.record_value))
			found= true;
		
		return found;
	}
	
	/**
	 * An inner class, not a static one, so that rows can read this fragment's cloned flag and
	 * styleRecordValue.
	 */
	public class ChromeStyleAdapter extends ArrayAdapter<ChromeStyle>
	{

		List<ChromeStyle> styles = null;
		private final LayoutInflater m_inflator;
		int layoutResourceId;
		Context context;

		public ChromeStyleAdapter(Context context, int layoutResourceId, List<ChromeStyle> styles)
		{
			// The styles list is handed to ArrayAdapter, so getItem(position) returns that list's
			// element and the row count follows the list.
			super(context, layoutResourceId, styles);
			m_inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.styles = styles;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			// Rows always use simple_list_item_1, whatever layout id was passed to the
			// constructor.
			if (convertView == null)
				view = m_inflator.inflate(android.R.layout.simple_list_item_1, parent, false);
			else
				view = convertView;
			
			ChromeStyle style = getItem(position);

			String styleName = style.getStyleName();

			TextView style_text = ((TextView) view.findViewById(android.R.id.text1));
			
			// Backgrounds are set only in clone mode with a saved style, and there both branches
			// set a color, so a recycled row does not keep its previous row's highlight. Example:
			// a saved value of LX Sedan colors blue only the row whose style name is exactly LX
			// Sedan.
			if(cloned && styleRecordValue != null)
			{
				if(checkAgainstClonedRecordStyle(style,styleRecordValue))
				{
					style_text.setBackgroundColor(ChromeStyleSelectViewFragment.this.getActivity().getResources().getColor(R.color.blue_metro));
				
				}
				else
				{
					style_text.setBackgroundColor(ChromeStyleSelectViewFragment.this.getActivity().getResources().getColor(R.color.white));
					
				}
			}
			
			
			style_text.setText(styleName);

			return view;
		}
	}

}
