// Stand-in for uni-app's entry activity (no registry serves uni-app): the host app's screen.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
