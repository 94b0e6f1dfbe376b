/*
 * Stand-in part of the phone (Robolectric): an activity's managed dialogs as Android runs them.
 * Robolectric's ShadowActivity calls onPrepareDialog only when showDialog first creates a dialog;
 * Android calls it before every show. Registered in robolectric.properties.
 */
package com.daltavia.sprite.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Activity.class)
public class PhoneActivityShadow extends ShadowActivity {
    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
                    ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }
}
