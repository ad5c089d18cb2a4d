/*
 * A minus/plus control around a text view that holds a float value. The value moves either by a
 * fixed step within min and max bounds, or through a sorted array of allowed values. Clicks, and
 * long clicks when enabled, arrive through LongPressRepeater objects at handleStep. handleStep
 * moves the value through setValue, which notifies the change listener, then calls the step
 * listener and finally updates the buttons at the bounds. The shown text never follows the value
 * by itself; callers set it with setText. setStepSize and setValues switch modes, each clearing
 * the other mode's state.
 */
package com.fenmevik.remote.common;

import android.view.View;
import android.widget.TextView;

import com.fenmevik.remote.R;

import java.util.Arrays;

public class ValueStepper implements View.OnClickListener, View.OnLongClickListener {
    private TextView valueView;
    /**
     * Infinite defaults mean no bound. handleStep then adds or subtracts the step without
     * clamping.
     */
    private float minValue = Float.NEGATIVE_INFINITY;
    private float maxValue = Float.POSITIVE_INFINITY;
    private float stepSize;
    private float currentValue;
    private boolean longPressEnabled;
    
    private View root;
    private View minusButton;
    private View plusButton;
    private LongPressRepeater minusRepeater;
    private LongPressRepeater plusRepeater;
    
    private ValueChangeListener changeListener;
    private StepListener stepListener;
    
    /**
     * A non-null array selects list mode. Arrays.binarySearch in handleStep needs it sorted in
     * ascending order.
     */
    private float[] stepValues;
    
    /**
     * Throws IllegalStateException if the root view lacks either button, or lacks a TextView with
     * id txt_value.
     */
    public ValueStepper(View rootView) {
        root = rootView;
        
        minusButton = root.findViewById(R.id.btn_minus);
        plusButton = root.findViewById(R.id.btn_plus);
        
        View view = root.findViewById(R.id.txt_value);
        if (minusButton == null || plusButton == null
                || view == null || !(view instanceof TextView)) {
            throw new IllegalStateException("view must have R.id.btn_minus, R.id.btn_plus and R.id.txt_value(TextView)");
        }
        
        valueView = (TextView) view;
        
        minusRepeater = new LongPressRepeater(minusButton);
        minusRepeater.setRepeatInterval(200);
        minusRepeater.setClickListener(this);
        
        plusRepeater = new LongPressRepeater(plusButton);
        plusRepeater.setRepeatInterval(200);
        plusRepeater.setClickListener(this);
    }
    
    
    /**
     * @return the currentValue
     */
    public float getCurrentValue() {
        return currentValue;
    }
    
