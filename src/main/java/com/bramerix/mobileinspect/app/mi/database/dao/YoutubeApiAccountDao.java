package com.bramerix.mobileinspect.app.mi.database.dao;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.YoutubeApiAccount;

public class YoutubeApiAccountDao {
    private static final String CLIENT_ID = "Mobile Inspector";

    /**
     * Leaves at most one account row, always stored under the fixed CLIENT_ID, so only the key
     * differs between calls.
     */
    public void replace(String newKey) {
        // Delete all existing client IDs.
        Database.deleteAll(YoutubeApiAccount.class);
        // If caller asked to delete the key (i.e. passed null), then don't save a new client ID.
        if (newKey != null) {
            Database.create(new YoutubeApiAccount(CLIENT_ID, newKey));
        }
    }
}
