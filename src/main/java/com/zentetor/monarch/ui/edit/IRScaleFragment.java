/*
 * Fragment that shows a vertical colour-scale strip with editable minimum and maximum temperature
 * labels, and lets the user change the palette temperature span by dragging, pinching,
 * double-tapping, long-pressing or tapping. The span lives in mMin and mMax, in the unit munit,
 * alongside per-end lock flags and an editing flag. Touches on the strip reach MyTouchListener,
 * which sends two-pointer events to ScaleListener and the rest to GestureListener. Both call
 * UpdatedMinMax with deltas, which validates them through MinMaxCheck, moves only unlocked ends,
 * rewrites the labels, pushes the span to the Device or FlirImage and redraws. The touch listener
 * fixes its Device-or-image target when onActivityCreated builds it, so a device passed to
 * SetDevice afterwards reaches only the outer methods.
 */
package com.zentetor.monarch.ui.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.monarch.R;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.app.BaseFragment;
import com.zentetor.monarch.settings.SettingsManager;
import com.zentetor.monarch.widget.FlirView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;

public class IRScaleFragment extends BaseFragment {
    
    /**
     * Step, in display units, that each onScale callback applies to each unlocked end: pinching
     * out on a 20.0–30.0 span gives 19.8–30.2, and pinching in gives 20.2–29.8.
     */
    static double INCREMENT_VALUE = 0.2;
    Device mDevice;
    FlirImage mFlirImage;
    /**
     * While a keyboard flag is set, that label's touch listener passes events through to the
     * EditText so the user can work in the text; long press sets it, and HideKeyBoard or the back
     * key clears it.
     */
    boolean mMinKeyBoardEnbaled;
    boolean mMaxKeyBoardEnabled;
    EditText mMinTextBox;
    EditText mMaxTextBox;
    /**
     * A locked end keeps its value through UpdatedMinMax and UpdateTemperature and shows its lock
     * icon; a single tap on the label toggles it.
     */
    boolean mMaxLockEnabled;
    boolean mMinLockEnabled;
    ImageView mimage;
    Bitmap  mbitmap;
    /**
     * Span ends in munit; UpdatedMinMax converts them with TempUnit.convert before handing them to
     * the Device or FlirImage.
     */
    private double mMax;
    private double mMin;
    TempUnit munit;
    /**
     * True when onActivityCreated received saved state; MinMaxCheck then rejects every range, so
     * Done edits and UpdateTemperature change nothing, and UpdatedMinMax skips all work.
     */
    boolean mSavedInstance;
    MyTouchListener mtouchListener;
    private SettingsManager mSettingsManager; 
    ImageView mMinImage;
    ImageView mMaxImage;
    FlirView mPreviewImageView;
    /**
     * Set from the negated "gesturesEnabled" argument; it blocks pinch and drag changes, but
     * double tap still resets.
     */
    boolean mIRTouchDisabed;
    ScaleListener mscaleListener;
    ScaleGestureDetector mScaleDetector;
    GestureDetector mgestureDetector;
    private View mMinLabelLayout, mMaxLabelLayout;
    /**
     * Null until the first setAutoAdjustEnabled call, so that call always applies its settings;
     * later calls act only on a change.
     */
    private Boolean mAutoAdjust = null;
    /**
     * Captured from the max label's background the first time the colours switch, so auto mode can
     * restore it.
     */
    private Integer defaultLabelBackgroundColor = null;
    /**
     * While true, UpdatedMinMax still changes mMin and mMax but does not rewrite the boxes or push
     * the span, so typed text is not overwritten.
     */
    private volatile boolean mUserEditing = false;
  
