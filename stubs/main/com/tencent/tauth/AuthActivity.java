/*
 * Stand-in for the QQ SDK's AuthActivity: only its declaration in the manifest is looked up.
 */
package com.tencent.tauth;

import android.app.Activity;

public class AuthActivity extends Activity {
}
