/*
 * Shows PreferenceFragment as the whole screen with an up arrow; the fragment is added only on a
 * fresh start, because after recreation the fragment manager restores it.
 */
package com.evvitro.francesco.dovemitrovo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new PreferenceFragment()).commit();
        }
    }
}
