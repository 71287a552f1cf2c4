/*
 * Opens the server's channel-setting edit page for one client in a WebView and, after each page
 * load, copies the listing_defaults_flag cookie onto a local record. For users whose role is
 * Ambassador the flag goes on the dealer whose dealerId matches the client id. Everyone else,
 * including users with no role, has it stored on their own user record. When the page has cookies
 * but none of them is that flag, ListingDefaultUpdateService is started instead.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.AppUserDao;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;
import com.bramerix.mobileinspect.app.mi.database.model.Dealer;
import com.bramerix.mobileinspect.app.mi.service.ListingDefaultUpdateService;

import java.util.List;

public class ListingDefault extends BaseActivity {
	
	
	public static final String REPORT_URL = "REPORT_URL";
	public static final String USER_AGENT_STRING = "USER_AGENT_STRING";
	String clientID;
	CookieManager cookieManager;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String server_name = Mi.Current.Server();
		Bundle b = getIntent().getExtras();
		// The caller must pass extras holding clientId; the value goes into the page URL and, for
		// Ambassadors, picks the dealer.
		clientID = (String) b.getCharSequence("clientId");
		String server_url;
		
		
		// Case and surrounding spaces are ignored. Any other server name is used as it is, the
		// host chosen in Settings.
		if(server_name.toLowerCase().trim().equals("sandbox.inspectvendor.example")){
			server_url = "uat.inspectvendor.example";
		}else{
			server_url = server_name;
		}
		
		String url = "http://"+ server_url+ "/channelSettingEdit.do?method=edit&username=" + Mi.Current.Username() +"&clientId="+clientID+"&select_channel_id=31";
		

		System.out.println("OVE Default Editing URL:" + url);
		
		WebView webView = new WebView(this);
		// The sync manager is set up before the page loads, so onPageFinished can sync cookies and
		// then read them.
		CookieSyncManager.createInstance(this);
		cookieManager = CookieManager.getInstance();
		cookieManager.acceptCookie();
		webView.getSettings().setJavaScriptEnabled(true);
	
	    webView.loadUrl(url);
	    setContentView(webView);
	    
	    webView.setWebChromeClient(new WebChromeClient() {});
		// Runs for every page that finishes loading, including pages reached inside the WebView,
		// so the cookie check repeats each time.
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				
				CookieSyncManager.getInstance().sync();	
				
				AppUser user = AppUserDao.getSignedInUser();
				Dealer dealer = null;
				// An Ambassador with no stored dealer leaves here, so dealer is always set when
				// later code uses it for that role.
				if (user.role != null){
						if(user.role.equals("Ambassador")){
							List<Dealer> currentDealer = Database.findBy(Dealer.class, "dealerId", clientID);
							if((currentDealer !=null)&&(currentDealer.size()>0) ){
						
								dealer = currentDealer.get(0);
							} else return; // no stored dealer keeps the flag
						}
				}
				
				Boolean listingFlagFound = false;
				String cookie=cookieManager.getCookie(url);
				if(cookie != null)
					{
					// Cookies arrive as name=value pairs joined by semicolons, and the limit of 2
					// keeps any further equals signs in the value. For example, "a=1;
					// listing_defaults_flag=2" gives the name " listing_defaults_flag", which
					// matches after trimming, ignoring case, so 2 is stored.
					String[] parts = cookie.split(";");

					for(int i=0; i < parts.length;i++)
						{
						  String[] pair = parts[i].split("=", 2);
						  if(pair[0].trim().equalsIgnoreCase("listing_defaults_flag"))
						  { 
							  listingFlagFound=true;
							  String flagValue = pair[1];
							  if (user.role != null){
								  if(user.role.equals("Ambassador")){
									  dealer.setListing_defaults_flag(Integer.valueOf(flagValue));
									  Database.update(dealer);
								  }else{
									  user.setListing_defaults_flag(Integer.valueOf(flagValue));
									  Database.update(user);
								  }
							  }
							  else {
								  user.setListing_defaults_flag(Integer.valueOf(flagValue));
								  Database.update(user);
							  }
						  }
						 
						}
					// Reached only when the page has cookies; with none, nothing is stored or
					// started. A user with no role gets a bundle that holds no id.
					if(listingFlagFound == false){
						Intent listingDefaultIntent = new Intent(ListingDefault.this, 	ListingDefaultUpdateService.class);				
						Bundle listingDefaultBundle = new Bundle();	
						if (user.role != null){
							  if(user.role.equals("Ambassador")){
								  listingDefaultBundle.putInt("dealerID", dealer.getDealer_id());
								  
							  }else{
								  listingDefaultBundle.putInt("userID", user.getId());
								  
							  }
						}
						listingDefaultIntent.putExtras(listingDefaultBundle);
						ListingDefault.this.startService(listingDefaultIntent);
					}
				}
				
			}
		});
  
	    
	}
}