    /**
     * Default-locale format that onCreate fixes at exactly one fraction digit, so 21 shows as
     * "21.0" in an English locale.
     */
    final NumberFormat numberFormat = NumberFormat.getInstance();

	
	/**
	 * Gestures on the bottom (minimum) label: a long press starts typing a value, and a single tap
	 * toggles the lock.
	 */
	private class MinTextBoxGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		 	@Override
		    public boolean onSingleTapUp(MotionEvent e) {
		        return true;
		    }
		 	
		 		    
		 	/**
		 	 * Works only on an unlocked end: it switches to manual colours, fills the box with the
		 	 * formatted value without the unit symbol, selects it, shows the keyboard and sets the
		 	 * keyboard flag so later touches reach the box itself.
		 	 */
		 	public void onLongPress(MotionEvent e) {
		 	    if(!mMinLockEnabled){
    		        mUserEditing = true;
    		        setAutoAdjustEnabled(false);
    		        mMinTextBox.setText(numberFormat.format(mMin));
    			    mMinTextBox.setSelectAllOnFocus(true);
    			    mMinTextBox.requestFocus(); 
    			    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    			    imm.showSoftInput(mMinTextBox, InputMethodManager.SHOW_IMPLICIT);
    			    mMinTextBox.selectAll();
    			    mMinKeyBoardEnbaled = true;
    			    Analytics.postEvent("TapBottomValue", new HashMap<String, String>(){{ put("Status", "Edit");}});
        	    }
		 		 		 		
		    }

