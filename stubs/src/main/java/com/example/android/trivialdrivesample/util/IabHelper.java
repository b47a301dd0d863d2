/*
 * Stand-in for the trivialdrive in-app billing helper (not served by any registry). Billing is a
 * store service: this helper is never connected to one, so it claims no purchase result.
 */
package com.example.android.trivialdrivesample.util;

import android.content.Intent;

public class IabHelper {
    /** Hands an activity result to the purchase in progress; true when it was one. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
