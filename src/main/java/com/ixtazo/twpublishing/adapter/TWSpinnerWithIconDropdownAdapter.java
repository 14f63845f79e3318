package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.TWSpinnerMenuItem;

import java.util.ArrayList;

/**
 * The header's "more" spinner with an icon before the sections that are publications: a
 * supplement icon in the main edition, a main-edition icon in a supplement.
 */
public class TWSpinnerWithIconDropdownAdapter extends ArrayAdapter<TWSpinnerMenuItem> {

    private final int mPublicationIcon;

    public TWSpinnerWithIconDropdownAdapter(Context context, int resource, ArrayList<TWSpinnerMenuItem> items, boolean isMain) {
        super(context, resource, items);
        mPublicationIcon = isMain ? R.drawable.reader_icon_supplement : R.drawable.reader_icon_main;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(super.getDropDownView(position, convertView, parent), position);
    }

    private View bind(View view, int position) {
        TWSpinnerMenuItem item = getItem(position);
        TextView textView = (TextView) view;
        textView.setText(item.getMenuName());
        // Rows are reused, so the icon is set or cleared on each
        textView.setCompoundDrawablesWithIntrinsicBounds(item.getSection().isPublication() ? mPublicationIcon : 0, 0, 0, 0);
        textView.setCompoundDrawablePadding((int) (8 * textView.getResources().getDisplayMetrics().density));
        return view;
    }
}
