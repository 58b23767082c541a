/*
 * Robolectric tests of the main screen and of the screens it opens, run against a local schedule
 * server and a JSON database file named by a system property. The device clock is paused, so every
 * test moves time itself with frame or runFor; start-up takes about 13.8 s of that clock before
 * the stream service is asked to start. Started and stopped service intents are read from the
 * application's queues, and each read removes one, so tests drain the start-up intent before
 * checking what a later click sent. The tests read MainActivity's views and fields directly.
 */
package com.ixmetra.illangai_vaanoli;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import radioschedule.ScheduleServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Actions on the service intents the activity starts and stops; the service itself acts only
     * on START.
     */
    private static final String START = "com.ixmetra.illangai_vaanoli.action.startforeground";
    private static final String STOP = "com.ixmetra.illangai_vaanoli.action.stopforeground";
    /**
     * The store page of this app's own package; the update dialog, the share text and the first
     * more-apps entry all lead here.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.ixmetra.illangai_vaanoli";

    private final Application app = RuntimeEnvironment.getApplication();
    private ScheduleServer server;

    @Before
    public void setUp() throws Exception {
        // The device's part: it knows every media source, and draws a frame only as its clock
        // moves (unpaused, each frame moves the clock, and the endless logo loop never idles).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowChoreographer.setPaused(true);
        // Each test begins with a schedule built from no lines; tests that need programmes close
        // it and build their own.
        server = new ScheduleServer("").route();
    }

    @After
    public void tearDown() {
        server.close();
        // Clearing the property makes the next test read an empty database; the temp files are
        // deleted at JVM exit.
        System.clearProperty("firebase.database");
    }

    /** Builds the launcher activity that the manifest names, as the launcher does. */
    private ActivityController<MainActivity> launcher() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher is not MainActivity, since every test here relies
        // on its fields.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    private MainActivity launch() {
        // setup takes the activity to the resumed, visible state and runs messages that are
        // already due, such as the database answer, but it moves no clock.
        return launcher().setup().get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries, each one 15 ms frame plus 10 ms of real time: about 5 s real and 7.5 s
        // of device clock. The real sleep gives the schedule server's answer time to arrive on
        // Volley's threads.
        for (int n = 0; n < 500 && !condition.getAsBoolean(); n++) {
            frame();
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a condition never met fails here and does not pass
        // silently.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Moves the clock one frame. A window waiting for its frame holds back the messages posted
     * after it (Volley's answers, a dialog button's click), so a plain idle doesn't run them.
     */
    private static void frame() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(15));
    }

    /** Moves the clock a frame at a time, so that the animations keep pace. */
    private static void runFor(long millis) {
        // Rounds up to whole frames: runFor(3100) runs 207 frames, 3105 ms in all.
        for (long time = 0; time < millis; time += 15) {
            frame();
        }
    }

    private Intent nextStartedService() {
        // Each call removes the oldest queued intent and returns null once the queue is empty.
        return shadowOf(app).getNextStartedService();
    }

    private static int drawableOf(View view) {
        // Compares backgrounds by the resource id they were inflated from, since drawables don't
        // override equals.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private void database(String json) throws Exception {
        File file = File.createTempFile("database", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        // The database reference reads this property when a listener is added, so it must be set
        // before the activity launches.
        System.setProperty("firebase.database", file.getPath());
    }

    @Test
    public void mainScreenShowsClockTitleAndRunsTheLogoLoop() {
        MainActivity activity = launch();
        // Uses the clock's own HH.mm pattern, so five past two in the afternoon reads 14.05.
        assertEquals(new SimpleDateFormat("HH.mm").format(new Date()), activity.time_on.getText().toString());
        assertEquals("இலங்கை வானொலி", activity.now_play.getText().toString());
        // Tests the keep-screen-on bit alone, whatever other window flags are set.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(activity.blink, activity.dot_red.getAnimation());
        assertEquals(activity.blink, activity.now_play.getAnimation());

        // The full turn ends: the first image zooms in; 5 s later the half turn swaps the logo.
        runFor(3100);
        assertEquals(View.VISIBLE, activity.iv.getVisibility());
        assertEquals(R.drawable.ai, drawableOf(activity.iv));
        runFor(5000 + 1600);
        assertEquals(View.GONE, activity.iv.getVisibility());
        assertEquals(R.drawable.center_three, drawableOf(activity.logo));
        runFor(3100);
        assertEquals(R.drawable.iv, drawableOf(activity.iv));
    }

    @Test
    public void nowPlayingShowsTheProgrammeRunningNowElseTheStation() throws Exception {
        server.close();
        // A 00:00 to 24:00 programme covers every moment of the day, so it is the one running
        // whenever the test runs.
        server = new ScheduleServer("daily|00:00|24:00|Golden Hits").route();
        MainActivity playing = launch();
        await(() -> playing.now_play.getText().toString().equals("Golden Hits"));

        server.close();
        // A 00:00 to 00:00 programme is listed but covers no moment, so the title falls back to
        // the station name; waiting for the list size shows the answer came before the title is
        // checked.
        server = new ScheduleServer("daily|00:00|00:00|Sign Off").route();
        MainActivity idle = launch();
        await(() -> idle.arrayList.size() == 1);
        assertEquals("இலங்கை வானொலி", idle.now_play.getText().toString());
    }

    @Test
    public void startUpPlaysTheIntroThenStartsTheStream() {
        MainActivity activity = launch();
        // The play button stays off until the stream starts.
        assertFalse(activity.btn.isEnabled());
        runFor(800);
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.ksraja),
                shadowOf(activity.mediaPlayer).getDataSource());
        assertTrue(activity.mediaPlayer.isPlaying());
        assertNull(nextStartedService());

        // After 800 plus 13000 ms start-up is over: a start intent with the START action is
        // queued, and the button is enabled and shows pause.
        runFor(13000);
        Intent started = nextStartedService();
        assertEquals(BackgroundSoundService.class.getName(), started.getComponent().getClassName());
        assertEquals(START, started.getAction());
        assertTrue(activity.btn.isEnabled());
        assertEquals(R.drawable.ic_pause_circle, drawableOf(activity.btn));
    }

    @Test
    public void playButtonStopsAndRestartsTheStream() {
        MainActivity activity = launch();
        runFor(13800);
        // Drops the start-up's intent, so the clicks' stop and start are the next ones read.
        nextStartedService();

        activity.btn.performClick();
        assertEquals(STOP, shadowOf(app).getNextStoppedService().getAction());
        assertEquals(R.drawable.ic_play_circle, drawableOf(activity.btn));

        activity.btn.performClick();
        assertEquals(START, nextStartedService().getAction());
        assertEquals(R.drawable.ic_pause_circle, drawableOf(activity.btn));
    }

    @Test
    public void offlineTheAppOnlySaysNoInternet() {
        // With no active network the app toasts at launch and never builds the intro player or
        // asks for the service, even after start-up time.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity activity = launch();
        assertEquals("No Internet Available", ShadowToast.getTextOfLatestToast());
        runFor(13800);
        assertNull(activity.mediaPlayer);
        assertNull(nextStartedService());

        ShadowToast.reset();
        // The button also only toasts, so neither a start nor a stop is queued.
        activity.btn.performClick();
        assertEquals("No Internet Available", ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void phoneCallStopsTheStreamAndIdleRestartsIt() {
        MainActivity activity = launch();
        runFor(13800);
        nextStartedService();
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);

        // Ringing stops the stream just as a click does; going idle restarts it only because it
        // was playing before the call.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(STOP, shadowOf(app).getNextStoppedService().getAction());
        assertEquals(R.drawable.ic_play_circle, drawableOf(activity.btn));

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(START, nextStartedService().getAction());
        assertEquals(R.drawable.ic_pause_circle, drawableOf(activity.btn));

        // A stream that the user paused stays paused after a call.
        activity.btn.performClick();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertNull(nextStartedService());
        assertEquals(R.drawable.ic_play_circle, drawableOf(activity.btn));
    }

    @Test
    public void destroyedDuringStartUpLeavesNoDialogPlayerOrStream() throws Exception {
        // Destroyed before the database answers: no update dialog, and no intro or stream later.
        database("{\"data\": {\"version_code\": 2}}");
        launcher().create().destroy();
        runFor(13800);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(nextStartedService());

        // Destroyed, as by a rotation, while the intro plays: its player is released.
        ActivityController<MainActivity> controller = launcher().setup();
        runFor(800);
        MediaPlayer intro = controller.get().mediaPlayer;
        // Follows the teardown order a rotation uses, pause, stop, destroy, while the intro player
        // is live.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(intro).getState());
    }

    @Test
    public void databaseVersionAboveTheAppsPromptsForUpdateAndAnnouncementIsRead() throws Exception {
        // version_code 2 is above the app's own version, so the prompt shows; 1 on the second
        // launch is not, so no prompt shows.
        database("{\"data\": {\"version_code\": 2}, \"announcement\": \"Live from Colombo\"}");
        MainActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New Update Available...", shadowOf(dialog).getMessage().toString());
        // The announcement is stored with a newline before its text.
        assertEquals("\nLive from Colombo", activity.announcement_val);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frame();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());

        // Clears the first dialog, so a null below means the second launch showed none.
        ShadowAlertDialog.reset();
        database("{\"data\": {\"version_code\": 1}}");
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ratePromptComesPastTheThresholdUntilNever() {
        // The same preferences file and keys in which the activity keeps its visit count and rate
        // state.
        SharedPreferences sp = app.getSharedPreferences("Ilangai_Vaanoli", 0);
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, sp.getInt("visit", 0));

        // At 5 the count has passed the threshold and the rate dialog shows; its negative button
        // raises the threshold to 10.
        sp.edit().putInt("visit", 5).apply();
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate Us", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        frame();
        assertEquals(10, sp.getInt("actual_count", 0));

        ShadowAlertDialog.reset();
        // At 10 the raised threshold is reached again; the neutral button stores "yes" under
        // rate_us.
        sp.edit().putInt("visit", 10).apply();
        launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        frame();
        assertEquals("yes", sp.getString("rate_us", null));

        ShadowAlertDialog.reset();
        // Once rate_us holds yes, the prompt no longer shows.
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(11, sp.getInt("visit", 0));
    }

    @Test
    public void backWaitsForStartUpThenExitsOnTwoQuickPresses() {
        MainActivity activity = launch();
        // Before start-up ends, back only asks the user to wait.
        activity.onBackPressed();
        assertEquals("Wait Until Ilangai Vaanoli Start...", ShadowToast.getTextOfLatestToast());

        runFor(13800);
        activity.onBackPressed();
        assertEquals("Press Back again to Exit...", ShadowToast.getTextOfLatestToast());
        // After 2100 ms the first press has lapsed, so this press counts as a new first press and
        // the activity stays open.
        runFor(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // An immediate second press finishes the activity, stops the stream and drops the intro
        // player.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(STOP, shadowOf(app).getNextStoppedService().getAction());
        assertNull(activity.mediaPlayer);
    }

    @Test
    public void socialButtonsOpenTheirPagesOrSayNotInstalled() {
        // With activity checks on, starting an intent that nothing resolves throws, and the
        // buttons turn that into not-installed toasts.
        shadowOf(app).checkActivities(true);
        MainActivity activity = launch();
        activity.whatsapp.performClick();
        assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());
        activity.telegram.performClick();
        assertEquals("Telegram not Installed", ShadowToast.getTextOfLatestToast());
        activity.visit.performClick();
        assertEquals("Instagram not Installed", ShadowToast.getTextOfLatestToast());

        // With checks off and two packages installed, the buttons send intents aimed at their
        // packages; the photo button still targets its package although that app is not installed.
        shadowOf(app).checkActivities(false);
        for (String pkg : new String[]{"com.whatsapp", "org.telegram.messenger"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        activity.whatsapp.performClick();
        Intent whatsapp = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("https://api.whatsapp.com/send?phone=+910000000000", whatsapp.getDataString());
        activity.telegram.performClick();
        assertEquals("org.telegram.messenger", shadowOf(activity).getNextStartedActivity().getPackage());
        activity.visit.performClick();
        Intent instagram = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.instagram.android", instagram.getPackage());
        assertEquals("http://photo-profile.example/station", instagram.getDataString());
        activity.facebook.performClick();
        assertEquals("https://social-page.example/station/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareOffersTheStoreLinkAsText() {
        MainActivity activity = launch();
        activity.share.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent as its EXTRA_INTENT; the text only has to contain
        // the store link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(STORE));
    }

    @Test
    public void todaysProgrammesListsTheSchedule() throws Exception {
        server.close();
        server = new ScheduleServer("daily|06:00|09:00|Morning Songs\ndaily|09:00|12:00|Golden Hits").route();
        MainActivity activity = launch();
        activity.todays.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Built from the intent the activity sent, as the system would start the screen.
        ListView programs = Robolectric.buildActivity(Activity_TodayProgram.class, intent).setup().get().programs;
        await(() -> programs.getAdapter() != null);
        assertEquals(2, programs.getAdapter().getCount());
        HashMap<?, ?> first = (HashMap<?, ?>) programs.getAdapter().getItem(0);
        assertEquals("Morning Songs", first.get("name"));
        // The stored times are full date-times, so the row reads a date plus 06:00:00, a dash,
        // then a date plus 09:00:00.
        assertTrue(first.get("times").toString().matches("\\d{4}-\\d\\d-\\d\\d 06:00:00 - \\d{4}-\\d\\d-\\d\\d 09:00:00"));

        // Offline, the screen only shows a toast and sends no request.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(Activity_TodayProgram.class, intent).setup();
        assertEquals("No Internet Available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void donateAndSponsorShowTheirHeadingAndText() {
        MainActivity activity = launch();
        View[] buttons = {activity.donate, activity.sponser};
        String[] headings = {"Donate", "Sponser"};
        int[] texts = {R.string.donate_text, R.string.sponsor_text};
        for (int n = 0; n < buttons.length; n++) {
            buttons[n].performClick();
            // Each click's intent carries the onclick extra that picks the heading and the text.
            Activity_Donate screen = Robolectric.buildActivity(Activity_Donate.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            assertEquals(headings[n], ((TextView) screen.findViewById(R.id.heading)).getText().toString());
            assertEquals(screen.getString(texts[n]), ((TextView) screen.findViewById(R.id.text)).getText().toString());
        }
    }

    @Test
    public void moreAppsOpensTheStorePageOfTheTappedApp() {
        MainActivity activity = launch();
        activity.more_Apps.performClick();
        Activity_MoreApps moreApps = Robolectric.buildActivity(Activity_MoreApps.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView apps = moreApps.findViewById(R.id.apps);
        // Tapping position 0 must open the first listed app, whose store page is this app's own.
        apps.performItemClick(null, 0, 0);
        Intent store = shadowOf(moreApps).getNextStartedActivity();
        assertNotNull(store);
        assertEquals(STORE, store.getDataString());
    }
}
