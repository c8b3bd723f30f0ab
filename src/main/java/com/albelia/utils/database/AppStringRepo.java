package com.albelia.utils.database;

import com.albelia.data.AppStrings;

/**
 * The app strings table.
 */
public class AppStringRepo extends KeyValueRepo {

    AppStringRepo(DatabaseHelper helper) {
        super(helper, DatabaseHelper.TABLE_APP_STRINGS);
    }

    public void insertOrReplace(AppStrings appStrings) {
        insertOrReplace(appStrings.getAppStrings());
    }

    /**
     * The stored string, or "" for a key that is not stored.
     */
    public String getDataByAppStringKey(String key) {
        String value = getValue(key);
        return value != null ? value : "";
    }
}
