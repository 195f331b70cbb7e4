package com.norvitia.traffic;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for Activities embedded in an ActivityGroup (MainActivityGroup's tabs): on a
 * device getParent() is the group that LocalActivityManager attached them to, and finishing a tab
 * goes to its group; Robolectric's Activity shadow answers getParent() from a field of its own.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(activity, "mParent");
	}
}
