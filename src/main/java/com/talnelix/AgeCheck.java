/*
 * Runs an age and country check and answers later questions from what it stored in a private
 * SharedPreferences file. The dialog from getAgeCheckDialog collects a birth date and a country.
 * Its OK button turns the date into one boolean per age bracket using isOlderThan, stores those
 * with the country code, commits, and then calls the listener. The static query methods read those
 * keys back, each with its own default for when nothing is stored yet. getAgeString and both
 * dialogs look up their text, layout and view ids by name at runtime in the app's own package.
 */
package com.talnelix;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ScrollView;

import com.talnelix.countrypicker.Country;
import com.talnelix.countrypicker.CountryPicker;
import com.talnelix.countrypicker.CountryPickerListener;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

public class AgeCheck {

	private final static String PREFERENCES_NAME = "er_age_check_preferences";
	private final static String PREF_HAS_CHECKED = "has_checked";
	private final static String PREF_COUNTRY_CODE = "country_code";
	private final static String PREF_IS_US = "is_us";
	private final static String PREF_IS_OVER_13 = "is_over_13";
	private final static String PREF_IS_OVER_15 = "is_over_15";
	private final static String PREF_IS_OVER_18 = "is_over_18";
	private final static String PREF_IS_OVER_21 = "is_over_21";
	private final static String PREF_IS_OVER_16 = "is_over_16";

	private static SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Only the OK handler of the age check dialog writes the country code, so this stays true
	 * until that button is pressed.
	 */
	public static boolean needsAgeCheck(Context context)
	{
		SharedPreferences preferences = getPreferences(context);

		return preferences.contains(PREF_COUNTRY_CODE) == false;
	}

	public static boolean isUnder13(Context context)
	{
		SharedPreferences preferences = getPreferences(context);
		// Defaults to true, so before any check the user is not treated as under 13.
		boolean isOver13 = preferences.getBoolean(PREF_IS_OVER_13, true);
		return !isOver13;
	}

	public static boolean isUnder13AndUS(Context context)
	{
		SharedPreferences preferences = getPreferences(context);

		boolean isUnder13 = !preferences.getBoolean(PREF_IS_OVER_13, true);
		// The defaults make an unchecked user count as US but not under 13, so the result is false
		// until a check stores data.
		boolean isUS = preferences.getBoolean(PREF_IS_US, true);

		return isUS && isUnder13;
	}

	public static boolean isPermittedForAgeSet(Context context, Map<String, Integer> countryAgeLimits)
	{
		SharedPreferences preferences = getPreferences(context);
		// Later flags overwrite age, so the highest set bracket wins; with nothing stored every
		// flag reads false and age stays 0.
		int age = 0;

		if(preferences.getBoolean(PREF_IS_OVER_13, false))
			age = 13;

		if(preferences.getBoolean(PREF_IS_OVER_15, false))
			age = 15;

		if(preferences.getBoolean(PREF_IS_OVER_16, false))
			age = 16;

		if(preferences.getBoolean(PREF_IS_OVER_18, false))
			age = 18;

		if(preferences.getBoolean(PREF_IS_OVER_21, false))
			age = 21;

		String countryCode = preferences.getString(PREF_COUNTRY_CODE, "OTHER");

		// A missing country code reads as OTHER; together with a stored US flag it is treated as
		// US.
		if(countryCode.contentEquals("OTHER") && preferences.getBoolean(PREF_IS_US, false))
			countryCode = "US";

		Integer countryAgeLimit = countryAgeLimits.get(countryCode);

		// Example: flags for 13 and 15 are set and 16 is not, the country is DE, and the map gives
		// DE 16, so age is 15, the limit is 16 and the result is false. A country missing from the
		// map gets 13 if it is US and 0 otherwise, and a limit of 0 passes at any age.
		if(countryAgeLimit == null) {
			// United States defaults to 13
			if(countryCode.contentEquals("US"))
				countryAgeLimit = 13;
			else countryAgeLimit = 0;
		}

		return age >= countryAgeLimit;
	}

