/*
 * Receives the picked country's display name and ISO code from CountryPicker.
 */
package com.talnelix.countrypicker;

public interface CountryPickerListener {
    void onSelectCountry(String name, String code);
}
