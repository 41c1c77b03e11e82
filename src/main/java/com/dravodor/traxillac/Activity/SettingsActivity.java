package com.dravodor.traxillac.Activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The settings screen, opened from the drawer; it holds no settings yet.
 */
public class SettingsActivity extends AppCompatActivity {
}
