/*
 * Stand-in for appcompat-v7's ActionBarActivity, which no registry here serves. The file browser's
 * host uses only what FragmentActivity gives it.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * No getSupportActionBar, unlike appcompat's class.
 */
public class ActionBarActivity extends FragmentActivity {
}
