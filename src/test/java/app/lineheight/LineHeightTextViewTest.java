/*
 * Checks under Robolectric that LineHeightTextView uses the line height from the text appearance
 * it is given, that its own lineHeight attribute wins over that appearance, and that a theme
 * overlay turns the appearance lookup off.
 */
package app.lineheight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import androidx.appcompat.widget.AppCompatTextView;

import com.valrono.privline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Where LineHeightTextView takes its line height from.
 */
@RunWith(RobolectricTestRunner.class)
public class LineHeightTextViewTest {

    @Test
    public void lineHeightComesFromTextAppearanceUnlessSetOrDisabled() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet appearance = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textAppearance, "@style/TextAppearance.Test.LineHeight").build();
        // A plain AppCompatTextView with the same attributes is the baseline; it must not reach
        // 77, so the 77 asserted next can only come from LineHeightTextView reading the
        // appearance.
        int plain = new AppCompatTextView(context, appearance).getLineHeight();
        assertNotEquals(77, plain);
        assertEquals(77, new LineHeightTextView(context, appearance).getLineHeight());
        AttributeSet own = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textAppearance, "@style/TextAppearance.Test.LineHeight")
                .addAttribute(android.R.attr.lineHeight, "30px").build();
        assertEquals(30, new LineHeightTextView(context, own).getLineHeight());
        Context disabled = new ContextThemeWrapper(context, R.style.ThemeOverlay_Test_NoAppearanceLineHeight);
        // Under the overlay the view falls back to exactly the baseline height.
        assertEquals(plain, new LineHeightTextView(disabled, appearance).getLineHeight());
    }
}
