/*
 * Robolectric test of two MultiToggleImageButtons from the inflated live-screen layout. The timer
 * is clicked once per timer value while a listener records each reported state. Next, setState
 * with false is checked: it changes the state and the drawable level without notifying the
 * listener. Last, two clicks on the torch must bring it back to 0.
 */
package com.zentetor.monarch.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.zentetor.monarch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiToggleImageButtonTest {

    @Test
    public void clickAdvancesAndNotifiesButSilentSetStateDoesNot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The layout is inflated without a parent, and the buttons are read from its root.
        View root = activity.getLayoutInflater().inflate(R.layout.fragment_live, null);
        MultiToggleImageButton timer = (MultiToggleImageButton) root.findViewById(R.id.optionTimer);
        final List<Integer> told = new ArrayList<>();
        timer.setStateChangeListener(new MultiToggleImageButton.StateChangeListener() {
            @Override
            public void onStateChanged(View view, int state) {
                told.add(state);
            }
        });

        // The timer has one state per timer value and wraps back to 0 (off).
        List<Integer> expected = new ArrayList<>();
        // With count values the clicks report 1, 2, up to count-1, then 0. For example, a count of
        // 3 gives [1, 2, 0].
        int count = activity.getResources().getIntArray(R.array.timer_values).length;
        for (int i = 1; i <= count; i++) {
            timer.performClick();
            expected.add(i % count);
        }
        assertEquals(expected, told);

        // Passing false sets the state quietly. The drawable level follows the state, and the
        // listener's list stays as it was.
        timer.setState(1, false);
        assertEquals(1, timer.getState());
        assertEquals(1, timer.getDrawable().getLevel());
        assertEquals(expected, told);

        MultiToggleImageButton torch = (MultiToggleImageButton) root.findViewById(R.id.optionTorch);
        // The torch is off/on.
        torch.performClick();
        assertEquals(1, torch.getState());
        // The second click returns to 0, so the torch cycles through two states.
        torch.performClick();
        assertEquals(0, torch.getState());
    }
}
