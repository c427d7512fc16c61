/*
 * A punch entry holding up to two values as strings. Helpers parse the first value as a float and
 * build a value-plus-unit summary from a channel config's comma-separated unit string.
 */
package com.nortarix.android.bean;

import com.nortarix.android.utils.StringUtils;

public class PunchContentDto extends BaseDto {

    public String value1;

    public String value2;

    public float getValue1AsFloat() {
        // Falls back to 0 when value1 is empty, fails the StringUtils numeric check, or still
        // fails to parse.
        float ret = 0;
        try {
            if (!StringUtils.isEmpty(value1)
                    && StringUtils.isFloatNumeric(value1)) {
                ret = Float.parseFloat(value1);
            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        return ret;
    }

    public String formatValue1AsFloat() {
        return StringUtils.formatValueAsFloat(value1);
    }

    public String formatValue2AsFloat() {
        return StringUtils.formatValueAsFloat(value2);
    }

    /**
     * Returns an empty string when config or its unit is null or value1 is empty. With both
     * values, unit "kg, cm" gives the formatted value1 followed by "kg", then the formatted value2
     * followed by "cm"; a missing second unit leaves a blank. With only value1, the text before
     * the first comma follows it, or the whole unit if there is no comma.
     */
    public String getScalarSummary(final ChannelDetailConfigDto config) {
        String summary = "";
        if (config == null) {
            summary = "";
        } else if (config != null && config.unit != null
                && !StringUtils.isEmpty(value1)) {
            if (StringUtils.isNotEmpty(value1)
                    && StringUtils.isNotEmpty(value2)) {

                String punch1Unit = null, punch2Unit = null;
                String[] units = config.unit.split(",");
                if (units != null && units.length >= 1) {
                    punch1Unit = units[0].trim();
                } else {
                    punch1Unit = "";
                }
                if (units != null && units.length >= 2) {
                    punch2Unit = units[1].trim();
                } else {
                    punch2Unit = "";
                }
                summary = String.format("%s %s, %s %s", formatValue1AsFloat(),
                        punch1Unit, formatValue2AsFloat(), punch2Unit);
            } else {
                if (config.unit.contains(",")) {
                    String[] units = config.unit.split(",");
                    summary = String.format("%s %s", formatValue1AsFloat(),
                            units[0]);
                } else {
                    summary = String.format("%s %s", formatValue1AsFloat(),
                            config.unit);
                }
            }
        }
        return summary;
    }
}