	public static String getAgeString(Context context)
	{
		SharedPreferences preferences = getPreferences(context);
		String packageName = context.getPackageName();
		Resources resources = context.getResources();
		String result = null;

		// Checks brackets from the oldest down, so the first set flag names the highest; with no
		// check stored, the not-set text is returned.
		if(preferences.getBoolean(PREF_HAS_CHECKED, false) == false)
		{
			result = context.getString(resources.getIdentifier("erNotSet", "string", packageName));
		}
		else if(preferences.getBoolean(PREF_IS_OVER_21, false))
		{
			result = context.getString(resources.getIdentifier("erOver21", "string", packageName));
		}
		else if(preferences.getBoolean(PREF_IS_OVER_18, false))
		{
			result = context.getString(resources.getIdentifier("erOver18", "string", packageName));
		}
		else if(preferences.getBoolean(PREF_IS_OVER_16, false))
		{
			result = context.getString(resources.getIdentifier("erOver16", "string", packageName));
		}
		else if(preferences.getBoolean(PREF_IS_OVER_15, false))
		{
			result = context.getString(resources.getIdentifier("erOver15", "string", packageName));
		}
		else if(preferences.getBoolean(PREF_IS_OVER_13, false))
		{
			result = context.getString(resources.getIdentifier("erOver13", "string", packageName));
		}
		else
		{
			result = context.getString(resources.getIdentifier("erUnder13", "string", packageName));
		}

		return result;
	}

	/**
	 * Compares calendar fields instead of elapsed time, so the result changes exactly on the
	 * birthday. Both sides read MONTH from Calendar, so its zero-based numbering cancels out.
	 */
	private static boolean isOlderThan(Calendar dob, int age)
	{
		Calendar today = Calendar.getInstance();
		today.setTime(new Date());
		int currentYear = today.get(Calendar.YEAR);
		int currentMonth = today.get(Calendar.MONTH);
		int currentDate = today.get(Calendar.DATE);

		// Example: if the current year is Y and age is 13, a birth year of Y-13 goes on to the
		// month and day checks, and a birthday on today's month and day returns true.
		int dobYear = dob.get(Calendar.YEAR);
		int dobMonth = dob.get(Calendar.MONTH);
		int dobDate = dob.get(Calendar.DATE);

		// Born after the year that would make them the given age
		// return false
		if(dobYear > currentYear - age)
			return false;

		// Born before the year that would make them the given age
		// return true
		if(dobYear < currentYear - age)
			return true;

		// Turns the given age this year
		// If the birth month is before this month, the user is over
		if(dobMonth < currentMonth)
			return true;

		// If it's after this month, the user isn't over
		if(dobMonth > currentMonth)
			return false;

		// Same month: over if the birthday is today or earlier
		if(dobDate <= currentDate)
			return true;

		return false;
	}

	public interface CheckCompleteListener {
		public void onAgeCheckComplete();
	}

