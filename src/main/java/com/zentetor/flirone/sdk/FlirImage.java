package com.zentetor.flirone.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;

import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.LineMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.flirone.sdk.palettes.PaletteManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Image processing and control.
 */
public final class FlirImage {
    
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static FlirImage mInstance;
    
    public static final int MAX_BOX_MEASUREMENTS = 2;
    public static final int MAX_SPOT_MEASUREMENTS = 3;
    
    public static final int FUSION_MODE_THERMAL = 0;
    public static final int FUSION_MODE_MSX = 3;
    public static final int FUSION_MODE_DC = 4;

    private Context mContext;
    private List<Measurement> mMeasurements;

    private String mLoadedPath;

    protected native void loadImage(String filename);
    public native double getEmissivity();
    public native int getFusionMode();
    protected native int getImageCreationDateInfo();
    public native double getMaxTemperature();
    public native double getMinTemperature();
    public native String getPaletteName();
    public native int getRawIRHeight();
    public native int getRawIRWidth();
    public native int getRenderedHeight();
    public native int getRenderedWidth();
    protected native void getSpanColor(Bitmap spanBitmap);
    public native double getSpanMaxTemperature();
    public native double getSpanMinTemperature();
    public native int getVisualHeight();
    public native int getVisualWidth();
    public native boolean isImageUnstable();
    public static native boolean isImageIR(String filename);
    protected native void loadCircleMeasurement(CircleMeasurement measurementReference);
    protected native void loadLineMeasurement(LineMeasurement measurementReference);
    protected native void loadRectMeasurement(RectMeasurement measurementReference);
    protected native void loadSpotMeasurement(SpotMeasurement measurementReference);
    protected native void refreshCircleMeasurement(CircleMeasurement measurementReference);
    protected native void refreshLineMeasurement(LineMeasurement measurementReference);
    protected native void refreshRectMeasurement(RectMeasurement measurementReference);
    protected native void refreshSpotMeasurement(SpotMeasurement measurementReference);
    public native void reversePalette();
    protected native void rotateImage(int angle);
    public native void save(String path, Bitmap saveBitmap);
    public native void setFusionMode(int fusionMode);
    public native void setPalette(String name);
    public native void setPaletteTemperatureSpan(double minTemp, double maxTemp);
    protected native void render(Bitmap renderBitmap);

    /**
     * Get an instance of the FlirImage
     * @param context context
     * @return class instance
     */
    public static FlirImage getInstance(Context context){
        if(mInstance!=null) return mInstance;
        else {
            // Application context, so the static instance does not keep an activity alive.
            mInstance =  new FlirImage(context.getApplicationContext());
            return mInstance;
        }
    }

    /**
     * @hide
     * @param context
     */
    FlirImage(Context context){
        mContext = context;
    }

    /**
     * Load an image
     * @param filename an image file created by a FLIR camera/software
     */
    public void load(String filename){
        // The path is kept for getLoadedFilename, getImageCreationDate and getLocation.
        // Measurements are rebuilt after each native load.
        mLoadedPath = filename;
        loadImage(filename);
        loadMeasurements();
    }

    /**
     * Get a reference to the loaded image
     * @return a reference to the loaded image
     */
    public String getLoadedFile(){
        return mLoadedPath;
    }

    /**
     * Get the image filename
     * @return the image filename
     */
    public String getLoadedFilename(){
        // Only the first character of the separator is used. For example, "/sdcard/a.jpg" gives
        // "a.jpg". Requires load() to have been called.
        String seperator = String.valueOf( System.getProperty("file.separator", "/").charAt(0));
        int pos = mLoadedPath.lastIndexOf(seperator);

        if(pos < 0) return mLoadedPath;
        else return mLoadedPath.substring(pos+1, mLoadedPath.length());
    }

