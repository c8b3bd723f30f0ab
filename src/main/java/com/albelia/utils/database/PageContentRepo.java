package com.albelia.utils.database;

import com.albelia.data.PageContent;

import java.util.HashMap;

/**
 * The page content table: page key -> content (text or a URL).
 */
public class PageContentRepo extends KeyValueRepo {

    PageContentRepo(DatabaseHelper helper) {
        super(helper, DatabaseHelper.TABLE_PAGE_CONTENT);
    }

    @SuppressWarnings("unchecked")
    public void insertOrReplace(PageContent pageContent) {
        insertOrReplace((HashMap<String, String>) pageContent.getPageContent());
    }

    /**
     * The stored page, or "" for a page that is not stored.
     */
    public String getDataByPageContentKey(String key) {
        String value = getValue(key);
        return value != null ? value : "";
    }
}
