/*
 * Shows a heading and body text chosen by the intent's "onclick" extra: the extra itself becomes
 * the heading, and the body is the sponsor text only on an exact "Sponser" match.
 */
package com.ixmetra.illangai_vaanoli;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The donate and sponsor screen. MainActivity passes the extra "onclick" as "Donate" or "Sponser".
 */
public class Activity_Donate extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);
        String onclick = getIntent().getStringExtra("onclick");
        TextView heading = findViewById(R.id.heading);
        TextView text = findViewById(R.id.text);
        heading.setText(onclick);
        // Any other value, a missing extra included, gets the donate text.
        text.setText("Sponser".equals(onclick) ? R.string.sponsor_text : R.string.donate_text);
    }
}
