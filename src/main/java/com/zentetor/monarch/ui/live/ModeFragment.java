/*
 * Shows the four shooting-mode icons and reports the user's choice to the parent fragment.
 * onViewCreated finds each icon, tags it with a module index from 0 to 3 and makes this fragment
 * its click listener. onClick reads that tag back, posts an analytics event naming the mode and
 * passes the index to the parent, which must implement ModuleSelectionListener. The panorama entry
 * is hidden on devices without a gyroscope. The parent can flip the ViewSwitcher to an info page
 * and back, and isInfoShown reports which of those calls came last.
 */
package com.zentetor.monarch.ui.live;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.zentetor.monarch.R;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.app.BaseFragment;

import java.util.HashMap;

/**
 * Shooting modes in selection fragment.
 */
public class ModeFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Callback the parent fragment must implement; onClick casts getParentFragment() to it without
     * a check, so any other parent type fails with a ClassCastException.
     */
    interface ModuleSelectionListener {
        void onModuleSelected(int moduleId);
    }

    private ViewSwitcher mViewSwitcher;
    private View mModePhoto;
    private View mModeVideo;
    private View mModePano;
    private View mModeLapse;
    private View mPanoContainer;
    /**
     * Set by showInfoFragment and cleared by hideInfoFragment, so it follows those calls rather
     * than reading the switcher's displayed child.
     */
    private boolean mIsInfoShown;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mode,container,false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Analytics.postEvent("EnteredModeScreen",new HashMap<String, String>() {{
            put("ScreenName", "ModeScreen");
        }});

        // Tags hold the module index reported to the parent fragment
        mModePhoto = view.findViewById(R.id.live_modes_icon_photo);
        mModePhoto.setTag(0);
        mModePhoto.setOnClickListener(this);

        mModeVideo = view.findViewById(R.id.live_modes_icon_video);
        mModeVideo.setOnClickListener(this);
        mModeVideo.setTag(1);

        // The container is what onActivityCreated hides, so the whole panorama entry disappears
        // and not only its icon.
        mPanoContainer = view.findViewById(R.id.icon_mode_panorama);
        mModePano = view.findViewById(R.id.live_modes_icon_panorama);
        mModePano.setOnClickListener(this);
        mModePano.setTag(2);

        mModeLapse = view.findViewById(R.id.live_modes_icon_timelapse);
        mModeLapse.setOnClickListener(this);
        mModeLapse.setTag(3);

        mViewSwitcher = (ViewSwitcher) view.findViewById(R.id.modeSwitcher);


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // GONE rather than INVISIBLE, so a hidden panorama entry takes no space in the layout.
        mPanoContainer.setVisibility(isPanoramaSupported() ? View.VISIBLE : View.GONE);
    }

    boolean isPanoramaSupported() {
        return getActivity().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    @Override
    public void onClick(View v) {
        // The tag set in onViewCreated; for example, the panorama icon gives 2, which maps to
        // "panorama" below and is passed unchanged to onModuleSelected.
        final Integer moduleIndex = (Integer)v.getTag();


      final String mode;
        switch(moduleIndex){
            case 0:
                mode = "photo";
                break;
            case 1:
                mode = "video";
                break;
            case 2:
                mode = "panorama";
                break;
            case 3:
                mode = "timelapse";
                break;
            default:
                mode = "unknown";
                break;
        }


        Analytics.postEvent("ChoseMode",new HashMap<String, String>() {{
            put("Mode", mode);
            put("ScreenName", "LiveScreen");

        }});

        ((ModuleSelectionListener)getParentFragment()).onModuleSelected(moduleIndex);

    }

    public void showInfoFragment(){
        // Moves the switcher to its next child, the info page, and shows that page's panorama
        // section only when a gyroscope is present.
        mViewSwitcher.showNext();
        getView().findViewById(R.id.pano_info_container).setVisibility(isPanoramaSupported() ? View.VISIBLE : View.GONE);
        mIsInfoShown = true;
    }

    public void hideInfoFragment(){
        mViewSwitcher.showPrevious();
        mIsInfoShown = false;
    }

    public boolean isInfoShown() {
        return mIsInfoShown;
    }
}
