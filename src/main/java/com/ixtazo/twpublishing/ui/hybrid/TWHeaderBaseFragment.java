package com.ixtazo.twpublishing.ui.hybrid;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.model.TWSection;

/**
 * The reader header: category tabs in linLayout (TextViews tagged with their TWSection, with
 * untagged dividers between them) and the download progress.
 */
public abstract class TWHeaderBaseFragment extends Fragment {

    protected LinearLayout linLayout;
    protected LinearLayout progressLayout;
    protected ProgressBar progressDownload;
    protected TextView txtProgressDownload;

    public abstract void showSwitchButton(boolean showSwitch);

    public abstract void updatePageModeButton(int pageMode);

    public abstract void updateForOrientation(int orientation);

    public abstract void createCategories(TWDownloadHelper.DownloadMode downloadMode);

    public abstract void showDownloadProgress(boolean show);

    public abstract void updateProgress(int progress);

    public void unSelectedAllCategories() {
        markCategories(null);
    }

    /**
     * Selects the category of that name (case ignored), and only that one.
     */
    public void selectCategory(String category) {
        markCategories(category);
    }

    private void markCategories(String selectedName) {
        if (linLayout == null) {
            return;
        }
        for (int i = 0; i < linLayout.getChildCount(); i++) {
            View child = linLayout.getChildAt(i);
            if (child instanceof TextView && child.getTag() instanceof TWSection) {
                String name = ((TWSection) child.getTag()).getName();
                setupBackground((TextView) child, selectedName != null && name.equalsIgnoreCase(selectedName));
            }
        }
    }

    /**
     * The colours follow the view's selected state, so a tab the header selects itself shows too.
     */
    protected void setupBackground(TextView textView, boolean selected) {
        textView.setBackgroundResource(R.drawable.reader_category_background);
        textView.setTextColor(ContextCompat.getColorStateList(textView.getContext(), R.color.reader_category_text));
        textView.setSelected(selected);
    }
}
