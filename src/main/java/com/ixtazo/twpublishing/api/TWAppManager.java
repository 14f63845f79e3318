/*
 * Reads the settings properties file from the app's assets on first use, caches the parsed
 * Properties per application context, and answers each setting through a public method that reads
 * the key spelled like the method's name. settings loads and caches the file, setting looks a key
 * up, rejects a missing one and trims it, and the public methods parse that text as a boolean, an
 * int, a string, a comma-split array or an enum constant. Nothing here writes settings back, and a
 * loaded Properties stays in the map, so a changed file is seen only under a new application
 * context.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.utils.consent.ConsentType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * The app's settings, read from the settings file shipped in its assets; one method a setting.
 */
public class TWAppManager {

    /**
     * Opened through AssetManager, so the name is a path relative to the assets root.
     */
    private static final String SETTINGS_FILE = "settings.properties";

    /**
     * Named values for getHomeStyle; that method returns whatever integer the file holds, so a
     * value outside 0 to 2 reaches callers unchanged.
     */
    public static final int HOME_STYLE_COVER = 0;
    public static final int HOME_STYLE_HTML = 1;
    public static final int HOME_STYLE_KIOSQUE = 2;

    /**
     * The settings of each application (one in the app; tests make one per test).
     */
    private static final Map<Context, Properties> sSettings = new WeakHashMap<>();

    /**
     * The settings of this application, loaded once.
     */
    static synchronized Properties settings(Context context) {
        // Keying by the application context makes an activity, a service and the application share
        // one entry, and the weak keys let an entry go once that context is no longer strongly
        // reachable.
        Context applicationContext = context.getApplicationContext();
        Properties settings = sSettings.get(applicationContext);
        // First call for this context: the file is read, and the result is put in the map only
        // after a successful load, so a failure leaves no half-read entry and the next call tries
        // again.
        if (settings == null) {
            settings = new Properties();
            // try-with-resources closes the asset stream whether load succeeds or throws.
            try (InputStream in = applicationContext.getAssets().open(SETTINGS_FILE)) {
                settings.load(in);
            } catch (IOException e) {
                // An absent or unreadable file becomes an unchecked IllegalStateException, and
                // since every accessor goes through setting and then settings, each of them throws
                // it rather than returning a default.
                throw new IllegalStateException("Missing " + SETTINGS_FILE, e);
            }
            sSettings.put(applicationContext, settings);
        }
        return settings;
    }

