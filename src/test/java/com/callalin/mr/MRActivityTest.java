/*
 * Robolectric tests of MRActivity: its start-up dialog, detections raised off the UI thread, the
 * lifecycle calls it forwards to XigncodeClient, clipboard copying and a few pass-through calls.
 * The client singleton's state is read by reflection through clientField, so these tests depend on
 * its private field names callback, paused and userInfo.
 */
package com.callalin.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import com.wellbia.xigncode.XigncodeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MRActivityTest {

    /**
     * Reads a private field of the XigncodeClient singleton by name; a renamed field makes
     * getDeclaredField throw NoSuchFieldException and fails the calling test.
     */
    private static Object clientField(String name) throws Exception {
        Field field = XigncodeClient.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(XigncodeClient.getInstance());
    }

    @Test
    public void startShowsRefusedLicenceAndQuitFinishes() {
        MRActivity activity = AppStart.launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Abnormal Process Detected", shadowOf(dialog).getTitle().toString());
        // The message is the error code as eight upper-case hex digits, the form %08X gives; for
        // example, 255 reads 000000FF.
        assertEquals(String.format("%08X", XigncodeClient.E_LICENSE_REFUSED), shadowOf(dialog).getMessage().toString());
        assertEquals("Quit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(activity.isFinishing());
        // Back is expected to leave the dialog showing, so Quit is the way out.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detectionFromAnotherThreadIsShownOnTheUiThread() throws Exception {
        MRActivity activity = AppStart.launch().get();
        AlertDialog startDialog = ShadowAlertDialog.getLatestAlertDialog();
        // OnHackDetected runs on a plain thread. After join the latest dialog is still the
        // start-up one, so the new dialog only appears once the main looper runs.
        Thread detector = new Thread(() -> activity.OnHackDetected(255, "detected"));
        detector.start();
        detector.join();
        assertSame(startDialog, ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("000000FF", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void lifecycleReachesTheClientAndBackKeyDoesNothing() throws Exception {
        ActivityController<MRActivity> controller = AppStart.launch();
        // Launch registers the activity itself as the client's callback, and destroy must clear it
        // again, as the final check shows.
        assertSame(controller.get(), clientField("callback"));
        controller.pause();
        assertEquals(true, clientField("paused"));
        controller.resume();
        assertEquals(false, clientField("paused"));
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertNull(clientField("callback"));
    }

    @Test
    public void copyToClipboardPutsTheText() {
        MRActivity activity = AppStart.launch().get();
        MRActivity.CopyToClipboard(activity, "coupon-123");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("coupon-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void antiCheatCallsReachTheClientAndTheJvm() throws Exception {
        MRActivity activity = AppStart.launch().get();
        activity.SetUserInfo_forXignCode("rest-key");
        assertEquals("rest-key", clientField("userInfo"));
        assertNull(activity.GetXignCodeCookie("/game"));
        assertEquals(System.getProperty("os.arch"), activity.GetOSArchitecture());
    }
}
