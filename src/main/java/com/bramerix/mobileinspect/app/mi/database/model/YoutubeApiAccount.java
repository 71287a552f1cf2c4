/*
 * Persists a client id and key pair through ORMLite and compares accounts by both values.
 */
package com.bramerix.mobileinspect.app.mi.database.model;

import com.bramerix.mobileinspect.app.mi.database.Entry;
import com.bramerix.mobileinspect.app.mi.util.Hasher;
import com.j256.ormlite.field.DatabaseField;

import java.util.Objects;

public class YoutubeApiAccount extends Entry {

    @DatabaseField
    public String clientId;

    @DatabaseField
    public String apiKey;

    public YoutubeApiAccount() {

    }

    public YoutubeApiAccount(String clientId, String apiKey) {
        this.clientId = clientId;
        this.apiKey = apiKey;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof YoutubeApiAccount)) {
            return false;
        } else {
            YoutubeApiAccount other = (YoutubeApiAccount) o;
            return equals(other);
        }
    }

    public boolean equals(YoutubeApiAccount other) {
        if (other == this) {
            return true;
        } else {
            // Objects.equals lets either field be null: two accounts with null ids and equal keys
            // are equal.
            return Objects.equals(clientId, other.clientId) && Objects.equals(apiKey, other.apiKey);
        }
    }

    @Override
    public int hashCode() {
        // Both fields go into one Hasher in a fixed order, matching the two values equals
        // compares.
        Hasher h = new Hasher();
        h.hash(clientId);
        h.hash(apiKey);
        return h.getHashCode();
    }

}
