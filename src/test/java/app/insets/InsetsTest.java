/*
 * Robolectric tests of the app.insets compat layer. Each builds real platform objects
 * (WindowInsets, windows, EditText, views, animators) and checks what the compat wrappers return
 * or change on them. The bars helper builds insets with only a top status bar and a bottom
 * navigation bar, the start of most inset tests. checkBars drives a BarAppearanceController
 * through setting and clearing both light bars and checks the flag bits after each step.
 */
package app.insets;

import static org.junit.Assert.*;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Insets;
import android.net.Uri;
import android.view.ContentInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.valrono.privline.R;

import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import control.BarAppearanceController;
import graphics.EdgeInsets;
import receivers.DefaultContentReceiver;
import support.ActionBarHost;
import support.DelegateHolder;

/**
 * The insets, bar controller, content, key, view property and animation compat classes, called
 * as their callers call them.
 */
@RunWith(RobolectricTestRunner.class)
public class InsetsTest {
    /**
     * The application context; views built on it are not attached to any window.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Status bar on top only, navigation bar at the bottom only: bars(24, 48) gives top 24, bottom
     * 48, and 0 at left and right.
     */
    private static WindowInsets bars(int top, int bottom) {
        return new WindowInsets.Builder().setInsets(WindowInsets.Type.statusBars(), Insets.of(0, top, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, bottom)).build();
    }

    @Test
    public void toCompatReadsThePlatformInsets() {
        // After setup, an activity's decor view is attached, which gives toCompat an attached view
        // to read from.
        View attached = Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView();
        assertTrue(attached.isAttachedToWindow());
        WindowInsets platform = bars(24, 48);
        // Null, detached and attached views must all give the same edges, and toWindowInsets must
        // hand back the same platform object.
        for (View view : new View[]{null, new View(context), attached}) {
            InsetsCompat insets = InsetsCompat.toCompat(platform, view);
            assertEquals(24, insets.getTop());
            assertEquals(48, insets.getBottom());
            assertSame(platform, insets.toWindowInsets());
        }
        // Both CONSUMED constants must have every edge zero; the OR of the four is zero only when
        // each is.
        for (InsetsCompat consumed : new InsetsCompat[]{InsetsCompat.CONSUMED, InsetsImplDefault.CONSUMED}) {
            assertEquals(0, consumed.getLeft() | consumed.getTop() | consumed.getRight() | consumed.getBottom());
        }
        InsetsCompat a = InsetsCompat.toCompat(platform, null);
        InsetsCompat b = InsetsCompat.toCompat(bars(24, 48), null);
        // Equality is by content: insets built separately with the same bars compare equal and
        // hash alike.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, InsetsCompat.toCompat(bars(24, 0), null));
        // Same edges but round, and still unequal, so equality looks past the four edges to the
        // whole platform insets.
        assertNotEquals(a, InsetsCompat.toCompat(new WindowInsets.Builder(platform).setRound(true).build(), null));
    }

    @Test
    public void insetShrinksPlatformSystemInsets() {
        // Subtracts per edge and clamps at zero: top 24-10 = 14, and bottom 48-60 gives 0 rather
        // than -12.
        InsetsCompat shrunk = InsetsCompat.toCompat(bars(24, 48), null).impl.inset(0, 10, 0, 60);
        assertEquals(14, shrunk.getTop());
        assertEquals(0, shrunk.getBottom());
        // The shrink must reach the platform insets from toWindowInsets, not only the compat
        // getters.
        assertEquals(14, shrunk.toWindowInsets().getSystemWindowInsetTop());
    }

    @Test
    public void applyInsetsListenerChangesWhatTheViewGets() {
        View view = new View(context);
        InsetsCompat[] got = new InsetsCompat[1];
        // The listener records what it got and returns it shrunk by 4 at the top and 8 at the
        // bottom.
        InsetsCompat.setOnApplyInsetsListener(view, (v, insets) -> (got[0] = insets).impl.inset(0, 4, 0, 8));
        WindowInsets result = view.dispatchApplyWindowInsets(bars(24, 48));
        assertEquals(24, got[0].getTop());
        // The view ends up with the listener's result: 24-4 = 20 at the top and 48-8 = 40 at the
        // bottom.
        assertEquals(20, result.getSystemWindowInsetTop());
        assertEquals(40, result.getSystemWindowInsetBottom());
        // a result without platform insets: the platform gets the insets consumed
        InsetsCompat.setOnApplyInsetsListener(view, (v, insets) -> new InsetsCompat());
        assertEquals(0, view.dispatchApplyWindowInsets(bars(24, 48)).getSystemWindowInsetTop());
        InsetsCompat.setOnApplyInsetsListener(view, null);
        // With the listener cleared, the view handles the insets itself, and the top stays 24.
        assertEquals(24, view.dispatchApplyWindowInsets(bars(24, 48)).getSystemWindowInsetTop());
    }

    @Test
    public void subtractInsetsClampsAtZero() {
        // Per edge, max(0, inset - amount): 10-4 = 6, 20-30 clamps to 0, 0-1 clamps to 0, and 5-5
        // = 0.
        assertEquals(EdgeInsets.of(6, 0, 0, 0), InsetsCompat.subtractInsets(EdgeInsets.of(10, 20, 0, 5), 4, 30, 1, 5));
        // 2-1 = 1 on every edge, so no clamping takes place.
        assertEquals(EdgeInsets.of(1, 1, 1, 1), InsetsCompat.subtractInsets(EdgeInsets.of(2, 2, 2, 2), 1, 1, 1, 1));
    }

