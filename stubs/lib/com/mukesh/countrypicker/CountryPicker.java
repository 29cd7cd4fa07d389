// Stand-in for the country picker library (com.mukesh.countrypicker.CountryPicker, builder g_2), as
// the app calls it: it shows the countries it is handed in a plain list dialog
// (android.app.AlertDialog, one item per country name) and hands the picked one to the listener.
package com.mukesh.countrypicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.mukesh.countrypicker.i.b_2;

import androidx.core.os.ConfigurationCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CountryPicker {
    /** Sort order given to the builder's a(int): by name. Any other value keeps the order handed. */
    public static final int SORT_BY_NAME = 1;

    private final List<c_2> countries;
    private final b_2 listener;

    private CountryPicker(List<c_2> countries, b_2 listener) {
        this.countries = countries;
        this.listener = listener;
    }

    /** Shows the list over the activity; a null or finishing activity shows nothing. */
    public void a(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        CharSequence[] names = new CharSequence[countries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = countries.get(i).d();
        }
        new AlertDialog.Builder(activity)
                .setItems(names, (dialog, which) -> {
                    if (listener != null) {
                        listener.a(countries.get(which));
                    }
                })
                .show();
    }

    /** The builder. */
    public static class g_2 {
        private Context context;
        private List<?> countries = new ArrayList<>();
        private int sortBy;
        private b_2 listener;

        /** The context whose locale names the countries handed as ISO codes. */
        public g_2 a(Context context) {
            this.context = context;
            return this;
        }

        /** Whether the list can be searched: the plain list has no search field, so it is shown whole. */
        public g_2 a(boolean canSearch) {
            return this;
        }

        /** The countries to show: c_2 items, or ISO codes (Strings) named in the context's locale. */
        public g_2 a(List<?> countries) {
            this.countries = countries;
            return this;
        }

        public g_2 a(int sortBy) {
            this.sortBy = sortBy;
            return this;
        }

        public g_2 a(b_2 listener) {
            this.listener = listener;
            return this;
        }

        public CountryPicker a() {
            Locale locale = context != null
                    ? ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0)
                    : Locale.getDefault();
            List<c_2> list = new ArrayList<>();
            for (Object item : countries) {
                if (item instanceof c_2) {
                    list.add((c_2) item);
                } else if (item != null) {
                    String code = item.toString();
                    list.add(new c_2(code, new Locale("", code).getDisplayCountry(locale)));
                }
            }
            if (sortBy == SORT_BY_NAME) {
                Collections.sort(list, (x, y) -> x.d().compareToIgnoreCase(y.d()));
            }
            return new CountryPicker(list, listener);
        }
    }
}
