package com.albelia.ui.fragments.biz;

/**
 * The business details in the newer, sectioned form. Constants.BUSINESS_DETAILS_NEW (its list of
 * sections) is null in this app, so the screen is the plain details screen.
 */
public class BusinessDetailsNewFragment extends BusinessDetailsFragment {

    /**
     * One section of the newer details screen.
     */
    public static class BusinessDetailsNew {
    }
}
