/*
 * Runs the main screen of a radio player. It starts and stops BackgroundSoundService with start-
 * and stop-foreground actions, keeps the play state in isPlaying, started and stoppedByCall, and
 * pauses or resumes the stream as the phone's call state changes. At launch with a connection, an
 * intro clip plays after 800 ms and the stream service starts after 13.8 s; that second step also
 * enables the play button and sets started, which back-press exit needs. The day's schedule is
 * fetched with Volley into arrayList, and setValues and onResume match the current time against it
 * to show the programme name. A Firebase listener on the database root drives an update prompt and
 * re-runs setValues, and shared preferences count launches to decide when to ask for a rating.
 */
package com.ixmetra.illangai_vaanoli;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Bound with findViewById in onCreate; click listeners and animations are attached there once
     * the views exist.
     */
    ImageView btn, iv, logo, facebook, whatsapp, share, visit, more_Apps, dot_red, telegram;
    MediaPlayer mediaPlayer;
    /**
     * Cleared by the delayed start task once the stream service has been started.
     */
    boolean initialStage = true;
    TextView now_play, time_on;
    String dayLongName;
    AdView mAdView;
    LinearLayout donate, sponser, todays;
    Animation zoom, aniRotate, aniRotateHalf;
    /**
     * Only ever 0 or 1; the half-rotation listener flips it and the full-rotation listener reads
     * it to pick the zoomed image.
     */
    int imageIndex = 0;
    /**
     * Set from the database "announcement" child with a leading newline; a missing child gives the
     * text "\nnull" through string concatenation.
     */
    String announcement_val = "";
    String image_data;

    /**
     * Each entry maps start_time, end_time and name to timestamp and name strings; filled by
     * getTodayProgram, which clears it at the start of each fetch.
     */
    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();

    /**
     * Changed only through setPlayPause so the button icon stays in step. It starts true, so a
     * call arriving before the stream starts still sets stoppedByCall, but the idle branch then
     * also requires started.
     */
    private boolean isPlaying = true;
    /**
     * Becomes true when the delayed task or the play button starts the stream; it gates both the
     * double-back exit and call resumption.
     */
    private boolean started = false;
    /**
     * Whether the last schedule check found a slot containing the current time.
     */
    private boolean program = false;
    /**
     * Marks that a call, not the user, stopped the stream; cleared on idle and on every button
     * press, so a manual pause is never undone when a call ends.
     */
    private boolean stoppedByCall = false;
    /**
     * Created on the main thread and used for the two start-up tasks, so onDestroy can cancel both
     * with one removeCallbacksAndMessages call.
     */
    private final Handler handler = new Handler();

    Animation blink;
    /**
     * True for two seconds after a first back press; a second press inside that window exits.
     */
    private Boolean exit = false;

    DatabaseReference dataRef;
    ValueEventListener dataListener;
    DataSnapshot versionSnapshot, announcementSnapshot, dataSnapshot3;
    /**
     * version_code read from the database data child; compared against appVersion to decide on the
     * update dialog.
     */
    int version;
    int appVersion;

    PhoneStateListener phoneStateListener;

    SharedPreferences sp;
    SharedPreferences.Editor editor;
    /**
     * Loaded and incremented only while rate_us is absent; otherwise it stays 0 and the rate check
     * below cannot pass.
     */
    int visit_count;

    /**
     * Created lazily on the first schedule fetch and reused for later requests.
     */
    private RequestQueue requestQueue;

    /**
     * Asks the package manager for the package; NameNotFoundException means it is not installed
     * and yields false. Static, so it needs only a Context.
     */
    public static boolean isAppAvailable(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    /**
     * True only when an active network exists and reports itself connected; a network that is
     * still connecting counts as unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the started stream service when the activity is destroyed, cancels the start-up
        // tasks, releases the intro player and stops listening to the database.
        handler.removeCallbacksAndMessages(null);
        // reset before release leaves the player idle first; nulling the field lets onBackPressed
        // and later checks skip an already released player.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // dataRef and dataListener are both assigned in onCreate, which always runs before
        // onDestroy.
        dataRef.removeEventListener(dataListener);
        Intent serviceIntent = new Intent(this, BackgroundSoundService.class);
        serviceIntent.setAction("com.ixmetra.illangai_vaanoli.action.stopforeground");
        stopService(serviceIntent);
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            // LISTEN_NONE unregisters the call-state listener so calls after destruction no longer
            // start or stop the service.
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Recomputes the current programme whenever the screen comes back to the front, using the same
     * matching as setValues.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            final Calendar c = Calendar.getInstance();
            // Formatting and then parsing with the same pattern drops the milliseconds, so "now"
            // is compared at one-second precision, e.g. 14:30:00.750 becomes 14:30:00.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String strDate = sdf.format(c.getTime());
            Date date = sdf.parse(strDate);
            Log.d("TIMEEEEEEE_CURRENT", String.valueOf(date));
            program = false;
            for (int i = 0; i < arrayList.size(); i++) {
                HashMap<String, String> map = arrayList.get(i);
                Date timeStart = sdf.parse(map.get("start_time"));
                Date timeEnd = sdf.parse(map.get("end_time"));
                // The loop does not break, so with overlapping slots the last matching entry in
                // the list decides the title.
                if (date.after(timeStart) && date.before(timeEnd)) {
                    now_play.setText(map.get("name"));
                    program = true;
                }
            }
            // When no slot matches now, the fallback station name replaces any earlier title.
            if (!program)
                now_play.setText("இலங்கை வானொலி");
        } catch (Exception e) {
            // A slot with an unparsable or missing timestamp lands here, leaving now_play as it
            // was at the moment of failure.
            Log.d("ERROR", "TIMEE");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Keeps the display on while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MobileAds.initialize(this);
        mAdView = findViewById(R.id.adView);
        donate = findViewById(R.id.donate);
        sponser = findViewById(R.id.sponser);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Banner ad request, built with no targeting options.
        mAdView.loadAd(adRequest);
        Calendar c = Calendar.getInstance();
        // The lower-cased English day name, e.g. "monday", is the key looked up in the schedule
        // JSON, whatever the device's language.
        dayLongName = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH);
        dayLongName = dayLongName.toLowerCase();
        // getTodayProgram is only called here, so without a connection at creation the list stays
        // empty and the fallback title is shown. The Volley response is delivered on the main
        // thread after onCreate returns, by which time now_play is bound.
        if (isNetworkAvailable()) {
            getTodayProgram(dayLongName);
        }
        now_play = findViewById(R.id.now_play);
        time_on = findViewById(R.id.time);
        iv = findViewById(R.id.iv);
        todays = findViewById(R.id.todays);
        more_Apps = findViewById(R.id.more_Apps);
        btn = findViewById(R.id.play_button);
        logo = findViewById(R.id.logo);
        dot_red = findViewById(R.id.dot_red);
        visit = findViewById(R.id.visit);
        facebook = findViewById(R.id.facebook);
        telegram = findViewById(R.id.telegram);
        whatsapp = findViewById(R.id.whatsapp);
        share = findViewById(R.id.share);

        zoom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom);
        aniRotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
        aniRotateHalf = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_half);
        logo.startAnimation(aniRotate);

        blink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
        dot_red.startAnimation(blink);
        now_play.startAnimation(blink);

        // Shows the clock time once, e.g. 09.05, in the device's default locale; nothing here
        // updates it afterwards.
        SimpleDateFormat sdf = new SimpleDateFormat("HH.mm");
        String currentDateAndTime = sdf.format(new Date());
        time_on.setText(currentDateAndTime);

        sp = getSharedPreferences("Ilangai_Vaanoli", MODE_PRIVATE);
        editor = sp.edit();
        // actual_count is the launch threshold for the rate dialog, starting at 5 and raised by
        // Later.
        if (!sp.contains("actual_count"))
            editor.putInt("actual_count", 5).apply();
        // Every creation increments visit until rate_us is stored. Example: on the sixth launch
        // visit becomes 6, which exceeds the threshold 5, so the dialog below appears.
        if (!sp.contains("rate_us")) {
            if (sp.contains("visit")) {
                visit_count = sp.getInt("visit", 0);
                visit_count = visit_count + 1;
                editor.putInt("visit", visit_count);
            } else {
                editor.putInt("visit", 1);
            }
            editor.apply();
        }

        try {
            // If the lookup throws, appVersion stays 0, and any positive version_code from the
            // database then triggers the update dialog.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.d("CATCH   ", "" + e.getMessage());
        }

        dataRef = FirebaseDatabase.getInstance().getReference();
        // The listener is on the database root. It fires once with the current data and again on
        // every change anywhere under it until onDestroy removes it, and each call with a higher
        // version_code shows another update dialog.
        dataListener = dataRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                versionSnapshot = dataSnapshot.child("data");
                try {
                    // The child value is turned into text with String.valueOf and parsed as JSON;
                    // if it does not parse or lacks version_code, the catch logs the error and no
                    // dialog appears.
                    JSONObject jsonObject = new JSONObject(String.valueOf(versionSnapshot.getValue()));
                    Log.d("Update Version", jsonObject.toString() + "App Version " + appVersion);
                    version = jsonObject.getInt("version_code");

                    // Shown only when the database advertises a higher code than the installed
                    // one.
                    if (appVersion < version) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage("New Update Available...")
                                .setCancelable(false)
                                .setIcon(R.mipmap.ic_launcher)
                                .setPositiveButton("Update", (dialog, which) -> {
                                    // Opens the app's store listing with a plain ACTION_VIEW
                                    // intent.
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=com.ixmetra.illangai_vaanoli")));
                                })
                                .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
                        AlertDialog alert = builder.create();
                        alert.setTitle(R.string.app_name);
                        alert.setCancelable(false);
                        alert.show();
                    }
                } catch (Exception e) {
                    Log.e("Error", "" + e.getMessage());
                }

                // Handled after the version check in its own try block, so a version parse failure
                // still lets the title refresh through setValues.
                announcementSnapshot = dataSnapshot.child("announcement");
                try {
                    announcement_val = "\n" + announcementSnapshot.getValue();
                    Log.d("announcement", announcement_val);
                    setValues();
                } catch (Exception e) {
                    Log.e("Error", "" + e.getMessage());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        if (!sp.contains("rate_us")) {
            // Compares the count just written above against the stored threshold.
            if (visit_count > sp.getInt("actual_count", 5)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("If You Enjoy with Ilangai Vaanoli. Please take a moment to rate this application in Play Store")
                        .setCancelable(false)
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("Rate", (dialog, which) -> {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.ixmetra.illangai_vaanoli")));
                            dialog.cancel();
                            // Storing rate_us stops both the launch counting and this dialog on
                            // every later launch.
                            editor.putString("rate_us", "yes").apply();
                            Log.d("actual_count  ", "visited");
                        })
                        .setNegativeButton("Later", (dialog, which) -> {
                            // Later raises the threshold by 5, e.g. from 5 to 10, so the dialog
                            // returns once visit exceeds 10.
                            int count = sp.getInt("actual_count", 5);
                            count = count + 5;
                            editor.putInt("actual_count", count).apply();
                            dialog.cancel();
                        })
                        .setNeutralButton("Never", (dialog, which) -> {
                            // Never has the same effect as Rate without opening the store.
                            editor.putString("rate_us", "yes").apply();
                            dialog.cancel();
                        });
                AlertDialog alert = builder.create();
                alert.setTitle("Rate Us");
                alert.setCancelable(false);
                alert.show();
            }
        }

        if (isNetworkAvailable()) {
            if (initialStage) {
                // The button stays disabled with the pause icon until the stream service is
                // started, so the user cannot toggle during the intro.
                btn.setEnabled(false);
                btn.setBackgroundResource(R.drawable.ic_pause_circle);
                // After 800 ms the bundled intro clip plays once through its own MediaPlayer.
                handler.postDelayed(() -> {
                    started = false;
                    // This player only exists if the network was available at launch. It is
                    // released by the exit path in onBackPressed or by onDestroy.
                    mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.ksraja);
                    mediaPlayer.start();
                }, 800);
                // 13.8 s after creation (13 s after the clip starts) the stream service is
                // started. From API 26 startForegroundService is used, which requires the service
                // to promote itself to the foreground shortly after starting.
                handler.postDelayed(() -> {
                    started = true;
                    Intent startIntent = new Intent(MainActivity.this, BackgroundSoundService.class);
                    startIntent.setAction("com.ixmetra.illangai_vaanoli.action.startforeground");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(startIntent);
                    } else {
                        startService(startIntent);
                    }
                    initialStage = false;
                    btn.setEnabled(true);
                    setPlayPause(true);
                }, 13800);
            } else {
                started = true;
                setPlayPause(isPlaying);
            }
        } else {
            // Without a connection neither the intro nor the service starts, so started stays
            // false and back presses only show the wait message until the button starts playback.
            Toast.makeText(getApplicationContext(), "No Internet Available", Toast.LENGTH_SHORT).show();
        }

        // setPlayPause flips isPlaying first, and the new value picks the action: playing becomes
        // false and sends stop, paused becomes true and sends start. Setting started lets
        // back-press exit work after a manual start.
        btn.setOnClickListener(v -> {
            if (isNetworkAvailable()) {
                setPlayPause(!isPlaying);
                stoppedByCall = false;
                started = true;
                Intent playBgSong = new Intent(MainActivity.this, BackgroundSoundService.class);
                if (!isPlaying) {
                    playBgSong.setAction("com.ixmetra.illangai_vaanoli.action.stopforeground");
                    stopService(playBgSong);
                } else {
                    playBgSong.setAction("com.ixmetra.illangai_vaanoli.action.startforeground");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(playBgSong);
                    } else {
                        startService(playBgSong);
                    }
                }
            } else {
                Toast.makeText(getApplicationContext(), "No Internet Available", Toast.LENGTH_SHORT).show();
            }
        });

        aniRotate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // imageIndex selects which image is shown after each full rotation: the first when
                // 0, the second otherwise. After 5 s the image is hidden and the half rotation runs.
                if (imageIndex == 0) {
                    // The two branches differ only in the drawable shown, both then zoomed in.
                    iv.setVisibility(View.VISIBLE);
                    iv.setBackgroundResource(R.drawable.ai);
                    iv.startAnimation(zoom);
                } else {
                    iv.setVisibility(View.VISIBLE);
                    iv.setBackgroundResource(R.drawable.iv);
                    iv.startAnimation(zoom);
                }
                new Handler().postDelayed(() -> {
                    iv.setVisibility(View.GONE);
                    logo.startAnimation(aniRotateHalf);
                }, 5000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        aniRotateHalf.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each half rotation flips imageIndex, swaps the logo and restarts the full
                // rotation. The two listeners thus form a loop that runs as long as the animations
                // keep ending.
                if (imageIndex == 0) {
                    imageIndex = 1;
                    logo.setBackgroundResource(R.drawable.center_three);
                } else {
                    imageIndex = 0;
                    logo.setBackgroundResource(R.drawable.center_two);
                }
                logo.startAnimation(aniRotate);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The intent is restricted to one package, so if that app is absent startActivity throws
        // ActivityNotFoundException and a toast is shown instead.
        visit.setOnClickListener(v -> {
            if (isNetworkAvailable()) {
                Uri uri = Uri.parse("http://photo-profile.example/station");
                Intent insta = new Intent(Intent.ACTION_VIEW, uri);
                insta.setPackage("com.instagram.android");
                try {
                    startActivity(insta);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "Instagram not Installed", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "No Internet Available", Toast.LENGTH_SHORT).show();
            }
        });

        share.setOnClickListener(view -> {
            try {
                // Plain-text share through a chooser; any failure to start it is logged and
                // ignored.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Illangai Vanoli");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "\nLet me Recommend you to use this Application for Hearing 70's, 80's and 90's Old Golden Songs\n\n" + "https://play.google.com/store/apps/details?id=com.ixmetra.illangai_vaanoli\n\n");
                startActivity(Intent.createChooser(shareIntent, "choose one"));
            } catch (Exception e) {
                Log.d("ERROR", "" + e.getMessage());
            }
        });

        todays.setOnClickListener(view -> {
            startActivity(new Intent(getApplicationContext(), Activity_TodayProgram.class));
        });

        // Donate and sponsor taps open the same activity and differ only in the onclick extra.
        donate.setOnClickListener(view -> {
            Intent donate = new Intent(getApplicationContext(), Activity_Donate.class);
            donate.putExtra("onclick", "Donate");
            startActivity(donate);
        });

        sponser.setOnClickListener(view -> {
            Intent donate = new Intent(getApplicationContext(), Activity_Donate.class);
            donate.putExtra("onclick", "Sponser");
            startActivity(donate);
        });

        more_Apps.setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), Activity_MoreApps.class)));

        whatsapp.setOnClickListener(v -> {
            if (isNetworkAvailable()) {
                // The installed check runs first because the intent is limited to that package;
                // the number is passed as the phone query parameter.
                if (isAppAvailable(this, "com.whatsapp")) {
                    Intent whatsapp = new Intent(Intent.ACTION_VIEW);
                    String mobileNumber = "+910000000000";
                    whatsapp.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + mobileNumber));
                    whatsapp.setPackage("com.whatsapp");
                    startActivity(whatsapp);
                } else {
                    Toast.makeText(this, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "No Internet Available", Toast.LENGTH_SHORT).show();
            }
        });

        facebook.setOnClickListener(v -> {
            try {
                // No package restriction, so any handler of the link may open it; only
                // SecurityException is caught.
                Intent open_facebook = new Intent(Intent.ACTION_VIEW);
                open_facebook.setData(Uri.parse("https://social-page.example/station/"));
                startActivity(open_facebook);
            } catch (SecurityException e) {
                Log.d("ERROR ", e.getMessage());
            }
        });

        telegram.setOnClickListener(v -> {
            if (isNetworkAvailable()) {
                // Same pattern as the previous button: installed check, then a package-limited
                // view intent.
                if (isAppAvailable(this, "org.telegram.messenger")) {
                    Intent telegram = new Intent(Intent.ACTION_VIEW);
                    telegram.setData(Uri.parse("https://chat-group.example/joinchat/PLACEHOLDER"));
                    telegram.setPackage("org.telegram.messenger");
                    startActivity(telegram);
                } else {
                    Toast.makeText(this, "Telegram not Installed", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "No Internet Available", Toast.LENGTH_SHORT).show();
            }
        });

        // <--------------------If Phone Call Interrupt Music while Playing------------------------->
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Ringing and an active or dialing call both stop the service and show the play
                // icon. Idle restarts the stream only if a call stopped it.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    // Phone going ring
                    if (isPlaying) stoppedByCall = true;
                    // Sent even if already paused; isPlaying was read beforehand so stoppedByCall
                    // records whether the stream had been playing.
                    setPlayPause(false);
                    Intent serviceIntent = new Intent(MainActivity.this, BackgroundSoundService.class);
                    serviceIntent.setAction("com.ixmetra.illangai_vaanoli.action.stopforeground");
                    stopService(serviceIntent);
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    //when this state occur and music was playing then again start playing music
                    if (started && !isPlaying && stoppedByCall) {
                        // Example: ringing while playing sets stoppedByCall, and idle then finds
                        // started, not playing and stopped by call, so the stream restarts. If the
                        // user had paused before the call, the flag stays false and nothing
                        // restarts.
                        setPlayPause(true);
                        Intent startIntent = new Intent(MainActivity.this, BackgroundSoundService.class);
                        startIntent.setAction("com.ixmetra.illangai_vaanoli.action.startforeground");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(startIntent);
                        } else {
                            startService(startIntent);
                        }
                    } else {
                        Log.d("CALL IN IDLE", "1");
                    }
                    // Cleared on every idle so the flag from one call cannot resume playback after
                    // a later one.
                    stoppedByCall = false;
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    //A call is dialing, active or on hold
                    if (isPlaying) stoppedByCall = true;
                    // A call answered or dialled while playing stops the stream the same way as
                    // ringing.
                    setPlayPause(false);
                    Intent serviceIntent = new Intent(MainActivity.this, BackgroundSoundService.class);
                    serviceIntent.setAction("com.ixmetra.illangai_vaanoli.action.stopforeground");
                    stopService(serviceIntent);
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };  //PhoneStateListener

        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            // Registered last, after every field the listener uses has been set.
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        // <--------------------If Phone Call Interrupt Music while Playing------------------------->
    } //On Create

    /**
     * The only writer of isPlaying; it changes the icon but sends nothing to the service, so
     * callers send the matching intent themselves.
     */
    private void setPlayPause(boolean play) {
        isPlaying = play;
        if (!isPlaying) {
            btn.setBackgroundResource(R.drawable.ic_play_circle);
        } else {
            btn.setBackgroundResource(R.drawable.ic_pause_circle);
        }
    }

    /**
     * Called when the schedule arrives and on every database change; the same matching also runs
     * in onResume.
     */
    public void setValues() {
        try {
            final Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String strDate = sdf.format(c.getTime());
            Date date = sdf.parse(strDate);
            Log.d("TIMEEEEEEE_CURRENT", String.valueOf(date));
            program = false;
            for (int i = 0; i < arrayList.size(); i++) {
                HashMap<String, String> map = arrayList.get(i);
                Date timeStart = sdf.parse(map.get("start_time"));
                Date timeEnd = sdf.parse(map.get("end_time"));
                // Both comparisons are strict. Example: for a slot from 06:00:00 to 07:00:00 on
                // the same day, 06:30:00 matches, but exactly 07:00:00 does not, and the fallback
                // title shows unless another slot covers it.
                if (date.after(timeStart) && date.before(timeEnd)) {
                    now_play.setText(map.get("name"));
                    program = true;
                }
            }
            if (!program)
                now_play.setText("இலங்கை வானொலி");
        } catch (Exception e) {
            Log.i("EXPPP ", "" + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Until the stream has been started, back only shows a wait message and the activity stays
        // open.
        if (started) {
            if (exit) {
                // Second press inside the window: stop the stream service, release the intro
                // player, unregister the call listener and finish.
                Intent serviceIntent = new Intent(this, BackgroundSoundService.class);
                serviceIntent.setAction("com.ixmetra.illangai_vaanoli.action.stopforeground");
                stopService(serviceIntent);
                // The intro player only exists if playback was started with a connection at launch
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (mgr != null) {
                    mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
                finish();
            } else {
                Toast.makeText(this, "Press Back again to Exit...",
                        Toast.LENGTH_LONG).show();
                // Example: a press at 0 s arms exit, a press at 1.5 s exits, but a press at 2.5 s
                // finds the flag reset and only arms it again.
                exit = true;
                new Handler().postDelayed(() -> exit = false, 2000);
            }
        } else {
            Toast.makeText(this, "Wait Until Ilangai Vaanoli Start...",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds each programme of the day's schedule array to the list, as a map of start_time,
     * end_time and name. Activity_TodayProgram reads the schedule the same way.
     */
    static void addPrograms(JSONArray jsonArray, ArrayList<HashMap<String, String>> arrayList) throws JSONException {
        // getString throws JSONException when a key is missing, which ends the loop; entries added
        // before the bad one stay in the list.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            HashMap<String, String> map = new HashMap<>();
            map.put("start_time", jsonObject.getString("start_timestamp"));
            map.put("end_time", jsonObject.getString("end_timestamp"));
            map.put("name", jsonObject.getString("name"));
            arrayList.add(map);
        }
    }

    /**
     * Clears the list, posts to the schedule endpoint and reads the array under the lower-cased
     * day name from the response object. A missing day key or bad JSON is caught and logs, leaving
     * the list empty; network errors go to an empty error listener, so the fallback title remains.
     */
    private void getTodayProgram(final String day) {
        arrayList.clear();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://radio-schedule.example/api/week-info", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.i("RESPONSE    ", response);
                    JSONObject object = new JSONObject(response);
                    JSONArray jsonArray = object.getJSONArray(day);
                    addPrograms(jsonArray, arrayList);

                    setValues();

                } catch (Exception e) {
                    Log.i("RESPONSE    ", "exception  " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // No form fields are sent with the POST.
                return new HashMap<>();
            }
        };
        // Created on first use and reused, so repeated fetches share one queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
            Log.i("RESPONSE    ", "Setting a new request queue");
        }
        // Caching is off so each fetch goes to the network; retries use Volley's default count and
        // backoff multiplier, with an initial timeout of 0 ms.
        stringRequest.setShouldCache(false).setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }
}