    /**
     * @param minValue the minValue to set
     */
    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }
    
    /**
     * @param stepListener the stepListener to set
     */
    public void setStepListener(StepListener stepListener) {
        this.stepListener = stepListener;
    }
    
    /**
     * @param changeListener the changeListener to set
     */
    public void setChangeListener(ValueChangeListener changeListener) {
        this.changeListener = changeListener;
    }
    
    public void setText(String text) {
        valueView.setText(text);
    }
    
    /**
     * When enabled, long clicks on both buttons reach onLongClick, which also consumes them only
     * while enabled.
     */
    public void setLongPressEnabled(boolean enable) {
        this.longPressEnabled = enable;
        if (enable) {
            minusRepeater.setLongClickListener(this);
            plusRepeater.setLongClickListener(this);
        } else {
            minusRepeater.setLongClickListener(null);
            plusRepeater.setLongClickListener(null);
        }
    }
    
    /**
     * The bounds become the first and last entries, so the array must be sorted and non-empty; an
     * empty array throws ArrayIndexOutOfBoundsException.
     */
    public void setValues(float[] discreteValues) {
        stepValues = discreteValues;
        stepSize = 0;
        minValue = discreteValues[0];
        maxValue = discreteValues[discreteValues.length - 1];
    }
    
    /**
     * @param maxValue the maxValue to set
     */
    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }
    
    public void setButtonsEnabled(boolean enable) {
        plusButton.setEnabled(enable);
        minusButton.setEnabled(enable);
    }
    
    /**
     * Returns to fixed-step mode. The bounds set by setValues stay as they were.
     */
    public void setStepSize(float size) {
        stepSize = size;
        stepValues = null;
    }
    
    /**
     * No bounds are applied here. The change listener is called even when the value is unchanged.
     */
    public void setValue(float value) {
        if (currentValue != value) {
            currentValue = value;
        }
        
        if (changeListener != null) {
            changeListener.onValueChanged(this, value);
        }
    }


    @Override
    public void onClick(View v) {
        handleStep(v);
    }
    
    @Override
    public boolean onLongClick(View v) {
        if (longPressEnabled) {
            handleStep(v);
        }
        
        return longPressEnabled;
    }
    
    public interface StepListener {
        public void onPlus(ValueStepper s);
        public void onMinus(ValueStepper s);
    }
    
    public interface ValueChangeListener {
        public void onValueChanged(ValueStepper s, float value);
    }


    /**
     * In fixed-step mode the value is clamped to the finite bound: with min 5, step 1 and value
     * 5.5, minus gives 5. With no min, a value of 3 minus step 1 gives 2.
     */
    private void handleStep(View v) {
        if (v == minusButton) {
            if (stepValues == null) {
                float prevv = Math.max(minValue, currentValue - stepSize);
                setValue(minValue == Float.NEGATIVE_INFINITY ? currentValue - stepSize : prevv);
                
                
            } else {
                // An exact match moves one entry down, stopping at the first. Otherwise the value
                // goes to the last entry below it, or to the first entry if none is below. With
                // {1, 2, 4}: 3 goes to 2, 1 stays at 1 and 0 goes to 1.
                int index = Arrays.binarySearch(stepValues, currentValue);
                if (index < 0) {
                    for (int i = stepValues.length - 1;; --i) {
                        if (i < 0) {
                            index = 0;
                            break;
                        } else if (currentValue > stepValues[i]){
                            index = i;
                            break;
                        }
                    }
                    
                } else {
                    index = Math.max(index - 1, 0);
                }
                
                setValue(stepValues[index]);
            }
            
            // The step listener runs after the value has already moved.
            if (stepListener != null) {
                stepListener.onMinus(this);
            }
            
        } else if (v == plusButton) {
            if (stepValues == null) {
                // With max 50, step 1 and value 49.5, plus gives 50.
                float nextv = Math.min(maxValue, currentValue + stepSize);
                setValue(maxValue == Float.POSITIVE_INFINITY ? currentValue + stepSize : nextv);
                
                
            } else {
                // An exact match moves one entry up, stopping at the last. Otherwise the value
                // goes to the first entry above it, or to the last entry if none is above. With
                // {1, 2, 4}: 3 goes to 4, 4 stays at 4 and 5 goes to 4.
                int index = Arrays.binarySearch(stepValues, currentValue);
                if (index < 0) {
                    index = stepValues.length - 1;
                    for (int i = 0; i < stepValues.length; ++i) {
                        if (currentValue < stepValues[i]) {
                            index = i;
                            break;
                        }
                    }
                    
                } else {
                    index = Math.min(index + 1, stepValues.length - 1);
                }
                
                setValue(stepValues[index]);
            }
            
            if (stepListener != null) {
                stepListener.onPlus(this);
            }
            
        }
        
        updateButtons();
    }

    /**
     * This runs only after a step, not after setValue or a bound change. A button disabled at a
     * bound is enabled again once the value has left that bound.
     */
    private void updateButtons() {
        plusButton.setEnabled(true);
        minusButton.setEnabled(true);
        
        // With infinite bounds a finite value never reaches either check, so both buttons stay
        // enabled.
        if (currentValue >= maxValue) {
            plusButton.setEnabled(false);
        }
        
        if (currentValue <= minValue) {
            minusButton.setEnabled(false);
        }
    }
    
}
