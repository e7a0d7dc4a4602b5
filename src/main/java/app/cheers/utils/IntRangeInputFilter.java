package app.cheers.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only when the text it leaves is empty or parses as an int within min..max. The
 * bounds may be given in either order.
 */
public class IntRangeInputFilter implements InputFilter {
    private int min;
    private int max;

    public IntRangeInputFilter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
            if (result.isEmpty())
                return null;
            int input = Integer.parseInt(result);
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) { }
        // Returning "" rejects the edit; text that cannot be parsed, such as a lone "-" or an int
        // overflow, is rejected too.
        return "";
    }

    private boolean isInRange(int min, int max, int input) {
        if (max > min)
            return input >= min && input <= max;
        else
            return input >= max && input <= min;
    }
}
