/*
 * Checks the app's entry points under Robolectric: the splash screen handing over to the home
 * screen after its delay, the www link opening a browser intent, and DialogInfo in its attention
 * form.
 */
package com.brimeno.studentfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void backend() throws Exception {
        TestSupport.startBackend();
    }

    @Test
    public void splashShowsProgressThenOpensMainAndFinishes() throws Exception {
        // The progress view shows at once. After 3 seconds of main-looper time the splash starts
        // MainActivity and finishes. The started intent is reused to build the home screen, which
        // shows "none" when no one is logged in.
        ActivitySpalsh splash = Robolectric.buildActivity(ActivitySpalsh.class).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progressRegister).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next = TestSupport.started(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestSupport.settle();
        assertEquals("none", TestSupport.text(main, R.id.text_user));
    }

    @Test
    public void wwwOpensTheAppPageInTheBrowser() {
        // No settle here, because only the intent that the www click starts is checked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.click(main, "www");

        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://fitness-app.example/"), browser.getData());
    }

    @Test
    public void attentionDialogShowsRedTitleAndTextAndClosesOnItsCloseText() {
        ActivitySpalsh activity = Robolectric.buildActivity(ActivitySpalsh.class).setup().get();
        // With 2 as its second argument, DialogInfo is expected to show the attention title in
        // Color.RED above the text from setText, and to close when its close text is tapped.
        DialogInfo dialog = new DialogInfo(activity, 2);
        dialog.setText("Sprawdź dane");
        dialog.show();

        TextView title = dialog.findViewById(R.id.text_info_title);
        assertEquals(TestSupport.str(R.string.labelAttention), title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals("Sprawdź dane", TestSupport.dialogText());

        dialog.findViewById(R.id.text_info_close).performClick();
        assertFalse(dialog.isShowing());
    }
}