	@SuppressLint({"NewApi", "InlinedApi"})
	public static Dialog getAgeCheckDialog(final FragmentActivity activity, final CheckCompleteListener listener)
	{
		String packageName = activity.getPackageName();
		Resources resources = activity.getResources();

		Context context = null;

		// On API 11 and up the dialog is built on a wrapper with the platform Theme; the inflater
		// below comes from this same context, so the content view gets that theme too.
		if(android.os.Build.VERSION.SDK_INT >= 11) {
			context = new ContextThemeWrapper(activity, android.R.style.Theme);
		} else {
			context = activity;
		}

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(activity.getString(resources.getIdentifier("erAgeCheck", "string", packageName)));

		dialogBuilder.setCancelable(true);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View contentView = inflater.inflate(resources.getIdentifier("eragecheck", "layout", packageName), null);

		dialogBuilder.setView(contentView);

		// Both views are looked up inside the inflated content, so the layout must contain these
		// ids.
		final DatePicker mDatePicker = (DatePicker) contentView.findViewById(resources.getIdentifier("erAgeDatePicker", "id", packageName));
		final Button mCountryButton = (Button) contentView.findViewById(resources.getIdentifier("erCountryButton", "id", packageName));
		final Locale locale = Locale.getDefault();
		Map<String, Country> countries = CountryPicker.getCountriesByCode();

		String countryString = "United States";
		// Kept in a final StringBuilder so the picker callback and the OK handler, both anonymous
		// classes, share one mutable value. It starts as US and switches to the device locale's
		// country only when the picker's country map has that code.
		final StringBuilder countryCode = new StringBuilder("US");

		if(countries.containsKey(locale.getCountry())) {
			countryString = countries.get(locale.getCountry()).getName();
			countryCode.setLength(0);
			countryCode.append(locale.getCountry().toUpperCase());
		}

		mCountryButton.setText(countryString);

		mCountryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new picker is made on each click; its selection overwrites both the shared
				// country code and the button label.
				final CountryPicker picker = CountryPicker.newInstance("Country");
				picker.show(activity.getSupportFragmentManager(), "COUNTRY_PICKER");

				picker.setListener(new CountryPickerListener() {
					@Override
					public void onSelectCountry(String name, String code) {
						mCountryButton.setText(name);
						picker.dismiss();

						countryCode.setLength(0);
						countryCode.append(code.toUpperCase());
					}
				});
			}
		});

		final ScrollView scroller = (ScrollView) contentView.findViewById(resources.getIdentifier("eragecheckscrollview", "id", packageName));

		// Posted so the scroll to the top runs after the view has been laid out.
		scroller.post(new Runnable() {
			@Override
			public void run() {
				scroller.fullScroll(View.FOCUS_UP);
			}
		});

		final int okStringId = resources.getIdentifier("erOK", "string", packageName);
		final int cancelStringId = resources.getIdentifier("erCancel", "string", packageName);

		dialogBuilder.setPositiveButton(activity.getString(okStringId), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Clearing focus lets the picker commit a value still being typed before its
				// fields are read.
				mDatePicker.clearFocus();

				GregorianCalendar dob = new GregorianCalendar(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
				SharedPreferences preferences = getPreferences(activity);
				SharedPreferences.Editor editor = preferences.edit();

				// Writes one flag per bracket, the full set that isPermittedForAgeSet and
				// getAgeString read. commit writes synchronously, so the listener below already
				// sees the new values.
				editor.putBoolean(PREF_IS_OVER_13, isOlderThan(dob, 13));
				editor.putBoolean(PREF_IS_OVER_15, isOlderThan(dob, 15));
				editor.putBoolean(PREF_IS_OVER_16, isOlderThan(dob, 16));
				editor.putBoolean(PREF_IS_OVER_18, isOlderThan(dob, 18));
				editor.putBoolean(PREF_IS_OVER_21, isOlderThan(dob, 21));
				editor.putBoolean(PREF_HAS_CHECKED, true);
				editor.putString(PREF_COUNTRY_CODE, countryCode.toString()); 
				editor.putBoolean(PREF_IS_US, countryCode.toString().contentEquals("US"));

				editor.commit();

				listener.onAgeCheckComplete();
			}
		});

		// A null listener means this button only closes the dialog and nothing is stored.
		dialogBuilder.setNeutralButton(activity.getString(cancelStringId), null);

		AlertDialog alert = dialogBuilder.create();

		return alert;
	}

	/**
	 * Builds a message-only dialog whose OK button just closes it; all its text is found by
	 * resource name, like the check dialog's.
	 */
	public static Dialog getAgeCheckFailedDialog(Context context)
	{
		String packageName = context.getPackageName();
		Resources resources = context.getResources();
		int erAgeCheckFailTitleId = resources.getIdentifier("erAgeCheckFailTitle", "string", packageName);
		int erAgeCheckFailMessageId = resources.getIdentifier("erAgeCheckFailMessage", "string", packageName);
		int okStringId = resources.getIdentifier("erOK", "string", packageName);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

		dialogBuilder.setTitle(context.getString(erAgeCheckFailTitleId));
		dialogBuilder.setMessage(context.getString(erAgeCheckFailMessageId));
		dialogBuilder.setCancelable(true);
		dialogBuilder.setPositiveButton(context.getString(okStringId), null);

		AlertDialog alert = dialogBuilder.create();

		return alert;
	}
}