		  //Over riding this event 
			public boolean onSingleTapConfirmed(MotionEvent e) {

		    		// Editing ends first, so the redraw below is not skipped.
		    		HideKeyBoard();
				// Toggling the lock changes no value; the zero-delta call only revalidates the
				// current span and rewrites both labels.
				if(mMinLockEnabled)
				{
						mMinLockEnabled = false;
						mMinImage.setVisibility(View.INVISIBLE);
						mtouchListener.UpdatedMinMax(0.0, 0.0);// need to update the values
				}
				else
				{
					mMinLockEnabled = true;
					mMinImage.setVisibility(View.VISIBLE);
					mtouchListener.UpdatedMinMax(0.0, 0.0);//need to update the values
				}
		    		Analytics.postEvent("TapBottomValue", new HashMap<String, String>(){{ put("Status", "Lock");}});
		    		return true;
		    	}
	}
	
	/**
	 * Mirror of MinTextBoxGestureListener for the top (maximum) label, reported to Analytics as
	 * "TapTopValue".
	 */
	private class MaxTextBoxGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		 	@Override
		    public boolean onSingleTapUp(MotionEvent e) {
		        return false;
		    }
		 	
		 		    
		 	public void onLongPress(MotionEvent e) {
		 	    if(!mMaxLockEnabled ){
    		        mUserEditing = true;
    		        setAutoAdjustEnabled(false);
    		        mMaxTextBox.setText(numberFormat.format(mMax));
    			    mMaxTextBox.setSelectAllOnFocus(true);
    			    mMaxTextBox.requestFocus();
    			    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    			    imm.showSoftInput(mMaxTextBox, InputMethodManager.SHOW_IMPLICIT);
    			    mMaxTextBox.selectAll();
    			    mMaxKeyBoardEnabled = true;
    			    Analytics.postEvent("TapTopValue", new HashMap<String, String>(){{ put("Status", "Edit");}});
		 	    }
		        
		    }

		  //Over riding this event 
			public boolean onSingleTapConfirmed(MotionEvent e) {

				
				
		    		// Editing ends first, so the redraw below is not skipped.
		    		HideKeyBoard();
				if(mMaxLockEnabled)
				{
					mMaxLockEnabled = false;
					mMaxImage.setVisibility(View.INVISIBLE);
					mtouchListener.UpdatedMinMax(0.0, 0.0);// need to update the values
				}
				else
				{
					mMaxLockEnabled = true;
					mMaxImage.setVisibility(View.VISIBLE);
					mtouchListener.UpdatedMinMax(0.0, 0.0);//need to update the values
				}
		    		Analytics.postEvent("TapTopValue", new HashMap<String, String>(){{ put("Status", "Lock");}});
		    		
		 			return true;
		    	}
	}
	
	/**
	 * Lock getters and setters let the host save and restore locks across view recreation.
	 */
	public boolean isMaxTempLocked() {
		return mMaxLockEnabled;
	}
	
        public boolean isMinTempLocked() {
                return mMinLockEnabled;
        }

        /**
         * The flag takes effect at once. The icon change is posted to the UI thread; before the
         * view exists only the flag is stored, and onActivityCreated shows the icon later.
         */
        public void setMaxTempLocked(boolean isLocked) {
                mMaxLockEnabled = isLocked;
                if(mMaxImage != null)
                        getActivity().runOnUiThread(new Runnable() { public void run() {
                                mMaxImage.setVisibility(mMaxLockEnabled? View.VISIBLE : View.INVISIBLE);
                        }});
        }
        
        public void setMinTempLocked(boolean isLocked) {
                mMinLockEnabled = isLocked;
                if(mMinImage != null)
                        getActivity().runOnUiThread(new Runnable() { public void run() {
                                mMinImage.setVisibility(mMinLockEnabled? View.VISIBLE : View.INVISIBLE);
                        }});
        }

        /**
         * Plain setters with no validation or redraw; a MyTouchListener built afterwards keeps
         * these values for locked ends.
         */
        public double getMinTemp() {return mMin;}
        public double getMaxTemp() {return mMax;}
        public void setMinTemp(double newMin) {mMin=newMin;}
        public void setMaxTemp(double newMax) {mMax=newMax;}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Equal minimum and maximum digits make every label carry exactly one decimal.
		numberFormat.setMaximumFractionDigits(1);
		numberFormat.setMinimumFractionDigits(1);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ir_scale, container, false);
	
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Decides whether every later range is refused; see MinMaxCheck.
        if(savedInstanceState == null) {
            mSavedInstance = false;
        } else {
            mSavedInstance = true;
        }

        mFlirImage = FlirImage.getInstance(getContext());
        mimage = (ImageView) getView().findViewById(R.id.ir_scaleimage);
        mSettingsManager = SettingsManager.getInstance(getContext());
        munit = mSettingsManager.getTemperatureUnit();
        mMaxImage = (ImageView) getView().findViewById(R.id.ir_lockImageMax);
        // Shows lock icons for locks that were set before the view existed.
        if (mMaxLockEnabled) {
            mMaxImage.setVisibility(View.VISIBLE);
        }
        mMinImage = (ImageView) getView().findViewById(R.id.ir_lockImageMin);
        if (mMinLockEnabled) {
            mMinImage.setVisibility(View.VISIBLE);
        }
        // The casts require minText and maxText in the layout to be this file's EditText subclass.
        mMinTextBox = (EditText) getView().findViewById(R.id.minText);
        mMaxTextBox = (EditText) getView().findViewById(R.id.maxText);
        mMaxLabelLayout = getView().findViewById(R.id.maxLinearLayout);
        mMinLabelLayout = getView().findViewById(R.id.minLinearLayout);
        View.OnFocusChangeListener minMaxFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {		        	
                /* Once editing has started, losing focus ends it;
                 * otherwise gaining focus starts it.
                 */

                if(mUserEditing) {
                    mUserEditing = mUserEditing && hasFocus; 
                } else {
                    mUserEditing = hasFocus;
                }

            }
        };
        mMinTextBox.setOnFocusChangeListener(minMaxFocusChangeListener);
        mMaxTextBox.setOnFocusChangeListener(minMaxFocusChangeListener);
        mMinKeyBoardEnbaled = false;
        mMaxKeyBoardEnabled = false;
        // One 1×1000 bitmap is reused for every renderIRScale call; it is created only when null,
        // so it survives view recreation.
        if(mbitmap ==null)
        {
            mbitmap = Bitmap.createBitmap(1, 1000, Bitmap.Config.ARGB_8888);
        }

        mimage.setImageBitmap(mbitmap);
        mscaleListener = new ScaleListener();
        mScaleDetector =  new ScaleGestureDetector(getContext(),mscaleListener);
        mgestureDetector =  new GestureDetector(getContext(),new GestureListener());
        // This must come after the views and munit are set, because the MyTouchListener
        // constructor reads the span, writes the labels and attaches the label listeners.
        if(mDevice != null) {
            mtouchListener = new MyTouchListener(null,mDevice);
        } else {
            mtouchListener = new MyTouchListener(mFlirImage,null);
        }
        mimage.setOnTouchListener(mtouchListener);

        // The preview view is looked up in the parent by the id passed in arguments; if it is not
        // found the field is null and update() refreshes only the scale.
        int previewImageViewID = getArguments().getInt("previewImageViewID", 0);
        ViewGroup parent = (ViewGroup) getView().getParent();
        mPreviewImageView =  (FlirView) parent.findViewById(previewImageViewID);
        mIRTouchDisabed = !(getArguments().getBoolean("gesturesEnabled"));
    }
		
	/**
	 * Only the direction of the vertical span change matters. Because onScale returns false, the
	 * detector keeps its previous span, so each move event keeps adding one INCREMENT_VALUE step
	 * while fingers stay spread or pinched.
	 */
	private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener  {

		public ScaleListener(){}
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (!mIRTouchDisabed)
			{
			// A previous span of zero gives Infinity (widen) or, with a zero current span as well,
			// NaN, which matches neither branch.
			float GrowthFactor = detector.getCurrentSpanY()/detector.getPreviousSpanY();		
				if(GrowthFactor > 1  )
				{
    				setAutoAdjustEnabled(false);
    				mtouchListener.UpdatedMinMax(-INCREMENT_VALUE, INCREMENT_VALUE);					
				}
				else if(GrowthFactor < 1)
				{
				    setAutoAdjustEnabled(false);
    					mtouchListener.UpdatedMinMax(INCREMENT_VALUE, -INCREMENT_VALUE);					
				}
			}
		return false;			
			
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
			
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
		
	}
	
	/**
	 * Redraws the preview with the new span first, then re-renders the scale strip.
	 */
	private void update() {
            if (mPreviewImageView != null) {
                mPreviewImageView.update();
            }
            refreshPalette();
	}
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		 @Override
		public boolean onDown(MotionEvent e) {

			// With more than one pointer, false makes MyTouchListener report the touch unhandled,
			// so the view gets no more events of that gesture.
			return (e.getPointerCount()==1);

		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			
			if(e.getPointerCount()==1)
			{
					// Double tap turns auto adjust back on, clears both locks and reloads the span
					// from the source.
					mtouchListener.ResetMinMaxDefault();
					return true;
			}
			else
			{
					return false;
			}
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {

			if (!mIRTouchDisabed)
			{
				// distanceY is the previous minus the current Y, so dragging up is positive. Both
				// ends shift by 0.01 per pixel and the width stays the same: a 50 px upward drag
				// turns 20.0–30.0 into 20.5–30.5. With one end locked, the drag stretches only the
				// other end.
				if(distanceY < 0)
				{

					setAutoAdjustEnabled(false);
					mtouchListener.UpdatedMinMax(distanceY*0.01, distanceY*0.01);
					return true;
				}
				else if(distanceY > 0)
				{
					setAutoAdjustEnabled(false);
					mtouchListener.UpdatedMinMax(distanceY*0.01, distanceY*0.01);
					return true;
				}
			}
			
			return false;
		}
		
	}

	/**
	 * Holds the span source (the Device or the FlirImage, the other being null), applies span
	 * changes, and wires editing and lock gestures onto both labels.
	 */
	private class MyTouchListener implements View.OnTouchListener  {		
		final FlirImage mflirImage;
		final Device  mDevice;
		
		public MyTouchListener(FlirImage flirImage, Device device)
		{
			super();
			this.mflirImage = flirImage;
			this.mDevice = device;
			// Locked ends keep their stored values, for example ones restored with setMinTemp;
			// unlocked ends start from the source's current span, converted into munit.
			if(mDevice !=null)
			{
				mMax= mMaxLockEnabled?mMax:munit.valueOf(mDevice.getSpanMaxTemperature());
				mMin= mMinLockEnabled?mMin:munit.valueOf(mDevice.getSpanMinTemperature());
			}
			else
			{	
				mMax= mMaxLockEnabled?mMax:munit.valueOf(mflirImage.getSpanMaxTemperature());
				mMin= mMinLockEnabled?mMin:munit.valueOf(mflirImage.getSpanMinTemperature());
			}
			
			// Zero-delta call that validates the span, writes the labels, pushes the span and
			// draws the strip.
			UpdatedMinMax(0.0, 0.0);
			
			TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
	            
				// Handles two cases: a back key forwarded by the EditText subclass with
				// IME_ACTION_NONE, and the Done action. Anything else returns false.
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					String oldVal;
					   // Back key: restore the previous value and stop editing
					   if (event != null && KeyEvent.KEYCODE_BACK == event.getKeyCode()) { 
						   if(v == mMinTextBox) {
							   oldVal = Double.toString(mMin);
						   } else {
							   oldVal = Double.toString(mMax);
						   }
						   // Double.toString gives an unformatted value. UpdatedMinMax below
						   // replaces it with the formatted value and symbol, because mUserEditing
						   // is cleared first (after clearFocus, which can hand the focus to a
						   // label). The keyboard flags end too, so the boxes take gestures again.
						   v.setText(oldVal);
						   v.clearFocus();
						   mUserEditing = false;
						   mMinKeyBoardEnbaled = false;
						   mMaxKeyBoardEnabled = false;
						   UpdatedMinMax(0.0, 0.0);
						   return false;
					   } else if(EditorInfo.IME_ACTION_DONE == actionId){
					       // Starts from the current values so only the edited end changes.
					       double newMin = mMin, newMax = mMax;
					       try {
					           // Parsing reads a leading number and ignores trailing text, so
					           // "25.0°C" parses as 25.0; text that does not start with a number
					           // throws ParseException.
					           NumberFormat format = NumberFormat.getInstance();
					           Number number = format.parse(v.getText().toString());
					           double parsed = number.doubleValue();
					           // A view that is neither box leaves both values unchanged.
					           if(v == mMinTextBox) {
					               newMin = parsed;					    			    
					           } else if(v == mMaxTextBox) { 
					               newMax = parsed;
					           }
					           // An empty or inverted range is discarded: the old values are kept
					           // and written back into the box below, once editing has ended.
					           if (MinMaxCheck(newMin, newMax, getContext())) {
					               newMin = mMin;
					               newMax = mMax;
					           }
					       } catch (ParseException e) {
					           // On failure the box shows the raw Double.toString value, for
					           // example "20.0" with no symbol, until the next refresh; the
					           // finally block still ends editing.
					           String resetVal;
					           if(v == mMinTextBox) {
					               resetVal = Double.toString(mMin);
					           } else {
					               resetVal = Double.toString(mMax);
					           }
					           v.setText(resetVal);
					           return false;
                            } finally {
                                HideKeyBoard();
                                // Editing ends after the focus is cleared: clearFocus can hand the
                                // focus back to a label, which would flag editing again.
                                v.clearFocus();
                                mUserEditing = false;
                            }
					       // Reached only when parsing succeeded. The finally block has already
					       // ended editing, so the refresh below rewrites both labels with their
					       // unit symbols.
					       mMin = newMin;
					       mMax = newMax;
					       UpdatedMinMax(0.0, 0.0);
					       return true;
					   }
	                return false;
	            }
	        };
	        
	        mMinTextBox.setOnEditorActionListener(onEditorActionListener);
	        // Shared by the min box and its label layout. Each listener owns its GestureDetector,
	        // so min and max gesture states stay separate.
	        View.OnTouchListener minOnTouchListener = new View.OnTouchListener() {
			    GestureDetector gestureDetector = new GestureDetector(getContext(), new MinTextBoxGestureListener());
			    public boolean onTouch(View v, MotionEvent event) {
	                /* Ignore touches on the textbox while the keyboard is in use,
	                 * unless the value is locked. */
	                if (!mMinKeyBoardEnbaled || mMinLockEnabled) {
        			    // Consuming the event keeps the EditText from taking taps itself;
        			    // returning false lets it handle the event normally while typing.
        			    gestureDetector.onTouchEvent(event);
        			    return true;
	                }
	                return false;
			    }
			};
			mMinTextBox.setOnTouchListener(minOnTouchListener); 
			mMinLabelLayout.setOnTouchListener(minOnTouchListener);
			mMaxTextBox.setOnEditorActionListener(onEditorActionListener);
			View.OnTouchListener maxOnTouchListener = new View.OnTouchListener() {
			    GestureDetector gestureDetector = new GestureDetector(getContext(), new MaxTextBoxGestureListener());
			    public boolean onTouch(View v, MotionEvent event) {
			        if (!mMaxKeyBoardEnabled || mMaxLockEnabled) {
			            gestureDetector.onTouchEvent(event);
			            return true;
			        } else {
			            return false;
			        }
			    }
			};
			mMaxTextBox.setOnTouchListener(maxOnTouchListener);
			mMaxLabelLayout.setOnTouchListener(maxOnTouchListener);
		}
				
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = false;
			
			if(event.getPointerCount() == 2)
			{	
					mScaleDetector.onTouchEvent(event);
					handled = true;
			}
			else
			{
				handled = mgestureDetector.onTouchEvent(event);
			}
			
			
			return handled;	    	
		}

		/**
		 * Adds the deltas to the unlocked ends, tests the resulting span and applies it only if
		 * valid. Locked ends ignore their deltas but still take part in the test. Example:
		 * 20.0–20.4 pinched in would become 20.2–20.2, which MinMaxCheck rejects, so both ends
		 * stay.
		 */
		public void UpdatedMinMax(double min, double max)
		{
			if(!mSavedInstance)
			{
			    double maxTemp = mMax;
			    double minTemp = mMin;

			    if (!mMaxLockEnabled) {
			        maxTemp = mMax+max;
			    }
			    if (!mMinLockEnabled) {
			        minTemp = mMin+min;
			    }

			    if(!MinMaxCheck(minTemp, maxTemp, getContext()))
			    {
			        if (!mMaxLockEnabled) {
			            mMax=mMax+max;
			        }
			        if (!mMinLockEnabled) {
			            mMin=mMin+min;
			        }
			    } else {
			        return;
			    }

			    // While the user is editing, values still change, but labels and the SDK span wait
			    // for the first call after editing ends.
			    if (!mUserEditing) {
    			    mMinTextBox.setText(numberFormat.format(mMin) + munit.getSymbol());
    			    mMaxTextBox.setText(numberFormat.format(mMax) + munit.getSymbol());
    			    // mDevice here is this listener's own target, fixed at construction.
    			    if(mDevice !=null) {
    			        mDevice.setPaletteTemperatureSpan(TempUnit.convert(munit, mMin), TempUnit.convert(munit, mMax));
    			    } else {
    			        mflirImage.setPaletteTemperatureSpan(TempUnit.convert(munit, mMin), TempUnit.convert(munit, mMax));
    			    }
    			    update();
			    }
			}
		}
		
		/**
		 * Turning auto adjust on first pushes the source's span to the palette, but only if auto
		 * adjust was off. The labels are then written directly, without MinMaxCheck or the editing
		 * check. The image branch reads the image's overall minimum and maximum temperatures.
		 */
		void ResetMinMaxDefault()
		{		
    	    setAutoAdjustEnabled(true);  
			if(mDevice !=null)
			{
				mMax= munit.valueOf(mDevice.getSpanMaxTemperature());
				mMin= munit.valueOf(mDevice.getSpanMinTemperature());
			}
			else
			{
				mMax= munit.valueOf(mFlirImage.getMaxTemperature());
				mMin= munit.valueOf(mFlirImage.getMinTemperature());
			}
			mMinTextBox.setText(numberFormat.format(mMin) + munit.getSymbol());
			mMaxTextBox.setText(numberFormat.format(mMax) + munit.getSymbol());
			mMaxLockEnabled = false;
			mMaxImage.setVisibility(View.INVISIBLE);
			mMinLockEnabled = false;
			mMinImage.setVisibility(View.INVISIBLE);	
			update();
		}
	}
	
	/**
	 * Renders into the shared bitmap through the outer mDevice or mFlirImage. It needs mimage, so
	 * it must not be called before onActivityCreated.
	 */
	public void refreshPalette()
	{
		if(mDevice !=null)
		{	
				mDevice.renderIRScale(mbitmap);	
		}
		else
		{   
			mFlirImage.renderIRScale(mbitmap);			
		}
		mimage.setImageBitmap(mbitmap);
		mimage.invalidate();				
		
	}
	
	/**
	 * Only stores the device; the touch listener has already chosen its target if the view exists.
	 */
	public void SetDevice(Device device)
	{
		mDevice = device;
	}
	
	/**
	 * Usable before the view exists: it creates the bitmap and the FlirImage on demand and
	 * attaches the bitmap only once mimage is set.
	 */
	public void RenderIrScale()
	{
		if(mbitmap == null)
		{
			mbitmap = Bitmap.createBitmap(1, 1000, Bitmap.Config.ARGB_8888);
		}

		if(mDevice !=null)
		{	
			mDevice.renderIRScale(mbitmap);	
		}
		else
		{
		    if(mFlirImage == null)
			    mFlirImage = FlirImage.getInstance(getContext());
			mFlirImage.renderIRScale(mbitmap);
			
		}

		if(mimage != null)
			mimage.setImageBitmap(mbitmap);
		
	}

	/**
	 * The editing flag is cleared even without a view, but the keyboard flags are cleared only
	 * when a view exists.
	 */
	private void HideKeyBoard()
	{
	    mUserEditing = false;
	    if (getView() != null) {
	        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	        mMinKeyBoardEnbaled = false;
	        mMaxKeyBoardEnabled = false;
		}
	}
	
	//get the measured width of the scale image view
	public final int GetImageWidth()
	{				
		// Zero until the image view has been measured.
		return mimage.getMeasuredWidth();
	}
	
        /**
         * Acts only on a change. On a device it toggles the device's own auto adjust and, when
         * enabling, resets the palette to the device span; on an image it only resets the palette
         * to the image's overall range when enabling. The label background must be a ColorDrawable
         * for the cast to work.
         */
        void setAutoAdjustEnabled(boolean autoAdjust) {
            if (mAutoAdjust == null || mAutoAdjust != autoAdjust) {
                mAutoAdjust = autoAdjust;
                if(mDevice !=null) {
                    mDevice.setAutoAdjustEnabled(autoAdjust);
                    if (autoAdjust) {
                        mDevice.setPaletteTemperatureSpan(mDevice.getSpanMinTemperature(), mDevice.getSpanMaxTemperature());
                    }
                } else if (mFlirImage != null) {
                    if (autoAdjust) {
                        mFlirImage.setPaletteTemperatureSpan(mFlirImage.getMinTemperature(), mFlirImage.getMaxTemperature());
                    }
                }
                if (defaultLabelBackgroundColor == null) {
                    defaultLabelBackgroundColor = ((ColorDrawable)mMaxLabelLayout.getBackground()).getColor();
                }
                if (autoAdjust) {
                    mMaxLabelLayout.setBackgroundColor(defaultLabelBackgroundColor);
                    mMinLabelLayout.setBackgroundColor(defaultLabelBackgroundColor);
                    mMaxTextBox.setTextColor(Color.WHITE);
                    mMinTextBox.setTextColor(Color.WHITE);
                } else {
                    // About half-transparent white, marking manual mode behind black text.
                    final int gray = Color.argb(127, 255, 255, 255);
                    mMaxLabelLayout.setBackgroundColor(gray);
                    mMinLabelLayout.setBackgroundColor(gray);
                    mMaxTextBox.setTextColor(Color.BLACK);
                    mMinTextBox.setTextColor(Color.BLACK);
                }
            }
        }

        // returns true if the min max setting is invalid
        // or the state was restored
        boolean MinMaxCheck(double min, double max, Context context)
        {
            // True means reject. For example (20, 20) and (25, 20) are rejected, and (20, 25) is
            // accepted unless state was restored.
            boolean check = false;
            
            if(mSavedInstance == true)
            {
              check = true;
            }

            else if(min == max)
            {
                check = true;
            }

            else if (min > max) 
            {
                check = true;
            }
            
            return check;
        }
        
        public void UpdateTemperature()
        {
             // Works only in device mode, after onActivityCreated has built the touch listener.
             if(munit !=null && mDevice!=null && mtouchListener!=null)
             {
                 double dMax = mDevice.getSpanMaxTemperature(); 
                 double dMin = mDevice.getSpanMinTemperature();
                 
                 // A device span that is empty or inverted is ignored.
                 if (dMax <= dMin) 
                 {
                         return;
                 }
                 
                 double tempMax = munit.valueOf(dMax);
                 double tempMin = munit.valueOf(dMin);
                 // Exact comparison in the display unit. Only a change triggers a redraw, and
                 // locked ends keep their values. A span that would put a locked end on the
                 // wrong side of the other is refused, and both ends stay as they are.
                 if(mMax!=tempMax || mMin!=tempMin)
                 {
                     if (MinMaxCheck(mMinLockEnabled ? mMin : tempMin, mMaxLockEnabled ? mMax : tempMax, getContext())) {
                         return;
                     }
                     if (!mMaxLockEnabled) {
                         mMax = tempMax;
                     }
                     if (!mMinLockEnabled) {
                         mMin = tempMin;
                     }
                     // Writes the labels and pushes the accepted span back to the device, then
                     // redraws.
                     mtouchListener.UpdatedMinMax(0, 0);
                 }
             }
        }

        /**
         * Remembers its editor action listener so that a back key, which reaches
         * dispatchKeyEventPreIme while the keyboard is open, is reported to that listener as
         * IME_ACTION_NONE with the key event. The fragment's handler then restores the old value.
         */
        public static class EditText extends android.widget.EditText {
            private TextView.OnEditorActionListener mOnEditorActionListener;

            public EditText(Context context, AttributeSet attrs, int defStyle) {
                super(context, attrs, defStyle);
            }

            public EditText(Context context) {
                super(context);
            }

            public EditText(Context context, AttributeSet attrs) {
                super(context, attrs);
            }

            @Override
            public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
                mOnEditorActionListener = l;
                super.setOnEditorActionListener(l);
            }

            @Override
            public boolean dispatchKeyEventPreIme(KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (KeyEvent.KEYCODE_BACK == event.getKeyCode())) {
                    if (mOnEditorActionListener != null) {
                        mOnEditorActionListener.onEditorAction(this, EditorInfo.IME_ACTION_NONE, event);
                    }
                }
                // The event is still passed on, so the normal back handling runs after the
                // listener.
                return super.dispatchKeyEventPreIme(event);
            }
        }
}
