/*
 * Shows the user's saved payment methods and lets them add, remove or choose a default one. Card
 * rows are built in a list, while the "PayPal" and "Googlewallet" types get their own fixed rows
 * that switch between an existing-method state and an add-entry state. The first list comes from
 * the fragment arguments. Every server change runs through an inner loader (add, update default,
 * remove), and each success ends in reload, whose PaymentMethodLoader stores the fetched list in
 * mUpdatedPaymentMethods and passes it to onFinishAddCard, which notifies the listener and
 * redraws. Adding a card fetches a token, may run Kount device data collection, and then posts the
 * card.
 */
package com.albelia.ui.fragments.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.creditcard.library.CreditCardForm;
import com.kount.api.DataCollector;
import com.albelia.Logger;
import com.albelia.MCApp;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.user.AddCreditCard;
import com.albelia.api.methods.user.GetAddCreditCardToken;
import com.albelia.api.methods.user.GetPaymentMethods;
import com.albelia.api.methods.user.RemovePaymentMethod;
import com.albelia.api.methods.user.UpdatePaymentMethod;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.data.PaymentMethod;
import com.albelia.data.UserDetails;
import com.albelia.stats.Analytics;
import com.albelia.ui.dialogs.BaseLoader;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.OnDialogClickListener;
import com.albelia.ui.dialogs.YesNoDialog;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.fragments.login.PayPalRegisterFragment;
import com.albelia.ui.gw.GoogleManager;
import com.albelia.utils.FontUtils;
import com.albelia.utils.KeyboardUtils;
import com.albelia.utils.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 *
 * Main Edit Payment screen
 */
public class EditPaymentFragment extends BaseFragment  {
    /**
     * Dialog id passed to ErrorDialog when a parsed redirect reports anything other than a "0"
     * result.
     */
    private static final int CREDIT_CARD_ERROR = 17889;
    private static final String ARG_PAYMENT_METHODS = "payment_methods";
    private static final String ARG_USER_DETAILS = "user_details";
    /**
     * Read by handleBackPressed. When the key is absent it counts as false.
     */
    private static final String ARG_BLOCK_BACK = "arg_block_back";

    /**
     * Request code given to YesNoDialog for the remove confirmation. When onActivityResult
     * receives it with RESULT_OK, it removes mToRmove.
     */
    private static final int REQUEST_REMOVE = 0;
    /**
     * Id of the notice dialog shown after a reload that carries a message. A result with this code
     * also runs onFinishAddCard, so the list is redrawn on that path too.
     */
    private static final int ADD_CARD_MESSAGE = 10;
	/**
	 * Any result with this code starts a reload with no message, whatever the result code.
	 */
	private static final int REQUEST_RELOAD = 1;

    private View mAddCardButton;
    private View mCardSelector;
    private CreditCardForm creditCardForm;
    private ViewGroup mContainer;
    private View mAddCardLayout;

    /**
     * Latest list fetched by PaymentMethodLoader. It is kept until onFinishAddCard redraws from
     * it, then reset to null.
     */
    private ArrayList<PaymentMethod> mUpdatedPaymentMethods;
    /**
     * Last card request built by AddPaymentLoader. onAddCreditCardResult reads it to decide
     * between success and error.
     */
    private AddCreditCard mAddCreditCardMethod;
	private View mPaypalRow;
	private View mPaypalRowDiv;
    private View mAddPaypal;
    private View mAddGoogleWallet;

	/**
	 * Cancelled in onPause. A cancelled java.util.Timer accepts no further tasks.
	 */
	final Timer mTimerForWebViewFocus = new Timer();

	/**
	 * Set by showRemoveDialog and kept as a field, so both the dialog's Yes callback and the
	 * onActivityResult path remove the same method.
	 */
	private PaymentMethod mToRmove;
	/**
	 * Reset to false each time the view is created. onBackPressed sets it to true just before
	 * delegating to the activity, so canGoBack reports true only during that navigation.
	 */
	private boolean mCanGoBack;
	/**
	 * Optional. onFinishAddCard calls it after every reload with the latest list, which can be
	 * null.
	 */
	private OnAddCardListener mOnAddCardListener;
  
    /**
     * Create a new EditPaymentFragment
     */
    public static EditPaymentFragment newInstance(UserDetails userDetails, ArrayList<PaymentMethod> methods) {
    	// Leaves ARG_BLOCK_BACK unset, so handleBackPressed falls back to the base class.
    	EditPaymentFragment fragment = new EditPaymentFragment();

        Bundle args = new Bundle();
		args.putParcelable(ARG_USER_DETAILS, userDetails);
		args.putParcelableArrayList(ARG_PAYMENT_METHODS, methods);
        fragment.setArguments(args);
        
        return fragment;
    }
    
    /**
     * Create a new EditPaymentFragment, optionally blocking the back navigation
     */
    public static EditPaymentFragment newInstance(UserDetails userDetails, ArrayList<PaymentMethod> methods, boolean noBack) {
    	// With noBack true, handleBackPressed returns true without calling the base class.
    	EditPaymentFragment fragment = new EditPaymentFragment();

        Bundle args = new Bundle();
		args.putParcelable(ARG_USER_DETAILS, userDetails);
		args.putParcelableArrayList(ARG_PAYMENT_METHODS, methods);
		args.putBoolean(ARG_BLOCK_BACK, noBack);
        fragment.setArguments(args);
        
        return fragment;
    }    

