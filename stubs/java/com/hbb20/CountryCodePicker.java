// Stand-in for Country Code Picker's CountryCodePicker: a Spinner listing a few countries with
// their dialling codes, India first as the default; getSelectedCountryCodeWithPlus() returns the
// picked one's code, e.g. "+91".
package com.hbb20;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class CountryCodePicker extends Spinner {

    private static final String[] NAMES = {"India", "United States", "United Kingdom", "Australia",
            "Germany", "Singapore", "United Arab Emirates", "Bangladesh"};
    private static final int[] CODES = {91, 1, 44, 61, 49, 65, 971, 880};

    public CountryCodePicker(Context context) {
        super(context);
        init(context);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        String[] labels = new String[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            labels[i] = NAMES[i] + " (+" + CODES[i] + ")";
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }

    public String getSelectedCountryCodeWithPlus() {
        return "+" + CODES[Math.max(0, getSelectedItemPosition())];
    }
}
