/*
 * Renders the whole menu as one multi-line text: each category's name, then its items indented
 * with a two-decimal price, read from the JSON array under "Categories". When the categories
 * argument is null, the text view keeps whatever the layout gives it. The view-the-bill button
 * replaces this screen with the order details fragment built by ObjectBuilder.
 */
package com.albelia.ui.fragments.table;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.ObjectBuilder;
import com.albelia.R;
import com.albelia.data.Categories;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The business menu for the open table (R.bool.is_open_table_menu_exist), from the categories
 * DoPostCategoriesDetails returned; they may be null. "View the bill" opens the order details.
 */
public class OpenTableMenuFragment extends BaseFragment {

    private static final String ARG_CATEGORIES = "categories";

    public static OpenTableMenuFragment newInstance(Categories categories) {
        OpenTableMenuFragment frag = new OpenTableMenuFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CATEGORIES, categories);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.table_open_menu, container, false);
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

        Categories categories = getArguments().getParcelable(ARG_CATEGORIES);
        if (categories != null) {
            // Each category's name, then its items with their prices.
            StringBuilder sb = new StringBuilder();
            // optJSONObject and optString return defaults for entries that are missing or of the
            // wrong type instead of throwing.
            JSONArray list = categories.getArray("Categories");
            for (int i = 0; i < list.length(); i++) {
                JSONObject category = list.optJSONObject(i);
                sb.append(category.optString("Name")).append("\n");
                JSONArray items = category.optJSONArray("Items");
                // A category without an Items array shows only its name; the null check ends the
                // loop at once.
                for (int j = 0; items != null && j < items.length(); j++) {
                    JSONObject item = items.optJSONObject(j);
                    // For example, an item with Price 4.5 prints four spaces, its name, two
                    // spaces, the currency and 4.50; a missing Price gives optDouble's NaN, which
                    // prints as NaN.
                    sb.append("    ").append(item.optString("Name")).append("  ").append(StringUtils.getCurrency())
                            .append(String.format("%.2f", item.optDouble("Price"))).append("\n");
                }
            }
            ((TextView) view.findViewById(R.id.open_menu_categories)).setText(sb.toString());
        }
        view.findViewById(R.id.open_menu_view_bill).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(ObjectBuilder.buildOrderDetailsItemFragment());
            }
        });
        return view;
    }

    @Override
    protected void updateHeader() {
        getHeader().clear();
        getHeader().setTitle(getString(R.string.table_menu));
        // The home button is shown here instead of a back button.
        getHeader().showHomeButton(true);
    }
}
