package tuner.nasc.doug;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import setget.ukuleletuner.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // The host's media info: every note sound lasts 7 s.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(7000, 0));
        // LoadingTask's background step runs on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static boolean termsAccepted(MainActivity activity) {
        return activity.getSharedPreferences("GDPR", 0).getBoolean("OKTERMO", false);
    }

    /** Launches and answers the consent dialog with YES: the menu shows. */
    static MainActivity launchToMenu() {
        MainActivity activity = launch();
        idleFor(500);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        return activity;
    }

    @Test
    public void consentDialogShowsAfterHalfASecondAndYesOpensTheMenu() {
        MainActivity activity = launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idleFor(500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
        assertEquals("NO, Leave.", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        Spanned text = (Spanned) ((TextView) shadowOf(dialog).getView()).getText();
        assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(termsAccepted(activity));
        assertEquals(1, activity.screenState);
        assertTrue(activity.findViewById(R.id.btStart).isShown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noClosesTheAppAndTheNextLaunchAsksAgain() {
        MainActivity activity = launch();
        idleFor(500);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(termsAccepted(activity));

        launch();
        idleFor(500);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
    }

    @Test
    public void anEarlierYesShowsTheMenuWithoutAsking() {
        launchToMenu().finish();
        ShadowAlertDialog.reset();
        MainActivity activity = launch();
        idleFor(500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.findViewById(R.id.btStart).isShown());
    }
}
