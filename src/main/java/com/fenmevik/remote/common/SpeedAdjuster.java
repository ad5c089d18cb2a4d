/*
 * Gives ValueStepper setters the names its callers use, and wraps the base listener types so
 * callbacks receive this SpeedAdjuster instead of the base stepper. Several setters are plain
 * one-line forwards. A null listener clears the base listener instead of wrapping null.
 */
package com.fenmevik.remote.common;

import android.view.View;

/**
 * ValueStepper under the names the speed, subtitle and A-B repeat controls use. The root view
 * must hold btn_minus, btn_plus and txt_value.
 */
public class SpeedAdjuster extends ValueStepper {
    public SpeedAdjuster(View rootView) {
        super(rootView);
    }

    public interface SpeedChangeListener {
        void onValueChanged(SpeedAdjuster adjuster, float value);
    }

    public interface ValueActionListener {
        void onValueActionMinus(SpeedAdjuster adjuster);
        void onValueActionPlus(SpeedAdjuster adjuster);
    }

    public void setMin(float value) { setMinValue(value); }

    public void setMax(float value) { setMaxValue(value); }

    public void setStep(float step) { setStepSize(step); }

    /**
     * Same effect as setStep; both set the step size.
     */
    public void setInterval(float step) { setStepSize(step); }

    public void setUnitSet(float[] values) { setValues(values); }

    public float getValue() { return getCurrentValue(); }

    public void setFormat(String text) { setText(text); }

    public void setEnabled(boolean enable) { setButtonsEnabled(enable); }

    public void setAutoRepeat(boolean enable) { setLongPressEnabled(enable); }

    public void setListener(SpeedChangeListener listener) { setSpeedChangeListener(listener); }

    public void setSpeedChangeListener(final SpeedChangeListener listener) {
        // Passing null through means no wrapper can later call a null listener.
        setChangeListener(listener == null ? null : new ValueChangeListener() {
            @Override
            public void onValueChanged(ValueStepper s, float value) {
                // Passes SpeedAdjuster.this so the listener gets the subclass type that its
                // interface expects.
                listener.onValueChanged(SpeedAdjuster.this, value);
            }
        });
    }

    public void setValueActionListener(final ValueActionListener listener) {
        // Maps the base onPlus and onMinus to onValueActionPlus and onValueActionMinus, again
        // passing this adjuster; a null listener clears the step listener.
        setStepListener(listener == null ? null : new StepListener() {
            @Override
            public void onPlus(ValueStepper s) {
                listener.onValueActionPlus(SpeedAdjuster.this);
            }

            @Override
            public void onMinus(ValueStepper s) {
                listener.onValueActionMinus(SpeedAdjuster.this);
            }
        });
    }
}
