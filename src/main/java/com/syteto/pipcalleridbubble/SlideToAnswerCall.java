/*
 * A SeekBar that fires answer or decline only on release: the constructor centres it and makes it
 * its own change listener, and onStopTrackingTouch reads where the thumb was let go, puts it back
 * in the middle, then calls the listener when the thumb was in an end zone.
 */
package com.syteto.pipcalleridbubble;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A slider that rests in the middle: slid to the right end it answers, to the left end it
 * declines, and released anywhere between it springs back to the middle.
 */
public class SlideToAnswerCall extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface OnAnswerListener {
        void onAnswer();

        void onDecline();
    }

    /**
     * Max is 100 with the thumb resting at 50; positions within 5 of either end count as reaching
     * it.
     */
    private static final int MIDDLE = 50, END_ZONE = 5;
    private OnAnswerListener listener;

    public SlideToAnswerCall(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(2 * MIDDLE);
        setProgress(MIDDLE);
        // Another call to setOnSeekBarChangeListener would replace this and stop answer and
        // decline from firing.
        setOnSeekBarChangeListener(this);
    }

    public void setOnAnswerListener(OnAnswerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = getProgress();
        // The position is read before the reset, and the thumb returns to the middle even when no
        // listener is set.
        setProgress(MIDDLE);
        if (listener == null) {
            return;
        }
        // Released at 97, 97 >= 95 answers; at 3 it declines; at 40 nothing fires.
        if (progress >= getMax() - END_ZONE) {
            listener.onAnswer();
        } else if (progress <= END_ZONE) {
            listener.onDecline();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
}
