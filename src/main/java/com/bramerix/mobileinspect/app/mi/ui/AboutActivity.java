/*
 * Shows the about screen with the installed app's version name, read from the package manager, and
 * a button that opens a video URL from string resources in whatever app handles ACTION_VIEW. The
 * button is hidden for two build variants chosen through MiConstant. Selecting any options item
 * navigates up to the parent activity. A helper reads a URL from the first stored AppSetting row.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.bramerix.mobileinspect.app.mi.MiConstant;
import com.bramerix.mobileinspect.app.mi.compat.actionbar.ActionBarFragmentActivity;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.AppSetting;
import com.bramerix.mobileinspector.R;

import java.util.List;

public class AboutActivity extends ActionBarFragmentActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		String versionName;
		PackageInfo pInfo = null;
		 try {
			  // Flag 0 asks for basic package info only, which already includes versionName.
			  pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		  } catch (PackageManager.NameNotFoundException e) {         
		   e.printStackTrace();
		  }
		  versionName = pInfo.versionName;
		
		  TextView titleTextView = (TextView) findViewById(R.id.version);
		  titleTextView.setText("version " + versionName);

        Button watchMiInActionButton = (Button) findViewById(R.id.watch_mi_in_action);
        // A hidden button still gets the listener below; GONE just removes it from layout so it
        // can't be clicked.
        if (MiConstant.isCodeManheimVersion() || MiConstant.isCodeRedVersion()) {
            watchMiInActionButton.setVisibility(View.GONE);
        }
        watchMiInActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String youtubeUrl = AboutActivity.this.getResources().getString(R.string.cdemo_in_action_youtube_url);
                if (youtubeUrl != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl));
                    startActivity(intent);
                }
            }
        });
	}
	
	/**
	 * Returns the youtubeUrl of the first AppSetting from Database.getAll, or null when the list
	 * is null, empty, or its first entry is null.
	 */
	private String getYoutubeURL() {
		String youtubeUrl = null;
		final List<AppSetting> appSettingList = Database.getAll(AppSetting.class);
		if ( (appSettingList != null) && (appSettingList.size() > 0) ) {
			final AppSetting retrievedAppSetting = appSettingList.get(0);
			if (retrievedAppSetting != null) {
				youtubeUrl = retrievedAppSetting.youtubeUrl;
			}
		}
		return youtubeUrl;
	}

	/**
	 * The item id is not checked, so every item, not just Home, leads to up navigation; returning
	 * true marks the event as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		//Respond to the action bar's Up/Home button
		NavUtils.navigateUpFromSameTask(this);
		return true;
	}
}
