/*
 * Lets the user pick an emissivity preset from a radio group or type a custom value, and reports
 * the choice through EmissivityDialogCallback. newInstance stores the starting radio index, and
 * inflateDialogContent checks that button and wires the custom field's visibility.
 * onPositiveButtonClick reads the checked position, validates any custom entry, calls the callback
 * and dismisses. The position is compared with EmissivityType ordinals, so the layout's buttons
 * must follow the enum order. The callback is used without a null check, so
 * setEmissivityDialogCallback must come before the positive button.
 */
package com.zentetor.monarch.dialogs;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zentetor.monarch.R;
import com.zentetor.monarch.settings.SettingsManager;

import java.util.Locale;

public class DialogEmissivity extends YesNoDialogTemplate {

    /**
     * Position of the checked button within mRadioGroup, with -1 meaning none.
     */
    private int mCurrentlySelectedIndex;
    public static final String BUNDLE_KEY_RADIO_INDEX = "bundle_key_radio_index";
    /**
     * Set only at the end of inflateDialogContent; until then it is 0 and
     * getCheckedRadioButtonIndex returns -1.
     */
    private int mChildCount;
    private RadioGroup mRadioGroup;
    private EmissivityDialogCallback mEmissivityDialogCallback;

    public DialogEmissivity() {
        mType = DialogType.EMISSIVITY;
    }

    public static DialogEmissivity newInstance(int selectedIndex) {
        final DialogEmissivity frag = new DialogEmissivity();
        Bundle args = new Bundle(1);
        args.putInt(BUNDLE_KEY_RADIO_INDEX, selectedIndex);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCurrentlySelectedIndex = getArguments().getInt(BUNDLE_KEY_RADIO_INDEX);
        }
        // Retaining the instance keeps mCurrentlySelectedIndex across configuration changes, which
        // is how the selection carries over, since nothing is written into the saved bundle.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // update selection
        mCurrentlySelectedIndex = getCheckedRadioButtonIndex();
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void inflateDialogContent() {
        mRootElement = getActivity().getLayoutInflater().inflate(R.layout.dialog_emissivity, null);
        mRadioGroup = (RadioGroup) mRootElement.findViewById(R.id.dialog_radio_group);

        // A negative index leaves every button unchecked and also skips installing the change
        // listener, so the custom field is not toggled by later selections.
        if (mCurrentlySelectedIndex >= 0) {
            RadioButton selectedRadioButton = (RadioButton) mRadioGroup.getChildAt(mCurrentlySelectedIndex);
            selectedRadioButton.setChecked(true);
            // check if we have to display the edit text
            if (selectedRadioButton.getId() == R.id.emissivity_radio_button_custom) {
                // get current emissivity value
                float emissivityValue = SettingsManager.getInstance(getActivity()).getEmissivityValue();
                // display selected value (last entered custom value)
                EditText editText = ((EditText) mRootElement.findViewById(R.id.text_custom_emissivity));
                // Two decimals with a dot, as the parser reads them, e.g. 0.953 shows as "0.95".
                editText.setText(String.format(Locale.US, "%.2f", emissivityValue));
                editText.setVisibility(View.VISIBLE);
            }
            // set on change listener
            mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.emissivity_radio_button_custom) {
                        // display custom edit text....
                        final EditText editText = (EditText) mRootElement.findViewById(R.id.text_custom_emissivity);
                        editText.setVisibility(View.VISIBLE);
                        editText.requestFocus();
                        // Showing the keyboard is posted to the field's queue, so it runs after
                        // the visibility change and focus request are processed.
                        editText.post(new Runnable() {

                            @Override
                            public void run() {
                                InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
                                keyboard.showSoftInput(editText, 0);
                            }
                        });
                    } else {
                        mRootElement.findViewById(R.id.text_custom_emissivity).setVisibility(View.GONE);
                    }
                }
            });
        }
        mChildCount = mRadioGroup.getChildCount();
    }

    /**
     * Scans the first mChildCount children and returns the position of the first checked one, or
     * -1 when none is checked or nothing has been inflated yet.
     */
    private int getCheckedRadioButtonIndex() {
        int i = 0;

        for (i = 0; i < mChildCount; i++) {
            RadioButton rb = (RadioButton) mRadioGroup.getChildAt(i);
            if (rb.isChecked()) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onPositiveButtonClick(DialogType type) {
        // first we have to check what index is still "checked"
        mCurrentlySelectedIndex = getCheckedRadioButtonIndex();
        // With nothing checked, index 0, the first preset, is reported.
        mCurrentlySelectedIndex = (mCurrentlySelectedIndex >= 0) ? mCurrentlySelectedIndex : 0; // if -1 is selected => 0 should be set...

        Double customValue = null;
        // special check for custom emissivity
        if (mCurrentlySelectedIndex == EmissivityType.CUSTOM.ordinal()) {
            boolean validInput = true;

            try {
                String customEmissivity = ((EditText) mRootElement.findViewById(R.id.text_custom_emissivity)).getText().toString();
                customValue = Double.parseDouble(customEmissivity);
                if (customValue < 0 || customValue > 1)
                    validInput = false;
            } catch (NumberFormatException e) {
                validInput = false;
            }

            // if input is not valid show a toast message
            if (!validInput) {
                Toast.makeText(getActivity(), R.string.toast_invalid_emissivity, Toast.LENGTH_LONG).show();
            }
            // if input is not valid => return now
            // but dialog is still displayed
            if (!validInput)
                return;
        }
        mEmissivityDialogCallback.onDialogPositiveButtonClicked(mCurrentlySelectedIndex, customValue);
        mInstance.dismiss();
    }

    public void setEmissivityDialogCallback(EmissivityDialogCallback emissivityDialogCallback) {
        mEmissivityDialogCallback = emissivityDialogCallback;
    }
    

}
