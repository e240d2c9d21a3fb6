/*
 * ButterKnife binding for TimeSliderPreference. The constructor finds each of the six annotated
 * views in the dialog view and stores it in the target's package-private field, and unbind sets
 * those fields back to null. ButterKnife.bind in onBindDialogView locates this class by its name.
 */
package com.lorralia.pocketLock.pref;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorralia.pocketLock.R;

public class TimeSliderPreference_ViewBinding<T extends TimeSliderPreference> implements Unbinder {
  protected T target;

  public TimeSliderPreference_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the ID is absent or the view has the wrong type; the quoted
    // string names the field in that error.
    target.textTimerSliderExplanation = Utils.findRequiredViewAsType(source, R.id.textTimerSliderExplanation, "field 'textTimerSliderExplanation'", TextView.class);
    target.textTimerWarning = Utils.findRequiredViewAsType(source, R.id.textTimerWarning, "field 'textTimerWarning'", TextView.class);
    target.textCurrentTime = Utils.findRequiredViewAsType(source, R.id.textCurrentTime, "field 'textCurrentTime'", TextView.class);
    target.textMinTime = Utils.findRequiredViewAsType(source, R.id.textMinTime, "field 'textMinTime'", TextView.class);
    target.textMaxTime = Utils.findRequiredViewAsType(source, R.id.textMaxTime, "field 'textMaxTime'", TextView.class);
    target.sliderTime = Utils.findRequiredViewAsType(source, R.id.sliderTime, "field 'sliderTime'", SeekBar.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Guards against a second unbind, since the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.textTimerSliderExplanation = null;
    target.textTimerWarning = null;
    target.textCurrentTime = null;
    target.textMinTime = null;
    target.textMaxTime = null;
    target.sliderTime = null;

    this.target = null;
  }
}
