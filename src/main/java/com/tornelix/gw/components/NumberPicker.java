/*
 * Keeps one int within start..end and shows it in valueText. Each button calls changeCurrent with
 * the value plus or minus one. A long press sets repeatStep and starts repeater, which re-posts
 * itself on handler every speed milliseconds until the touch listener sees the finger lift and
 * clears repeatStep. changeCurrent wraps the value, redraws through updateView and tells the
 * listener about real changes, while setRange, setCurrent and setFormatter only redraw. Call
 * setRange first, since start and end both begin at 0.
 */
package com.tornelix.gw.components;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * A number picker in the old style: a "+" button, the value and a "-" button, stacked. The value
 * wraps around at either end of the range, and holding a button repeats it every speed
 * milliseconds.
 */
public class NumberPicker extends LinearLayout {

    public interface OnChangedListener {
        void onChanged(NumberPicker picker, int oldVal, int newVal);
    }

    public interface Formatter {
        String toString(int value);
    }

    /**
     * Pads to two digits, so 7 shows as "07" and 42 as "42"; Locale.US keeps ASCII digits whatever
     * the device locale.
     */
    public static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
        @Override
        public String toString(int value) {
            return String.format(Locale.US, "%02d", value);
        }
    };

    private final TextView valueText;
    /**
     * Created on the constructing thread, the one views are built on, so the repeats run there
     * too.
     */
    private final Handler handler = new Handler();
    private int start = 0;
    private int end = 0;
    private int current = 0;
    private String[] displayedValues = null;
    private Formatter formatter = null;
    private OnChangedListener listener = null;
    private long speed = 300;
    /** +1 or -1 while a button is held down, 0 otherwise. */
    private int repeatStep = 0;

    /**
     * Keeps re-posting itself while a button is held. Once repeatStep is 0, the next run does
     * nothing and the chain ends.
     */
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            if (repeatStep != 0) {
                changeCurrent(current + repeatStep);
                handler.postDelayed(this, speed);
            }
        }
    };

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        valueText = new TextView(context);
        valueText.setGravity(Gravity.CENTER);
        addView(createButton(context, "+", 1));
        addView(valueText);
        addView(createButton(context, "-", -1));
    }

    private Button createButton(Context context, String label, final int step) {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCurrent(current + step);
            }
        });
        button.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Posted at once, so the first repeat follows the long press right away, then one
                // more every speed ms. Returning true marks the press as handled, so releasing the
                // button does not also fire the click step.
                repeatStep = step;
                handler.post(repeater);
                return true;
            }
        });
        button.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the button keeps its normal click and long-click handling; this
                // listener only stops the repeat on lift or cancel.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    repeatStep = 0;
                }
                return false;
            }
        });
        return button;
    }

    /**
     * Wraps to the opposite end: with 0..59, 60 becomes 0 and -1 becomes 59. The listener hears
     * only real changes, so with a one-value range it is never called.
     */
    private void changeCurrent(int value) {
        if (value > end) {
            value = start;
        } else if (value < start) {
            value = end;
        }
        int old = current;
        current = value;
        updateView();
        if (listener != null && old != current) {
            listener.onChanged(this, old, current);
        }
    }

    private void updateView() {
        if (displayedValues != null) {
            // displayedValues is indexed from start: with start 1 and current 3 it reads entry 2,
            // so the array needs end - start + 1 entries.
            valueText.setText(displayedValues[current - start]);
        } else if (formatter != null) {
            valueText.setText(formatter.toString(current));
        } else {
            valueText.setText(String.valueOf(current));
        }
    }

    public void setRange(int start, int end) {
        setRange(start, end, null);
    }

    /**
     * displayedValues, when given, holds the text shown for each value from start to end.
     */
    public void setRange(int start, int end, String[] displayedValues) {
        this.start = start;
        this.end = end;
        this.displayedValues = displayedValues;
        // Pulls the current value into the new range, so 0 becomes 1 for 1..12; the listener is
        // not told.
        current = Math.max(start, Math.min(end, current));
        updateView();
    }

    /**
     * Pass a value in start..end: it is stored as given, shown without wrapping, and the listener
     * is not called.
     */
    public void setCurrent(int current) {
        this.current = current;
        updateView();
    }

    public int getCurrent() {
        return current;
    }

    /**
     * Used only when no displayedValues are set, since updateView checks those first.
     */
    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
        updateView();
    }

    public void setOnChangeListener(OnChangedListener listener) {
        this.listener = listener;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }
}