    public EditPaymentFragment() {
        // Required empty public constructor
    }

    @Override
    public boolean shouldShowOpenTableBubble() {
        return true;
    }

    @Override
    protected void updateHeader() {
        // Does nothing when no header is present. The back button goes through the activity's
        // onBackPressed, so it follows the same path as the hardware key.
        if (getHeader() != null) {
            getHeader().clear();
            getHeader().setTitle(R.string.payment);
            getHeader().showBackButton(true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
    }

	@Override
	protected boolean canGoBack() {
    	return mCanGoBack;
	}
    
    @Override
	public boolean onBackPressed() {
		// The flag must be set before the activity handles back, because canGoBack is consulted
		// during that call. The transition is then replaced with the reverse slide animation.
		mCanGoBack = true;
		getActivity().onBackPressed();
		getActivity().overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);
		return true;
	}
    
    @Override
    public boolean handleBackPressed() {
        // When the arguments block back navigation the press is reported as handled without
        // calling the base class.
        return getArguments().getBoolean(ARG_BLOCK_BACK, false) ? true : super.handleBackPressed();
    }

    
    @Override
    public View handleCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: every view field must be looked up before initPaymentMethods runs,
        // because it reads mAddPaypal, mPaypalRow and mAddGoogleWallet.
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_payment_info, container, false);
        mCanGoBack = false;
        
