/*
 * Builds the screen where the user picks a report template and types per-image comments.
 * newInstance stores the title, the image count and the first image path in the arguments, and
 * onCreate reads them back. onCreateView adds one EditText per image to the comments container. It
 * then starts four background tasks, each drawing one template with the first image into that
 * template's selection button. The host activity must implement OnFragmentInteractionListener or
 * attaching throws, and the host reads the typed comments directly from the container when a
 * template is chosen.
 */
package com.zentetor.monarch.ui.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.monarch.R;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.app.BaseFragment;
import com.zentetor.monarch.report.ViewTemplate;

import java.util.HashMap;

public class ReportSelectionFragment extends BaseFragment {
    /**
     * Argument keys; the first image path uses the literal key "firstImage" in both newInstance
     * and onCreate, so those two places must change together.
     */
    private static final String ARG_TITLE = "param1";
    private static final String ARG_IMAGE_COUNT = "param2";

    private String mReportTitle;
    private int mImageCount;
    private String mFirstImage;

    private OnFragmentInteractionListener mListener;


    /**
     * Requires at least one path, since images[0] is read; only the count and the first path are
     * kept, not the whole list.
     */
    public static ReportSelectionFragment newInstance(String title, String... images) {
        ReportSelectionFragment fragment = new ReportSelectionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_IMAGE_COUNT, images.length);
        args.putString("firstImage" ,images[0]);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mReportTitle = getArguments().getString(ARG_TITLE);
            mImageCount = getArguments().getInt(ARG_IMAGE_COUNT);
            mFirstImage = getArguments().getString("firstImage");
        }

        // Posted on every onCreate, including after the fragment is recreated.
        Analytics.postEvent("TapGenerateReport",new HashMap<String, String>() {{
            put("ScreenName", "EditScreen");

        }});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Analytics.postEvent("ScreenLoad",new HashMap<String, String>() {{
            put("Screen", "GenerateReport");

        }});
        View view = inflater.inflate(R.layout.fragment_report_selection, container, false);
        ViewGroup commentsContainer = (ViewGroup) view.findViewById(R.id.reportCommentsContainer);

        // Initialize user text inputs
        for (int i = 0; i < mImageCount; i++) {
            // Hints are numbered from one, so i = 0 shows the hint for comment 1; the fields are
            // added in image order, and the host reads them back by position.
            EditText comment = new EditText(getContext());
            comment.setHint(getString(R.string.comment_hint_format, (i + 1)));
            commentsContainer.addView(comment);
        }

        // This single FlirImage, loaded once with the first path, is shared by all four preview
        // tasks started below.
        FlirImage flirImage = FlirImage.getInstance(getContext());
        flirImage.load(mFirstImage);

        // Render a preview of each of the 4 report templates into its selection button
        new ReportPreviewGenerationTask(flirImage, R.layout.pdf_page_include_template_one, 1000, 1333).execute((ImageView)view.findViewById(R.id.previewOneButton));
        // Each template is rendered at 1000 by 1333 pixels, roughly a 3:4 page, and scaled into
        // its button.
        new ReportPreviewGenerationTask(flirImage, R.layout.pdf_page_include_template_two, 1000, 1333).execute((ImageView)view.findViewById(R.id.previewTwoButton));
        new ReportPreviewGenerationTask(flirImage, R.layout.pdf_page_include_template_three, 1000, 1333).execute((ImageView)view.findViewById(R.id.previewThreeButton));
        new ReportPreviewGenerationTask(flirImage, R.layout.pdf_page_include_template_four, 1000, 1333).execute((ImageView)view.findViewById(R.id.previewFourButton));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Forwards to the host only while attached; after onDetach, mListener is null and the call
     * does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time, so a host without the callback is caught before any interaction.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }



    // -------------------------------------------------------------------------------------------|

    /**
     * Renders a preview bitmap of a report template for the first image and shows it in the
     * target ImageView.
     */
    class ReportPreviewGenerationTask extends AsyncTask<ImageView, Void, Bitmap> {
        private FlirImage flirImage;
        private final int mLayout;
        private ImageView mTargetImageView;
        private int mWidth;
        private int mHeight;

        ReportPreviewGenerationTask(FlirImage image, int layout, int width, int height) {
            mLayout = layout;
            flirImage = image;
            mWidth = width;
            mHeight = height;

            // Non-positive sizes fall back to 1000 by 1333; for example, a width of 0 becomes
            // 1000, so createBitmap never gets a zero dimension.
            if (mWidth <= 0) {
                mWidth = 1000;
            }
            if (mHeight <= 0) {
                mHeight = 1333;
            }
        }

        // Render preview in the background
        @Override
        protected Bitmap doInBackground(ImageView... targetImageView) {
            Bitmap result;
            try {
                // Only the first ImageView passed to execute is used; it is stored so that
                // onPostExecute, on the main thread, can set the bitmap.
                mTargetImageView = targetImageView[0];

                // Load template
                ViewTemplate template = new ViewTemplate(getContext(), mLayout);

                // Generate image for Preview

                result = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                // The white fill is the page background that the template draws over.
                canvas.drawColor(Color.WHITE);
                // Only page 1 is prepared and drawn, using the shared first image.
                template.prepare(1);
                template.draw(1, canvas, flirImage, null);

            } catch (Exception exception) {
                System.err.println("Error creating report, " + exception.getMessage());
                // Any failure returns null, and onPostExecute passes it to setImageBitmap, which
                // leaves the button without an image.
                result = null;
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        // Show the rendered preview
        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread, the only place where the ImageView may be touched.
            mTargetImageView.setImageBitmap(result);
        }
    }
}
