/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which Cordova's framework extends and
 * returns from CordovaInterface.getActivity(). appcompat is served only as an AAR whose code needs
 * resources that Debian's aapt cannot build, so this is a plain Activity and nothing more.
 */
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Unlike androidx's, which extends FragmentActivity, this has no getSupportFragmentManager.
 */
public class AppCompatActivity extends Activity {
}
