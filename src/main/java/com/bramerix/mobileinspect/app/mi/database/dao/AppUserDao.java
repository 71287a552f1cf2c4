/*
 * Looks up stored AppUser rows by user name through Database.findBy. getSignedInUser feeds in the
 * name from Mi.Current, so both methods return null rather than throw when nothing matches.
 */
package com.bramerix.mobileinspect.app.mi.database.dao;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;

import java.util.List;

public class AppUserDao {
    /**
     * The stored user whose name is the one signed in, or null (also when nobody is signed in).
     */
    public static AppUser getSignedInUser() {
        return findUserByUserName(Mi.Current.Username());
    }

    /**
     * First stored user with this user name, or null when there is none or the name is null.
     */
    public static AppUser findUserByUserName(String userName) {
        if (userName == null) {
            return null;
        }
        List<AppUser> users = Database.findBy(AppUser.class, AppUser.USERNAME_FIELD, userName);
        // findBy returns every match, so with duplicate names the first row in query order wins.
        return users.isEmpty() ? null : users.get(0);
    }
}
