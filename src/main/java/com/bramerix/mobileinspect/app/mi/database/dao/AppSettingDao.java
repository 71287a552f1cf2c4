/*
 * Replaces the stored app settings in full: every AppSetting row is deleted before the new one is
 * created, so a null argument leaves the table empty.
 */
package com.bramerix.mobileinspect.app.mi.database.dao;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.AppSetting;

public class AppSettingDao {


    private static final String CLIENT_ID = "Mobile Inspector";

    public void replace(AppSetting newSettings) {
        Database.deleteAll(AppSetting.class);
        if(newSettings != null)
            Database.create(newSettings);
    }

}
