/*
 * Checks three app pieces in isolation, each built by hand with no activity: the Glide module
 * declared in the manifest, NestedScrollWebView passing drag it cannot use to a nested-scrolling
 * parent, and MaxTextureSizeLinearLayout recording the canvas bitmap limits into TextureLimits.
 * Touch and draw methods are called directly with synthetic events and an overridden Canvas, so
 * each result follows from known inputs.
 */
package net.mivorio.dev459376.app636508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    @Test
    public void glideModuleAsksForArgb8888() {
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous subclass store the format, because captured
        // locals must be effectively final.
        final DecodeFormat[] chosen = new DecodeFormat[1];
        // The override records the format and still delegates, so the builder behaves as it
        // normally would.
        GlideBuilder builder = new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                chosen[0] = format;
                return super.setDecodeFormat(format);
            }
        };
        // Glide finds its modules in the manifest's meta-data.
        List<GlideModule> modules = new ManifestParser(context).parse();
        // Exactly one module must be declared, so index 0 is the app's own module.
        assertEquals(1, modules.size());
        modules.get(0).applyOptions(context, builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, chosen[0]);
    }

    /** A parent that takes vertical nested scrolls and records what reaches it. */
    static class RecordingScrollView extends ScrollView {
        /**
         * Running sum of the unconsumed vertical deltas handed up by the child.
         */
        int unconsumedY;
        /**
         * Set once the child ends its nested scroll.
         */
        boolean stopped;

        RecordingScrollView(Context context) {
            super(context);
            setNestedScrollingEnabled(true);
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            unconsumedY += dyUnconsumed;
        }

        @Override
        public void onStopNestedScroll(View target) {
            stopped = true;
        }
    }

    @Test
    public void webViewOffersTheDragItCannotTakeToItsParent() {
        Context context = RuntimeEnvironment.getApplication();
        RecordingScrollView parent = new RecordingScrollView(context);
        NestedScrollWebView webView = new NestedScrollWebView(context);
        parent.addView(webView);

        // All three events share one down time, so they form a single gesture.
        long t = SystemClock.uptimeMillis();
        // ACTION_DOWN is what starts the nested scroll, so after it the web view must have found
        // the parent.
        webView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        assertTrue(webView.hasNestedScrollingParent());
        // Dragging down at the top of the content: the web view can't scroll up past 0.
        webView.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 130, 0));
        // The finger moves from y 100 to 130; the scroll delta is 100 − 130 = −30, and since
        // nothing can be consumed at the top, all of it reaches the parent.
        assertEquals(-30, parent.unconsumedY);

        // ACTION_UP ends the nested scroll: the parent gets onStopNestedScroll and the child drops
        // its link to it.
        webView.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 130, 0));
        assertTrue(parent.stopped);
        assertTrue(!webView.hasNestedScrollingParent());
    }

    @Test
    public void layoutRecordsTextureLimitsOnceOnHardwareDraw() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
        // The layout must start with drawing enabled, or onDraw would never run to record the
        // limits.
        assertTrue(!layout.willNotDraw());
        // The anonymous Canvas reports hardware acceleration and limits of 4096 by 2048, which the
        // layout must copy into TextureLimits.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        // willNotDraw turning true means later frames skip onDraw, which is what limits the
        // recording to the first hardware draw.
        assertTrue(layout.willNotDraw());
    }
}
