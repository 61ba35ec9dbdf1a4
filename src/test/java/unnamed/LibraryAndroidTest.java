/*
 * Exercises several library classes in a Robolectric environment. It checks a carousel strategy's
 * keylines for different container widths, item counts and alignments, and a password toggle
 * delegate on a Material text field. It also checks two measurement tasks that hand an event to a
 * bound service or log that none is bound, and a fragment host starting activities. Each test
 * builds its objects directly, filling abstract types with small anonymous implementations.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.Carousel;
import com.google.android.material.carousel.KeylineState;
import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LibraryAndroidTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A horizontal carousel 400 high with the given width, item count and alignment; going by the
     * expected keylines, alignment 0 lays items from the start and 1 centres them.
     */
    private static Carousel carousel(int width, int itemCount, int alignment) {
        return new Carousel() {
            public int getContainerWidth() { return width; }
            public int getContainerHeight() { return 400; }
            public boolean isHorizontal() { return true; }
            public int getCarouselAlignment() { return alignment; }
            public int getItemCount() { return itemCount; }
        };
    }

    /** Each keyline as "visible centre/size", read from Material's package-private state. */
    private static List<String> keylines(KeylineState state) throws Exception {
        Method getKeylines = KeylineState.class.getDeclaredMethod("getKeylines");
        getKeylines.setAccessible(true);
        List<String> out = new ArrayList<>();
        for (Object keyline : (List<?>) getKeylines.invoke(state)) {
            Field loc = keyline.getClass().getDeclaredField("locOffset");
            Field size = keyline.getClass().getDeclaredField("maskedItemSize");
            loc.setAccessible(true);
            size.setAccessible(true);
            // Rounding makes fractional keylines comparable: a width of 1000 over three items
            // gives sizes of 333.3 and centres of 166.7, 500 and 833.3, which read as 167/333,
            // 500/333 and 833/333.
            out.add(Math.round(loc.getFloat(keyline)) + "/" + Math.round(size.getFloat(keyline)));
        }
        return out;
    }

    @Test
    public void carouselStrategyArrangesKeylinesForContainerAndItemSize() throws Exception {
        MultiSizeCarouselStrategy strategy = new MultiSizeCarouselStrategy();
        // Small items are kept between 40 and 100 wide.
        strategy.setSmallItemSizeMin(40);
        strategy.setSmallItemSizeMax(100);
        View child = new View(app);
        child.setLayoutParams(new RecyclerView.LayoutParams(300, 400));
        // The first child is measured at exactly 300 by 400, so 300 becomes the large item size.
        child.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));

        // The first and last keylines are the anchors, so indexes 1 to 4 are the visible items:
        // 300 + 300 + 300 + 100 = 1000, with centres at 150, 450, 750 and 950.
        List<String> lines = keylines(strategy.onFirstChildMeasuredWithMargins(carousel(1000, 10, 0), child));
        // three large items of 300 and one small one of 100 fill 1000, between two anchors
        assertEquals(List.of("150/300", "450/300", "750/300", "950/100"), lines.subList(1, 5));
        assertEquals(6, lines.size());
        // keylineCount records the four items that fit; a list of only 3 items must refresh the
        // keylines, while a list of 10 keeps them.
        assertEquals(4, strategy.keylineCount);
        assertTrue(strategy.shouldRefreshKeylineState(carousel(1000, 3, 0), 4));
        assertFalse(strategy.shouldRefreshKeylineState(carousel(1000, 10, 0), 4));

        // two items in the list: the small item goes and the large ones share its space
        lines = keylines(strategy.onFirstChildMeasuredWithMargins(carousel(1000, 2, 0), child));
        assertEquals(List.of("167/333", "500/333", "833/333"), lines.subList(1, 4));

        // centred: a small item at each end of the large ones
        lines = keylines(strategy.onFirstChildMeasuredWithMargins(carousel(1000, 10, 1), child));
        // Three large items take 900, and the 100 left is split into two small items of 50 at
        // either end, centred at 25 and 975; the large centres are 200, 500 and 800.
        assertEquals(List.of("25/50", "200/300", "500/300", "800/300", "975/50"), lines.subList(1, 6));
    }

    @Test
    public void passwordToggleSwitchesHiddenAndShownAndKeepsTheCaret() {
        // A Material theme is needed before TextInputLayout can be constructed.
        ContextThemeWrapper themed = new ContextThemeWrapper(app,
                com.google.android.material.R.style.Theme_MaterialComponents_Light);
        TextInputLayout layout = new TextInputLayout(themed);
        EditText field = new EditText(themed);
        layout.addView(field);
        layout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        layout.setEndIconCheckable(true);
        PasswordToggleEndIconDelegate delegate = new PasswordToggleEndIconDelegate(layout, 0);
        delegate.setEditText(field);
        field.setText("secret");
        delegate.forcePasswordTransform();
        // The text starts hidden and the caret is put at 3, so each toggle can be checked to keep
        // the caret in place.
        field.setSelection(3);
        CheckableImageButton icon = layout.findViewById(com.google.android.material.R.id.text_input_end_icon);

        // The first click shows the text: there is no transformation, the caret stays at 3 and the
        // icon becomes checked.
        delegate.getOnIconClickListener().onClick(icon);
        assertNull(field.getTransformationMethod());
        assertEquals(3, field.getSelectionEnd());
        assertTrue(icon.isChecked());

        // The second click hides the text again with a password transformation and unchecks the
        // icon.
        delegate.getOnIconClickListener().onClick(icon);
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(3, field.getSelectionEnd());
        assertFalse(icon.isChecked());
    }

    @Test
    public void backgroundedTaskHandsItsEventToTheServiceOrLogsItsAbsence() {
        List<Object> sent = new ArrayList<>();
        RemoteService service = new RemoteService() {
            public void sendAppBackgrounded(BackgroundEventParams params) { sent.add(params); }
            public byte[] sendEvent(ParcelEvent event, String serviceId) { return null; }
        };
        BackgroundEventParams params = new BackgroundEventParams(null);
        AppMeasurement measurement = new AppMeasurement(service);
        new AppBackgroundedTask(measurement, params).run();
        // The bound service gets the params exactly once, and the measurement records when it made
        // the call.
        assertEquals(List.of(params), sent);
        assertTrue(measurement.lastServiceCallMillis > 0);

        // With no service, the task sends nothing more and logs the failure under the
        // measurement's tag.
        new AppBackgroundedTask(new AppMeasurement(null), params).run();
        assertEquals(1, sent.size());
        assertEquals("Failed to send app backgrounded",
                ShadowLog.getLogsForTag(AppMeasurement.TAG).get(0).msg);
    }

    @Test
    public void uploadTaskDeliversTheServicesAnswerOrNullWhenNoServiceIsBound() {
        List<String> sent = new ArrayList<>();
        RemoteService service = new RemoteService() {
            public void sendAppBackgrounded(BackgroundEventParams params) { }
            public byte[] sendEvent(ParcelEvent event, String serviceId) {
                sent.add(event.name + "@" + serviceId);
                return new byte[] {1, 2};
            }
        };
        AppMeasurement measurement = new AppMeasurement(service);
        List<byte[]> results = new ArrayList<>();
        // The service's answer goes to results::add; the service itself sees the upload as
        // name@serviceId.
        new EventUploadTask(measurement, new ParcelEvent("open", null), "svc", results::add).run();
        assertEquals(List.of("open@svc"), sent);
        assertEquals(2, results.get(0).length);

        // the service was released after the upload, so the next one is discarded
        new EventUploadTask(measurement, new ParcelEvent("close", null), "svc", results::add).run();
        assertEquals(1, sent.size());
        // The callback still runs, with null, and the discarded upload is logged.
        assertNull(results.get(1));
        assertEquals("Discarding data. Failed to send event to service to bundle",
                ShadowLog.getLogsForTag(AppMeasurement.TAG).get(0).msg);
    }

    @Test
    public void fragmentHostStartsActivitiesWithoutRequestCodeOnly() {
        // Every abstract member is filled with a no-op; starting an activity needs only the
        // context passed in.
        FragmentHostCallbacks host = new FragmentHostCallbacks(null, app, new Handler(Looper.getMainLooper()), 0) {
            public Object getHost() { return null; }
            public void dump(String p, FileDescriptor fd, PrintWriter w, String[] a) { }
            public LayoutInflater getLayoutInflater() { return LayoutInflater.from(app); }
            public void onInvalidateOptionsMenu() { }
            public View onFindViewById(int id) { return null; }
            public boolean onHasView() { return false; }
        };
        // NEW_TASK is set because the intent is started from an application context rather than
        // from an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A request code of -1 asks for no result, so the host starts the intent on its context.
        host.startActivityFromFragment(null, intent, -1, null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        try {
            // A real request code must throw IllegalStateException; if the call returns, the next
            // line fails the test.
            host.startActivityFromFragment(null, intent, 5, null);
            throw new AssertionError("a request code needs a FragmentActivity host");
        } catch (IllegalStateException expected) {
        }
    }
}
