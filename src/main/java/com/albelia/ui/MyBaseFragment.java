package com.albelia.ui;

import android.support.v4.app.Fragment;

/**
 * Root of the app's screens. ObjectBuilder hands screens around as this type, and BaseActivity
 * shows any of them in its fragment container.
 */
public abstract class MyBaseFragment extends Fragment {
}
