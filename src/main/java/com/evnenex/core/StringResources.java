/*
 * Resolves Android string resources by appending Config.LANGUAGE to the key and looking the
 * combined name up through GameActivity.
 */
package com.evnenex.core;

import com.evnenex.commons.Config;
import com.dalretra.android.GameActivity;

public final class StringResources {
    public static String getStringByKey(String key) {
        return GameActivity.activityContext.getString(GameActivity.getResourceIdentifier(key + Config.LANGUAGE, "string"));
    }

    public static int getStringResourceId(String key) {
        return GameActivity.getResourceIdentifier(key + Config.LANGUAGE, "string");
    }
}
