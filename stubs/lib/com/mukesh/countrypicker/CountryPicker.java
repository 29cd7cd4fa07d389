// Stand-in for the country picker library (com.mukesh.countrypicker.CountryPicker and its Builder), as
// the app calls it: it shows the countries it is handed in a plain list dialog
// (android.app.AlertDialog, one item per country name) and hands the picked one to the listener.
package com.mukesh.countrypicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.mukesh.countrypicker.listeners.OnCountryPickerListener;

import androidx.core.os.ConfigurationCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CountryPicker {
    /** Sort order given to the builder's sortBy(int): by name. Any other value keeps the order handed. */
    public static final int SORT_BY_NAME = 1;

    private final List<Country> countries;
    private final OnCountryPickerListener listener;

    private CountryPicker(List<Country> countries, OnCountryPickerListener listener) {
        this.countries = countries;
        this.listener = listener;
    }

    /** Shows the list over the activity; a null or finishing activity shows nothing. */
    public void showDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        CharSequence[] names = new CharSequence[countries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = countries.get(i).getName();
        }
        new AlertDialog.Builder(activity)
                .setItems(names, (dialog, which) -> {
                    if (listener != null) {
                        listener.onSelectCountry(countries.get(which));
                    }
                })
                .show();
    }

    /** The builder. */
    public static class Builder {
        private Context context;
        /**
         * Starts empty, so a picker built without countries() lists nothing, unlike the library,
         * which lists every country by default.
         */
        private List<?> countries = new ArrayList<>();
        private int sortBy;
        private OnCountryPickerListener listener;

        /** The context whose locale names the countries handed as ISO codes. */
        public Builder with(Context context) {
            this.context = context;
            return this;
        }

        /** Whether the list can be searched: the plain list has no search field, so it is shown whole. */
        public Builder canSearch(boolean canSearch) {
            return this;
        }

        /** The countries to show: Country items, or ISO codes (Strings) named in the context's locale. */
        public Builder countries(List<?> countries) {
            this.countries = countries;
            return this;
        }

        public Builder sortBy(int sortBy) {
            this.sortBy = sortBy;
            return this;
        }

        public Builder listener(OnCountryPickerListener listener) {
            this.listener = listener;
            return this;
        }

        public CountryPicker build() {
            Locale locale = context != null
                    ? ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0)
                    : Locale.getDefault();
            List<Country> list = new ArrayList<>();
            for (Object item : countries) {
                if (item instanceof Country) {
                    list.add((Country) item);
                } else if (item != null) {
                    String code = item.toString();
                    list.add(new Country(code, new Locale("", code).getDisplayCountry(locale)));
                }
            }
            // SORT_BY_NAME is the only order applied here; the library's other sortBy orders, such
            // as by ISO code, leave the list unsorted.
            if (sortBy == SORT_BY_NAME) {
                Collections.sort(list, (x, y) -> x.getName().compareToIgnoreCase(y.getName()));
            }
            return new CountryPicker(list, listener);
        }
    }
}
