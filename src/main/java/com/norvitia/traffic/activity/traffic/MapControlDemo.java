/*
 * Declares an activity with no members; all behaviour comes from Activity.
 */
package com.norvitia.traffic.activity.traffic;

import android.app.Activity;

public class MapControlDemo extends Activity {
}
