package com.albelia.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.albelia.R;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.views.Header;

/**
 * Base of every screen activity: a Header on top, one fragment container and a loader that covers
 * the screen while shown. Fragments reach it through BaseFragment.
 */
public class BaseActivity extends AppCompatActivity {

    private Header mHeader;
    private View mLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        mHeader = (Header) findViewById(R.id.header);
        mLoader = findViewById(R.id.loader);
    }

    public Header getHeader() {
        return mHeader;
    }

    public void showLoader(boolean show) {
        mLoader.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts HomeActivity and finishes this one, as the Header's home button does.
     */
    public void gotoHome() {
        mHeader.gotoHome();
    }

    /**
     * Shows the fragment as the only screen, dropping the one shown before.
     */
    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment).commit();
    }

    /**
     * Pushes the fragment over the current one, which stays hidden until Back pops the new one.
     */
    public void switchFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (current != null) {
            transaction.hide(current);
        }
        transaction.add(R.id.fragment_container, fragment).addToBackStack(null).commit();
    }

    /**
     * Puts the fragment in place of the current one; Back then leads where it led from the
     * current one.
     */
    public void replaceFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
            switchFragment(fragment);
        } else {
            showFragment(fragment);
        }
    }

    /**
     * Back first goes to the shown fragment's handleBackPressed. A fragment that does not allow
     * the normal back gets onBackPressed instead. Otherwise the back stack is popped, or the
     * activity finishes, and the fragment may then set its own animation.
     */
    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        BaseFragment fragment = current instanceof BaseFragment ? (BaseFragment) current : null;
        if (fragment != null) {
            if (fragment.handleBackPressed()) {
                return;
            }
            if (!fragment.isBackAllowed()) {
                fragment.onBackPressed();
                return;
            }
        }
        // Popped on the next loop, so the fragment still has its activity in the calls below.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
        if (fragment != null) {
            fragment.hasCustomAnimOnBackPressed();
        }
    }
}