    /**
     * Shared by the accessors: a key absent from the file throws IllegalStateException instead of
     * yielding null, so a setting cannot silently fall back to a default.
     */
    private static String setting(Context context, String key) {
        String value = settings(context).getProperty(key);
        if (value == null) {
            throw new IllegalStateException("Missing setting " + key);
        }
        // Properties.load skips the blanks before a value but keeps trailing ones; trim removes
        // both, so "true " still parses as true and a string setting loses any spaces at its
        // edges.
        return value.trim();
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case; "yes", "1" or a typo
     * read as false without an error. The boolean accessors below work the same way.
     */
    public static boolean addShadownToHomeCover(Context context) {
        return Boolean.parseBoolean(setting(context, "addShadownToHomeCover"));
    }

    public static boolean alwaysShowMultiDaySupplements(Context context) {
        return Boolean.parseBoolean(setting(context, "alwaysShowMultiDaySupplements"));
    }

    public static boolean analyticsV2Available(Context context) {
        return Boolean.parseBoolean(setting(context, "analyticsV2Available"));
    }

    public static boolean forgetPasswordAvailable(Context context) {
        return Boolean.parseBoolean(setting(context, "forgetPasswordAvailable"));
    }

    public static boolean getSubscriptionAvailable(Context context) {
        return Boolean.parseBoolean(setting(context, "getSubscriptionAvailable"));
    }

    public static boolean hasEuroSignBeforePrice(Context context) {
        return Boolean.parseBoolean(setting(context, "hasEuroSignBeforePrice"));
    }

    public static boolean hideCPNameInDownloadEditionScreen(Context context) {
        return Boolean.parseBoolean(setting(context, "hideCPNameInDownloadEditionScreen"));
    }

    public static boolean isCustomLoginEnabled(Context context) {
        return Boolean.parseBoolean(setting(context, "isCustomLoginEnabled"));
    }

    public static boolean isDreAnalyticsEnabled(Context context) {
        return Boolean.parseBoolean(setting(context, "isDreAnalyticsEnabled"));
    }

    public static boolean isHorsSeriesEnabledOnPhone(Context context) {
        return Boolean.parseBoolean(setting(context, "isHorsSeriesEnabledOnPhone"));
    }

    public static boolean isInAppBillingAvailable(Context context) {
        return Boolean.parseBoolean(setting(context, "isInAppBillingAvailable"));
    }

    public static boolean isInAppSubscriptionAvailable(Context context) {
        return Boolean.parseBoolean(setting(context, "isInAppSubscriptionAvailable"));
    }

    public static boolean isLiveNewsvailable(Context context) {
        return Boolean.parseBoolean(setting(context, "isLiveNewsvailable"));
    }

    public static boolean isNavigationTipsAvailable(Context context) {
        return Boolean.parseBoolean(setting(context, "isNavigationTipsAvailable"));
    }

    public static boolean isNextgenOnly(Context context) {
        return Boolean.parseBoolean(setting(context, "isNextgenOnly"));
    }

    public static boolean isNightEdition(Context context) {
        return Boolean.parseBoolean(setting(context, "isNightEdition"));
    }

    public static boolean isRegioDropdownAvailableOnCover(Context context) {
        return Boolean.parseBoolean(setting(context, "isRegioDropdownAvailableOnCover"));
    }

    public static boolean isReplicaCategoryUppercase(Context context) {
        return Boolean.parseBoolean(setting(context, "isReplicaCategoryUppercase"));
    }

    public static boolean isReplicaSpreadSwitchButtonAvailable(Context context) {
        return Boolean.parseBoolean(setting(context, "isReplicaSpreadSwitchButtonAvailable"));
    }

    public static boolean isShowCoverReadingPreferenceEnabledOnPhone(Context context) {
        return Boolean.parseBoolean(setting(context, "isShowCoverReadingPreferenceEnabledOnPhone"));
    }

    public static boolean isShowCoverReadingPreferenceEnabledOnTablet(Context context) {
        return Boolean.parseBoolean(setting(context, "isShowCoverReadingPreferenceEnabledOnTablet"));
    }

    public static boolean isSideMenuLinksEnabledOnPhone(Context context) {
        return Boolean.parseBoolean(setting(context, "isSideMenuLinksEnabledOnPhone"));
    }

    public static boolean isSideMenuProfileLinksEnabledOnPhone(Context context) {
        return Boolean.parseBoolean(setting(context, "isSideMenuProfileLinksEnabledOnPhone"));
    }

    public static boolean isSideMenuProfilesEnabledOnPhone(Context context) {
        return Boolean.parseBoolean(setting(context, "isSideMenuProfilesEnabledOnPhone"));
    }

    public static boolean isSideMenuViewModeChooserEnabledOnPhone(Context context) {
        return Boolean.parseBoolean(setting(context, "isSideMenuViewModeChooserEnabledOnPhone"));
    }

    public static boolean isSubscriptionValidateEmail(Context context) {
        return Boolean.parseBoolean(setting(context, "isSubscriptionValidateEmail"));
    }

    public static boolean isSupplementBadgeCountsOptionalSupplementToo(Context context) {
        return Boolean.parseBoolean(setting(context, "isSupplementBadgeCountsOptionalSupplementToo"));
    }

    public static boolean isSupportedProductLogicEnabledForExtraPublications(Context context) {
        return Boolean.parseBoolean(setting(context, "isSupportedProductLogicEnabledForExtraPublications"));
    }

    public static boolean isTabletAvailable(Context context) {
        return Boolean.parseBoolean(setting(context, "isTabletAvailable"));
    }

    public static boolean kiosqueShowCpNameCpDate(Context context) {
        return Boolean.parseBoolean(setting(context, "kiosqueShowCpNameCpDate"));
    }

    public static boolean phoneCoverShowHeaderText(Context context) {
        return Boolean.parseBoolean(setting(context, "phoneCoverShowHeaderText"));
    }

    public static boolean shouldOpenInIsolatedReader(Context context) {
        return Boolean.parseBoolean(setting(context, "shouldOpenInIsolatedReader"));
    }

    public static boolean showBackButtonInsteadOfNewspaperInTabletReplica(Context context) {
        return Boolean.parseBoolean(setting(context, "showBackButtonInsteadOfNewspaperInTabletReplica"));
    }

    public static boolean showCategoriesReader(Context context) {
        return Boolean.parseBoolean(setting(context, "showCategoriesReader"));
    }

    public static boolean showDailySupplementsInShelfSidemenu(Context context) {
        return Boolean.parseBoolean(setting(context, "showDailySupplementsInShelfSidemenu"));
    }

    public static boolean showDateOnKiosqueTitle(Context context) {
        return Boolean.parseBoolean(setting(context, "showDateOnKiosqueTitle"));
    }

    public static boolean showDownloadedArticlesInMenu(Context context) {
        return Boolean.parseBoolean(setting(context, "showDownloadedArticlesInMenu"));
    }

    public static boolean showSupplementBadge(Context context) {
        return Boolean.parseBoolean(setting(context, "showSupplementBadge"));
    }

    public static boolean showSupplementButtonIfThereAreOnlyNonExpiredSupplements(Context context) {
        return Boolean.parseBoolean(setting(context, "showSupplementButtonIfThereAreOnlyNonExpiredSupplements"));
    }

    public static boolean showSupplementButtonInHorsSeriesToo(Context context) {
        return Boolean.parseBoolean(setting(context, "showSupplementButtonInHorsSeriesToo"));
    }

    public static boolean tabletCoverShowHeaderText(Context context) {
        return Boolean.parseBoolean(setting(context, "tabletCoverShowHeaderText"));
    }

    public static boolean useBlurOnKiosqueCover(Context context) {
        return Boolean.parseBoolean(setting(context, "useBlurOnKiosqueCover"));
    }

    public static boolean useCustomCoverText(Context context) {
        return Boolean.parseBoolean(setting(context, "useCustomCoverText"));
    }

    public static boolean usePhoneCategoriesHeaderOnTablet(Context context) {
        return Boolean.parseBoolean(setting(context, "usePhoneCategoriesHeaderOnTablet"));
    }

    public static boolean useUpperCaseSecondCategoryOnSideMenu(Context context) {
        return Boolean.parseBoolean(setting(context, "useUpperCaseSecondCategoryOnSideMenu"));
    }

    /**
     * Integer.parseInt throws NumberFormatException on text such as "12px" or "1.5"; a negative
     * value such as "-4" passes through as is.
     */
    public static int getHeaderCategoryPadding(Context context) {
        return Integer.parseInt(setting(context, "getHeaderCategoryPadding"));
    }

    public static int getHeaderLeftMargin(Context context) {
        return Integer.parseInt(setting(context, "getHeaderLeftMargin"));
    }

    /**
     * A file value of 2 gives HOME_STYLE_KIOSQUE; any other integer is returned unchanged, with no
     * check against the three constants.
     */
    public static int getHomeStyle(Context context) {
        return Integer.parseInt(setting(context, "getHomeStyle"));
    }

    public static int getSupplementsStyle(Context context) {
        return Integer.parseInt(setting(context, "getSupplementsStyle"));
    }

    /**
     * Because setting trims, a symbol written with surrounding spaces, such as " EUR ", comes back
     * as "EUR".
     */
    public static String getAfterCurrencySymbol(Context context) {
        return setting(context, "getAfterCurrencySymbol");
    }

    /**
     * TWApiClient hands this value out and callers append paths such as "Redirector/..." directly
     * to it, so the value needs its trailing slash for the two to join into one URL.
     */
    public static String getApiUrl(Context context) {
        return setting(context, "getApiUrl");
    }

    public static String getBeforeCurrencySymbol(Context context) {
        return setting(context, "getBeforeCurrencySymbol");
    }

    public static String getCategoryDividerText(Context context) {
        return setting(context, "getCategoryDividerText");
    }

    public static String getConsentManagerSdkKey(Context context) {
        return setting(context, "getConsentManagerSdkKey");
    }

    public static String getPrimaryAuthenticationProvider(Context context) {
        return setting(context, "getPrimaryAuthenticationProvider");
    }

    /**
     * split(",") keeps spaces inside the list and drops trailing empty pieces: "north, south,"
     * gives ["north", " south"].
     */
    public static String[] getRegions(Context context) {
        return setting(context, "getRegions").split(",");
    }

    /**
     * valueOf needs the exact constant name, letter case included, and throws
     * IllegalArgumentException for anything else.
     */
    public static ConsentType getConsentManagerType(Context context) {
        return ConsentType.valueOf(setting(context, "getConsentManagerType"));
    }

    /**
     * Same exact-name rule as the consent type: an unknown name throws IllegalArgumentException.
     */
    public static TWHorsSerieValidationEnum getHorsSerieValidation(Context context) {
        return TWHorsSerieValidationEnum.valueOf(setting(context, "getHorsSerieValidation"));
    }
}
