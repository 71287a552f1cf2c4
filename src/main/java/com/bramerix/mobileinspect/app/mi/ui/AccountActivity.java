/*
 * Runs the sign-in screen. LoginFragment collects credentials, puts LoginProgressFragment on the
 * back stack as a spinner, and asks the activity to authenticate through AccountUtil. Results come
 * back through a DetachableResultReceiver owned by AccountAuthenticatorFragment, a view-less
 * fragment kept across configuration changes so an attempt in flight survives rotation. On success
 * it starts either the caller's finish intent or HomeActivity and finishes this activity; on
 * failure it pops the spinner and shows the error. A cancel flag, set when the login form detaches
 * and cleared when an attempt starts, makes late results be ignored.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bramerix.mobileinspect.analytic.tracking.SimpleTracker;
import com.bramerix.mobileinspect.app.mi.MiConstant;
import com.bramerix.mobileinspect.app.mi.compat.actionbar.ActionBarFragmentActivity;
import com.bramerix.mobileinspect.app.mi.service.RefreshDataService;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspect.app.mi.util.DetachableResultReceiver;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspect.app.mi.util.Util;
import com.bramerix.mobileinspector.R;

public class AccountActivity extends ActionBarFragmentActivity {
    private static final String TAG = LogUtil.makeLogTag(AccountActivity.class);
    /**
     * Request code for CreateAccountActivity; onActivityResult matches on it to sign in to the new
     * account automatically.
     */
    public static final int CREATE_ACCOUNT_REQUEST_CODE = 1;
	/**
	 * Extra holding a Parcelable Intent to launch after sign-in instead of HomeActivity; copied
	 * into m_finish_intent in onCreate.
	 */
	public static final String EXTRA_FINISH_INTENT = "com.decoder.android.mi.extra.FINISH_INTENT";
	public static final String EXTRA_CATEGORY_INITIAL_REFRESH = "CATEGORY_INITIAL_REFRESH";
	
	/**
	 * Null unless the launching intent carried EXTRA_FINISH_INTENT; read by the authenticator
	 * fragment on success.
	 */
	private Intent m_finish_intent;	
	/**
	 * The retained authenticator, looked up by tag in every onCreate so a recreated activity
	 * reuses the instance that holds the live receiver.
	 */
	private AccountAuthenticatorFragment m_authentication_fragment;
        
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_account);
        this.getSupportActionBar().setHomeButtonEnabled(false);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setDisplayUseLogoEnabled(false);
        // With SSO enabled the action bar shows a custom header layout and a transparent icon
        // instead of a title and logo.
        if(MiConstant.isSsoEnabled()) {
	        LayoutInflater inflater = LayoutInflater.from(this); 
	        View customNav = inflater.inflate(R.layout.manheim_header_layout, null);
	        this.getSupportActionBar().setDisplayShowCustomEnabled(true);
	        this.getSupportActionBar().setCustomView(customNav);
	        this.getSupportActionBar().setIcon(android.R.color.transparent);
        }

        // Set before onStart, where the tracker is first asked to record the activity start.
        SimpleTracker.getTracker().setContext(this);

		if(getIntent().hasExtra(EXTRA_FINISH_INTENT)) {
			m_finish_intent = getIntent().getParcelableExtra(EXTRA_FINISH_INTENT);
		}
        
        /* Retain the fragment across orientation changes. */
        FragmentManager fm = getSupportFragmentManager();
        // After a rotation the retained fragment is still registered under its tag, so it is found
        // here rather than created again.
        m_authentication_fragment = (AccountAuthenticatorFragment)fm.findFragmentByTag(AccountAuthenticatorFragment.TAG);

        // Adding only when missing keeps a single authenticator; a second one would bring its own
        // receiver and cancel flag.
        if (m_authentication_fragment == null) {        
            m_authentication_fragment = new AccountAuthenticatorFragment();
            fm.beginTransaction()
                    .add(m_authentication_fragment, AccountAuthenticatorFragment.TAG)
                    .commit();
        }

        // On recreation the fragment manager restores LoginFragment, and any spinner on top of it,
        // by itself, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .add(R.id.fragment_container, new LoginFragment(), LoginFragment.TAG)
                    .commit();
        }        
    }
    
    /**
     * Touches not consumed by a child view dismiss the soft keyboard for the focused view;
     * returning true consumes the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        return true;
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	SimpleTracker.getTracker().trackActivityStart(this);
    }
    
    @Override
	protected void onStop() {
    	super.onStop();
    	SimpleTracker.getTracker().trackActivityStop(this);
    }

   
	/**
	 * Login form that wires the tryout, create-account, about and login buttons, and marks any
	 * pending authentication as cancelled when it detaches for a reason other than a configuration
	 * change.
	 */
	public static class LoginFragment extends BaseFragment {
		private static final String TAG = LogUtil.makeLogTag(LoginFragment.class);
		private Button tryoutView;
		private Button createAccountView;
		private Button about_button;
		
		@Override
		public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
		}
		
        @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ViewGroup root_view = (ViewGroup)inflater.inflate(R.layout.fragment_login, container, false);
            final EditText username_text = ((EditText)root_view.findViewById(R.id.username_text));
            final EditText password_text = ((EditText)root_view.findViewById(R.id.password_text));

            // The tryout and create-account buttons are looked up and wired only outside the
            // code-red variant.
            if(!MiConstant.isCodeRedVersion()) {
	            tryoutView = (Button) root_view.findViewById(R.id.tryout);
	            tryoutView.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) { 												
	                	// Signs in with a fixed tryout account through the same
	                	// spinner-then-authenticate path as the login button.
	                	loginUser("tryout","welcome1");
	                }
	            });

	            createAccountView = (Button) root_view.findViewById(R.id.create_account);
	            createAccountView.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View view) {
	    				Intent intent = new Intent(getActivity(), CreateAccountActivity.class);
	    				// Started from the activity rather than the fragment, so the result
	    				// reaches AccountActivity.onActivityResult with
	    				// CREATE_ACCOUNT_REQUEST_CODE unchanged.
	    				getActivity().startActivityForResult(intent, CREATE_ACCOUNT_REQUEST_CODE);
	    			}}
	    		);
            }

            about_button= (Button) root_view.findViewById(R.id.about_button);
			about_button.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(), AboutActivity.class);
					startActivity(intent);
				}
			});
			
            // Hide the 'TryOut' & 'Create Account' buttons for SSO Enabled cases...
            if(MiConstant.isSsoEnabled()) {
	            tryoutView.setVisibility(View.GONE);
	            createAccountView.setVisibility(View.GONE);
            }
            
            // The login button reads both fields at click time, so whatever text is typed when it
            // is pressed is what gets sent.
            final Button login_button = (Button) root_view.findViewById(R.id.login_button);
            login_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {           
                    final AccountActivity activity = (AccountActivity)getActivity();

                    // The toast only informs the user; the spinner and the authentication attempt
                    // below still run without a connection.
                    if (!activity.hasNetworkConnection()) {
            			/* Notify the user that they do not have network connection. */
                        Toast.makeText(activity, R.string.no_connection_cant_login, Toast.LENGTH_SHORT).show();	
                    }                                       

	                /* Show the spinner. */
	                getActivity().getSupportFragmentManager().beginTransaction()
	                                                         .replace(
	                                                                  R.id.fragment_container,
	                                                                  new LoginProgressFragment(),
	                                                                  LoginProgressFragment.TAG)
	                                                         .addToBackStack(null) 
	                                                         .commit();

	                /* Try to authenticate with the current credentials. */
	                activity.tryAuthenticate(username_text.getText().toString(), 
	                                         password_text.getText().toString());	                                             
                }
            });

            return root_view;
        }
        
        /**
         * Same sequence as the login button's handler, with supplied credentials: no-network toast
         * if needed, replace the form with LoginProgressFragment on the back stack, then start
         * authentication.
         */
        private void loginUser(String userName, String password) {
            AccountActivity activity = (AccountActivity)getActivity();
            if (!activity.hasNetworkConnection()) {
    			/* Notify the user that they do not have network connection. */
                Toast.makeText(activity, R.string.no_connection_cant_login, Toast.LENGTH_SHORT).show();	
            }                                       

            /* Show the spinner. */
            getActivity().getSupportFragmentManager().beginTransaction()
                                                     .replace(
                                                              R.id.fragment_container,
                                                              new LoginProgressFragment(),
                                                              LoginProgressFragment.TAG)
                                                     .addToBackStack(null) 
                                                     .commit();

            /* Try to authenticate with the current credentials. */
            activity.tryAuthenticate(userName, password);                                             
        
        }
        
		@Override
		public void onResume() {
			super.onResume();			
		}
		
        /**
         * Except on a rotation, the cancel flag stays set until the next tryAuthenticate calls
         * beginAuthentication. Until then, a successful result is ignored.
         */
        @Override
        public void onDetach() {
            /* Notify our hosting activity that we no longer wish to listen for the token. */
            if (!getActivity().isChangingConfigurations())
                ((AccountActivity)getActivity()).m_authentication_fragment.cancelAuthentication();
            super.onDetach();
        }
	}
	
	
	/**
	 * Spinner shown while authenticating; after TRY_AGAIN_DELAY_MILLIS (8 seconds) it reveals a
	 * panel whose retry button pops this fragment off the back stack and brings the login form
	 * back.
	 */
	public static class LoginProgressFragment extends BaseFragment {
		public static final String TAG = LogUtil.makeLogTag(LoginProgressFragment.class);        
		private static final int TRY_AGAIN_DELAY_MILLIS = 8000;
		/**
		 * Created with the fragment on the UI thread, so the delayed reveal runs on that thread.
		 */
		private final Handler m_handler = new Handler();

		@Override
		public View onCreateView(
            			LayoutInflater inflater, 
            			ViewGroup container, 
            			Bundle savedInstanceState)
		{
            final ViewGroup root_view = (ViewGroup)inflater.inflate(R.layout.fragment_login_loading, container, false);
            final View taking_a_while_panel = root_view.findViewById(R.id.taking_a_while_panel);
            final View try_again_button = root_view.findViewById(R.id.retry_button);

            /* Notify the user that authentication is taking longer than expected via a panel that appears after a period of delay. */
            try_again_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {                                    
                    // Reverses the back-stack entry added together with this spinner, so the login
                    // form returns and the user can enter credentials again.
                    getFragmentManager().popBackStack();
                }
            });
            
            m_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The posted callback is not removed when the view goes away, so it checks
                    // isAdded before touching the panel.
                    if (isAdded()) {
                        taking_a_while_panel.setVisibility(View.VISIBLE);
                    }
                }
            }, TRY_AGAIN_DELAY_MILLIS);
		
			return root_view;
		}
	}

	/**
	 * View-less fragment that owns the result receiver and the cancel flag; because the instance
	 * is retained, a result is handled with whichever AccountActivity is attached when it arrives.
	 */
	public static class AccountAuthenticatorFragment extends BaseFragment 
									                implements DetachableResultReceiver.Receiver, 
									                           AccountUtil.AuthenticationCallback
	{
		public static final String TAG = LogUtil.makeLogTag(AccountAuthenticatorFragment.class);
		
        /**
         * Created once in onCreate and kept with the retained fragment, so the receiver handed to
         * AccountUtil outlives activity recreation.
         */
        private DetachableResultReceiver m_receiver;
        /**
         * True after the login form detached for a reason other than rotation; cleared by
         * beginAuthentication at the start of each attempt.
         */
        private boolean m_cancel_authentication;
	
        @Override
        public void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
        		        
	        /* Retain this fragment across configuration changes */
	        setRetainInstance(true);
	                        
            // A retained fragment skips onCreate on rotation, so this runs once per fragment
            // lifetime and the flag starts false.
            m_cancel_authentication = false;
	        
	        /* Create a receiver that will be notified when the authentication process completes. */
	        m_receiver = new DetachableResultReceiver(new Handler());
            // The Handler is made on the UI thread here, so results are delivered on that thread.
            m_receiver.setReceiver(this);
        }
        
        public void beginAuthentication() {
            m_cancel_authentication = false;
        }
        
        public void cancelAuthentication() {
            m_cancel_authentication = true;
        }
       	
        /**
         * Passed to AccountUtil.tryAuthenticate; its results come back to onReceiveResult.
         */
        public DetachableResultReceiver getReceiver() {
            return m_receiver;
        }
        
        @Override
		public void onReceiveResult(int resultCode, final Bundle resultData) {            
            AccountActivity activity = (AccountActivity)getActivity();
            // While a retained fragment is between the old and new activity during rotation,
            // getActivity returns null and a result arriving then is dropped.
            if (activity == null) {
		        /* Don't do anything if the activity isn't current. */
                return;
            }
            
            // Success proceeds only when no cancel is pending and AccountUtil reports an
            // authenticated account; the token passed on is an empty string.
            if (resultCode == Activity.RESULT_OK) {
                if (!shouldCancelAuthentication()) {
                    if(AccountUtil.isAuthenticated(getActivity()))  {
                        onAuthenticationTokenAvailable("");
                    }                    
                }
            } 
            else {
                // Any code other than RESULT_OK pops the spinner so the login form returns, then
                // shows the ERR_MSG extra when a bundle is present.
                getFragmentManager().popBackStack();

                /* If we got an error, notify the user that something went wrong. */
                if (resultData != null) {
                    String error_message = resultData.getString("com.bramerix.android.mi.extra.ERR_MSG");            
                    Toast.makeText(getActivity(), error_message, Toast.LENGTH_LONG).show();              
                }
            }
        }
		
        // AccountUtil.AuthenticationCallback methods
        
        @Override
        public boolean shouldCancelAuthentication() {
            // Exposed through AccountUtil.AuthenticationCallback, so the authentication code can
            // check the same flag.
            return m_cancel_authentication;
        }
        
		/**
		 * The access_token argument is not used. Sets sso_enabled_pref to false, launches either
		 * the finish intent as a fresh task or HomeActivity, and finishes the sign-in activity.
		 */
		@Override
		public void onAuthenticationTokenAvailable(String access_token) {			
			AccountActivity activity = (AccountActivity)getActivity();
			
		    /* Check to see if this application was launched by another activity. */
			Intent finish_intent = activity.m_finish_intent;			
		    {
                /* Don't show the SSO user first time flow. */
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor serverPrefEditor = mPrefs.edit();
                // Written as false on every successful sign-in; commit writes synchronously before
                // the next activity is started.
                serverPrefEditor.putBoolean("sso_enabled_pref", false);
                serverPrefEditor.commit();
  
			}		
			
			if (finish_intent != null) {
				if(Util.isFirst(getActivity())) {
				}
				// The receiver is cleared before the new task replaces this one, so later results
				// no longer reach this fragment.
				m_receiver.setReceiver(null);
				finish_intent.addCategory(Intent.CATEGORY_LAUNCHER);
				finish_intent.setAction(Intent.ACTION_MAIN);
				// NEW_TASK together with CLEAR_TASK discards the current task, including this
				// activity, so the finish intent starts as the root of a new task, as if opened
				// from the launcher.
				finish_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(finish_intent);
			} else {
			    	// On the first run, as reported by Util.isFirst, RefreshDataService is started
			    	// to refresh all data alongside opening HomeActivity.
			    	if(Util.isFirst(getActivity())) {
			    		//refresh all data
			        	Intent refresh_intent = new Intent(getActivity(), RefreshDataService.class);
			        	getActivity().startService(refresh_intent);
			    	}
			    	Intent intent = new Intent(getActivity(), HomeActivity.class);
			    	startActivity(intent);				
			}
			
			// Finishing keeps Back from returning to the sign-in screen after either launch.
			activity.finish();
		}
	}
		
    /**
     * Adds no items of its own; returning true still lets the menu be shown.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);

    	return true;
    }
    
    /**
     * Only menu_setting is handled here, opening SettingsActivity; every other item goes to the
     * superclass.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed_menu = false;
        
    	switch (item.getItemId()) {
	    	case R.id.menu_setting:
        		final Intent intent = new Intent(this,SettingsActivity.class);
        		startActivity(intent);
        	    processed_menu = true;
        	   	break;
    		}
    	
    	if (processed_menu == false)
    		processed_menu = super.onOptionsItemSelected(item);    	
		
		return processed_menu;
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed results are ignored for every request code.
		if (resultCode != RESULT_OK)
			return;

		final boolean success;

		switch (requestCode) {

			// A successful account creation returns username and pw extras, which go straight to
			// tryAuthenticate; this path does not show the spinner fragment.
			case CREATE_ACCOUNT_REQUEST_CODE:
				// on return from create account, we should automatically
				// attempt to sign in to the new account
				if (data.hasExtra("returnKeySuccess")) {
					success = data.getExtras().getBoolean("returnKeySuccess");
					if (success) {
						String user = data.getExtras().getString("username");
						String pw = data.getExtras().getString("pw");
						tryAuthenticate(user, pw);
					}
				}
				break;
		}
    }
    
    /**
     * True only when an active network exists and reports connected; a null active network means
     * none.
     */
    private boolean hasNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);        
        NetworkInfo active_network = cm.getActiveNetworkInfo();
        return active_network != null && 
               active_network.isConnected();
    }
    
    
    /**
     * Clears the cancel flag first, so a flag left by an earlier detached login form doesn't make
     * this attempt's result be ignored.
     */
    private void tryAuthenticate(String userName, String password) {
        /* Don't let the user cancel until authentication has started. */
        m_authentication_fragment.beginAuthentication();
        AccountUtil.tryAuthenticate(this, m_authentication_fragment.getReceiver(), userName, password);
    }

}
