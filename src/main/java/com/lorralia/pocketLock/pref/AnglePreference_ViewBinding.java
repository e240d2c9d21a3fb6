/*
 * ButterKnife binding for AnglePreference. The constructor finds each of the six annotated views
 * in the dialog view and assigns it to the target's package-private field, and unbind clears those
 * fields again. ButterKnife.bind in onBindDialogView reaches this class by its name.
 */
package com.lorralia.pocketLock.pref;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorralia.pocketLock.R;

public class AnglePreference_ViewBinding<T extends AnglePreference> implements Unbinder {
  protected T target;

  public AnglePreference_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the ID is missing or the view has another type; the quoted
    // text names the field in that error.
    target.imageAngle = Utils.findRequiredViewAsType(source, R.id.imageAngle, "field 'imageAngle'", ImageView.class);
    target.sliderAngle = Utils.findRequiredViewAsType(source, R.id.sliderAngle, "field 'sliderAngle'", SeekBar.class);
    target.textAngleWarning = Utils.findRequiredViewAsType(source, R.id.textAngleWarning, "field 'textAngleWarning'", TextView.class);
    target.textCurrentAngle = Utils.findRequiredViewAsType(source, R.id.textCurrentAngle, "field 'textCurrentAngle'", TextView.class);
    target.textMinAngle = Utils.findRequiredViewAsType(source, R.id.textMinAngle, "field 'textMinAngle'", TextView.class);
    target.textMaxAngle = Utils.findRequiredViewAsType(source, R.id.textMaxAngle, "field 'textMaxAngle'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind call fails here, since the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imageAngle = null;
    target.sliderAngle = null;
    target.textAngleWarning = null;
    target.textCurrentAngle = null;
    target.textMinAngle = null;
    target.textMaxAngle = null;

    this.target = null;
  }
}
