package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.TWSpinnerMenuItem;

import java.util.ArrayList;

/**
 * The header's "more" spinner with an icon before the sections that are publications: a
 * supplement icon in the main edition, a main-edition icon in a supplement.
 */
public class TWSpinnerWithIconDropdownAdapter extends TWSpinnerDropdownAdapter {

    private final int mPublicationIcon;

    public TWSpinnerWithIconDropdownAdapter(Context context, int resource, ArrayList<TWSpinnerMenuItem> items, boolean isMain) {
        super(context, resource, items);
        mPublicationIcon = isMain ? R.drawable.reader_icon_supplement : R.drawable.reader_icon_main;
    }

    @Override
    protected View bind(View view, int position) {
        TextView textView = (TextView) super.bind(view, position);
        TWSpinnerMenuItem item = getItem(position);
        // Rows are reused, so the icon is set or cleared on each
        textView.setCompoundDrawablesWithIntrinsicBounds(item.getSection().isPublication() ? mPublicationIcon : 0, 0, 0, 0);
        textView.setCompoundDrawablePadding((int) (8 * textView.getResources().getDisplayMetrics().density));
        return view;
    }
}
