package com.ixtazo.twpublishing.ui.hybrid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWSpinnerDropdownAdapter;
import com.ixtazo.twpublishing.adapter.TWSpinnerWithIconDropdownAdapter;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWNonExpiredShelfPublicationsManager;
import com.ixtazo.twpublishing.api.model.TWNonExpiredShelfPublicationObject;
import com.ixtazo.twpublishing.api.model.TWSection;
import com.ixtazo.twpublishing.api.model.TWSpinnerMenuItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.UiHelper;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.Typefaces;
import com.ixtazo.twpublishing.view.TWDefaultSpinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TWHeaderDynamicFragment extends TWHeaderBaseFragment {

    private static final String TAG = "TWHeaderDynamicFragment";

    private enum PublicationType {
        MAIN,
        SUPPLEMENT,
        EXTRA
    }

    // view elements
    private LinearLayout mRightButtonsLayout;
    private Button btnSupplement;
    private ImageButton btnSwitchPageMode;
    private TextView mBtnSupplementBadge;
    private TWDefaultSpinner mSpinnerMore;

    // data
    private List<TWSection> sectionsList;                    //List of sections
    private List<String> sectionsPageNumbers;            //List of page numbers of sections
    protected float categoriesWidth;
    private ArrayList<TWSpinnerMenuItem> mMoreCategories;
    private boolean supplementsAvailable;                //Supplements available
    private boolean livenewsAvailable;
    private boolean isMain;
    private ContentPackage mContentPackage;

    private PublicationType mCurrentPublicationType = PublicationType.MAIN;

    public TWHeaderDynamicFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.to_header_dynamic_layout, null);

        linLayout = view.findViewById(R.id.catLayout);

        btnSwitchPageMode = view.findViewById(R.id.btnSwitchPageMode);

        progressLayout = view.findViewById(R.id.layoutHeaderProgress);
        progressDownload = view.findViewById(R.id.headerProgressDownload);
        txtProgressDownload = view.findViewById(R.id.txtHeaderProgress);
        mSpinnerMore = view.findViewById(R.id.spinnerMore);

        //supplements button
        mBtnSupplementBadge = view.findViewById(R.id.btnSupplementBadge);
        mBtnSupplementBadge.setVisibility(View.GONE);

        //live news
        livenewsAvailable = TWAppManager.isLiveNewsvailable(getActivity());
        ImageButton btnLivenews = view.findViewById(R.id.btnLiveNews);
        btnLivenews.setVisibility(livenewsAvailable ? View.VISIBLE : View.GONE);

        // Supplements
        supplementsAvailable = false;
        btnSupplement = view.findViewById(R.id.btnSupplement);
        btnSupplement.setVisibility(View.GONE);
        Typeface tf = Typefaces.get(getActivity(), getActivity().getString(R.string.category_unselected_font));
        btnSupplement.setTypeface(tf);
        String btnName = getResources().getString(R.string.reader_supplements);
        btnSupplement.setText(TWAppManager.isReplicaCategoryUppercase(getActivity()) ? btnName.toUpperCase() : btnName);
        btnSupplement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentPackagePublication currentPublication = ((TWHybridReaderFragment) getParentFragment()).getPublication();
                long publicationId = 0;
                if(currentPublication !=null) publicationId = currentPublication.getPublicationID();
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
                ContentPackagePublication currentPub = PublicationHelper.publicationForPublicationId(currentPublication.getPublicationID(), getActivity());
                String categoryName;
                if(mContentPackage.isDailyContentPackage() && currentPub.isMain()){
                    categoryName = "Main";
                }else if(currentPub.isMain()) {
                    categoryName = mContentPackage.getContentPackageName();
                }else{
                    categoryName = currentPub.getPublicationName();
                }
                if(TWAppManager.showBackButtonInsteadOfNewspaperInTabletReplica(getActivity()) ){
                    if (mCurrentPublicationType == PublicationType.MAIN) {
                        ((TWHybridReaderFragment) getParentFragment()).openMainOrSupplements();
                        FirebaseManager.getInstance().logClickedSupplementTopnavReader(currentPub.getPublicationName(), dateFormatter.format(mContentPackage.getContentPackagePublicationDate()), "Replica",categoryName, TWLoginHelper.getSubscriptionReference(getActivity()));
                    } else {

                        SideMenuMainActivity mainActivity = (SideMenuMainActivity)getActivity();

                        mainActivity.goBack();
                    }
                }else {
                    ((TWHybridReaderFragment) getParentFragment()).openMainOrSupplements();
                    FirebaseManager.getInstance().logClickedSupplementTopnavReader(currentPub.getPublicationName(), dateFormatter.format(mContentPackage.getContentPackagePublicationDate()), "Replica",categoryName, TWLoginHelper.getSubscriptionReference(getActivity()));
                }


            }
        });

        mRightButtonsLayout = view.findViewById(R.id.rightButtonsLayout);
        if (((TWApplication) getActivity().getApplicationContext()).shouldOpenInIsolatedReader() && ! TWAppManager.showBackButtonInsteadOfNewspaperInTabletReplica(getActivity())) {
            mRightButtonsLayout.setVisibility(View.GONE);
        } else {
            mRightButtonsLayout.setVisibility(View.VISIBLE);
        }

        //read the setting whether the switch button is available or not
        showReplicaSwitchButton(TWAppManager.isReplicaSpreadSwitchButtonAvailable(getActivity()));

        // Extend button touch area
        View rootLayout = getActivity().findViewById(R.id.rootHeaderDynamicLayout);
        View imgHome = getActivity().findViewById(R.id.imgHomeUpIndicator);
        if(rootLayout != null && imgHome != null) UiHelper.extendTouchAreaAround(rootLayout, imgHome, 50);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().registerReceiver(mUpdateHeaderReceiver, new IntentFilter("udpate_supplements_button_badge"));
    }

    @Override
    public void showSwitchButton(boolean showSwitch) {
        //do nothing
    }

    public void showReplicaSwitchButton(boolean show) {
        if (show) {
            btnSwitchPageMode.setVisibility(View.VISIBLE);
        } else {
            btnSwitchPageMode.setVisibility(View.GONE);
        }
        btnSwitchPageMode.invalidate();
        //set the correct state for the icon
        updatePageModeButton(TWPreferencesHelper.getReplicaPageMode(getActivity()));
    }

    @Override
    public void updatePageModeButton(int pageMode) {
        if (pageMode == 0) {
            btnSwitchPageMode.setImageDrawable(getResources().getDrawable(R.drawable.icon_spread));
        } else {
            btnSwitchPageMode.setImageDrawable(getResources().getDrawable(R.drawable.icon_page));
        }
        btnSwitchPageMode.invalidate();
    }

    @Override
    public void updateForOrientation(int orientation) {
        //do not show the switch button in portrait
        //do not show the switch button if the feature is disabled
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showReplicaSwitchButton(TWAppManager.isReplicaSpreadSwitchButtonAvailable(getActivity()));
        } else {
            showReplicaSwitchButton(false);
        }
    }

    @Override
    public void createCategories(TWDownloadHelper.DownloadMode downloadMode) {
        TWHybridReaderFragment readerFragment = (TWHybridReaderFragment) getParentFragment();
        if (readerFragment == null) return;
        ContentPackagePublication currentPublication = readerFragment.getPublication();
        long publicationId = 0;
        if (currentPublication != null) {
            publicationId = currentPublication.getPublicationID();
        }
        if (publicationId == 0) return;
        mContentPackage = readerFragment.getContentPackage();
        if (mContentPackage == null) return;

        isMain = false;
        String formatName = readerFragment.getPublication().getPublicationTitleFormat();
        if (readerFragment.getPublication().getPublicationType().equalsIgnoreCase("main")
                && (readerFragment.getPublication().getPublicationPosition() == 1 || formatName.equalsIgnoreCase("tabletoptimized"))) {
            isMain = true;
            mCurrentPublicationType = PublicationType.MAIN;
        }


        List<ContentPackagePublication> publications = PublicationHelper.getAllPdfSupplementsForContentPackageId(((TWHybridReaderFragment) getParentFragment()).getContentPackage().getContentPackageID(), getActivity());


        boolean showSupplementsButton = TWAppManager.alwaysShowMultiDaySupplements(getActivity()) && TWNonExpiredShelfPublicationsManager.getInstance(getActivity()).getNonExpiredShelfPublications().size() > 0;
        boolean isHorsSerieContentPackage = ContentPackageHelper.isContentPackageHorsSerie(getActivity(), mContentPackage);

        Log.e(TAG, "publications " + publications);
        if ((TWAppManager.showSupplementButtonInHorsSeriesToo(getActivity()) || !isHorsSerieContentPackage)
                && ((publications != null && publications.size() > 0) || (TWAppManager.showSupplementButtonIfThereAreOnlyNonExpiredSupplements(getActivity()) && showSupplementsButton))) {
            supplementsAvailable = true;
            updateSupplementsBadgeValue();
            if (TWAppManager.getSupplementsStyle(getActivity()) != 3 && (downloadMode != TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized)) {
                String btnName;
                btnSupplement.setVisibility(View.VISIBLE);
                if (isMain) {
                    btnName = getResources().getString(R.string.reader_supplements);
                    mCurrentPublicationType = PublicationType.MAIN;
                } else if (TWAppManager.showBackButtonInsteadOfNewspaperInTabletReplica(getActivity())) {
                    btnName = getResources().getString(R.string.reader_back);
                    hideSupplementsBadge();
                    mCurrentPublicationType = PublicationType.SUPPLEMENT;
                } else {
                    btnName = getResources().getString(R.string.reader_main);
                    hideSupplementsBadge();
                    mCurrentPublicationType = PublicationType.SUPPLEMENT;
                }
                btnSupplement.setText(TWAppManager.isReplicaCategoryUppercase(getActivity()) ? btnName.toUpperCase() : btnName);
            } else {
                btnSupplement.setVisibility(View.GONE);
            }
        } else {
            //show a back button if the content package's download token differs from the stored one
            if (TWAppManager.showBackButtonInsteadOfNewspaperInTabletReplica(getActivity()) && !mContentPackage.getDownloadToken().equals(TWPreferencesHelper.getDownloadToken(getActivity()))) {
                String btnName;
                btnSupplement.setVisibility(View.VISIBLE);
                btnName = getResources().getString(R.string.reader_back);
                btnSupplement.setText(TWAppManager.isReplicaCategoryUppercase(getActivity()) ? btnName.toUpperCase() : btnName);
                mCurrentPublicationType = PublicationType.EXTRA;
            }

        }

        if (!TWAppManager.showCategoriesReader(getActivity())) {
            mSpinnerMore.setVisibility(View.GONE);
            return;
        }
        List<PublicationPage> listPages = null;
        if (downloadMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
            TWApplication application = (TWApplication) getActivity().getApplicationContext();
            String whereArg = "PUBLICATION_ID=? AND PAGE_CATEGORY != 'Ad'";
            String[] args = {String.valueOf(publicationId)};
            String groupBy = "PAGE_CATEGORY";
            String orderBy = "MIN(PAGE_NUMBER)";
            listPages = application.daoSession.getPublicationPageDao().query(whereArg, args, groupBy, null, orderBy);
        } else {
            listPages = readerFragment.getPublicationPagesList();
        }

        linLayout.removeAllViews();
        categoriesWidth = 0;
        sectionsList = new ArrayList<TWSection>();

        sectionsPageNumbers = new ArrayList<String>();

        mMoreCategories = new ArrayList<TWSpinnerMenuItem>();
        for (PublicationPage page : listPages) {
            String text = page.getPageCategory();
            TWSection section = new TWSection(TWAppManager.isReplicaCategoryUppercase(getActivity()) ? text.toUpperCase() : text);
            if (!listContainsCategory(text)) {

                sectionsList.add(section);
                sectionsPageNumbers.add(String.valueOf(page.getPageNumber()));
            }
        }

        if (TWAppManager.getSupplementsStyle(getActivity()) == 3) {

            if (isMain) {
                for (ContentPackagePublication publication : publications) {
                    String publicationName = TWAppManager.isReplicaCategoryUppercase(getActivity()) ? publication.getPublicationName().toUpperCase() : publication.getPublicationName();
                    TWSection section = new TWSection(publicationName, publication.getDownloaded(), true, publication.getPublicationID());
                    sectionsList.add(section);
                    sectionsPageNumbers.add("1");
                }
            } else {
                ContentPackagePublication mainPublication = ContentPackageHelper.mainPublicationForContentPackage((int) mContentPackage.getContentPackageID(), TWDownloadHelper.DownloadMode.DownloadModePDF, getActivity());
                sectionsList.add(new TWSection(getString(R.string.reader_main), true, true, mainPublication.getPublicationID()));
                sectionsPageNumbers.add("1");
            }
        }
        List<TWSection> categoriesToDisplay = new ArrayList<TWSection>();
        float spaceNeeded = 0;
        Boolean allFit = true;
        int totalWidth = getResources().getDisplayMetrics().widthPixels;

        totalWidth -= getResources().getInteger(R.integer.tablet_header_width_magic_number);
        for (int i = 0; i < sectionsList.size(); i++) {
            int width = getLengthTextView(sectionsList.get(i).getName());
            spaceNeeded += width;
            if (spaceNeeded > totalWidth) {
                Log.d(TAG, "spaceNeeded " + spaceNeeded + " totalWidth " + totalWidth + " for category " + i + " of " + sectionsList.size());
                allFit = false;
                break;
            }
        }


        for (int i = 0; i < sectionsList.size(); i++) {
            TWSection section = sectionsList.get(i);
            if (allFit) {
                categoriesToDisplay.add(section);
            } else {
                mMoreCategories.add(new TWSpinnerMenuItem(section, sectionsPageNumbers.get(i)));
            }
        }
        for (int i = 0; i < categoriesToDisplay.size(); i++) {
            addTextViewWithText(categoriesToDisplay.get(i));
            if (i != categoriesToDisplay.size() - 1) {
                //add the divider
                addDivider(TWAppManager.getCategoryDividerText(getActivity()));
            }
        }

        if (mMoreCategories.size() > 0) {
            mSpinnerMore.setVisibility(View.VISIBLE);
            addMoreItemsToSpinner();
        } else {
            mSpinnerMore.setVisibility(View.GONE);
        }
    }

    private boolean listContainsCategory(String name) {
        for (TWSection s : sectionsList) {
            if (s.getName().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    private int getMaxLengthForCategories(List<TWSection> list) {
        int maxLength = 0;
        for (int i = 0; i < list.size(); i++) {
            int length = getLengthTextView(list.get(i).getName());
            if (length > maxLength) {
                maxLength = length;
            }
        }
        return maxLength;
    }

    private int spaceLeft() {
        int totalWidth = getResources().getDisplayMetrics().widthPixels;
        if (totalWidth < 1000) {
            totalWidth -= getResources().getInteger(R.integer.tablet_header_width_magic_number);
        } else {
            totalWidth -= 2 * getResources().getInteger(R.integer.tablet_header_width_magic_number);
        }
        return (int) (totalWidth - categoriesWidth);
    }

    private void reloadSpinnerAdapter() {
        if (mMoreCategories != null) {
            if (TWAppManager.usePhoneCategoriesHeaderOnTablet(getActivity())) {
                TWSpinnerWithIconDropdownAdapter moreSpinnerAdapter = new TWSpinnerWithIconDropdownAdapter(getActivity(), R.layout.spinner_item, mMoreCategories, isMain);
                moreSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                mSpinnerMore.setAdapter(moreSpinnerAdapter);
            } else {

                TWSpinnerDropdownAdapter moreSpinnerAdapter = new TWSpinnerDropdownAdapter(getActivity(), R.layout.spinner_item, mMoreCategories);
                moreSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                mSpinnerMore.setAdapter(moreSpinnerAdapter);
            }
        }
    }

    private void addMoreItemsToSpinner() {
        reloadSpinnerAdapter();

        SpinnerInteractionAdapter spinnerInteractionAdapter = new SpinnerInteractionAdapter() {
            @Override
            public void onItemAtPositionSelected(AdapterView<?> parent, int position) {
                Log.d(TWHeaderDynamicFragment.class.getSimpleName(), "DISPLAY CATEGORY ADAPTER" + position);
                TWSpinnerMenuItem spinnerMenuItem = (TWSpinnerMenuItem) parent.getItemAtPosition(position);
                ((TWHybridReaderFragment) getParentFragment()).categoryClicked(spinnerMenuItem.getSection(), true);
            }
        };
        mSpinnerMore.setOnItemSelectedListener(spinnerInteractionAdapter);
        mSpinnerMore.setOnTouchListener(spinnerInteractionAdapter);
    }

    private int getLengthTextView(String text) {
        TextView textView = new TextView(getActivity());
        int length = 0;
        textView.setText(text);

        textView.setTextAppearance(getActivity(), R.style.SectionTextviewStyle);
        Typeface tf = Typefaces.get(getActivity(), getActivity().getString(R.string.category_unselected_font));
        textView.setTypeface(tf);
        length = (int) textView.getPaint().measureText(textView.getText().toString());
        length += TWAppManager.getHeaderCategoryPadding(getActivity());
        return length;
    }

    protected void addTextViewWithText(final TWSection section) {
        final TextView textView = new TextView(getActivity());
        textView.setText(section.getName());
        textView.setGravity(Gravity.CENTER);
        textView.setTag(section);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unSelectedAllCategories();
                textView.setSelected(true);
                TWSection section = (TWSection) v.getTag();
                if (section != null) {
                    ((TWHybridReaderFragment) getParentFragment()).categoryClicked(section, true);
                }
            }
        };
        textView.setOnClickListener(clickListener);
        textView.setTextAppearance(getActivity(), R.style.SectionTextviewStyle);
        Typeface tf = Typefaces.get(getActivity(), getActivity().getString(R.string.category_unselected_font));
        textView.setTypeface(tf, R.style.SectionTextviewStyle);
        textView.setTypeface(tf);


        linLayout.addView(textView);
        float withoutPadding = textView.getPaint().measureText(textView.getText().toString()) + getResources().getInteger(R.integer.tablet_categories_width_offset_magic_number);
        float leftPadding = withoutPadding + TWAppManager.getHeaderCategoryPadding(getActivity());
        categoriesWidth += (int) leftPadding;

        int padding = TWAppManager.getHeaderCategoryPadding(getActivity());
        //the view width uses the category padding reduced by 10, never below 0
        padding -= 10;
        if (padding < 0) {
            padding = 0;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(TWAppManager.getHeaderLeftMargin(getActivity()), 0, 0, 0);//LEFT TOP RIGHT BOTTOM
        params.width = (int) (withoutPadding + padding);

        textView.setLayoutParams(params);
        setupBackground(textView, false);
    }

    private void addDivider(String dividerText) {

        TextView divider = new TextView(getActivity());

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        if (dividerText.length() == 0) {
            //add a fixed margin
            param.setMargins(5, 0, 0, 0);
        } else if (dividerText.equals("/")){
            param.setMargins(10, 0, 10, 0);
        }

        divider.setLayoutParams(param);
        divider.setText(dividerText);
        divider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        divider.setGravity(Gravity.CENTER_VERTICAL);
        divider.setTextAppearance(getActivity(), R.style.SectionTextviewStyle);
        Typeface tf = Typefaces.get(getActivity(), getActivity().getString(R.string.category_unselected_font));
        divider.setTypeface(tf);
        linLayout.addView(divider);
    }

    @Override
    public void showDownloadProgress(boolean show) {
        if (show) {
            progressLayout.setVisibility(View.VISIBLE);
            //set max to 100
            progressDownload.setMax(100);
        } else {
            progressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateProgress(int progress) {
        Log.d(TAG, "updateProgress(): " + progress);
        progressDownload.setProgress(progress);
        txtProgressDownload.setText(String.valueOf(progress) + "%");
    }

    @Override
    public void unSelectedAllCategories() {
        super.unSelectedAllCategories();

        reloadSpinnerAdapter();
    }

    @Override
    public void selectCategory(String category) {

        boolean find = false;
        if (mMoreCategories != null && mMoreCategories.size() > 0) {
            for (TWSpinnerMenuItem item : mMoreCategories) {
                if (item.getMenuName().equalsIgnoreCase(category)) {
                    find = true;
                    int position = mMoreCategories.indexOf(item);
                    mSpinnerMore.setSelection(position);
                }
            }
        }

        if (!find) {
            reloadSpinnerAdapter();
        }

        super.selectCategory(category);
    }

    public abstract class SpinnerInteractionAdapter implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
        boolean userSelect = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            userSelect = true;
            return false;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (userSelect) {
                userSelect = false;

                onItemAtPositionSelected(parent, position);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }

        public abstract void onItemAtPositionSelected(AdapterView<?> parent, int position);
    }

    protected void updateSupplementsBadgeValue() {
        if (TWAppManager.showSupplementBadge(getActivity())) {
            int unreadSupplements = TWAppManager.isSupplementBadgeCountsOptionalSupplementToo(getActivity()) ? getNumberOfUnreadPublications() : getNumberOfUnreadNonOptionalPublications();
            if (mBtnSupplementBadge != null) {
                if (unreadSupplements > 0) {
                    mBtnSupplementBadge.setText(String.valueOf(unreadSupplements));
                    mBtnSupplementBadge.setVisibility(View.VISIBLE);
                    //when the badge is shown the supplement button is shown too
                    btnSupplement.setVisibility(View.VISIBLE);
                } else {
                    hideSupplementsBadge();
                }
            }
        }
    }

    protected int getNumberOfUnreadNonOptionalPublications() {
        int unreadNonOptionalSupplements = 0;

        if (mContentPackage != null) {
            List<ContentPackagePublication> unreadSupplements = PublicationHelper.getListOfUnreadAndNonOptionalSupplementsForContentPackageId(mContentPackage.getContentPackageID(), getActivity());
            unreadNonOptionalSupplements = unreadSupplements.size();
            if (TWAppManager.alwaysShowMultiDaySupplements(getActivity()) && TWAppManager.showSupplementButtonIfThereAreOnlyNonExpiredSupplements(getActivity())) {
                List<TWNonExpiredShelfPublicationObject> nonexpired = TWNonExpiredShelfPublicationsManager.getInstance(getActivity()).getNonExpiredShelfPublications();

                for (TWNonExpiredShelfPublicationObject publicationObject : nonexpired) {

                    ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(publicationObject.publicationId, getActivity());
                    if (publication == null || !publication.getRead()) {
                        //check if it is available in the unread list

                        boolean isInList = false;
                        for (ContentPackagePublication supplement : unreadSupplements) {
                            if (supplement.getPublicationID() == publicationObject.publicationId) {
                                isInList = true;
                                break;
                            }
                        }
                        if (!isInList) {
                            unreadNonOptionalSupplements++;
                        }
                    }
                }
            }
        }
        return unreadNonOptionalSupplements;
    }

    protected int getNumberOfUnreadPublications() {
        int unreadSupplements = 0;

        if (mContentPackage != null) {
            List<ContentPackagePublication> unreadSuppList = PublicationHelper.getListOfUnreadSupplementsForContentPackageId(mContentPackage.getContentPackageID(), getActivity());
            unreadSupplements = unreadSuppList.size();
            if (TWAppManager.alwaysShowMultiDaySupplements(getActivity()) && TWAppManager.showSupplementButtonIfThereAreOnlyNonExpiredSupplements(getActivity())) {
                List<TWNonExpiredShelfPublicationObject> nonexpired = TWNonExpiredShelfPublicationsManager.getInstance(getActivity()).getNonExpiredShelfPublications();
                for (TWNonExpiredShelfPublicationObject publicationObject : nonexpired) {
                    ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(publicationObject.publicationId, getActivity());
                    if (publication == null || !publication.getRead()) {
                        //check if it is available in the unread list

                        boolean isInList = false;
                        for (ContentPackagePublication supplement : unreadSuppList) {
                            if (supplement.getPublicationID() == publicationObject.publicationId) {
                                isInList = true;
                                break;
                            }
                        }
                        if (!isInList) {
                            unreadSupplements++;
                        }
                    }
                }
            }
        }

        return unreadSupplements;
    }

    protected void hideSupplementsBadge() {
        if (mBtnSupplementBadge != null) {
            mBtnSupplementBadge.setVisibility(View.INVISIBLE);
        }
    }

    private BroadcastReceiver mUpdateHeaderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSupplementsBadgeValue();
        }
    };

    @Override
    public void onDestroy() {
        if (mUpdateHeaderReceiver != null) {
            try {
                if (getActivity() != null) {
                    getActivity().unregisterReceiver(mUpdateHeaderReceiver);
                }
            } catch (Exception e) {
                Log.w(TAG, "" + e.getMessage());
            }
        }
        super.onDestroy();
    }
}