        if (getBooleanRes(R.bool.payment_methods_use_regular_font)) {
        	FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);
        } else {
        	FontUtils.setFontForChilds(view, FontUtils.Font.BUTTON_FONT);
        }

        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        // The margin is 7% of the screen width, rounded. On a 1080 px wide screen, 1080 × 0.07 =
        // 75.6, which rounds to 76.
        float scanCardLeftMargin = displayMetrics.widthPixels * 0.07f;
        int scanCardLeftMarginInt = Math.round(scanCardLeftMargin);
        LinearLayout.LayoutParams scanCardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        scanCardParams.setMargins(scanCardLeftMarginInt, 5, 0, 10);

        // Can be null. initPaymentMethods then only clears the card list.
        ArrayList<PaymentMethod> mMethods = getArguments().getParcelableArrayList(ARG_PAYMENT_METHODS);
        // Card rows are inserted into the card_selector view, which initPaymentMethods clears on
        // each redraw.
        mContainer = (ViewGroup) view.findViewById(R.id.card_selector);
        mCardSelector = view.findViewById(R.id.card_selector);
        mPaypalRow = view.findViewById(R.id.paypal_row);
        mPaypalRowDiv = view.findViewById(R.id.paypal_row_div);
        mAddPaypal = view.findViewById(R.id.add_paypal);
        mAddGoogleWallet = view.findViewById(R.id.add_google);
        mAddCardLayout = (LinearLayout) view.findViewById(R.id.add_card_layout);

        // The inline card form starts collapsed. The add button toggles it.
        mAddCardLayout.setVisibility(View.GONE);

        creditCardForm = (CreditCardForm) view.findViewById(R.id.credit_card_form);
        FontUtils.setFontForChilds(creditCardForm, FontUtils.Font.PROXIMA_REGULAR);
        // The form hands over the entered details. The loader spinner is shown before the add flow
        // starts, and onAddCreditCardResult or the token error branch hides it again.
        creditCardForm.setListener(new CreditCardForm.AddCreditCardCallback() {

            @Override
            public void addCreditCard(Map<String, String> creditCardDetails) {
                AddPaymentLoader addPaymentLoader = new AddPaymentLoader(getActivity(), creditCardDetails);
                showLoader(true);
                addPaymentLoader.show();
            }
        });


        // Draws the rows from the argument list. Later redraws use lists fetched by
        // PaymentMethodLoader.
        initPaymentMethods(mMethods);

        mAddCardButton = view.findViewById(R.id.add_card);
        mAddCardButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When is_portuguese is set, cards are added in a separate AddCardFragment whose
                // callback reloads the list. Otherwise the inline form is toggled.
                if (getBooleanRes(R.bool.is_portuguese)) {
                    AddCardFragment fragment = AddCardFragment.newInstance();
                    fragment.setOnAddCreditCardListener(new OnAddCardListener() {
                        @Override
                        public void onCardAdded(ArrayList<PaymentMethod> methods) {
                            reload(null);
                        }
                    });
                    switchFragment(fragment);
                } else {

                    // Flips the form's visibility, then syncs the indicator icon. Closing the form
                    // clears its fields and hides the keyboard, so partly typed card data is not
                    // kept for the next opening.
                    mAddCardLayout.setVisibility(mAddCardLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    ((ImageView) mAddCardButton.findViewById(R.id.add_indicator)).setImageResource(
                            mAddCardLayout.getVisibility() == View.VISIBLE ? R.drawable.minus : R.drawable.plus);
                    if (mAddCardLayout.getVisibility() != View.VISIBLE) {
                        creditCardForm.clearCreditCardFields();
                        KeyboardUtils.hideKeyboardWitoutView(getActivity());
                    } else {
                        KeyboardUtils.showKeyboard(creditCardForm.getFocusedView());
                    }
                }
            }
        });

        // The Googlewallet row and its divider are shown only when the boolean resource enables
        // them. The divider id is resolved by name at runtime.
        if (getBooleanRes(R.bool.add_google_wallet_to_payment_list)) {
            mAddGoogleWallet.setVisibility(View.VISIBLE);
            view.findViewById(ViewUtils.getIdByName(getActivity(), "google_wallet_div")).setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the timer and closes any open keyboard when the screen leaves the foreground.
        mTimerForWebViewFocus.cancel();
        KeyboardUtils.hideKeyboardWitoutView(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Routes dialog results by request code: the add notice redraws, a confirmed remove
        // deletes mToRmove, and the reload code refetches.
        if (ADD_CARD_MESSAGE == requestCode) {
            onFinishAddCard();
        } else if (requestCode == REQUEST_REMOVE) {
            if (Activity.RESULT_OK == resultCode) {
                // Relies on mToRmove having been set by showRemoveDialog before this result
                // arrives.
                RemoveCardLoader loader = new RemoveCardLoader(getActivity(), mToRmove);
                loader.show();
            }
        } else if (REQUEST_RELOAD == requestCode) {
            reload(null);
        }
    }

    public void setOnAddCardListener(OnAddCardListener listener) {
		mOnAddCardListener = listener;
	}

    /**
     * Parse the redirection url
     *
     * @param url       is the redirection url to parse
     * @return true if the url was a handled redirect
     */
    protected boolean handleRedirect(String url) {
        // Returns false only when parseRedirect gives null, that is for a URL without the expected
        // host or without a '?'. For example, "…?result=0&error=Card%20added" yields result "0"
        // and error "Card added", which leads to reload("Card added") and a notice after the
        // fetch.
        boolean retVal = false;
        HashMap<String, String> params = parseRedirect(url);
        if (params != null) {
            String result = params.get("result");
            // This value is replaced by params.get, so it ends up null when the query has no error
            // pair.
            String error = "";

            try {
                error = params.get("error");
                if (error != null) {
                    // parseRedirect has already turned "%20" into spaces. URLDecoder handles the
                    // remaining escapes and also turns '+' into a space. UTF-8 is a charset every
                    // Java platform must support.
                    error = URLDecoder.decode(error, "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
            }

            // Only an exact "0" counts as success. A missing or empty result, or any other value,
            // shows the error dialog with the error text, which may be null.
            if (!TextUtils.isEmpty(result) && result.equals("0")) {
                reload(error);
            } else {
                OnDialogClickListener listener = new OnDialogClickListener() {
                    @Override
                    public void onYesDefaultClick() {}
                };
                ErrorDialog.show(CREDIT_CARD_ERROR, getActivity(), getStringRes(R.string.error), error, getStringRes(R.string.ok), listener);
            }

            // A parsed redirect counts as handled whether it succeeded or failed.
            retVal = true;
        }
        return retVal;
    }



    /**
     * Returns the inline form to the same collapsed state as the toggle's close branch. It is
     * called after a card is added.
     */
    private void hideAddCreditCardField() {
        mAddCardLayout.setVisibility(View.GONE);
        creditCardForm.clearCreditCardFields();
        KeyboardUtils.hideKeyboardWitoutView(getActivity());
        ((ImageView) mAddCardButton.findViewById(R.id.add_indicator)).setImageResource(R.drawable.plus);
    }
    
    private void showAddCreditCardPopUp(String text) {
		// The list is redrawn only when the user presses OK, so the notice appears before the new
		// rows.
		OnDialogClickListener listener = new OnDialogClickListener() {

			@Override
			public void onYesDefaultClick() {
				onFinishAddCard();
			}
		};

		ErrorDialog.show(ADD_CARD_MESSAGE, getActivity(), getStringRes(R.string.notice), text, getStringRes(R.string.ok), listener);
	}

    private void onFinishAddCard() {
    	// Runs after every reload that has no message, including those after removals and default
    	// changes, so the event is also sent in those cases.
    	Analytics.sendEvent("Add credit card my account"); 
    	
        // The listener is notified before the null check, so it can receive null when no fetched
        // list is pending.
        if (mOnAddCardListener != null) {
            mOnAddCardListener.onCardAdded(mUpdatedPaymentMethods);
        }

        // Clearing the list keeps a later call, such as the ADD_CARD_MESSAGE result in
        // onActivityResult, from redrawing with a stale list.
        if (mUpdatedPaymentMethods != null) {
            initPaymentMethods(mUpdatedPaymentMethods);
            mUpdatedPaymentMethods = null;
        }
    }

    private HashMap<String, String> parseRedirect(String url) {
        // Returns null when the host marker or the '?' is missing. Otherwise it returns a map that
        // may be empty. The query after the first '?' is split on '&' and then on '='. Only pairs
        // with exactly two parts are kept, so "flag" and "a=b=c" are dropped. "error=" is also
        // dropped, because String.split removes the trailing empty string. Only "%20" is decoded
        // here.
        HashMap<String, String> retVal = null;
        if (url.contains("www.bogus.com")) {
            int startIndex = url.indexOf('?');
            if (-1 != startIndex) {
                String[] params = url.substring(startIndex + 1).split("&");
                retVal = new HashMap<String, String>();
                for (int i = 0; i < params.length; i++) {
                    String[] nameValue = params[i].split("=");
                    if (2 == nameValue.length) {
                        String value = nameValue[1].replace("%20", " ");
                        retVal.put(nameValue[0], value);
                    }
                }
            }
        }

        return retVal;
    }

    private PaymentMethod getPayPal(ArrayList<PaymentMethod> methods) {
        // Returns the first "PayPal" entry, or null when there is none. The list must not be null.
        for (PaymentMethod method : methods) {
            if ("PayPal".equals(method.getType())) {
                return method;
            }
        }
        return null;
    }

    private PaymentMethod getGoogleWallet(ArrayList<PaymentMethod> methods) {
        // Returns the first "Googlewallet" entry, or null when there is none. The list must not be
        // null.
        for (PaymentMethod method : methods) {
            if ("Googlewallet".equals(method.getType())) {
                return method;
            }
        }
        return null;
    }

    private boolean hasPayPal(ArrayList<PaymentMethod> methods) {
        // Same match as getPayPal, but reports only whether an entry exists.
        for (PaymentMethod method : methods) {
            if ("PayPal".equals(method.getType())) {
                return true;
            }
        }
        return false;
    }

    private boolean hasGoogleWallet(ArrayList<PaymentMethod> methods) {
        // Same match as getGoogleWallet, but reports only whether an entry exists.
        for (PaymentMethod method : methods) {
            if ("Googlewallet".equals(method.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reload the current payment methods in the list
     */
    private void reload(String messageOnDone) {
        // Starts a fresh fetch. A non-empty messageOnDone is shown as a notice before the redraw.
        // With null or "", the list is redrawn as soon as it arrives.
        PaymentMethodLoader loader = new PaymentMethodLoader(getActivity(), messageOnDone);
        loader.show();
    }

    private void initPaymentMethods(ArrayList<PaymentMethod> methods) {
        // Rebuilds the card list from scratch. Each card-type method gets one row plus a divider.
        // The PayPal and Googlewallet rows are then refreshed in place. With a null list, the card
        // list is emptied and the fixed rows keep their previous state.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        mContainer.removeAllViews();

        if (null != methods) {
            if (!methods.isEmpty()) {
                for (PaymentMethod pm : methods) {
                	//PayPal and Google Wallet have their own rows and are not shown in the card list
                    if (!"PayPal".equals(pm.getType()) && !"Googlewallet".equals(pm.getType())) {
                        // With a null root the attach flag has no effect, so the row is added to
                        // the container explicitly below.
                        LinearLayout card = (LinearLayout) inflater.inflate(R.layout.list_item_card, null, true);
                        FontUtils.setFontForChilds(card, FontUtils.Font.PROXIMA_REGULAR);
                        ((TextView) card.findViewById(R.id.card_title)).setText(pm.getDisplayedName(true));

                        // hide or show the check mark for preffered card
                        card.findViewById(R.id.card_default).setVisibility(pm.isPreffered() ? View.VISIBLE : View.INVISIBLE);

                        ImageView mCardLogo = (ImageView) card.findViewById(R.id.card_logo);
                        // The logo address is IMAGES_URL followed by the method's icon path, and
                        // Glide loads it into the row asynchronously.
                        String logoUrl =  (APIMethod.IMAGES_URL + pm.getIconURL());
                        Glide.with(getActivity()).load(logoUrl).into(mCardLogo);

                        // Tapping the details area or the check mark makes the row's method the
                        // default. Each view carries its method as a tag, so every listener reads
                        // the method for its own row. Tapping the current default sends nothing.
                        int[] btns = {R.id.card_details, R.id.card_default};
                        for (int i = 0; i < btns.length; ++i) {
                            card.findViewById(btns[i]).setTag(pm);
                            card.findViewById(btns[i]).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    PaymentMethod pm = (PaymentMethod) v.getTag();
                                    if (!pm.isPreffered()) {
                                        UpdatePaymentLoader loader = new UpdatePaymentLoader(getActivity(), pm);
                                        loader.show();
                                    }
                                }
                            });
                        }

                        // Delete does not remove the method directly. It opens the confirmation
                        // dialog first.
                        card.findViewById(R.id.card_delete).setTag(pm);
                        card.findViewById(R.id.card_delete).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                PaymentMethod pm = (PaymentMethod) v.getTag();
                                showRemoveDialog(pm);
                            }
                        });

                        mContainer.addView(card);

                        View div = inflater.inflate(R.layout.list_div, null, false);
                        mContainer.addView(div);
                    }
                }
            }

            // PayPal views are refreshed only while the add entry is visible. When is_portuguese
            // is set, initPayPalMethod hides that entry, so later redraws skip PayPal.
            if (mAddPaypal.getVisibility() == View.VISIBLE) {
                initPayPalMethod(methods);
            }

            // The Googlewallet row is refreshed on every non-null redraw, even when it is hidden.
            initGoogleMethod(methods);
        }
    }

    private void initPayPalMethod(ArrayList<PaymentMethod> methods) {
        // Two states: with a PayPal method, its row is shown and the add entry is greyed out.
        // Without one, the row and its divider are hidden and the add entry opens registration.
        if (hasPayPal(methods)) {
            final PaymentMethod pm = getPayPal(methods);

            FontUtils.setFontForChilds(((ViewGroup) mPaypalRow), FontUtils.Font.PROXIMA_REGULAR);
            // hide or show the check mark for preferred card
            mPaypalRow.findViewById(R.id.card_default_paypal).setVisibility(pm.isPreffered() ? View.VISIBLE : View.INVISIBLE);
            ((TextView) mPaypalRow.findViewById(R.id.card_title)).setText(pm.getDisplayedName());
            ((TextView) mPaypalRow.findViewById(R.id.card_title)).setText(pm.getDisplayedName());

            // The PayPal row shows no logo image, unlike the card rows.
            mPaypalRow.findViewById(R.id.card_logo).setVisibility(View.GONE);

            mPaypalRow.setVisibility(View.VISIBLE);

            // Same default-selection behaviour as the card rows. The tag supplies the method to
            // the listener.
            int[] btns = {R.id.paypal_card_details, R.id.card_default_paypal};
            for (int i = 0; i < btns.length; ++i) {
                mPaypalRow.findViewById(btns[i]).setTag(pm);
                mPaypalRow.findViewById(btns[i]).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PaymentMethod pm = (PaymentMethod) v.getTag();
                        if (!pm.isPreffered()) {
                            UpdatePaymentLoader loader = new UpdatePaymentLoader(getActivity(), pm);
                            loader.show();
                        }
                    }
                });
            }

            mPaypalRow.findViewById(R.id.card_delete_paypal).setTag(pm);
            mPaypalRow.findViewById(R.id.card_delete_paypal).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PaymentMethod pm = (PaymentMethod) v.getTag();
                    showRemoveDialog(pm);
                }
            });

            ((TextView) mAddPaypal.findViewById(R.id.card_title_paypal)).
                    setTextColor(getResources().getColor(R.color.payment_disable_text_color));
            ((ImageView) mAddPaypal.findViewById(R.id.paypal_payment_img)).
                    setImageResource(R.drawable.paypal_disable);
            ((ImageView) mAddPaypal.findViewById(R.id.add_indicator_paypal)).
                    setVisibility(View.INVISIBLE);
            // Removing the listener means the add entry does nothing while a PayPal method exists,
            // so only one can be registered.
            mAddPaypal.setOnClickListener(null);

        } else {
            ((TextView) mAddPaypal.findViewById(R.id.card_title_paypal)).
                    setTextColor(getResources().getColor(R.color.payment_text_color));
            ((ImageView) mAddPaypal.findViewById(R.id.paypal_payment_img)).
                    setImageResource(R.drawable.paypal);
            ((ImageView) mAddPaypal.findViewById(R.id.add_indicator_paypal)).
                    setVisibility(View.VISIBLE);
            // The divider is hidden together with the row. Nothing in this method shows it again.
            mPaypalRow.setVisibility(View.GONE);
            mPaypalRowDiv.setVisibility(View.GONE);

            mAddPaypal.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Registration opens only when the network check returns false.
                    if (!APIMethod.showNetworkNotAvailError(getActivity())) {
                        // When registration finishes, the fragment is popped and the list
                        // reloaded. A non-empty error string is passed on as the notice text shown
                        // before the redraw.
                        PayPalRegisterFragment fragment = PayPalRegisterFragment.newInstance("paypal");
                        fragment.setTitle(R.string.add_paypal);
                        fragment.setOnAddCardFinishedListener(new PayPalRegisterFragment.OnAddCardFinishedListener() {

                            @Override
                            public void onAddCardFinished(PayPalRegisterFragment fragment,
                                                          String firstName, String lastName, String email, String token, String error) {
                                Analytics.sendEvent("Add PP My Account");
                                getActivity().onBackPressed();
                                reload(error);
                            }
                        });

                        switchFragment(fragment);
                    }
                }
            });

        }
        // Runs after either branch, so under is_portuguese every PayPal view ends up hidden
        // whatever the list holds.
        if (getBooleanRes(R.bool.is_portuguese)) {
            mPaypalRow.setVisibility(View.GONE);
            mPaypalRowDiv.setVisibility(View.GONE);
            mAddPaypal.setVisibility(View.GONE);
        }

    }

    private void initGoogleMethod(ArrayList<PaymentMethod> methods) {
        // With an existing Googlewallet method, tapping the row makes it the default and a delete
        // button appears. Without one, tapping the row prepares a wallet through GoogleManager and
        // reloads on success.
        if (hasGoogleWallet(methods)) {
            final PaymentMethod pm = getGoogleWallet(methods);

            // hide or show the check mark for preferred card
            mAddGoogleWallet.findViewById(R.id.card_default).
                    setVisibility(pm.isPreffered() ? View.VISIBLE : View.GONE);
            // The tag carries the method so the row's click listener can read it.
            mAddGoogleWallet.setTag(pm);
            mAddGoogleWallet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PaymentMethod pm = (PaymentMethod) v.getTag();
                    if (!pm.isPreffered()) {
                        UpdatePaymentLoader loader = new UpdatePaymentLoader(getActivity(), pm);
                        loader.show();
                    }
                }
            });

            mAddGoogleWallet.findViewById(R.id.card_delete).setTag(pm);
            ((TextView) mAddGoogleWallet.findViewById(R.id.card_title)).
                    setTextColor(getResources().getColor(R.color.payment_disable_text_color));
            ((ImageView) mAddGoogleWallet.findViewById(R.id.google_wallet_img)).
                    setImageResource(R.drawable.google_wallet_disable);
            // Delete goes through the same confirmation flow as the card rows.
            mAddGoogleWallet.findViewById(R.id.card_delete).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PaymentMethod pm = (PaymentMethod) v.getTag();
                    showRemoveDialog(pm);
                }
            });

            mAddGoogleWallet.findViewById(R.id.card_delete).setVisibility(View.VISIBLE);
            // The add indicator is hidden because this row now stands for an existing method.
            mAddGoogleWallet.findViewById(R.id.add_indicator_wallet).setVisibility(View.GONE);
        } else {
            ((TextView) mAddGoogleWallet.findViewById(R.id.card_title)).
                    setTextColor(getResources().getColor(R.color.payment_text_color));
            ((ImageView) mAddGoogleWallet.findViewById(R.id.google_wallet_img)).
                    setImageResource(R.drawable.google_wallet);
            ((ImageView) mAddGoogleWallet.findViewById(R.id.add_indicator_wallet)).
                    setVisibility(View.VISIBLE);
            // In the add state, delete and set-default controls are hidden and the indicator is
            // shown.
            mAddGoogleWallet.findViewById(R.id.card_delete).setVisibility(View.GONE);
            mAddGoogleWallet.findViewById(R.id.add_indicator_wallet).setVisibility(View.VISIBLE);
            //hide the "set as default" button
            mAddGoogleWallet.findViewById(R.id.card_default).setVisibility(View.GONE);
            // Replaces the set-default listener from the other state, so the row works as an add
            // entry.
            mAddGoogleWallet.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // The spinner covers the asynchronous wallet preparation. The callback hides
                    // it only if the fragment is still attached, since it may arrive after the
                    // user has left.
                    showLoader(true);
                    ((MCApp) getActivity().getApplication()).getGoogleManager().prepareWallet(new GoogleManager.OnWalletPreparedListener() {
                        @Override
                        public void onWalletPrepared(boolean prepared) {
                            if (getActivity() != null) {
                                showLoader(false);
                                if (prepared) {
                                    // Reloads so the new Googlewallet method shows up, then asks
                                    // GoogleManager to clear its prepared wallet.
                                    reload(null);
                                    ((MCApp) getActivity().getApplication()).getGoogleManager().clearWallet();
                                } else {
                                    // On failure a plain alert with a generic message appears, and
                                    // OK only dismisses it.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(getStringRes(R.string.unexpect_error));
                                    builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener(){

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    builder.show();
                                }
                            }

                        }
                    });
                }
            });
        }
    }

    private void showRemoveDialog(PaymentMethod pm) {
        // Stored before the dialog opens, because the Yes callback and the REQUEST_REMOVE result
        // both read the field.
        mToRmove = pm;

        OnDialogClickListener listener = new OnDialogClickListener() {

            @Override
            public void onYesDefaultClick() {
                RemoveCardLoader loader = new RemoveCardLoader(getActivity(), mToRmove);
                loader.show();
            }
        };

        // The dialog has no title. Yes starts RemoveCardLoader for mToRmove.
        YesNoDialog.show(getActivity(), REQUEST_REMOVE, null, getStringRes(R.string.are_your_sure_you_want_remove_the_card),
                getStringRes(R.string.yes), getStringRes(R.string.no), listener);
    }

    /**
     * Fetches the current methods. doInBackground does the call and posts the result to the UI
     * thread. Results are dropped if the loader is no longer showing or the fragment has no
     * activity.
     */
    public class PaymentMethodLoader extends BaseLoader {
        private GetPaymentMethods mMethod;
        private String mMessageOnDone;

        public PaymentMethodLoader(Context context, String messageOnDone) {
            super(context);
            mMessageOnDone = messageOnDone;
        }

        @Override
        public void cancel() {
            super.cancel();
            try {
                mMethod.cancel();
            } catch (Exception e) {
                Logger.l(e);
            }
        }

        @Override
        protected void doInBackground() {
            mMethod = new GetPaymentMethods(getContext(), 0, false, 0);
            mMethod.call();
            // A loader dismissed during the call skips both success and error handling.
            if (isShowing()) {
                if (mMethod.getErrorCode() == 0) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                onReloadDone();
                            }
                        });
                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ErrorDialog.show(getActivity(), getStringRes(R.string.error), mMethod.getReturnString(),
                                        getStringRes(R.string.ok), null);
                            }
                        });
                    }
                }
            }
        }

        /**
         * The fetched list is stored first, because both onFinishAddCard and the notice's OK path
         * read mUpdatedPaymentMethods.
         */
        private void onReloadDone() {
            mUpdatedPaymentMethods = mMethod.getResult();
            if (!TextUtils.isEmpty(mMessageOnDone)) {
				showAddCreditCardPopUp(mMessageOnDone);
    		} else {
    			onFinishAddCard();
    		}
        }
    }

    /**
     * Adds a card in up to three steps: fetch an add-card token, optionally collect Kount device
     * data, then post the card with the token fields.
     */
    public class AddPaymentLoader extends BaseLoader {

        private Map<String, String> creditCardDetails;
        private Context context;
        private GetAddCreditCardToken mGetAddCreditCardToken;

        public AddPaymentLoader(Context context, Map<String, String> creditCardDetails) {
            super(context, false);
            this.context = context;
            this.creditCardDetails = creditCardDetails;
        }

        @Override
        protected void doInBackground() {
            // Runs synchronously on the loader's worker thread. A non-zero error code stops the
            // flow.
            mGetAddCreditCardToken = new GetAddCreditCardToken(context);
            mGetAddCreditCardToken.call();

            if (mGetAddCreditCardToken.getErrorCode() == 0) {
                String kountUrl = mGetAddCreditCardToken.getKountUrl();
                // Kount collection runs only when the token response has a non-empty collection
                // URL.
                if (kountUrl != null && !kountUrl.isEmpty()) {
                    try {
                        // If the merchant id is not numeric, the exception is ignored and
                        // collection still runs without a new merchant id.
                        int merchantId = Integer.parseInt(mGetAddCreditCardToken.getKountMerchantId());
                        DataCollector.getInstance().setMerchantID(merchantId);

                    } catch (NumberFormatException e) {

                    }

                    // Collects the device and session information,
                    // then advances to the next step.
                    DataCollector.getInstance().collectForSession(
                            mGetAddCreditCardToken.getKountSessionId(), new DataCollector.CompletionHandler() {
                                // Both completed and failed pass true, so the card request runs
                                // through CustomAsyncTask instead of on the thread that delivers
                                // the callback.
                                @Override
                                public void completed(String sessionID) {
                                    // Proceed to next stage
                                    callToAddCreditCardApiRequest(true);
                                }
                                @Override
                                public void failed(String sessionID, DataCollector.Error error) {
                                    // Proceed to next stage even if the collection failed
                                    callToAddCreditCardApiRequest(true);
                                }

                            });
                } else {
                    // No collection step: the request runs directly on the loader's worker thread,
                    // and the result is posted back to the UI thread.
                    callToAddCreditCardApiRequest(false);
                }
            } else {
                // On a token error the loader is hidden, and a dialog and an analytics event follow.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoader(false);
                            ErrorDialog.show(
                                    getContext(), "", mGetAddCreditCardToken.getReturnString(), getString(R.string.ok), null);
                            Analytics.sendEvent("Credit card error");
                        }
                    });
                }
            }
        }

        private void callToAddCreditCardApiRequest(boolean isInUiThread) {
            // Every request field comes from the token response, apart from the app type resource
            // and the form's card details.
            String token = mGetAddCreditCardToken.getToken();
            String appType = getStringRes(R.string.app_type);
            String callback = mGetAddCreditCardToken.getCallback();
            String processorId = mGetAddCreditCardToken.getProcessorId();
            String vendorId = mGetAddCreditCardToken.getVendorId();
            String transactionId = mGetAddCreditCardToken.getTransactionId();
            String clientRef = mGetAddCreditCardToken.getClientRef();
            // The Kount data is sent only when both the session id and the merchant id are present
            if (mGetAddCreditCardToken.getKountSessionId() != null && mGetAddCreditCardToken.getKountMerchantId() != null
                    && !mGetAddCreditCardToken.getKountSessionId().isEmpty() && !mGetAddCreditCardToken.getKountMerchantId().isEmpty()) {
                // The merchant id string is sent as received, even if it failed to parse as a
                // number earlier. For example, session "abc" with merchant "" falls to the short
                // constructor.
                mAddCreditCardMethod = new AddCreditCard(
                        context, token, appType, creditCardDetails, callback, processorId, vendorId, transactionId, clientRef,
                        mGetAddCreditCardToken.getKountSessionId(),  mGetAddCreditCardToken.getKountMerchantId(),
                        mGetAddCreditCardToken.getUserEmail(),  mGetAddCreditCardToken.getUserName());
            } else {
                mAddCreditCardMethod = new AddCreditCard(
                        context, token, appType, creditCardDetails, callback, processorId, vendorId, transactionId, clientRef);
            }
            // Selects how to run the request, depending on whether the caller came from the
            // collection callback or from the worker thread.
            if (isInUiThread) {
                new CustomAsyncTask(mAddCreditCardMethod, new CustomAsyncTask.DoneListener() {
                    @Override
                    public void onDone(APIMethod result) {
                        onAddCreditCardResult();
                    }
                }).execute();
            } else {
                mAddCreditCardMethod.call();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onAddCreditCardResult();
                        }
                    });
                }
            }
        }

        private void onAddCreditCardResult() {
            // The spinner is hidden first, even when the fragment has been detached.
            showLoader(false);
            if (getActivity() != null) {
                if (mAddCreditCardMethod != null) {
                    // On success the form collapses and a reload starts. The server message, if
                    // non-empty, becomes the notice shown before the redraw. On failure the form
                    // stays open with its data and the error message appears.
                    if (mAddCreditCardMethod.isSuccess()) {
                        hideAddCreditCardField();
                        reload(mAddCreditCardMethod.getErrorMsg());
                    } else {
                        ErrorDialog.show(getActivity(), "", mAddCreditCardMethod.getErrorMsg(), getString(R.string.ok), null);
                    }
                }
            }
        }

    }

    /**
     * Makes the given method the default, using its type and id. On success the list is reloaded,
     * and on failure the server's return string is shown.
     */
    public class UpdatePaymentLoader extends BaseLoader {
        private UpdatePaymentMethod mMethod;
        private PaymentMethod mPaymentMethod;

        public UpdatePaymentLoader(Context context, PaymentMethod pm) {
            super(context);

            mPaymentMethod = pm;
        }

        @Override
        public void cancel() {
            super.cancel();

            try {
                mMethod.cancel();
            } catch (Exception e) {
                Logger.l(e);
            }
        }

        @Override
        protected void doInBackground() {
            mMethod = new UpdatePaymentMethod(getActivity(), mPaymentMethod.getType(), mPaymentMethod.getId());
            mMethod.call();
            // Nothing is shown if the loader was dismissed during the call.
            if (isShowing()) {
                if (mMethod.getErrorCode() == 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reload(null);
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ErrorDialog.show(getActivity(), getStringRes(R.string.error), mMethod.getReturnString(),
                                    getStringRes(R.string.ok), null);
                        }
                    });
                }
            }
        }
    }

    /**
     * Deletes the given method. The request is told whether the type is "PayPal".
     */
    public class RemoveCardLoader extends BaseLoader {
        private RemovePaymentMethod mMethod;
        private PaymentMethod mPaymentMethod;

        public RemoveCardLoader(Context context, PaymentMethod pm) {
            super(context);

            mPaymentMethod = pm;
        }

        @Override
        public void cancel() {
            super.cancel();

            try {
                mMethod.cancel();
            } catch (Exception e) {
                Logger.l(e);
            }
        }

        @Override
        protected void doInBackground() {
            // getType() must not be null here, since equals is called on it.
            mMethod = new RemovePaymentMethod(getContext(), mPaymentMethod.getId(), mPaymentMethod.getType().equals("PayPal"));
            mMethod.call();
            if (isShowing()) {
                if (mMethod.getErrorCode() == 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The confirmation dialog appears at once, while the reload runs in
                            // its own loader and redraws when its fetch completes.
                            reload(null);
                            ErrorDialog.show(getActivity(), "", getStringRes(R.string.payment_method_removed),
                                    getStringRes(R.string.ok), null);
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ErrorDialog.show(getActivity(), getStringRes(R.string.error), mMethod.getReturnString(),
                                    getStringRes(R.string.ok), null);
                        }
                    });
                }
            }
        }
    }

    /**
     * A date picker dialog whose starting date is kept in the arguments as year, zero-based month
     * and day, so a recreated dialog opens on the same date.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        private static final String ARG_YEAR = "year";
        private static final String ARG_MONTH = "month";
        private static final String ARG_DAY = "day";

        private OnDatePickedListener mListener;

        public static DatePickerFragment newInstance(String date) {
            DatePickerFragment fragment = new DatePickerFragment();

            Bundle args = new Bundle();

            // Today's date is the default when the string is empty or cannot be parsed.
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            if (!TextUtils.isEmpty(date)) {
                // The string is split into year, month and day on '-'. For example, a month part
                // of 7 becomes index 6.
                String[] tokens = date.split("-");

                try {
                    year = Integer.parseInt(tokens[0]);
                    // the date string holds a 1-based month, the picker expects a 0-based one
                    month = Integer.parseInt(tokens[1]) - 1;
                    day = Integer.parseInt(tokens[2]);
                } catch (Exception e) {
                    // Fields parsed before a failure keep their new values. For example, a numeric
                    // year with a non-numeric month keeps that year with today's month and day.
                    // Fewer than three parts fail at the missing index in the same way.
                    Logger.l(e);
                }
            }

            args.putInt(ARG_YEAR, year);
            args.putInt(ARG_MONTH, month);
            args.putInt(ARG_DAY, day);
            fragment.setArguments(args);

            return fragment;
        }

        public void setListener(OnDatePickedListener listener) {
            mListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The values come back as stored by newInstance.
            int year = getArguments().getInt(ARG_YEAR);
            int month = getArguments().getInt(ARG_MONTH);
            int day = getArguments().getInt(ARG_DAY);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The month is turned back to 1-based, and both month and day are zero-padded to two
            // digits. Month index 0 becomes "01", day 5 becomes "05", and the year is not padded.
            String monthText = String.valueOf(month + 1);
            if (month + 1 < 10) {
                monthText = "0" + monthText;
            }

            String dayText = String.valueOf(day);
            if (day < 10) {
                dayText = "0" + dayText;
            }

            // Without a listener, the chosen date is dropped.
            if (mListener != null) {
                mListener.onDatePicked(year + "-" + monthText + "-" + dayText);
            }
        }

        public static interface OnDatePickedListener {
            /**
             * Receives the picked date as year, two-digit month and two-digit day, joined with
             * '-'.
             */
            public void onDatePicked(String date);
        }
    }

    public static interface OnAddCardListener {
        /**
         * Called by onFinishAddCard after each reload that redraws the list. The list may be null.
         */
        public void onCardAdded(ArrayList<PaymentMethod> methods);
    }
}
