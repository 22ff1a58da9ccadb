/*
 * Stand-in for the wrapper SDK's SuperStartActivity (the SDK is not part of this project):
 * a plain Activity, which is all that GDPRResultActivity takes from it.
 */
package com.buongiorno.wrapper;

import android.app.Activity;

public class SuperStartActivity extends Activity {
}
