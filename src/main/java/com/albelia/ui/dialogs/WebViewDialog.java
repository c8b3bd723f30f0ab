package com.albelia.ui.dialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.view.Window;

import com.albelia.R;
import com.albelia.ui.fragments.WebViewFragment;

/**
 * Shows a web page in a WebViewFragment, without a header. The callers put the page URL under
 * the "html" extra; it is handed to the fragment as its URL argument, not as inline HTML.
 */
public class WebViewDialog extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_web_view);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (savedInstanceState == null) {
            String url = getIntent().getStringExtra("html");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.dialog_container, WebViewFragment.newInstance(url), WebViewFragment.TAG)
                    .commit();
        }
    }
}
