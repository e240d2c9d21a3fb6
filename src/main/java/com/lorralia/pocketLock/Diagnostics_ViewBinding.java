/*
 * Connects each view field of a Diagnostics activity to its view in the layout, and later clears
 * those links. The constructor looks up every id under the given root view, requires it to exist
 * with the stated type, and keeps the target. unbind nulls every field and then the target, so it
 * can succeed only once.
 */
package com.lorralia.pocketLock;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Holds the activity it filled, so unbind knows whose fields to clear. The type parameter lets the
 * same binding serve subclasses of Diagnostics.
 */
public class Diagnostics_ViewBinding<T extends Diagnostics> implements Unbinder {
  protected T target;

  public Diagnostics_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup finds the id under source and casts it to the given class. A missing or
    // wrong-typed view stops construction with an exception whose message names the field, e.g.
    // field 'textAndroidVersion'.
    target.textAndroidVersion = Utils.findRequiredViewAsType(source, R.id.textAndroidVersion, "field 'textAndroidVersion'", TextView.class);
    target.textPhoneModel = Utils.findRequiredViewAsType(source, R.id.textPhoneModel, "field 'textPhoneModel'", TextView.class);
    target.textProximityValue = Utils.findRequiredViewAsType(source, R.id.textProximityValue, "field 'textProximityValue'", TextView.class);
    target.textProximityPower = Utils.findRequiredViewAsType(source, R.id.textProximityPower, "field 'textProximityPower'", TextView.class);
    target.textGravityValue = Utils.findRequiredViewAsType(source, R.id.textGravityValue, "field 'textGravityValue'", TextView.class);
    target.textGravityPower = Utils.findRequiredViewAsType(source, R.id.textGravityPower, "field 'textGravityPower'", TextView.class);
    target.textAccelerationValue = Utils.findRequiredViewAsType(source, R.id.textAccelerationValue, "field 'textAccelerationValue'", TextView.class);
    target.textAccelerationPower = Utils.findRequiredViewAsType(source, R.id.textAccelerationPower, "field 'textAccelerationPower'", TextView.class);
    target.textUpsideDownLockThreshold = Utils.findRequiredViewAsType(source, R.id.textUpsideDownLockThreshold, "field 'textUpsideDownLockThreshold'", TextView.class);
    target.textTableLockThreshold = Utils.findRequiredViewAsType(source, R.id.textTableLockThreshold, "field 'textTableLockThreshold'", TextView.class);
    target.textLightValue = Utils.findRequiredViewAsType(source, R.id.textLightValue, "field 'textLightValue'", TextView.class);
    target.textLightPower = Utils.findRequiredViewAsType(source, R.id.textLightPower, "field 'textLightPower'", TextView.class);
    target.textLockMethod = Utils.findRequiredViewAsType(source, R.id.textLockMethod, "field 'textLockMethod'", TextView.class);
    target.textDelays = Utils.findRequiredViewAsType(source, R.id.textDelays, "field 'textDelays'", TextView.class);
    target.textUsageStats = Utils.findRequiredViewAsType(source, R.id.textUsageStats, "field 'textUsageStats'", TextView.class);
    target.buttonLockScreen = Utils.findRequiredViewAsType(source, R.id.buttonLockScreen, "field 'buttonLockScreen'", Button.class);
    // The layout id and the Java field name differ here; the description string uses the field
    // name.
    target.buttonGivePro = Utils.findRequiredViewAsType(source, R.id.buttonGib, "field 'buttonGivePro'", Button.class);
  }

  @Override
  public void unbind() {
    // Copies the target into a local so the null check and the clearing below use the same value.
    T target = this.target;
    // A second unbind finds the target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.textAndroidVersion = null;
    target.textPhoneModel = null;
    target.textProximityValue = null;
    target.textProximityPower = null;
    target.textGravityValue = null;
    target.textGravityPower = null;
    target.textAccelerationValue = null;
    target.textAccelerationPower = null;
    target.textUpsideDownLockThreshold = null;
    target.textTableLockThreshold = null;
    target.textLightValue = null;
    target.textLightPower = null;
    target.textLockMethod = null;
    target.textDelays = null;
    target.textUsageStats = null;
    target.buttonLockScreen = null;
    target.buttonGivePro = null;

    // Clearing the target last marks this binding as spent, which is what the check above tests.
    this.target = null;
  }
}
