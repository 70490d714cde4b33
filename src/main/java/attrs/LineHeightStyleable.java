package attrs;

import com.valrono.privline.R;

/**
 * Attribute arrays read by LineHeightTextView, each sorted by attribute id as
 * obtainStyledAttributes needs.
 */
public final class LineHeightStyleable {
    /**
     * 0 the text appearance, 1 android:lineHeight, 2 lineHeight.
     */
    public static final int[] viewAttrs = {
            android.R.attr.textAppearance, android.R.attr.lineHeight, R.attr.lineHeight};
    /**
     * 0 android:letterSpacing (not read), 1 android:lineHeight, 2 lineHeight.
     */
    public static final int[] appearanceAttrs = {
            android.R.attr.letterSpacing, android.R.attr.lineHeight, R.attr.lineHeight};
}
