package com.dravodor.traxillac.Activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The settings screen, which the drawer opens for identifier 6; it holds no settings yet.
 */
public class SettingsActivity extends AppCompatActivity {
}
