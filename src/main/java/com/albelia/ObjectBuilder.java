/*
 * Static factory methods that decide which concrete screen, adapter or launcher class backs each
 * request, so callers hold only base types such as UserDetailsFragmentBase, HomeFragment,
 * BaseLoginFragment or MyBaseFragment. Several methods pick subclasses from a separate fragments
 * package, while others build the base classes of this package directly. Each method only forwards
 * its arguments to a newInstance method or constructor and keeps no state, so the methods can be
 * called in any order.
 */
package com.albelia;

import android.content.Context;
import android.widget.ListView;

import com.Drarora.ui.fragments.BusbaRegisterFragmentNew;
import com.Drarora.ui.fragments.DraroraBusinessDetailsFragment;
import com.Drarora.ui.fragments.DraroraHomeFragment;
import com.Drarora.ui.fragments.DraroraSplitTheBillOrderDetailsFragment;
import com.Drarora.ui.fragments.HistoryAndRewardsFragment;
import com.Drarora.ui.fragments.MyEathaiFragment;
import com.Drarora.ui.fragments.UserDetailsListFragment;
import com.albelia.data.Business;
import com.albelia.data.PaymentMethod;
import com.albelia.data.Reward;
import com.albelia.data.UserDetails;
import com.albelia.ui.MyBaseFragment;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.fragments.HomeFragment;
import com.albelia.ui.fragments.biz.BusinessImageListAdapter;
import com.albelia.ui.fragments.biz.BusinessListAdapter;
import com.albelia.ui.fragments.biz.BusinessListFragment;
import com.albelia.ui.fragments.biz.PastPaymentDetailsFragment;
import com.albelia.ui.fragments.dinein.CodeScreenLauncher;
import com.albelia.ui.fragments.login.BaseLoginFragment;
import com.albelia.ui.fragments.login.BaseRegisterFragment;
import com.albelia.ui.fragments.login.RegisterFragmentNew;
import com.albelia.ui.fragments.login.SignInFragmentNew;
import com.albelia.ui.fragments.login.VerifyAccountRegisterFragment;
import com.albelia.ui.fragments.profile.EditAccountFragment;
import com.albelia.ui.fragments.profile.UserDetailsFragmentBase;
import com.albelia.ui.fragments.table.BillFloatFragment;
import com.albelia.ui.fragments.table.ConfirmationFragment;
import com.albelia.ui.fragments.table.OrderDetailsItemFragment;

import java.util.ArrayList;

public class ObjectBuilder
{
    /**
     * Returns the list-style details fragment typed as UserDetailsFragmentBase, so callers reach
     * only the base-class methods.
     */
    public static UserDetailsFragmentBase buildUserDetailsFragment()
    {
        return (UserDetailsListFragment.newInstance());
    }

    /**
     * Every request gets the image-list adapter, sized from the ListView's current pixel width and
     * height; Android reports 0 for both until the view has been laid out, so the passed size is
     * only meaningful after layout.
     */
    public static BusinessListAdapter buildBusinessListAdapter(Context context, ArrayList<Business> places, int type, ListView list)
    {
        return (new BusinessImageListAdapter(context, places, type, list.getWidth(), list.getHeight()));
    }

    /**
     * Builds the same fragment with the same fixed argument as the int overload below, but typed
     * as OrderDetailsItemFragment instead of MyBaseFragment.
     */
    public static OrderDetailsItemFragment buildOrderDetailsItemFragment()
    {
        return DraroraSplitTheBillOrderDetailsFragment.newInstance(2);
    }

    // The requested tab is not used; the fragment always opens on tab 2
    public static MyBaseFragment buildOrderDetailsItemFragment(int visibleFragment)
    {
        return DraroraSplitTheBillOrderDetailsFragment.newInstance(2);
    }

    /**
     * Hands the payment list to BillFloatFragment.newInstance as given.
     */
    public static MyBaseFragment buildBillFloatFragment(ArrayList<PaymentMethod> payments)
    {
        return BillFloatFragment.newInstance(payments);
    }

    /**
     * The history screen is the combined history-and-rewards fragment, while
     * buildRewardListFragment below returns a different fragment class.
     */
    public static MyBaseFragment buildHistoryFragment()
    {
        return HistoryAndRewardsFragment.newInstance();
    }

    /**
     * userDetails and message go unchanged to the home fragment subclass, which is returned as the
     * shared HomeFragment type.
     */
    public static HomeFragment buildHomeFragment(UserDetails userDetails, String message)
    {
        return DraroraHomeFragment.newInstance(userDetails, message);
    }

    public static MyBaseFragment buildRewardListFragment()
    {
        return MyEathaiFragment.newInstance();
    }
    public static BaseLoginFragment buildSignInFragment()
    {
        return SignInFragmentNew.newInstance();
    }

    /**
     * The four profile fields are forwarded in the same order to the register fragment subclass.
     */
    public static BaseRegisterFragment buildRegisterFragment(String firstName, String lastName, String email, String birthDate)
    {
        return BusbaRegisterFragmentNew.newInstance(firstName, lastName, email, birthDate);
    }

    /**
     * Returns the type, not an instance; it is the same class that buildBusinessDetails
     * instantiates, so a type check against this value matches fragments built there.
     */
    public static Class<?> getBusinessDetailsFragmentClass()
    {
        return DraroraBusinessDetailsFragment.class;
    }

    /**
     * Uses the constructor directly rather than a newInstance method, forwarding the business,
     * user id, title, reward list and the three popup flags in their declared order.
     */
    public static CodeScreenLauncher buildCodeScreenLauncher(Business business, String userId, String title, ArrayList<Reward> benefits, boolean showKitchenPopup, boolean showRegisterPopup, boolean showReceiptsPopup, int salePrice)
    {
        return (new CodeScreenLauncher(business,  userId, title, benefits, showKitchenPopup, showRegisterPopup, showReceiptsPopup));
    }

    public static EditAccountFragment buildEditAccountFragment(UserDetails userDetails)
    {
        return (EditAccountFragment.newInstance(userDetails));
    }

    public static PastPaymentDetailsFragment buildPastPaymentDetailsFragment(boolean showSplit)
    {
        return (PastPaymentDetailsFragment.newInstance(showSplit));
    }

    public static ConfirmationFragment buildConfirmationFragment(String bizName, Business business, String masterOrderId, boolean withTipSectionSelected)
    {
        return (ConfirmationFragment.newInstance(bizName, business, masterOrderId, withTipSectionSelected));
    }

    /**
     * Returned as BaseFragment, although the concrete class is the one reported by
     * getBusinessDetailsFragmentClass.
     */
    public static BaseFragment buildBusinessDetails(Business business)
    {
        return DraroraBusinessDetailsFragment.newInstance(business);
    }

    /**
     * The listener is handed to the list fragment together with the list type.
     */
    public static BusinessListFragment buildBusinessListFragment(int type, BusinessListFragment.ResetHeaderEmptySearch listener)
    {
        return (BusinessListFragment.newInstance(type, listener));
    }

    public static VerifyAccountRegisterFragment buildVerifyAccount(String email, boolean skipJn)
    {
        return VerifyAccountRegisterFragment.newInstance(email, skipJn);
    }


}
