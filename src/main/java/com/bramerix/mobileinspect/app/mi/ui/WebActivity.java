/*
 * Shows a report page in a WebView: it inflates the report layout, sets it as content, then loads
 * the URL passed in the REPORT_URL extra with JavaScript enabled.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bramerix.mobileinspector.R;

public class WebActivity extends BaseActivity {


    public static final String USER_AGENT_STRING = "USER_AGENT_STRING";
    public static final String REPORT_URL = "REPORT_URL";

	public WebActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.web_report_layout, null, false);
		
		setContentView(layout);

		WebView webView_report = (WebView) layout.findViewById(R.id.webView_report);

		// SET URL TO LOAD
		Bundle extras = getIntent().getExtras();
		// Without any extras nothing is loaded, so the WebView stays empty.
		if (extras != null) {
			WebSettings webSettings = webView_report.getSettings();
			webView_report.getSettings().getUserAgentString();

			// JavaScript is turned on before loadUrl so it applies to the report page.
			webSettings.setJavaScriptEnabled(true);
			String reportURL = extras.getString(REPORT_URL);
			webView_report.loadUrl(reportURL);

		}
	}
}
