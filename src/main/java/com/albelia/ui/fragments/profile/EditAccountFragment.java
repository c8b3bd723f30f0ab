/*
 * Lets the signed-in user edit their profile (name, email, PIN, and optionally phone, birth date
 * and a subscription flag) and saves it to the server. handleCreateView binds the fields and fills
 * them from the UserDetails passed to newInstance. The submit button runs onUpdate, which
 * validates the input and either calls doUpdate directly or first opens EnterPasswordDialog; that
 * dialog's result comes back through onActivityResult. doUpdate starts an UpdateThread that calls
 * SetUserDetails off the UI thread, and onUpdateDone then writes the saved values to Pref and
 * shows a confirmation dialog. The fields mUd, mReceiveInfo, mBirthdayUpdate and mUpdateThread
 * carry state between these steps, so handleCreateView must run before any submit.
 */
package com.albelia.ui.fragments.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.api.methods.user.SetUserDetails;
import com.albelia.data.UserDetails;
import com.albelia.stats.Analytics;
import com.albelia.ui.dialogs.BaseLoader;
import com.albelia.ui.dialogs.EnterPasswordDialog;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.OnDialogClickListener;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.fragments.login.ForgotPasswordLoader;
import com.albelia.utils.CancelableThread;
import com.albelia.utils.FontUtils;
import com.albelia.utils.FontUtils.Font;
import com.albelia.utils.KeyboardUtils;
import com.albelia.utils.StringUtils;
import com.albelia.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class EditAccountFragment extends BaseFragment {
    /**
     * Request code for the EnterPasswordDialog activity; a RESULT_OK reply carries the entered
     * current PIN in the "code" extra.
     */
    private static final int REQUEST_UPDATE_DONE = 0;
    private static final int REQUEST_PASSWORD = 1;

    protected UserDetails mUd;
    protected EditText mFirstName;
    protected EditText mLastName;
    protected EditText mEmail;
    protected EditText mPassword;
    protected EditText mPhone;
    protected static final String ARG_USER_DETAILS = "user_details";
    private TextView mBirthDayOffers;
    /**
     * Passed to ErrorDialog.show in showUpdateDoneDialog; onActivityResult goes back when this
     * code returns RESULT_OK.
     */
    public static final int SHOW_UPDATE_DONE_DIALOG_REQUEST_CODE = 2;
    /**
     * Subscription choice sent with the update; it starts from mUd.isSubscribed() and each
     * checkbox tap flips it.
     */
    protected boolean mReceiveInfo;
    protected LinearLayout mBirthOfDate;
    protected TextView mBirthOfDateField;
    private TextView mBirthOfDateHint;
    /**
     * Set when a date is picked in the birthday dialog; shouldAskForPin reads it and clears it, so
     * each pick forces at most one PIN prompt.
     */
    private boolean mBirthdayUpdate;	
    private TextView mUserGreeting;
    /**
     * The save request in flight, if any; doUpdate cancels the previous one before starting
     * another, so only the latest submit reports back.
     */
    private UpdateThread mUpdateThread;

    public EditAccountFragment() {
    }

    /**
     * Stores the details in the arguments; handleCreateView reads them back with getArguments(),
     * so this fragment must be created here rather than through the bare constructor.
     */
    public static EditAccountFragment newInstance(UserDetails ud) {
        EditAccountFragment fragment = new EditAccountFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER_DETAILS, ud);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void updateHeader() {
        if (getHeader() != null) {
            getHeader().clear();
            getHeader().setTitle(R.string.personal_details);
            // Back button defers to the activity's own back handling, so leaving this screen goes
            // through the normal back stack.
            getHeader().showBackButton(true, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_profile_info, container, false);
        // Sets the default font on every child view; the submit button's font is replaced further
        // down.
        FontUtils.setFontForChilds(view, Font.PROXIMA_REGULAR);
        mFirstName = (EditText) view.findViewById(R.id.first_name);
        mLastName = (EditText) view.findViewById(R.id.last_name);
        mEmail = (EditText) view.findViewById(R.id.email);
        mPassword = (EditText) view.findViewById(R.id.password);
        mBirthOfDate = (LinearLayout) view.findViewById(R.id.birth_of_date);
        mPhone = (EditText) view.findViewById(R.id.phone);
        
        // The PIN field shows the "new PIN" string as real text rather than as a hint, so later
        // code compares the text against that string to tell whether a new PIN was typed.
        mPassword.setText(getString(R.string.new_pin));

        mPassword.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clears the placeholder on touch so typing starts on an empty field; returning
                // false lets the touch go on to normal EditText handling.
                if (mPassword.getText().toString().equals(getString(R.string.new_pin))) {
                    mPassword.setText("");
                }
                return false;
            }
        });
        
        mPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					if (mPassword.getText().toString().equals(getString(R.string.new_pin))) {
		                mPassword.setText("");
		            }
				}else{
					// Puts the placeholder back when focus leaves an empty field, so an empty
					// field is saved as "PIN unchanged" and not as a blank PIN.
					if(mPassword.getText().toString().isEmpty()){
						mPassword.setText(getString(R.string.new_pin));}
				}
			}
		});
        
        mPassword.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	if((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_DONE)){
            		// On Done, resource flags choose where input goes next: the phone field, or
            		// the birthday picker opened through its click handler. Returning false keeps
            		// the keyboard's default action.
            		if(getBooleanRes(R.bool.is_phone_field_should_receive_focus_on_password_enter)){
            			mPhone.requestFocus();
            		} else if(getBooleanRes(R.bool.is_birthday_field_should_receive_focus_on_password_enter)){
            			mBirthOfDate.callOnClick();
            		}
            	} else if (actionId == EditorInfo.IME_ACTION_NEXT) {
            		KeyboardUtils.hideKeyboard(mPassword);
                }
                return false;
            }
        });

        // The details passed to newInstance; they fill the form here and later serve as the
        // "before" values in shouldAskForPin.
        mUd = getArguments().getParcelable(ARG_USER_DETAILS);
        mFirstName.setText(mUd.getFirstName());
        mLastName.setText(mUd.getLastName());
        mEmail.setText(mUd.getUsername());

        // The birth date, birthday-offer text, phone field, subscription checkbox and greeting
        // each appear only when their resource boolean is true; otherwise their fields stay null.
        if (getResources().getBoolean(R.bool.should_show_date_of_birth_field)) {
            mBirthOfDate.setVisibility(View.VISIBLE);
            initBirthDate(view, mUd);
        }
        
        if (getBooleanRes(R.bool.should_show_birthday_offers_text)) {
        	mBirthDayOffers = (TextView) view.findViewById(R.id.birthday_offers_text);
        	// The offer text comes from getAppStringValue using the key "BdayText", not from a
        	// string resource.
        	mBirthDayOffers.setText(getAppStringValue("BdayText"));
        }
        
        if (getResources().getBoolean(R.bool.should_show_phone_field)) {
        	mPhone.setVisibility(View.VISIBLE);
        	mPhone.setText(mUd.getPhone());
            
            if (getBooleanRes(R.bool.should_close_keyboard_on_phone_field_release_focus)) {
            	mPhone.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_NEXT) {
							KeyboardUtils.hideKeyboard(mPhone);
			            }
						return false;
					}
				});
			}
        }
        

        TextView submitBtn = (TextView) view.findViewById(R.id.submit);
        submitBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpdate();
            }
        });
        
        // Upper-cases the label in code so one layout can serve builds with different button
        // styles.
        if (getBooleanRes(R.bool.is_buttons_should_be_upper_case)) {
        	String text = submitBtn.getText().toString().toUpperCase();
        	submitBtn.setText(text);
        }
        
        setTextFont(view, R.id.submit, FontUtils.Font.BUTTON_FONT);
        
        // A second setTextFont call replaces the BUTTON_FONT set just above, so bold_buttons takes
        // priority.
        if (getResources().getBoolean(R.bool.bold_buttons)) {
            setTextFont(view, R.id.submit, FontUtils.Font.PROXIMA_BOLD);
        }
        
        if(getResources().getBoolean(R.bool.should_show_check_box_on_my_information)) {
        	// Seeded before initCheckbox, which draws the checkbox image from this value.
        	mReceiveInfo = mUd.isSubscribed();
            initCheckbox(view);
        }
        
        if(getBooleanRes(R.bool.should_show_user_greeting)) {
        	initUserGreeting(view);
        }

        Analytics.sendEvent("Personal information");
        return view;
    }

	private void initUserGreeting(View view) {
		// The greeting view is found by name at run time through ViewUtils.getIdByName, not by a
		// generated R.id constant.
		mUserGreeting = (TextView) view.findViewById(ViewUtils.getIdByName(getActivity(), "edit_profile_username_greeting"));
		updateUserGreeting();
    }
    
	/**
	 * Reads the name from Pref rather than from the form, so the greeting shows what was last
	 * saved. After a save, showUpdateDoneDialog calls it again once onUpdateDone has written the
	 * new names.
	 */
	private void updateUserGreeting() {
		if(mUserGreeting != null) {
			mUserGreeting.setVisibility(View.VISIBLE);
			String firstName = Pref.getPrefString("first_name");
			String lastName = Pref.getPrefString("last_name");
			// The format string gets the first name, then the last name, as its arguments.
			String userGreetingText = String.format(getString(R.string.edit_profile_user_greeting), firstName, lastName);
			mUserGreeting.setText(userGreetingText);
			if(getBooleanRes(R.bool.should_user_greeting_be_bold)) {
				mUserGreeting.setTypeface(FontUtils.getFont(getActivity(), Font.PROXIMA_BOLD));
			}
		}
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The "saved" dialog returned OK, so the screen closes.
		if (requestCode == SHOW_UPDATE_DONE_DIALOG_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			if(getActivity() != null) {
		        getActivity().onBackPressed();
			}
		}
	
	    // Only the PIN prompt's reply is acted on below. RESULT_OK goes on with the save, using
	    // the PIN in the "code" extra; the two EnterPasswordDialog codes show an error or start
	    // password recovery for the stored email.
	    if (requestCode != REQUEST_UPDATE_DONE) {
	        if (REQUEST_PASSWORD == requestCode) {
	            if (Activity.RESULT_OK == resultCode) {
	                doUpdate(data.getStringExtra("code"));
	            } else if (EnterPasswordDialog.RESULT_WRONG_PIN == resultCode) {
	                // wrong password entered in the password dialog
	                ErrorDialog.show(getActivity(), getString(R.string.error), getString(R.string.wrong_password), getString(R.string.ok), null);
	            } else if (EnterPasswordDialog.RESULT_FORGOT_PIN == resultCode) {
	                // "forgot password" chosen in the password dialog
	                String email = Pref.getPrefString("email");
	                new ForgotPasswordLoader(getActivity(), email);
	            }
	        }
	    }
	}

    public void swichToMyProfile(UserDetails ud) {
        switchFragment(UserDetailsExpandFragment.newInstance());
    }

    @Override
    public boolean shouldShowOpenTableBubble() {
        return true;
    }
    
    /**
     * Turns the slash-separated text in the birth date field into the dash form the server gets.
     * Day-first example: "17/5/1990" becomes "1990-5-17". With the American flag, "5/17/1990" also
     * becomes "1990-5-17".
     */
    protected String birthDayFormatReplace(String birthday, String splitBy, String replaceBy) {
    	return birthDayFormatReplace (birthday, splitBy, replaceBy, false);
    }
    
    /**
     * With isInit true it turns a dash-separated server date into display order: "1990-05-17"
     * becomes "17/05/1990", or "05/17/1990" with the American flag. With isInit false it reverses
     * the display order back to year first. It expects at least three parts after splitting.
     */
    private String birthDayFormatReplace(String birthday, String splitBy, String replaceBy, boolean isInit) {
		String[] separated = birthday.split(splitBy);
		return getBooleanRes(R.bool.birthday_american_date_format) && !isInit ? separated[2].toString() + replaceBy + separated[0].toString() + replaceBy + separated[1].toString() : 
			getBooleanRes(R.bool.birthday_american_date_format) && isInit ? separated[1].toString() + replaceBy + separated[2].toString() + replaceBy + separated[0].toString() :
				separated[2].toString() + replaceBy + separated[1].toString() + replaceBy + separated[0].toString();
    }

    private void initBirthDate(ViewGroup view, UserDetails ud) {
        mBirthOfDateField = (TextView) view.findViewById(R.id.birth_of_date_field);
        mBirthOfDateHint = (TextView) view.findViewById(R.id.birth_of_date_hint);

        // With no stored date, only the hint is shown; the field view becomes visible once a date
        // is picked.
        String birthDay = ud.getDateOfBirth();
        if (!TextUtils.isEmpty(birthDay)) {
            mBirthOfDateHint.setVisibility(View.GONE);
            birthDay = birthDayFormatReplace(birthDay, "-", "/", true);
            mBirthOfDateField.setText(birthDay);
        } else {
            mBirthOfDateField.setVisibility(View.GONE);
            mBirthOfDateHint.setVisibility(View.VISIBLE);
        }

        initDatePicker();
    }

    private void initDatePicker() {
        mBirthOfDate.setOnClickListener(new OnClickListener() {

			@Override
            public void onClick(View v) {
				// The picker always opens on today's date, whatever the field currently shows.
				Calendar c = Calendar.getInstance();
				int mYear = c.get(Calendar.YEAR);
			    int mMonth = c.get(Calendar.MONTH);
			    int mDay = c.get(Calendar.DAY_OF_MONTH);
			    DatePickerDialog d = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() { 

			            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) { 
	                        // The month from the picker counts from zero, so 1 is added. Nothing
	                        // is zero-padded: 7 April 1990 becomes "7/4/1990", or "4/7/1990" with
	                        // the American flag.
	                        String birthday = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
	                        if (getBooleanRes(R.bool.birthday_american_date_format)) {
	                        	birthday = (monthOfYear + 1) + "/" + dayOfMonth + "/" + year;
	                        }
	                        mBirthOfDateField.setText(birthday);
			                mBirthOfDateHint.setVisibility(View.GONE);
			                mBirthOfDateField.setVisibility(View.VISIBLE);
			                // Tells shouldAskForPin that the birth date was changed, because the
			                // name and email comparison there cannot see it.
			                mBirthdayUpdate = true;
			            } 

		        	}, mYear, mMonth, mDay);
			        // Stops dates after today from being picked.
			        d.getDatePicker().setMaxDate(new Date().getTime()); 
			        // Blocks focus on the picker's inner text fields, so the date is changed only
			        // with the picker controls and never typed.
			        d.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS); 
			        d.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							onBirthdayDismiss(dialog);
						}
					});
			        d.show();

			}
        });

        mBirthOfDate.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                	// Opens the picker whenever the row gains focus, for example when keyboard
                	// navigation moves onto it, not only on a tap.
                	mBirthOfDate.callOnClick();
                }
            }
        });
    }
    
    /**
     * Overridable hook, called each time the birthday picker closes, whether or not a date was
     * set; it does nothing here.
     */
    protected void onBirthdayDismiss(DialogInterface dialog) {
    	
    }


    protected void initCheckbox(View view) {
        view.findViewById(R.id.retrieve_information).setVisibility(View.VISIBLE);
        TextView checkBoxText = (TextView) view.findViewById(R.id.checkbox_text);
        String chkText = getAppStringValue("editCheckboxText");
        // The checkbox label is replaced only when an app string "editCheckboxText" is set;
        // otherwise the layout's text stays.
        if (!TextUtils.isEmpty(chkText)){
        	checkBoxText.setText(chkText);
        }
        
        ImageView checkbox = (ImageView) view.findViewById(R.id.checkbox);
        checkbox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                ImageView check = (ImageView) view;
                // Flips the stored choice first, then shows the image that matches the new value.
                mReceiveInfo = !mReceiveInfo;
                if (mReceiveInfo) {
                    check.setImageResource(R.drawable.checkbox_v);
                } else {
                    check.setImageResource(R.drawable.checkbox);
                }
            }
        });
        
        if (mReceiveInfo) {
            checkbox.setImageResource(R.drawable.checkbox_v);
        } else {
            checkbox.setImageResource(R.drawable.checkbox);
        }        
    }   

    /**
     * Background loader that fetches the user's details from the server and then switches to the
     * profile details fragment.
     */
    private class UpdateProfile extends BaseLoader {
        public UpdateProfile(Context context) {
            super(context);
        }

        @Override
        protected void doInBackground() {
            GetUserDetails mGetDetailsMethod = new GetUserDetails(getActivity());
            mGetDetailsMethod.call();
            mGetDetailsMethod.getResult();
            swichToMyProfile(mGetDetailsMethod.getResult());
        }
    }

    /**
     * Hides the keyboard and validates the form. If the PIN field still holds the placeholder, the
     * PIN is unchanged, so shouldAskForPin decides whether the current PIN is needed before
     * saving. Any other PIN text means a new PIN, and the old PIN is always asked for, with a
     * slide-up animation. The PIN comes back in onActivityResult.
     */
    private void onUpdate() {
    	KeyboardUtils.hideKeyboard(mFirstName);
        String firstName = mFirstName.getText().toString();
        String lastName = mLastName.getText().toString();
        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();

        if (validateInput(firstName, lastName, email, password, null)) {

        	if(!TextUtils.isEmpty(password) && password.length() >= 4) {
        		if (TextUtils.isEmpty(password) || password.equals(getString(R.string.new_pin))) {
        			if (shouldAskForPin(firstName, lastName, email)) {
        				Intent intent = new Intent(getActivity(), EnterPasswordDialog.class);
        				intent.putExtra("title", getString(R.string.password_dialog_title));
        				startActivityForResult(intent, REQUEST_PASSWORD);
        			} else {
        				doUpdate(null);
        			}
        		} else {
        			Intent intent = new Intent(getActivity(), EnterPasswordDialog.class);
        			intent.putExtra("title", getActivity().getResources().getString(R.string.old_4_digit));
        			startActivityForResult(intent, REQUEST_PASSWORD);
        			getActivity().overridePendingTransition(R.anim.slide_up, R.anim.hold);
        		}
        	}else {
        		ErrorDialog.show(getActivity(), 
        				getStringRes(R.string.error), 
        				getStringRes(R.string.edit_profile_pin_error), 
        				getString(R.string.ok), "");
        	}
        }
    }

    /**
     * Decides whether a change needs the current PIN. With
     * should_ask_for_password_on_details_changed off, only an email change asks. With it on, a
     * changed phone asks, a freshly picked birth date asks (and clears mBirthdayUpdate), and
     * otherwise it asks unless email, first name and last name all match mUd.
     */
    private boolean shouldAskForPin(String firstName, String lastName, String email) {
        boolean shouldAsk = true;
        String currEmail = mUd.getUsername();
        if (!getBooleanRes(R.bool.should_ask_for_password_on_details_changed)) {
            if (currEmail.equals(email)) {
                shouldAsk = false;
            }
        } else {
            if (mPhone != null) {
                String currPhone = mUd.getPhone();
                String newPhone = mPhone.getText().toString();
                // A stored phone of null counts as unchanged while the field is empty; for example
                // null versus "" does not ask, but null versus "555" does.
                if (currPhone == null && newPhone.length() > 0 || currPhone != null && !currPhone.equals(newPhone)) {
                    return shouldAsk;
                }
            }
            
            if (mBirthOfDateField != null && mBirthdayUpdate) {
            	mBirthdayUpdate = false;
            } else {
	        	String currFirstName = mUd.getFirstName();
	            String currLastName = mUd.getLastName();
	            if(currEmail.equals(email) && currFirstName.equals(firstName) && currLastName.equals(lastName)) {
	                shouldAsk = false;
	            }
            }
        }

        return shouldAsk;
    }

    /**
     * The parameter is the current PIN from EnterPasswordDialog, or null when no prompt was
     * needed; the new PIN is read again from the field.
     */
    protected void doUpdate(String password) {
        final String firstName = mFirstName.getText().toString();
        String lastName = mLastName.getText().toString();
        String email = mEmail.getText().toString();
        String newPassword = mPassword.getText().toString();
        
        String birthday = "";
        // The birth date is sent as an empty string when the field does not exist or nothing has
        // been picked or loaded.
        if (mBirthOfDateField != null) {
        	birthday = mBirthOfDateField.getText().toString();
        	if(!birthday.isEmpty()) {
        		birthday = birthDayFormatReplace(birthday, "/", "-");
        	}
        }
        
        String phone = mPhone.getText().toString();
        // Cancels any earlier save still running so that its result is not delivered after the
        // newer one.
        if(mUpdateThread != null) {
			mUpdateThread.cancel();
			mUpdateThread = null;
		}
        // A thread is created only while the fragment is attached, because UpdateThread needs an
        // activity context and later posts back through getActivity().
        if(getActivity() != null){
        	mUpdateThread = new UpdateThread(getActivity(), firstName, lastName, email, newPassword, password, birthday, phone);
        	if(mUpdateThread != null) {
        		mUpdateThread.start();
        	}
        }
    }
    
    /**
     * Builds the SetUserDetails request on the UI thread in its constructor, then runs the
     * blocking network call in run() and hands the result back to the UI thread.
     */
    private class UpdateThread extends CancelableThread {
        private SetUserDetails mSetMethod;
        private UserDetails mUserDetails;
        private String mNewPassword;
        private String mNewEmail;

        public UpdateThread(Context context, String firstName, String lastName, String email, String newPassword, String userPassword, String birthdate, String phone) { 
        	super(context);
        	mNewPassword = newPassword;
            mNewEmail = "";
            // A new email is sent only when it differs from the stored email; an empty mNewEmail
            // means the email is unchanged.
            if (!Pref.getPrefString("email").equals(email)) {
                mNewEmail = email;
            }
            JSONObject data = new JSONObject();
            try {
                data.put("FName", firstName);
                data.put("LName", lastName);
                data.put("BOD", birthdate);
                data.put("Phone", phone);
                // The username is the stored email, replaced by the new email when one is set.
                data.put("Username", Pref.getPrefString("email"));
                if (!TextUtils.isEmpty(mNewEmail)) {
                    data.put("Username", mNewEmail);
                }
            } catch (Exception e) {
            }
            mUserDetails = new UserDetails(data);
            // The subscription flag is set only when the checkbox is shown; otherwise UserDetails
            // keeps whatever its JSON constructor sets.
            if(getResources().getBoolean(R.bool.should_show_check_box_on_my_information)) {
            	mUserDetails.setSubscribed(mReceiveInfo);
            }
            mSetMethod = new SetUserDetails(context, mUserDetails, mNewEmail, mNewPassword, userPassword, null);
            // Registers the request with CancelableThread so that cancel() can stop it.
            setCancelableMethod(mSetMethod);
        }
        
        @Override
        public void run() {
        	mSetMethod.call();
        	// A cancelled thread posts nothing, so a newer save or a closed screen receives no
        	// result from it.
        	if(!isCancelled()){
        		getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int errorCode = mSetMethod.getErrorCode();
						if(errorCode == 0) {
		                	// On success mUd becomes the saved details, so a later shouldAskForPin
		                	// compares against what the server now holds.
		                	mUd = mUserDetails;
		                }
						onUpdateDone(errorCode, mSetMethod.getReturnString());
					}
				});
        	}
        	super.run();
        }
    }

    /**
     * An error code of 0 means success. Success writes the form values to Pref, sets
     * force_update_user_details, stores the phone only when it is not empty, and caches the PIN
     * only when a real new PIN was typed (not empty and not the placeholder). Any other code shows
     * the server's message.
     */
    protected void onUpdateDone(int code, String error) {
        if (code == 0) {
            Pref.setPrefBoolean("force_update_user_details", true);
            Pref.setPrefString("first_name", mFirstName.getText().toString());
            Pref.setPrefString("last_name", mLastName.getText().toString());
            Pref.setPrefString("email", mEmail.getText().toString());
            Pref.setPrefString("last_used_logCK_CAME_FROM_SELECT_ITEMS_TOTALin_email", mEmail.getText().toString());
            if (mPhone != null && mPhone.getText().toString().length() > 0) {
            	Pref.setPrefString("phone_number", mPhone.getText().toString());
            }
            String password = mPassword.getText().toString();
            if (!password.isEmpty() && !password.equals(getString(R.string.new_pin))) {
                Pref.cachedPin(password);
            }
            showUpdateDoneDialog();
            Analytics.sendEvent("Update information");
        } else {
            ErrorDialog.show(getActivity(), getString(R.string.error), error, getString(R.string.ok), null);
        }
    }

    /**
     * Collects one message listing every problem, in a fixed order: first name, last name, email,
     * PIN. Each item after the first is preceded by the new_line string. For example, an empty
     * first name plus an invalid email gives "please fill in" + first_name + new_line +
     * valid_email_address. It returns false if any check failed.
     */
    private boolean validateInput(String firstName, String lastName, String email, String password, String cpf) {
        boolean isValidate = true;
        ArrayList<String> popupText = new ArrayList<String>();
        popupText.add(getString(R.string.plese_fill_in));

        if (TextUtils.isEmpty(firstName)) {
            popupText.add(getString(R.string.first_name));
            isValidate = false;
        }

        if (TextUtils.isEmpty(lastName)) {
            if (!isValidate) {
                popupText.add(getString(R.string.new_line));
            }
            popupText.add(getString(R.string.last_name));
            isValidate = false;
        }

        if (TextUtils.isEmpty(email)) {
            if (!isValidate) {
                popupText.add(getString(R.string.new_line));
            }
            popupText.add(getString(R.string.email_address));
            isValidate = false;
        } else if (!StringUtils.isEmailValid(email)) {
            if (!isValidate) {
                popupText.add(getString(R.string.new_line));
            }
            popupText.add(getString(R.string.valid_email_address));
            isValidate = false;
        }

        // Any value shorter than four characters fails, including an empty field.
        if ((password.length()<4)) {
            if (!isValidate) {
                popupText.add(getString(R.string.new_line));
            }
            popupText.add(getString(R.string.valid_pin));
            isValidate = false;
        }

        if (!isValidate) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < popupText.size(); i++) {
                sb.append(popupText.get(i));
            }
            // The extra numeric arguments are ErrorDialog display settings.
            ErrorDialog.show(getActivity(), getString(R.string.error), sb.toString(), getString(R.string.ok), 0, 29, 1.2f);
        }
        return isValidate;
    }

    /**
     * Shows the "saved" notice under SHOW_UPDATE_DONE_DIALOG_REQUEST_CODE; pressing OK goes back
     * through the activity. The greeting is refreshed right away from the Pref values just
     * written.
     */
    private void showUpdateDoneDialog() {
    	OnDialogClickListener listener = new OnDialogClickListener() {
            @Override
            public void onYesDefaultClick() {
		        if (getActivity() != null) {
		            getActivity().onBackPressed();
		        }
            }
        };
        ErrorDialog.show(SHOW_UPDATE_DONE_DIALOG_REQUEST_CODE, getActivity(), getString(R.string.notice), getString(R.string.account_info_saved), getString(R.string.ok), listener);        
        if(getBooleanRes(R.bool.should_show_user_greeting)) {
        	updateUserGreeting();
        }
    }
    
    /**
     * Stand-alone date picker dialog. It takes a year-month-day string, opens on that date or on
     * today's, and reports the chosen date as zero-padded "yyyy-MM-dd".
     */
    public static class DatePickerFragment extends DialogFragment 
            implements DatePickerDialog.OnDateSetListener {

        private static final String ARG_YEAR = "year";
        private static final String ARG_MONTH = "month";
        private static final String ARG_DAY = "day";

        public static DatePickerFragment newInstance(String date) {
            DatePickerFragment fragment = new DatePickerFragment();
            Bundle args = new Bundle();
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month= c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Tokens are parsed in order. On a bad or missing token the error is logged, and
            // values parsed before it are kept: "1990-xx" keeps year 1990 but today's month and
            // day. The values are stored exactly as parsed.
            if (!TextUtils.isEmpty(date)) {
                String[] tokens = date.split("-");
                try {
                    year = Integer.parseInt(tokens[0]);
                    month = Integer.parseInt(tokens[1]);
                    day = Integer.parseInt(tokens[2]);
                } catch (Exception e) {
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

        /**
         * Null until setListener is called; onDateSet reports nothing while it is null.
         */
        private OnDatePickedListener mListener;

        public interface OnDatePickedListener {
            void onDatePicked(String date);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int year = getArguments().getInt(ARG_YEAR);
            int month = getArguments().getInt(ARG_MONTH);
            int day = getArguments().getInt(ARG_DAY);
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The picker's month counts from zero, so 1 is added. Month and day are then padded to
            // two digits: year 1990, month 4, day 7 gives "1990-05-07".
            int displayMonth = month + 1; 
            String monthText = String.valueOf(displayMonth);
            if (displayMonth < 10) {
                monthText = "0" + monthText;
            }

            String dayText = String.valueOf(day);
            if (day < 10) {
                dayText = "0" + dayText;
            }
            
            if (mListener != null) {
                mListener.onDatePicked(year + "-" + monthText + "-" + dayText);
            }
        }
    }
}
