/*
 * Shows a grid of thermal palette previews and reports the palette the user taps to the parent
 * fragment. Each layout cell in mPaletteResources is paired by index with PaletteManager.PALETTES,
 * and that palette is stored as the cell's tag for click handling. Previews come either from an
 * image path, rendered asynchronously by PaletteRenderer once the activity is created, or from
 * live frames passed to refresh(Frame). With the toolbar flag set, the fragment uses its own
 * toolbar and hides the activity's action bar, showing it again on stop.
 */
package com.zentetor.monarch.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.flirone.sdk.device.Frame;
import com.zentetor.flirone.sdk.device.FrameFormat;
import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.flirone.sdk.palettes.PaletteManager.Palette;
import com.zentetor.monarch.R;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.app.BaseActivity;
import com.zentetor.monarch.app.BaseFragment;
import com.zentetor.monarch.graphics.PaletteRenderer;
import com.zentetor.monarch.view.RotationCorrector;
import com.zentetor.monarch.widget.PaletteSelectionListener;

import java.util.HashMap;

public class PaletteFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Time in milliseconds after onViewCreated during which onClick ignores taps.
     */
    private static final long VIEW_CREATION_DELAY = 700;
	/**
	 * Order must match PaletteManager.PALETTES: entry i is the view that shows palette i in
	 * onViewCreated, refresh(String) and refresh(Frame).
	 */
	private static final int[] mPaletteResources = new int[] {
			R.id.iron,
			R.id.gray,
			R.id.blackhot,
			R.id.rainbow,
			R.id.contrast,
			R.id.arctic,
			R.id.lava,
			R.id.coldest,
			R.id.hottest};

	/**
	 * Reused for every preview in refresh(Frame) and reset before each use, so no matrix is
	 * allocated per frame.
	 */
	private Matrix mMatrix = new Matrix();
	private PaletteRenderer mPaletteRenderer;
	private RotationCorrector mRotationCorrector;
	private Toolbar mToolbar;
	private long mViewCreationTime;

	/**
	 * Both arguments are read back in onActivityCreated and onStart. A null or empty path leaves
	 * the previews unrendered, because refresh(String) skips it.
	 */
	public static PaletteFragment newInstance(String imagePath, boolean showToolbar) {
		Bundle bundle = new Bundle();
		bundle.putString("path", imagePath);
		bundle.putBoolean("toolbar", showToolbar);
		PaletteFragment fragment = new PaletteFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Analytics.postEvent("ScreenLoad", new HashMap<String, String>() {{
			put("Screen", "PaletteScreen");
		}});
		return inflater.inflate(R.layout.fragment_palette, container, false);
	}

	@Override
    public void onViewCreated(View v, @Nullable Bundle savedState) {
        // we don't support clicking palettes until the user has been able to view
        // them for a bit of time.
        mViewCreationTime = System.currentTimeMillis();

		// The loop bound is the number of resource ids, so PALETTES needs at least that many
		// entries. The tag set here is what onClick casts back to a Palette.
		for (int i = 0; i < mPaletteResources.length; i ++) {
			Palette palette = PaletteManager.PALETTES[i];
			int paletteResourceId = mPaletteResources[i];
			View paletteView = v.findViewById(paletteResourceId);
			paletteView.setTag(palette);
			paletteView.setOnClickListener(this);
			TextView text = (TextView)paletteView.findViewById(R.id.paletteLabel);
			text.setText(palette.toString());
		}

		mToolbar = (Toolbar) v.findViewById(R.id.toolbar);
    }

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created before the refresh(String) call below, which hands the image path and each
		// preview view to this renderer.
		mPaletteRenderer = new PaletteRenderer(getActivity());
		Bundle args = getArguments();
		if (args != null) {
			refresh(args.getString("path"));
			if(!args.getBoolean("toolbar")) {
				mToolbar.setVisibility(View.GONE);
			} else {
				mToolbar.findViewById(android.R.id.home).setOnClickListener(this);
				((BaseActivity) getActivity()).getSupportActionBar().setShowHideAnimationEnabled(false);
				((BaseActivity) getActivity()).getSupportActionBar().hide();
			}
		}
		// refresh(Frame) uses this corrector, so live frames must not be passed in before
		// onActivityCreated has run.
		mRotationCorrector = new RotationCorrector(getActivity().getWindowManager().getDefaultDisplay());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Hides again, on a return to the screen, the action bar that onStop brought back.
		if (getArguments() != null && getArguments().getBoolean("toolbar")) {
			((BaseActivity) getActivity()).getSupportActionBar().hide();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Brings back the action bar that onActivityCreated and onStart hide when this fragment
		// shows its own toolbar.
		ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
		// The action bar is shown whatever the toolbar flag, so a screen that follows this
		// fragment gets it back.
		if (actionBar != null)
			actionBar.show();
	}

	public void refresh(Frame frame) {
		// Index i of the returned array is matched to mPaletteResources[i], so the array must not
		// be longer than that list.
		Bitmap[] paletteBitmaps = (Bitmap[]) frame.getFrameData(FrameFormat.PALETTE_PREVIEW);
		if (paletteBitmaps != null) {
			//The palette bitmaps are not owned here.  DO NOT RECYCLE THEM!
			for (int i = 0; i < paletteBitmaps.length; i ++) {
				int paletteResourceId = mPaletteResources[i];
				ImageView image = (ImageView)getView().findViewById(paletteResourceId).findViewById(R.id.paletteImage);
				Bitmap bitmap = paletteBitmaps[i];
				mMatrix.reset();
				mRotationCorrector.getRotationMatrix(mMatrix, bitmap);
				// Taking the larger ratio makes the bitmap cover the whole view. For a 300x200
				// view and a 160x120 bitmap, 300/160 = 1.875 beats 200/120 ≈ 1.667, which gives
				// 300x225 with the extra height falling outside the view.
				float scale = Math.max(
						(float)image.getWidth()/bitmap.getWidth(),
						(float)image.getHeight()/bitmap.getHeight());
				// postScale applies after the rotation already placed in the matrix, so the
				// rotated image is scaled about the origin.
				mMatrix.postScale(scale, scale);
				image.setImageBitmap(bitmap);
				image.setImageMatrix(mMatrix);
				// The MATRIX scale type makes the view draw with the matrix set above instead of
				// its own scaling.
				image.setScaleType(ImageView.ScaleType.MATRIX);
			}
		}
	}

	public void refresh(String imagePath) {
		if (!TextUtils.isEmpty(imagePath)) {
			mPaletteRenderer.setImagePath(imagePath);
			for (int i = 0; i < mPaletteResources.length; i ++) {
				Palette palette = PaletteManager.PALETTES[i];
				int paletteResourceId = mPaletteResources[i];
				ImageView image = (ImageView)getView().findViewById(paletteResourceId).findViewById(R.id.paletteImage);
				mPaletteRenderer.renderAsync(image, palette);
			}
		}
	}

	@Override
	public void onClick(View v) {
		long now = System.currentTimeMillis();
		// Taps within VIEW_CREATION_DELAY of onViewCreated are dropped. For example, a tap 500 ms
		// after is ignored, while one at 700 ms is handled.
		if (now - mViewCreationTime >= VIEW_CREATION_DELAY) { //don't allow to many accidental clicks
			switch (v.getId()) {
				case android.R.id.home:
					// This id comes from the toolbar home listener set in onActivityCreated.
					getActivity().onBackPressed();
					break;
				default:
					// Each cell carries its Palette as the tag set in onViewCreated. The parent
					// fragment must implement PaletteSelectionListener, or the cast on the next
					// line fails.
					final Palette palette = (Palette) v.getTag();
					((PaletteSelectionListener) getParentFragment()).onPaletteSelected(palette);
					Analytics.postEvent("TapPalette", new HashMap<String, String>() {{
						put("PaletteName:", palette.toString());
					}});
					break;
			}

		}
	}
}
