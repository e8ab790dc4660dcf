/*
 * Replaces Activity.getParent for every activity under Robolectric. The shadow's own answer is
 * used when it has one. Otherwise the framework's mParent field is read by reflection, and that
 * field holds the parent the activity was attached with.
 */
package com.dorneria.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host patch for Robolectric (registered in robolectric.properties): its activity shadow answers
 * getParent() only with what its own setParent was given, so a tab that LocalActivityManager starts
 * had no parent. As on a phone, the parent is then the one the activity was attached to.
 */
@Implements(Activity.class)
public class ShadowChildActivity extends ShadowActivity {
	@Implementation
	protected Activity getParent() {
		Activity parent = super.getParent();
		// super is asked first, so a parent given through the shadow's setParent still wins over
		// the attached one.
		return parent != null ? parent : ReflectionHelpers.getField(realActivity, "mParent");
	}
}
