/*
 * Tests the age rules by driving the age check dialog as a user would. Each test sets a birth
 * date, picks a country in the country picker fragment and presses the positive button. It then
 * asks AgeCheck about the same activity. The share screen tests reuse the answer helper on
 * whatever dialog is latest.
 */
package com.talnelix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;
import android.widget.ListView;

import com.talnelix.countrypicker.CountryPicker;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import li.yapp.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The age rules, each set up through the age check's own dialog. */
@RunWith(RobolectricTestRunner.class)
public class AgeCheckTest {

    /** Fills the shown age check dialog: born yearsAgo years and daysLater days from today, in country. */
    static void answer(FragmentActivity activity, Dialog dialog, int yearsAgo, int daysLater, String country) {
        // Counts back from today. With yearsAgo 18 and daysLater 1, the date is one day short of
        // eighteen years ago, so that person turns 18 tomorrow.
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -yearsAgo);
        born.add(Calendar.DATE, daysLater);
        ((DatePicker) dialog.findViewById(R.id.erAgeDatePicker))
                .updateDate(born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH));

        // The button opens the picker as a fragment. Idling the main looper lets that transaction
        // run, so the fragment and its list exist before the lookup.
        dialog.findViewById(R.id.erCountryButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CountryPicker picker = (CountryPicker) activity.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ListView list = (ListView) picker.getView();
        // List rows hold country names, so the code is mapped to its name and any row with that
        // name is clicked.
        String name = CountryPicker.getCountriesByCode().get(country).getName();
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the positive button finish before the caller reads what was stored.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static FragmentActivity answered(int yearsAgo, int daysLater, String country) {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Dialog dialog = AgeCheck.getAgeCheckDialog(activity, () -> {});
        dialog.show();
        answer(activity, dialog, yearsAgo, daysLater, country);
        return activity;
    }

    private static Map<String, Integer> limit(String country, int age) {
        return Collections.singletonMap(country, age);
    }

    @Test
    public void countryLimitDecidesAndAMissingOneIsThirteenForTheUSOnly() {
        FragmentActivity fifteenInGermany = answered(15, 0, "DE");
        assertFalse(AgeCheck.needsAgeCheck(fifteenInGermany));
        assertFalse(AgeCheck.isPermittedForAgeSet(fifteenInGermany, limit("DE", 16)));
        assertTrue(AgeCheck.isPermittedForAgeSet(fifteenInGermany, limit("DE", 15)));
        // The map has no German entry, and the default of 13 applies only to the US, so a
        // 15-year-old in Germany passes.
        assertTrue(AgeCheck.isPermittedForAgeSet(fifteenInGermany, limit("US", 21)));
    }

    @Test
    public void aTwelveYearOldInTheUSIsUnderTheDefaultLimit() {
        FragmentActivity twelveInUS = answered(12, 0, "US");
        assertTrue(AgeCheck.isUnder13(twelveInUS));
        // With no US entry the default 13 applies and 12 is refused. An explicit 0 lets anyone
        // through.
        assertFalse(AgeCheck.isPermittedForAgeSet(twelveInUS, Collections.<String, Integer>emptyMap()));
        assertTrue(AgeCheck.isPermittedForAgeSet(twelveInUS, limit("US", 0)));
    }

    @Test
    public void theBirthdayItselfCountsButNotTheDayBefore() {
        assertTrue(AgeCheck.isPermittedForAgeSet(answered(18, 0, "FR"), limit("FR", 18)));
        // Born one day short of 18 years ago, the person is still 17.
        assertFalse(AgeCheck.isPermittedForAgeSet(answered(18, 1, "FR"), limit("FR", 18)));
    }

    @Test
    public void cancelSavesNothing() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Dialog dialog = AgeCheck.getAgeCheckDialog(activity, () -> {});
        dialog.show();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button closes the dialog without storing anything, so a check is still
        // needed and isUnder13 stays false.
        assertTrue(AgeCheck.needsAgeCheck(activity));
        assertFalse(AgeCheck.isUnder13(activity));
    }
}
