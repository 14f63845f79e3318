/*
 * Binds the collapsed spinner view and its dropdown rows through one bind method, which overwrites
 * the text ArrayAdapter put there with the item's menu name. Subclasses extend bind to decorate
 * the row.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixtazo.twpublishing.api.model.TWSpinnerMenuItem;

import java.util.ArrayList;

/**
 * The header's "more" spinner: one row per section, showing its menu name.
 */
public class TWSpinnerDropdownAdapter extends ArrayAdapter<TWSpinnerMenuItem> {

    public TWSpinnerDropdownAdapter(Context context, int resource, ArrayList<TWSpinnerMenuItem> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView supplies the recycled or inflated view; bind then sets the text.
        return bind(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * The resource layout's root must be a TextView, since the view is cast to one.
     */
    protected View bind(View view, int position) {
        ((TextView) view).setText(getItem(position).getMenuName());
        return view;
    }
}
