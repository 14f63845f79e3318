/*
 * Lists the consent setups an app can choose, one per constant.
 */
package com.ixtazo.twpublishing.utils.consent;

public enum ConsentType {
    NONE,
    DIDOMI
}
