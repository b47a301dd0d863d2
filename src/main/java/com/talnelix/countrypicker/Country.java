/*
 * An immutable pair of an ISO country code and its display name, as CountryPicker builds them.
 */
package com.talnelix.countrypicker;

public class Country {

    private final String mCode;
    private final String mName;

    public Country(String code, String name) {
        mCode = code;
        mName = name;
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }
}
