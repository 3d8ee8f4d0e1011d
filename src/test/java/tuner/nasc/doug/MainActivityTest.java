/*
 * Robolectric tests that drive MainActivity from the consent dialog through the menu and the
 * loading step to the tuner, checking dialogs, stored consent, button colours and labels, and the
 * media player's state. The static helpers build each screen in turn: launch, then launchToMenu,
 * then launchToTuner, so each test starts from the screen it needs. The main looper is paused, so
 * delayed work such as the dialog at 500 ms and each 6 s sequence step runs only when idleFor
 * advances the clock. Consent lives in the "GDPR" preferences under "OKTERMO", so it carries over
 * between launches within one test.
 */
package tuner.nasc.doug;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.EMULATE;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.app.AlertDialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import setget.ukuleletuner.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before each test, so a test can still replace the media info provider, as the one at
     * 272 does, before it launches the activity.
     */
    @Before
    public void setUp() {
        // The host's media info: every note sound lasts 7 s.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(7000, 0));
        // Calls that a player's state does not allow throw, as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(EMULATE));
        // LoadingTask's background step runs on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * setup() drives the activity through create, start and resume with its views laid out, but it
     * leaves delayed main-looper posts waiting.
     */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Moves the paused looper's clock forward and runs each posted task that falls due within that
     * span, in time order.
     */
    static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * performClick runs the listener at once; idle() then runs work posted for now but nothing
     * delayed.
     */
    static void click(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Gives the last AlertDialog shown since the last reset, or null if there was none; the
     * assertNull at 137 relies on that.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Reads the same file and key as the activity, with MODE_PRIVATE (0), and reports false while
     * the key is unset.
     */
    static boolean termsAccepted(MainActivity activity) {
        return activity.getSharedPreferences("GDPR", 0).getBoolean("OKTERMO", false);
    }

    /**
     * Needs the consent dialog to have been shown; with consent already stored, dialog() gives
     * whichever dialog was shown last and the click lands on that one.
     */
    static MainActivity launchToMenu() {
        MainActivity activity = launch();
        idleFor(500);
        click(dialog().getButton(BUTTON_POSITIVE));
        return activity;
    }

    /** Menu, Start: the loading screen, then the tuner once the task is done. */
    static MainActivity launchToTuner() {
        MainActivity activity = launchToMenu();
        start(activity);
        return activity;
    }

    /**
     * The assertion runs before idle(), so it sees the value the click sets synchronously; idle()
     * then runs LoadingTask inline, because setUp overrides the executor, and runs whatever it
     * posts.
     */
    static void start(MainActivity activity) {
        activity.findViewById(R.id.btStart).performClick();
        assertEquals(3, activity.screenState);
        shadowOf(getMainLooper()).idle();
    }

    /** The buttons under view in order; in lay: g C E A, then the play button. */
    static List<Button> buttons(View view, List<Button> found) {
        if (view instanceof Button) {
            found.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                buttons(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Rebuilds the list on every call, so the index always reflects the current views: 0 to 3 are
     * the notes and 4 is play.
     */
    static Button button(MainActivity activity, int index) {
        return buttons(activity.findViewById(R.id.lay), new ArrayList<>()).get(index);
    }

    static Button tap(MainActivity activity, int index) {
        Button button = button(activity, index);
        click(button);
        return button;
    }

    /**
     * Reads whatever player the field holds right now; tapping a new note may put a new one there,
     * so tests save the old one first to check it ended.
     */
    static ShadowMediaPlayer.State state(MainActivity activity) {
        return shadowOf(activity.mediaPlayer).getState();
    }

    static String label(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.letter_E)).getText().toString();
    }

    /**
     * assertSame at 317 relies on this being the same view instance after the tuner is entered a
     * second time.
     */
    static View banner(MainActivity activity) {
        return ((LinearLayout) activity.findViewById(R.id.adMob)).getChildAt(0);
    }

    @Test
    public void consentDialogShowsAfterHalfASecondAndYesOpensTheMenu() {
        MainActivity activity = launch();
        // Nothing shows before the 500 ms delay has run.
        assertNull(dialog());
        idleFor(500);
        assertTrue(dialog().isShowing());
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog()).getTitle());
        assertEquals("NO, Leave.", dialog().getButton(BUTTON_NEGATIVE).getText().toString());
        Spanned text = (Spanned) ((TextView) shadowOf(dialog()).getView()).getText();
        // The message must carry exactly one link span.
        assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);

        click(dialog().getButton(BUTTON_POSITIVE));
        assertTrue(termsAccepted(activity));
        assertTrue(activity.findViewById(R.id.btStart).isShown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noClosesTheAppAndTheNextLaunchAsksAgain() {
        MainActivity activity = launch();
        idleFor(500);
        click(dialog().getButton(BUTTON_NEGATIVE));
        assertTrue(activity.isFinishing());
        assertFalse(termsAccepted(activity));

        // No stored nothing, so a second launch in the same test asks again.
        launch();
        idleFor(500);
        assertTrue(dialog().isShowing());
    }

    @Test
    public void anEarlierYesShowsTheMenuWithoutAsking() {
        launchToMenu().finish();
        // Clears the latest dialog so that the assertNull below proves no new one was shown.
        ShadowAlertDialog.reset();
        MainActivity activity = launch();
        idleFor(500);
        assertNull(dialog());
        assertTrue(activity.findViewById(R.id.btStart).isShown());
    }

    @Test
    public void startShowsTheTunerWithTheBannerTheLabelAndTheButtons() {
        MainActivity activity = launchToTuner();
        assertEquals(2, activity.screenState);
        // The text "Ad" is set by the stub's loadAd, so this proves loadAd was called.
        assertEquals("Ad", ((AdView) banner(activity)).getText().toString());
        assertEquals("G", MobileAds.getRequestConfiguration().getMaxAdContentRating());
        assertEquals("", label(activity));
        LinearLayout lay = activity.findViewById(R.id.lay);
        // The first child of lay holds only the four note buttons, so the play button sits outside
        // it.
        assertEquals(4, buttons(lay.getChildAt(0), new ArrayList<>()).size());
        List<String> words = new ArrayList<>();
        for (Button button : buttons(lay, new ArrayList<>())) {
            words.add(button.getText().toString());
        }
        assertEquals(List.of("g", "C", "E", "A", "PLAY Sequence"), words);
    }

    @Test
    public void revokeClosesTheAppAndYesKeepsTheMenu() {
        MainActivity activity = launchToMenu();
        activity.findViewById(R.id.revokeButton).performClick();
        assertEquals("REVOKE", dialog().getButton(BUTTON_NEGATIVE).getText().toString());
        click(dialog().getButton(BUTTON_POSITIVE));
        assertTrue(termsAccepted(activity));
        assertTrue(activity.findViewById(R.id.btStart).isShown());

        activity.findViewById(R.id.revokeButton).performClick();
        click(dialog().getButton(BUTTON_NEGATIVE));
        assertFalse(termsAccepted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsItsMessage() {
        MainActivity activity = launchToMenu();
        activity.findViewById(R.id.btSobre).performClick();
        assertEquals("About", shadowOf(dialog()).getTitle());
        assertEquals("Ukulele turner g C E A.", shadowOf(dialog()).getMessage());
        click(dialog().getButton(BUTTON_NEGATIVE));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void closeAndBackOnTheMenuCloseTheApp() {
        MainActivity closed = launchToMenu();
        closed.findViewById(R.id.btFechar).performClick();
        assertTrue(closed.isFinishing());

        MainActivity backed = launchToMenu();
        backed.onBackPressed();
        assertTrue(backed.isFinishing());
    }

    @Test
    public void aNoteLoopsUntilTappedAgainOrReplaced() {
        MainActivity activity = launchToTuner();
        Button g = tap(activity, 0);
        assertEquals(STARTED, state(activity));
        assertTrue(activity.mediaPlayer.isLooping());
        assertEquals(Color.RED, g.getCurrentTextColor());
        assertEquals("g", label(activity));

        // Tapping the playing note again ends its player rather than pausing it.
        tap(activity, 0);
        assertEquals(END, state(activity));
        assertEquals(Color.BLACK, g.getCurrentTextColor());
        assertEquals("", label(activity));

        Button c = tap(activity, 1);
        MediaPlayer first = activity.mediaPlayer;
        // Replacing a note ends the old player, and its button goes back to black.
        tap(activity, 2);
        assertEquals(END, shadowOf(first).getState());
        assertEquals(STARTED, state(activity));
        assertEquals(Color.BLACK, c.getCurrentTextColor());
        assertEquals("E", label(activity));
    }

    @Test
    public void theSequencePlaysEachStringForSixSecondsThenResets() {
        MainActivity activity = launchToTuner();
        Button play = tap(activity, 4);
        assertEquals("STOP", play.getText().toString());
        assertEquals(Color.RED, play.getCurrentTextColor());
        // Four steps of 6000 ms each: checks run at 0, 6, 12 and 18 s, and the reset comes at 24
        // s.
        for (String note : new String[] { "g", "C", "E", "A" }) {
            assertEquals(note, label(activity));
            assertEquals(STARTED, state(activity));
            assertFalse(activity.mediaPlayer.isLooping());
            assertFalse(button(activity, 0).isEnabled());
            idleFor(6000);
        }
        assertEquals("PLAY Sequence", play.getText().toString());
        assertEquals(Color.BLACK, play.getCurrentTextColor());
        assertEquals(END, state(activity));
        assertEquals("", label(activity));
        assertTrue(button(activity, 3).isEnabled());
        assertEquals(Color.BLACK, button(activity, 3).getCurrentTextColor());
    }

    @Test
    public void notesShorterThanAStepAreReleasedAndStopAfterOneEndedCancelsTheSequence() {
        // Sounds last 3 s here, shorter than a 6 s step. The first note ends at 3 s and is
        // released; at 6 s the C button turns red.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        MainActivity activity = launchToTuner();
        Button play = tap(activity, 4);
        MediaPlayer first = activity.mediaPlayer;
        idleFor(6000);
        assertEquals(END, shadowOf(first).getState());
        assertEquals(Color.BLACK, button(activity, 0).getCurrentTextColor());
        assertEquals(Color.RED, button(activity, 1).getCurrentTextColor());

        // At 10 s the second note, started at 6 s, has already ended at 9 s. Stop still has to
        // cancel the remaining steps, and the 30 s idle proves that no step fires later.
        idleFor(4000);
        tap(activity, 4);
        idleFor(30000);
        assertEquals("PLAY Sequence", play.getText().toString());
        assertEquals(END, state(activity));
        assertEquals("", label(activity));
    }

    @Test
    public void theSequenceStartsOverAPlayingNoteAndStopEndsItEarly() {
        MainActivity activity = launchToTuner();
        // g is playing when play is pressed; the sequence still starts from g.
        tap(activity, 0);
        Button play = tap(activity, 4);
        assertEquals("g", label(activity));
        assertEquals(STARTED, state(activity));
        idleFor(6000);
        // Stop at 6 s, then 30 s more with no step restarting the sound.
        tap(activity, 4);
        assertEquals("PLAY Sequence", play.getText().toString());
        idleFor(30000);
        assertEquals(END, state(activity));
        assertEquals("", label(activity));
    }

    @Test
    public void backOnTheTunerStopsTheSoundShowsTheInterstitialOnceAndMovesTheBanner() {
        MainActivity activity = launchToTuner();
        View banner = banner(activity);
        tap(activity, 0);
        // Back ends the player at once and screenState is already 3 before the looper runs.
        activity.onBackPressed();
        assertEquals(END, state(activity));
        assertEquals(3, activity.screenState);
        // Running the looper lets the stub interstitial report itself closed at once, which clears
        // interstitialPending and shows the menu.
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.interstitialPending);
        assertTrue(activity.findViewById(R.id.btStart).isShown());

        start(activity);
        assertSame(banner, banner(activity));
        // A second back still reaches the menu, even though the interstitial is not shown again.
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.btStart).isShown());
    }

    @Test
    public void backDuringTheLastNoteLeavesNoResetQueued() {
        MainActivity activity = launchToTuner();
        tap(activity, 4);
        // 18000 ms is three steps, so the fourth note, A, is playing and its reset would fall due
        // at 24 s.
        idleFor(18000);
        assertEquals("A", label(activity));
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        start(activity);
        Button g = tap(activity, 0);
        // This brings the clock to 24 s; g still playing proves that back dropped the queued
        // reset.
        idleFor(6000);
        assertEquals(STARTED, state(activity));
        assertEquals("g", label(activity));
        assertEquals(Color.RED, g.getCurrentTextColor());
    }

    @Test
    public void tappingTheBannerStopsTheSoundAndALaterStopResetsTheSequence() {
        MainActivity activity = launchToTuner();
        tap(activity, 1);
        // In the stub a tap on the banner calls onAdOpened, and the activity stops the sound in
        // response.
        banner(activity).performClick();
        assertEquals(END, state(activity));

        tap(activity, 4);
        banner(activity).performClick();
        // Stop after a banner tap still sets the play button back to its idle text.
        tap(activity, 4);
        assertEquals("PLAY Sequence", button(activity, 4).getText().toString());
    }
}
