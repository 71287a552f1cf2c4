/*
 * Displays one saved inspection answer taken from the hosting activity's intent: the question's
 * short label, the first-level answer, any second-level answers as indented lines, a thumbnail of
 * the first photo, and a video thumbnail that opens the video in an external player. A serialized
 * AnswerViewData extra supplies the content, and the inspection id extra locates the media files
 * through CdemoUtility and VideoUtility. The layout is inflated in onCreateView and filled in
 * onActivityCreated, once getView is available. A helper copies one file into another.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramerix.mobileinspect.app.mi.data.model.AnswerViewData;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Question;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.VideoUtility;
import com.bramerix.mobileinspector.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AnswerViewFragment extends BaseFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both extras come from the activity's intent, not fragment arguments, so the host must be
        // started with passed_answer_view_data and saved_info_last_inspection_id.
        final Intent intent = getActivity().getIntent();
        final Bundle bundle = intent.getExtras();
        AnswerViewData data = (AnswerViewData)bundle.getSerializable("passed_answer_view_data");        
        final Question question = data.getQuestion();
        final String inspectionId = intent.getStringExtra("saved_info_last_inspection_id");
		final TextView questionLabel = (TextView) getView().findViewById(R.id.question_label);
        questionLabel.setText(question.getShortLabel());
        
        final String firstLevelAnswer = data.getFirstLevelAnswer();
        final TextView firstLevelAnswerView = (TextView) getView().findViewById(R.id.firstLevelAnswer);
        firstLevelAnswerView.setText(firstLevelAnswer);

        // With second-level answers present, the first answer view gets wrap_content width and
        // height, replacing the layout params from the XML.
        if(data.getSecondLevelAnswers().size() > 0) {
        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	firstLevelAnswerView.setLayoutParams(lp);
        }

        final LinearLayout container = (LinearLayout)getView().findViewById(R.id.container);

        if(data.getSecondLevelAnswers().size() > 0) {
	        for (String secondLevelAnswer : data.getSecondLevelAnswers()) {
		        TextView secondLevelAnswerView = new TextView(getActivity());
		        // The leading spaces alone produce the indent under the first-level answer; no
		        // margin or padding is set.
		        secondLevelAnswerView.setText("            " + secondLevelAnswer);
		 		
		        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		        container.addView(secondLevelAnswerView, lp);
	        }
        }
		
		// Only the first photo name is shown, however many the list holds.
		if (data.getPhotoNames().size()>0){
			// add in the photo
			String thumbnailImageName = data.getPhotoNames().get(0);
		    
		    String thumbnailfullPathName = CdemoUtility.getFullInspectionPhotoPath(inspectionId, getActivity()) + File.separator + thumbnailImageName;
		    
		    // 280 dp is converted to pixels for the screen density, e.g. 560 px at density 2.0.
		    int WIDTH = CdemoUtility.convertDpToPixels(getActivity(), 280);
		    int HEIGHT = CdemoUtility.convertDpToPixels(getActivity(), 280);

		    int DIVIDER_VALUE = 1;
		    Bitmap image = CdemoUtility.decodeFile(new File(thumbnailfullPathName),DIVIDER_VALUE);

			ImageButton imageButton = new ImageButton(getActivity());
			// Only size and margins carry over from the FrameLayout params into the LinearLayout
			// params; their gravity is not copied.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new FrameLayout.LayoutParams(WIDTH, HEIGHT, 1));
			
			imageButton.setImageBitmap(image);
			imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
			container.addView(imageButton, lp);		
		}

	// getVideoName must not be null; an empty name means there is no video and nothing is added.
	if (data.getVideoName().length()>0){
		final String videoName = data.getVideoName();
		Bitmap thumbnail = VideoUtility.getVideoThumbnail(inspectionId, videoName, getActivity());

	    int WIDTH = CdemoUtility.convertDpToPixels(getActivity(), 220);
	    int HEIGHT = CdemoUtility.convertDpToPixels(getActivity(), 220);
		final ImageButton imageButton = new ImageButton(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WIDTH,HEIGHT);
		imageButton.setLayoutParams(lp);
		
	    Drawable video_drawable = new BitmapDrawable(getResources(), thumbnail);
	    // The thumbnail is set as the background rather than the image, so it stretches to fill
	    // the 220 dp square.
	    imageButton.setBackground(video_drawable);
		imageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The file is resolved at click time from the inspection id and video name and
				// sent to ACTION_VIEW as a file Uri typed video/mp4.
				File vidFile = VideoUtility.getOutputVideoFile(inspectionId, videoName, getActivity());
				Intent intent = new Intent();
		    	intent.setAction(android.content.Intent.ACTION_VIEW);
		         intent.setDataAndType(Uri.fromFile(vidFile), "video/mp4");
		         startActivity(intent);
		       
			}
		});
		
		container.addView(imageButton, lp);
	}
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ViewGroup root_view = (ViewGroup)inflater.inflate(R.layout.answer_view_layout, container, false);

            return root_view;
    }
    
    /**
     * Copies src into dst in chunks of up to 1024 bytes, overwriting any existing dst content.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of file and never 0 for a non-empty buffer, so the loop stops
        // exactly at end of file.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }
}
