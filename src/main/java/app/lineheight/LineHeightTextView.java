/*
 * Gives a text view its line height from its own attributes or, failing that, from its text
 * appearance style. The constructor resolves positions 1 and 2 of the view attributes. Only when
 * neither yields a size does it pass the appearance resource at position 0 to
 * applyLineHeightFromStyle, which setTextAppearance also calls. Both paths run only while the
 * theme flag textAppearanceLineHeightEnabled, which defaults to true, is on.
 */
package app.lineheight;

import attrs.LineHeightStyleable;
import helpers.ThemeHelper;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.valrono.privline.R;

public final class LineHeightTextView extends AppCompatTextView {
    public LineHeightTextView(Context context, AttributeSet attributeSet) {
        super(ThemeHelper.wrapContext(context, attributeSet, android.R.attr.textViewStyle, 0), attributeSet, android.R.attr.textViewStyle);
        Context themedContext = getContext();
        if (ThemeHelper.resolveBoolean(themedContext, R.attr.textAppearanceLineHeightEnabled, true)) {
            Resources.Theme theme = themedContext.getTheme();
            TypedArray attributes = theme.obtainStyledAttributes(attributeSet, LineHeightStyleable.viewAttrs, android.R.attr.textViewStyle, 0);
            boolean hasAppearance = true;
            boolean lineHeightUnset = resolveDimension(themedContext, attributes, 1, 2) == -1;
            attributes.recycle();
            // Only fall back to the text appearance when the view sets no line height itself
            if (lineHeightUnset) {
                // The first array is already recycled, so the attributes are obtained again to
                // read the appearance resource.
                TypedArray textAppearanceAttrs = theme.obtainStyledAttributes(attributeSet, LineHeightStyleable.viewAttrs, android.R.attr.textViewStyle, 0);
                int resourceId = textAppearanceAttrs.getResourceId(0, -1);
                textAppearanceAttrs.recycle();
                if (resourceId == -1) {
                    hasAppearance = false;
                }
                if (!hasAppearance) {
                    return;
                }
                applyLineHeightFromStyle(resourceId, theme);
            }
        }
    }

    public static int resolveDimension(Context context, TypedArray typedArray, int... attrIndices) {
        int dimension = -1;
        int index = 0;
        // Stops at the first index that gives zero or more pixels: for indices (1, 2), if 1 is
        // unset and 2 gives 24, the result is 24, and -1 comes back only when every index fails.
        while (index < attrIndices.length && dimension < 0) {
            int attrIndex = attrIndices[index];
            TypedValue typedValue = new TypedValue();
            if (!typedArray.getValue(attrIndex, typedValue) || typedValue.type != TypedValue.TYPE_ATTRIBUTE) {
                dimension = typedArray.getDimensionPixelSize(attrIndex, -1);
            } else {
                // A theme attribute reference cannot be read as a dimension directly, so the
                // attribute it names in data is resolved through the theme.
                TypedArray themeAttrs = context.getTheme().obtainStyledAttributes(new int[]{typedValue.data});
                dimension = themeAttrs.getDimensionPixelSize(0, -1);
                themeAttrs.recycle();
            }
            index++;
        }
        return dimension;
    }

    public final void applyLineHeightFromStyle(int resId, Resources.Theme theme) {
        TypedArray appearanceAttrs = theme.obtainStyledAttributes(resId, LineHeightStyleable.appearanceAttrs);
        int lineHeight = resolveDimension(getContext(), appearanceAttrs, 1, 2);
        appearanceAttrs.recycle();
        // A negative result means the style has no line height, so the current one stays.
        if (lineHeight >= 0) {
            setLineHeight(lineHeight);
        }
    }

    @Override // android.widget.TextView
    public final void setTextAppearance(Context context, int resId) {
        // super goes first so that the style's line height is set after it.
        super.setTextAppearance(context, resId);
        if (ThemeHelper.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true)) {
            applyLineHeightFromStyle(resId, context.getTheme());
        }
    }
}
