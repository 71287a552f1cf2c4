/*
 * Hosts ChromeStyleSelectViewFragment and receives the reply of the style service that the
 * fragment starts. The fragment gets this activity's DetachableResultReceiver and puts it into the
 * service intent, and the service's result comes back to onReceiveResult. On success, that method
 * merges the user's earlier selections from Mi.Current's decode response into the received one,
 * stores it back and opens VehicleMajorOptionActivity, passing the clone details along when this
 * screen was opened for a clone.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.plist.DecodeResponse;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.util.DetachableResultReceiver;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;

public class ChromeStyleSelectViewActivity extends BaseActivity implements DetachableResultReceiver.Receiver 
{

	private DetachableResultReceiver m_receiver;

	private static final String TAG = LogUtil.makeLogTag(ChromeStyleSelectViewActivity.class);
	
	/**
	 * @param m_receiver the m_receiver to set
	 */
	public void setM_receiver(DetachableResultReceiver m_receiver) 
	{
		this.m_receiver = m_receiver;
	}

	/**
	 * @return the m_receiver
	 */
	public DetachableResultReceiver getM_receiver() 
	{
		// Read by the fragment, which puts this receiver into the ChromeStyleService intent.
		return m_receiver;
	}

	boolean cloned = false;
	int cloned_record_id = -1;
	Record cloned_record = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		
		
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		// The Handler is created on the UI thread here, so service results are delivered on it and
		// may show toasts and start activities.
		m_receiver = new DetachableResultReceiver(new Handler());
		m_receiver.setReceiver(this);
		
		
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			// Bundle getters return false, null and 0 for missing keys, so an extras bundle
			// without CLONE_ID sets the id to 0, not -1.
			cloned = extras.getBoolean("is_cloned");
			cloned_record = extras.getParcelable("RECORD_CLONE");
			cloned_record_id = extras.getInt("CLONE_ID");
			
		}
		
		FragmentManager fm = getSupportFragmentManager();
		
		// Create the list fragment and add it as our sole content.
		if (fm.findFragmentById(android.R.id.content) == null)
		{
			ChromeStyleSelectViewFragment list = new ChromeStyleSelectViewFragment();
			fm.beginTransaction().add(android.R.id.content, list).commit();
		}
		
		
	}
	
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) 
	{
		String message = resultData.getString("message");
		String error = resultData.getString("error");
		// A missing status key reads as false and takes the toast path.
		Boolean success = resultData.getBoolean("status");
		DecodeResponse receivedDecodedResponse = (DecodeResponse) resultData.getSerializable("TEMP_DECODED_RESPONSE");

		DecodeResponse decodeResponse = Mi.Current.DecodeResponse();


		if(!success)
		{
			
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			
		}
		else
		{
		
			// The selected style, country, stock number, inspection type and datafeed are taken
			// from the stored response or workflow data, so the new response keeps the values
			// chosen before this screen.
			receivedDecodedResponse.setSelectedStyle(decodeResponse.getSelectedStyle());
			
			receivedDecodedResponse.setCountry(decodeResponse.getCountry());
			receivedDecodedResponse.setStockNumber(decodeResponse.getStockNumber());
			
			receivedDecodedResponse.setInspectionType(Mi.Current.preWorkflowData().getInspectionType());
			
			receivedDecodedResponse.setDatafeed(decodeResponse.getDatafeed());
			
			Intent intent = new Intent(this, VehicleMajorOptionActivity.class);
			Bundle bundle = new Bundle();
			
			// The next activity receives the record under the key cloned_record, which differs
			// from the RECORD_CLONE key read in onCreate.
			if(cloned)
			{
				bundle.putBoolean("is_cloned",true);
				bundle.putInt("CLONE_ID",cloned_record_id);
				bundle.putParcelable("cloned_record", cloned_record);
				
			}
			
			// should also include any selected sub options here
			Mi.Current.DecodeResponse(receivedDecodedResponse);
			
			intent.putExtras(bundle);
			
			
			Mi.Current.DecodeResponse(receivedDecodedResponse);
			
			startActivity(intent);
		}
	}
}