    /**
     * Each step changes one bar and checks both bits, so a setter that overwrites the other bar
     * fails: with both set, clearing status must leave only nav.
     */
    private static void checkBars(BarAppearanceController c, IntSupplier read, int status, int nav) {
        c.setLightStatusBar(true);
        assertEquals(status, read.getAsInt());
        c.setLightNavigationBar(true);
        assertEquals(status | nav, read.getAsInt());
        c.setLightStatusBar(false);
        assertEquals(nav, read.getAsInt());
        c.setLightNavigationBar(false);
        assertEquals(0, read.getAsInt());
    }

    @Test
    public void controllersSwitchLightBars() {
        Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        // Light bars as the legacy system UI visibility flags of the decor view.
        int status = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        int nav = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        // Masked to the two light-bar bits, so other visibility flags on the decor view don't
        // affect the comparisons.
        IntSupplier flags = () -> window.getDecorView().getSystemUiVisibility() & (status | nav);
        // Light bars as WindowInsetsController appearance bits.
        int lightStatus = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        int lightNav = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        InsetsControllerCompat compat = new InsetsControllerCompat(window);
        // The same compat controller is checked twice, once through the decor view's legacy flags
        // and once through its insetsController's appearance bits, so it must keep both in step.
        checkBars(compat, flags, status, nav);
        checkBars(compat, () -> compat.insetsController.getSystemBarsAppearance() & (lightStatus | lightNav),
                lightStatus, lightNav);
        // The legacy controller is checked only through the visibility flags.
        checkBars(new LegacyLightNavBarController(window), flags, status, nav);
    }

    @Test
    public void receivedTextLandsInEditText() {
        EditText edit = new EditText(context);
        edit.setText("ab");
        // The cursor sits between a and b, so the text is inserted, not replacing anything.
        edit.setSelection(1);
        ReceiveContentAdapter adapter = new ReceiveContentAdapter(new DefaultContentReceiver());
        ClipData clip = ClipData.newPlainText("", "X");
        // Null from the adapter means the receiver consumed the content.
        assertNull(adapter.onReceiveContent(edit, new ContentInfo.Builder(clip, ContentInfo.SOURCE_CLIPBOARD).build()));
        assertEquals("aXb", edit.getText().toString());
        // Not a text field: the payload goes back unhandled.
        ContentInfo other = new ContentInfo.Builder(ClipData.newRawUri("", Uri.parse("content://x/1")),
                ContentInfo.SOURCE_APP).build();
        // A plain View has no editable text, so the same ContentInfo object comes back unhandled.
        assertSame(other, adapter.onReceiveContent(new View(context), other));
    }

    @Test
    public void findDispatchTargetVisitsOnlyKeyedViews() {
        FrameLayout group = new FrameLayout(context);
        View keyed = new View(context);
        View other = new View(context);
        group.addView(keyed);
        group.addView(other);
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        KeyEvent[] got = new KeyEvent[1];
        ArrayList<OnUnhandledKeyEventListener> handling = new ArrayList<>();
        // This listener records the event and reports it as handled.
        handling.add((v, e) -> (got[0] = e) == event);
        ArrayList<OnUnhandledKeyEventListener> declining = new ArrayList<>();
        declining.add((v, e) -> false);
        // other handles, but it is not keyed, so it is not visited
        other.setTag(R.id.tag_unhandled_key_listeners, handling);
        // At first, keyed has only the declining listener, so nothing handles the event.
        keyed.setTag(R.id.tag_unhandled_key_listeners, declining);
        UnhandledKeyHelper helper = new UnhandledKeyHelper();
        // Only views in keyedViews are searched: the group and keyed, but not other.
        helper.keyedViews = new WeakHashMap<>();
        helper.keyedViews.put(group, true);
        helper.keyedViews.put(keyed, true);
        assertNull(helper.findDispatchTarget(group, event));
        // got stays null, which shows that other's handling listener never ran.
        assertNull(got[0]);
        // a listener of the keyed view handles it: that view is the target
        declining.add(handling.get(0));
        // With the handling listener now in keyed's list, the event is handled, keyed is returned,
        // and got holds the event.
        assertSame(keyed, helper.findDispatchTarget(group, event));
        assertSame(event, got[0]);
    }

    @Test
    public void viewPropertyFlagReadsTheViewsFlag() {
        View view = new View(context);
        view.setScreenReaderFocusable(true);
        // (0, 0) follows screen-reader focusable, set just above; (0, 1) follows accessibility
        // heading, still false.
        assertTrue(new ViewPropertyFlag(0, 0).getValueForView(view));
        assertFalse(new ViewPropertyFlag(0, 1).getValueForView(view));
        view.setAccessibilityHeading(true);
        // Once the heading is set, the (0, 1) flag reads true.
        assertTrue(new ViewPropertyFlag(0, 1).getValueForView(view));
    }

    @Test
    public void animationFrameInvalidatesContainerParent() {
        boolean[] invalidated = {false};
        // The parent overrides invalidate to record that it was called.
        FrameLayout parent = new FrameLayout(context) {
            @Override
            public void invalidate() {
                invalidated[0] = true;
            }
        };
        View container = new View(context);
        parent.addView(container);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        // The container is both the host's container view and the view handed to the invalidator.
        animator.addUpdateListener(new AnimationInvalidator(new DelegateHolder(new ActionBarHost(container)), container));
        // Cleared after setup, so only the frame's invalidation counts.
        invalidated[0] = false;
        // Setting the play time on an animator that was never started still calls its update
        // listeners, giving one frame.
        animator.setCurrentPlayTime(10);
        assertTrue(invalidated[0]);
    }
}
