package com.albelia.ui.dialogs;

import android.os.Bundle;
import android.view.ViewGroup;

import com.albelia.ui.BaseActivity;
import com.albelia.ui.fragments.WebViewFragment;

/**
 * Shows a web page in a WebViewFragment, without a header. The callers put the page URL under
 * the "html" extra; it is handed to the fragment as its URL argument, not as inline HTML.
 */
public class WebViewDialog extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getHeader().hideHeader();
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (savedInstanceState == null) {
            String url = getIntent().getStringExtra("html");
            showFragment(WebViewFragment.newInstance(url));
        }
    }
}
