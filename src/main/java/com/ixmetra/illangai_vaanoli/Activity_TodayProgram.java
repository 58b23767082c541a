/*
 * Checks for a network, then posts to the weekly schedule endpoint, picks out today's array and
 * shows each programme as a two-line row of name and time range. Without a connection it shows a
 * toast and returns before any request is made. The response arrives after onCreate has returned,
 * so the list has no adapter until then. A parse failure or a request error is only logged, and
 * the list stays empty.
 */
package com.ixmetra.illangai_vaanoli;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Lists today's programmes from the same schedule endpoint that MainActivity reads the
 * now-playing title from.
 */
public class Activity_TodayProgram extends AppCompatActivity {

    ListView programs;
    /**
     * MainActivity.addPrograms fills it with one map per programme; the rows read the name key and
     * the times key added below.
     */
    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_program);
        programs = findViewById(R.id.programs);
        NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            Toast.makeText(getApplicationContext(), "No Internet Available", Toast.LENGTH_SHORT).show();
            return;
        }
        // The day key is the one MainActivity looks up: the lower-cased English day name.
        String day = Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH).toLowerCase();
        // Volley delivers both callbacks on the main thread, so the adapter can be set here
        // directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://radio-schedule.example/api/week-info", response -> {
            try {
                MainActivity.addPrograms(new JSONObject(response).getJSONArray(day), arrayList);
                for (HashMap<String, String> map : arrayList) {
                    // Joins the two stored values for the second row line; the stored times are
                    // full date-times, so a 06:00 to 09:00 programme reads as its start date-time,
                    // " - ", then its end date-time.
                    map.put("times", map.get("start_time") + " - " + map.get("end_time"));
                }
                programs.setAdapter(new SimpleAdapter(this, arrayList, android.R.layout.simple_list_item_2,
                        new String[]{"name", "times"}, new int[]{android.R.id.text1, android.R.id.text2}));
            } catch (Exception e) {
                Log.i("RESPONSE    ", "exception  " + e.getMessage());
            }
        }, error -> Log.i("RESPONSE    ", "error  " + error));
        // With caching off, each opening of the screen asks the server again instead of reusing a
        // stored answer.
        stringRequest.setShouldCache(false);
        Volley.newRequestQueue(getApplicationContext()).add(stringRequest);
    }
}
