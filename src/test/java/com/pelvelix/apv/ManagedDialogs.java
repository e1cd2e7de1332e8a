/*
 * Shadows Activity so that showDialog and removeDialog run the platform's real code: each override
 * forwards to the reflector's Direct methods, which call the Activity implementation instead of
 * ShadowActivity's versions.
 */
package com.pelvelix.apv;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Android's own managed dialogs (prepared on every show, kept over a rotation) instead of Robolectric's shortcut. */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	@RealObject
	private Activity real;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Dialogs.class, real).showDialog(id, args);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Dialogs.class, real).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Dialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}
}
