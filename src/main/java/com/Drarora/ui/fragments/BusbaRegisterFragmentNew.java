/*
 * Adds a birth-date field to the registration screen inherited from RegisterFragmentNew. The
 * factory packs the user's names, email and "BOD" into the argument bundle. handleCreateView lets
 * the parent build the layout, then wires the field. Tapping the field opens a date picker that
 * starts at the last picked date, or at today, and cannot go past now. Picking a date shows it as
 * day/month/year and sets the shared "is_birthday_popup_shown" preference.
 */
package com.Drarora.ui.fragments;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.Drarora.R;
import com.albelia.Pref;
import com.albelia.ui.fragments.login.RegisterFragmentNew;

import java.util.Calendar;
import java.util.Date;

public class BusbaRegisterFragmentNew extends RegisterFragmentNew {

	/**
	 * The values go into the fragment's arguments bundle, which Android keeps when it recreates
	 * the fragment.
	 */
	public static BusbaRegisterFragmentNew newInstance(String firstName,
			String lastName, String email, String BOD) {

		BusbaRegisterFragmentNew fragment = new BusbaRegisterFragmentNew();
		Bundle args = new Bundle();

		args.putString("first_name", firstName);
		args.putString("last_name", lastName);
		args.putString("email", email);
		args.putString("BOD", BOD);
		fragment.setArguments(args);
		return fragment;
	}

	private TextView mBirthOfDateField;
	/**
	 * The year, month and day fields hold the last picked date and are only read while
	 * mBirtdaySelected is true.
	 */
	private int mYearSelected;
	private int mMounthSelected;
	private int mDaySelected;
	private boolean mBirtdaySelected;

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The parent must inflate the layout first, because the birth_day view is looked up inside
		// it.
		View view = super.handleCreateView(inflater, container, savedInstanceState);
		initBirthDayField(view);
		return view;
	}

	private void initBirthDayField(View view) {
		mBirthOfDateField = (TextView) view.findViewById(R.id.birth_day);

		// Starting false makes the first tap open the picker at today's date.
		mBirtdaySelected = false;

		initDatePicker();

	}

	private void initDatePicker() {

		mBirthOfDateField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar mcurrentDate = Calendar.getInstance();
				int year, mounth, day;

				// Reopening at the previous pick lets the user adjust it instead of starting again
				// from today.
				if (mBirtdaySelected) {
					year = mYearSelected;
					mounth = mMounthSelected;
					day = mDaySelected;
				} else {

					year = mcurrentDate.get(Calendar.YEAR);
					// Calendar.MONTH is zero-based, which is the same form DatePickerDialog takes
					// and returns.
					mounth = mcurrentDate.get(Calendar.MONTH);
					day = mcurrentDate.get(Calendar.DAY_OF_MONTH);
				}

				DatePickerDialog datePicker = new DatePickerDialog(
						getActivity(), new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker datepicker,
									int selectedyear, int selectedmonth,
									int selectedday) {

								// DraroraHomeFragment checks this same flag, so picking a date
								// here stops the home screen's birthday prompt from appearing.
								Pref.setPrefBoolean(
										"is_birthday_popup_shown",
										true);
								mBirtdaySelected = true;

								mDaySelected = selectedday;
								mMounthSelected = selectedmonth;
								mYearSelected = selectedyear;

								// The month is zero-based, so picking 5 March 1990 gives
								// selectedmonth 2 and the text "5/3/1990".
								mBirthOfDateField.setText(selectedday + "/"
										+ (selectedmonth + 1) + "/"
										+ selectedyear);
								mBirthOfDateField.setVisibility(View.VISIBLE);
							}
						}, year, mounth, day);
				// Capping the picker at the current time blocks birth dates in the future.
				datePicker.getDatePicker().setMaxDate(
						new Date().getTime());

				datePicker.show();
			}
		});
	}

}
