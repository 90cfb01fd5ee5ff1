/*
 * Chart value formatter that renders each value as a whole number with thousands grouping,
 * ignoring the entry, data set and viewport arguments.
 */
package com.fenrarex.manaport_android;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class MyValueFormatter implements ValueFormatter
{
    private DecimalFormat mFormat;

    public MyValueFormatter() {
        // There are no fraction digits, so 1234567.8 becomes "1,234,568", using the default
        // locale's separators.
        mFormat = new DecimalFormat("###,###,##0");
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                    ViewPortHandler viewPortHandler) {
        return mFormat.format(value);
    }
}
