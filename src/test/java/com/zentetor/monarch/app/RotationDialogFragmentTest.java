/*
 * Shows the delete, emissivity and measurement dialog fragments on a settings activity, recreates
 * the activity as a rotation does, and checks that each dialog is restored and shown. The main
 * looper is idled after showing the dialogs and after recreating, so the posted fragment work runs
 * before the checks. After the rotation, each dialog must still act on its arguments. The
 * emissivity choice stays checked, the measurement dialog's positive button reaches the listener
 * with the same spot, and the delete dialog's OK removes the temp file and its own fragment.
 */
package com.zentetor.monarch.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.monarch.R;
import com.zentetor.monarch.dialogs.DialogDelete;
import com.zentetor.monarch.dialogs.DialogEmissivity;
import com.zentetor.monarch.dialogs.MeasurementDialog;
import com.zentetor.monarch.ui.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RotationDialogFragmentTest {

    @Test
    public void deleteEmissivityAndMeasurementDialogsStayShownAcrossRotation() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // A real file on disk, so the deletion can be checked with exists() at the end.
        File file = File.createTempFile("photo", ".jpg");
        final List<Measurement> deleted = new ArrayList<>();
        SpotMeasurement spot = new SpotMeasurement(1);

        FragmentManager fm = controller.get().getSupportFragmentManager();
        DialogDelete.newInstance(new String[]{file.getPath()}).show(fm, "delete");
        // The argument 2 is checked after the rotation as the radio group's child at index 2.
        DialogEmissivity.newInstance(2).show(fm, "emissivity");
        // The listener is an anonymous object held by the dialog; the positive-button click after
        // recreate shows it still adds to deleted.
        MeasurementDialog.newInstance("spot", spot, new MeasurementDialog.MeasurementDialogListener() {
            public void onDialogDeleteClick(Measurement measurement) {
                deleted.add(measurement);
            }
            public void onDialogDeleteAll() {
            }
            public void onMeasurementChanged(Measurement measurement) {
            }
        }).show(fm, "measurement");
        shadowOf(getMainLooper()).idle();

        // recreate destroys and rebuilds the activity from saved state, as a configuration change
        // does. The fragment manager must then be fetched again from the new activity.
        controller.recreate();
        shadowOf(getMainLooper()).idle();
        fm = controller.get().getSupportFragmentManager();
        for (String tag : new String[]{"delete", "emissivity", "measurement"}) {
            // The tag is the assertion message, so a failure names the dialog that was lost.
            assertTrue(tag, ((DialogFragment) fm.findFragmentByTag(tag)).getDialog().isShowing());
        }

        // Each dialog still acts on what it was given before the rotation.
        RadioGroup group = ((DialogFragment) fm.findFragmentByTag("emissivity")).getDialog().findViewById(R.id.dialog_radio_group);
        assertTrue(((RadioButton) group.getChildAt(2)).isChecked());
        ((AlertDialog) ((DialogFragment) fm.findFragmentByTag("measurement")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The positive button of the measurement dialog must call onDialogDeleteClick with the
        // spot it was created with.
        assertEquals(spot, deleted.get(0));
        ((DialogFragment) fm.findFragmentByTag("delete")).getDialog().findViewById(R.id.dialog_ok).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
        // A null lookup shows that OK removed the delete dialog's fragment, not just hid its
        // window.
        assertEquals(null, fm.findFragmentByTag("delete"));
    }
}
