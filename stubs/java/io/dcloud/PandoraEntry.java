package io.dcloud;

import android.app.Activity;

/**
 * Stand-in for the host app runtime's main screen (not served, not rebuilt): an empty Activity.
 */
public class PandoraEntry extends Activity {
}