    /**
     * Render the image to a bitmap
     *
     * @return the rendered bitmap
     */
    public Bitmap render(){
        try {
            // A failure, such as a zero width or height from the native side, is logged and null
            // is returned.
            Bitmap bitmap = Bitmap.createBitmap(getRenderedWidth(), getRenderedHeight(), Bitmap.Config.ARGB_8888);
            render(bitmap);
            return bitmap;
        } catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Render the image to a Bitmap for the given fusion mode. This method will set the fusion mode
     * to the requested mode, render a bitmap of the requested rendered image, then restore the
     * original fusion mode. Only MSX and DC are honoured; any other mode renders as MSX.
     * @param fusionMode the fusion mode to render the image in
     * @return a bitmap of the rendered image
     */
    public Bitmap render(int fusionMode){
        int originalFusionMode;
        // Thermal (0) and any other value render as MSX.
        switch(fusionMode){
            case FUSION_MODE_MSX: fusionMode = FUSION_MODE_MSX; break;
            case FUSION_MODE_DC: fusionMode = FUSION_MODE_DC; break;
            default: fusionMode = FUSION_MODE_MSX; break;
        }
        originalFusionMode = getFusionMode();
        setFusionMode(fusionMode);

        Bitmap bitmap = render();

        // The original mode is restored even when render() returned null, because render() catches
        // its own exceptions.
        setFusionMode(originalFusionMode);
        return bitmap;
    }

    /**
     * Get the image creation date
     * @return the image creation date
     */
    public Date getImageCreationDate(){
        // The native value is in seconds, and 0 means no date is stored. Then the file's
        // modification time (ms) is used, truncated to whole seconds.
        long date = getImageCreationDateInfo();

        if(date == 0){
            File file = new File(mLoadedPath);
            date = file.lastModified() / 1000;
        }
        
        // java uses milliseconds ¯\_(ツ)_/¯
        return new Date(date * 1000);
    }

    /**
     * Get the currently active palette object
     * @return the currently active palette object
     */
    public PaletteManager.Palette getPalette(){
        PaletteManager.Palette palette = PaletteManager.getPaletteForName(getPaletteName());
        // Names unknown to PaletteManager fall back to the default palette.
        if(palette==null) palette = PaletteManager.Palette.getDefault();
        return palette;
    }
    
    /**
     * Set the palette with a palette object
     * @param palette a Palette object
     */
    public void setPalette(PaletteManager.Palette palette){
    	this.setPalette(palette.getFileName());
    }
    
    /**
     * Render the IR scale into the given bitmap. The passed in bitmap must be 1px wide, otherwise an
     * IllegalArgumentException will be thrown
     * @param bitmap the bitmap to render the ir scale to
     * @throws java.lang.IllegalArgumentException
     */
    public final void renderIRScale(Bitmap bitmap){
        if(bitmap.getWidth()!=1){
            throw new IllegalArgumentException("Bitmap must be 1px wide");
        }
        getSpanColor(bitmap);
    }

    /**
     * Rotate the image clockwise
     * @param angle the angle to rotate the image (in 90 degree steps)
     * @throws java.lang.IllegalArgumentException
     */
    public void rotate(int angle){
        // Only +90 or -90 is accepted; a 180 degree turn takes two calls.
        if(Math.abs(angle)!=90) throw new IllegalArgumentException("Can only rotate in 90 degree steps");
        rotateImage(angle);
    }

    /**
     * Get the location where the image was taken (if embedded in the image)
     * @return the location where the image was taken
     */
    public Location getLocation(){
        // Latitude and longitude stay 0 when the file has no EXIF position or cannot be read.
        Location location = new Location("FLIR");
        try {
            ExifInterface exif =new ExifInterface(getLoadedFile());
            float latlon[] = new float[2];
            if(exif.getLatLong(latlon)){
                location.setLatitude(latlon[0]);
                location.setLongitude(latlon[1]);
            }
        } catch(IOException e){
            System.err.println("Failed to load exif data, " + e.getMessage());
        }
        return location;
    }

    /**
     * Builds spots 1 to 3, then rects 1 to 2, in that order. Ids start at 1 within each type. The
     * list is unmodifiable and is replaced on every load.
     */
    protected final void loadMeasurements(){
        List<Measurement> measurements = new ArrayList<Measurement>();

        // spots
        for(int i=0; i<MAX_SPOT_MEASUREMENTS; i++){
            SpotMeasurement entry = new SpotMeasurement(i+1);
            loadSpotMeasurement(entry);
            measurements.add(entry);
        }

        // rects
        for(int i=0; i<MAX_BOX_MEASUREMENTS; i++){
            RectMeasurement entry = new RectMeasurement(i+1);
            loadRectMeasurement(entry);
            measurements.add(entry);
        }

        // TODO circles, lines
        mMeasurements = Collections.unmodifiableList(measurements);
    }

    /**
     * Get a list of the measurements in the image
     *
     * @return a list of the measurements in the image
     */
    public List<Measurement> getMeasurements(){
        return mMeasurements;
    }

    /**
     * Reload the current image measurements after a change
     */
    public void refreshMeasurements(){
        // Requires load() first, since mMeasurements is set only by loadMeasurements.
        for(Measurement m: mMeasurements){
            if(m instanceof SpotMeasurement) refreshSpotMeasurement((SpotMeasurement)m);
            else if(m instanceof RectMeasurement) refreshRectMeasurement((RectMeasurement)m);
            else if(m instanceof CircleMeasurement) refreshCircleMeasurement((CircleMeasurement)m);
            else if(m instanceof LineMeasurement) refreshLineMeasurement((LineMeasurement)m);
        }
    }

    private static final Bitmap jCreateBitmap(int width, int height, int viewFormat){
        // 8888 selects ARGB_8888; 565 and every other value give RGB_565.
        if(viewFormat==8888){
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else if(viewFormat == 565){
            return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        } else {
            return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        }
    }
    
    static {
		// Loaded when the class is initialised, before any native method here can be called.
		System.loadLibrary("systemimage");
	}
}
