/*
 * A support DialogFragment listing country names. newInstance stores the title in the arguments so
 * that it survives recreation, and onCreateView reads it back. getCountriesByCode builds the
 * code-to-Country map sorted by name, and the view keeps a list of its values parallel to the
 * displayed names, so a tapped position maps straight to its Country. The listener is a plain
 * field kept out of the arguments, so after recreation it is null and taps are ignored until
 * setListener is called again.
 */
package com.talnelix.countrypicker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A dialog listing the ISO countries by their name in the device's language. A tap hands the
 * country's name and code to the listener.
 */
public class CountryPicker extends DialogFragment {

    private static final String ARG_TITLE = "dialogTitle";

    private CountryPickerListener mListener = null;

    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, dialogTitle);
        picker.setArguments(args);
        return picker;
    }

    /**
     * Keyed by the upper-case two-letter code, sorted by name.
     */
    public static Map<String, Country> getCountriesByCode() {
        List<Country> countries = new ArrayList<Country>();
        for (String code : Locale.getISOCountries()) {
            // An empty language with the code gives a Locale for the country alone;
            // getDisplayCountry names it in the default locale's language.
            countries.add(new Country(code, new Locale("", code).getDisplayCountry()));
        }
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                // Case-insensitive comparison; names that are equal ignoring case keep their
                // getISOCountries order, because Collections.sort is stable.
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        // LinkedHashMap iterates in insertion order, which keeps the sorted order that the
        // picker's list relies on.
        Map<String, Country> result = new LinkedHashMap<String, Country>();
        for (Country country : countries) {
            result.put(country.getCode(), country);
        }
        return result;
    }

    public void setListener(CountryPickerListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getArguments().getString(ARG_TITLE));

        final List<Country> countries = new ArrayList<Country>(getCountriesByCode().values());
        List<String> names = new ArrayList<String>();
        for (Country country : countries) {
            names.add(country.getName());
        }

        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    // position indexes countries because names was built from it in the same
                    // order.
                    Country country = countries.get(position);
                    mListener.onSelectCountry(country.getName(), country.getCode());
                }
            }
        });
        return list;
    }
}
