/*
 * Parses the server's list of links to edition pages into HtmlLink objects. Each one holds the
 * label shown, the page it points to, and its text and background colours as the server writes
 * them.
 */
package com.ixtazo.twpublishing.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Links to pages of the current edition, as the server lists them.
 */
public class HtmlLinks {

    public List<HtmlLink> htmlLinks;

    public static class HtmlLink {
        public String displayName;
        public int publicationPageId;
        public String textColor;
        public String bgColor;
    }

    /**
     * The htmlLinks array and every key of each item are required: if any is missing, org.json
     * throws JSONException and no list is returned. The list keeps the server's order.
     */
    public static HtmlLinks fromJson(JSONObject json) throws JSONException {
        HtmlLinks links = new HtmlLinks();
        links.htmlLinks = new ArrayList<>();
        JSONArray array = json.getJSONArray("htmlLinks");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            HtmlLink link = new HtmlLink();
            link.displayName = item.getString("displayName");
            link.publicationPageId = item.getInt("publicationPageId");
            link.textColor = item.getString("textColor");
            link.bgColor = item.getString("bgColor");
            links.htmlLinks.add(link);
        }
        return links;
    }
}
