// Stand-in for the country picker library's selection listener
// (com.mukesh.countrypicker.listeners.OnCountryPickerListener).
package com.mukesh.countrypicker.listeners;

import com.mukesh.countrypicker.Country;

public interface OnCountryPickerListener {
    /** Called with the country the user picked. */
    void onSelectCountry(Country country);
}
