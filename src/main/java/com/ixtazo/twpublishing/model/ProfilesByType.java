/*
 * The class is itself the list of profiles, filled from a JSON array in the server's order; each
 * profile has a key and an optional description.
 */
package com.ixtazo.twpublishing.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The online profiles the side menu links to, as the server lists them.
 */
public class ProfilesByType extends ArrayList<ProfilesByType.ProfileByType> {

    public static class ProfileByType {
        public String Key;
        public String Description;
    }

    public static ProfilesByType fromJson(JSONArray array) throws JSONException {
        ProfilesByType profiles = new ProfilesByType();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            ProfileByType profile = new ProfileByType();
            profile.Key = json.getString("Key");
            // Description may be absent, and optString with a null fallback leaves it null then; a
            // missing Key instead throws JSONException.
            profile.Description = json.optString("Description", null);
            profiles.add(profile);
        }
        return profiles;
    }
}
