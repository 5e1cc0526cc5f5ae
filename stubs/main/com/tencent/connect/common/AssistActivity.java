/*
 * Stand-in for the QQ SDK's AssistActivity: only its declaration in the manifest is looked up.
 */
package com.tencent.connect.common;

import android.app.Activity;

public class AssistActivity extends Activity {
}
