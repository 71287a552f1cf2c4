/*
 * Shows an inspection's photo points as a strip of thumbnails above one larger image, and lets the
 * user replace the selected point's photo with one from the camera or the gallery. The photo list
 * and the inspection id come from the host activity's intent extras, and the image files are read
 * from that inspection's photo directory. A thumbnail click sets currentPhotoPoint and
 * currentSelectedImagePos, and the retake flow depends on both. onActivityResult stores the new
 * image under a random number name. It writes that name to the matching Answers row and to the
 * list entry, then rebuilds the gallery. The selected position and answer ID are saved across
 * rotation.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.Answers;
import com.bramerix.mobileinspect.app.mi.database.model.PhotoPoint;
import com.bramerix.mobileinspect.app.mi.ui.dialog.ChooseImageSrcDialogFragment;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspect.app.mi.util.Util;
import com.bramerix.mobileinspector.R;

import java.io.File;
import java.util.List;

public class PhotoGalleryFragment extends BaseFragment implements
	ViewSwitcher.ViewFactory, ChooseImageSrcDialogFragment.ChooseImageSrcDialogListener{
	
	private ImageSwitcher imageSwitcher;	
	/**
	 * Photo points on screen, deserialized from the "photoes_list" extra. The gallery positions,
	 * currentSelectedImagePos and the adapter's getView all index into this list.
	 */
	private List<PhotoPoint> photoList;
	private int imageIndex = 0;
	/**
	 * Photo point whose answer receives a retaken image. It is set from the restored position at
	 * start and again on each thumbnail click.
	 */
	PhotoPoint currentPhotoPoint = null;
	private SharedPreferences prefs;	
	private static final String TAG = LogUtil.makeLogTag(PhotoGalleryFragment.class);
    private String inspectionId;    
    private static final int CAMERA_PIC_REQUEST = 1;
    private static final int GALLERY_PIC_REQUEST = 2;
    private static final int CHOOSE_IMAGE_SRC_DIALOG = 1;
    private boolean canUserCamera;
    private boolean canUserGallery;
    private int photoPosition = -1;
    ImageAdapter imageAdapt = null;
    //The PhotoPointAnswerID that will be used if the user rotates the devices.
    int savedPhotoPointAnswerID = 0;
    /**
     * Index in photoList of the image shown large. It is kept across rotation and used to write a
     * retaken photo name back into the list.
     */
    int currentSelectedImagePos =0;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
    	// Get the persisted PhotoPointAnswerId so that it can be used after screen rotation		
		if (icicle != null) {			
			// The answer ID and the selected position survive rotation; Bundle.getInt gives 0
			// when a key was never saved.
			savedPhotoPointAnswerID = icicle.getInt("photoPointAnswerID");
			currentSelectedImagePos = icicle.getInt("currentSelectedImagePos");
		}
    }

    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        prefs = Util.getPrefs(getActivity());
        
        canUserCamera= Mi.Current.useCamera();
        canUserGallery = Mi.Current.useGallery();
        
        // Retrieve inspection id and photo list from intent
        final Intent intent = getActivity().getIntent();
        Bundle bundle = intent.getExtras();
        inspectionId = bundle.getString("saved_info_last_inspection_id");
        photoList = (List<PhotoPoint>) bundle.getSerializable("photoes_list");
        if(photoList!=null){
        	// Uses the restored position, so after rotation the point selected before is current
        	// again. A fresh start reads 0, the first point.
        	currentPhotoPoint=photoList.get(currentSelectedImagePos);
        }
        TextView label = (TextView) getView().findViewById(R.id.label);
        // This is only a first value: setupImage, reached through updateInterface, replaces it
        // with the descriptor of the selected point.
        label.setText(photoList.get(0).getDescriptor());
        imageSwitcher  = (ImageSwitcher) getView().findViewById(R.id.switcher1);  //get object and display
        // The factory must be set before any image is shown, because the switcher builds its child
        // views through makeView.
        imageSwitcher.setFactory(this);
        imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.fade_in));
        imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.fade_out));


        updateInterface();
        

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root_view = (ViewGroup) inflater.inflate(R.layout.photo_gallerry_layout, container, false);

        return root_view;
    }    

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.gallery, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.re_take:
            	// When only one source is allowed it is opened directly. When both or neither are
            	// allowed, the user is asked through the dialog.
            	if(canUserCamera && !canUserGallery ){	            		
	            		launchCamera();	           
                    }
            	else if(canUserGallery &&  !canUserCamera){	            		
	            		launchGallery();	            		
                    }  
            	else{                        		
                		showChooseImageSrcDialog();
                    }                
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        
         return true;
        
    }
    
    private void launchCamera(){
    	  Intent cameraIntent = new Intent(
                  MediaStore.ACTION_IMAGE_CAPTURE);

          // The camera writes the full image to this temp file instead of returning it, and
          // onActivityResult later reads it through the same getTempFile call.
          cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                  Uri.fromFile(CdemoUtility.getTempFile(getActivity())));
          startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
    }
    
    private void launchGallery(){    	
        Intent intent = new Intent(
                Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        );

        intent.setType("image/*");

        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, GALLERY_PIC_REQUEST);    	
    }
    
    private void showChooseImageSrcDialog() {
		SherlockDialogFragment dialog = new ChooseImageSrcDialogFragment();
		// Makes this fragment the dialog's target. The listener methods further down launch the
		// chosen source and dismiss the dialog.
		dialog.setTargetFragment(PhotoGalleryFragment.this, 4);
		dialog.show(getFragmentManager(), ChooseImageSrcDialogFragment.TAG);
	}

    /**
     * Rebuilds the thumbnail strip, reselects currentSelectedImagePos and shows that image large.
     * It runs at start and after each retaken photo, so changed file names are read from disk
     * again.
     */
    public void updateInterface() {   //view gallery
        Gallery gallery =  (Gallery) getView().findViewById(R.id.gallery1);
        imageAdapt = new ImageAdapter(getActivity());
        gallery.setAdapter(new ImageAdapter(getActivity()));
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
            		// The tag set in ImageAdapter.getView is the item's position, so this picks
            		// the same point that position does.
            		currentPhotoPoint = photoList.get((Integer) v.getTag());
            		imageIndex = position;
            		setupImage(position);
            		currentSelectedImagePos = position;
            }
        });
        gallery.setSelection(currentSelectedImagePos);
        
        setupImage(currentSelectedImagePos);
    }

    /**
     * Loads the full-size file named by the point's photo name from the inspection photo directory
     * and swaps it into the switcher with the fade animations. position must be a valid index into
     * photoList.
     */
    public void setupImage(int position) {
        TextView label = (TextView) getView().findViewById(R.id.label);
        label.setText(photoList.get(position).getDescriptor());
        String photoName = photoList.get(position).getPhotoName();
	     String largeImagefullPathName = CdemoUtility.getFullInspectionPhotoPath(inspectionId, getActivity()) + File.separator + photoName;
	     Bitmap image = CdemoUtility.decodeFileForGallery(new File(largeImagefullPathName));
	     Drawable drawable =  new BitmapDrawable(getResources(), image);
	     imageSwitcher.setImageDrawable(drawable);
    }

    public class ImageAdapter extends BaseAdapter {
        private Context context;
        private int itemBackground;

        public ImageAdapter(Context c){
            context = c;

            // Takes the first attribute of the Gallery1 styleable as the thumbnail background
            // resource, or 0 if it is unset. The array is recycled as TypedArray requires.
            TypedArray a =getActivity().obtainStyledAttributes(R.styleable.Gallery1);
            itemBackground = a.getResourceId(0, 0);
            a.recycle();
        }

        public int getCount() {
            return photoList.size();
        }

        /**
         * Items are identified only by index, and callers look the point up in photoList
         * themselves.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is built on every call and convertView is never reused, so each thumbnail
            // is decoded from disk every time it is bound.
            ImageView imageView = new ImageView(context);
            
            imageView.setTag(position);
	         String photoName = photoList.get(position).getPhotoName();	         
	         // Thumbnails sit beside the full image with an "sm_" prefix; for example "12345.jpg"
	         // is shown in the strip from "sm_12345.jpg".
	         String thumbnailImageName = "sm_"+photoName;	         	         
	         photoPosition = position;
	         String thumbnailfullPathName = CdemoUtility.getFullInspectionPhotoPath(inspectionId, getActivity()) + File.separator + thumbnailImageName;
	    	 Bitmap image = CdemoUtility.decodeFileForGallery(new File(thumbnailfullPathName));	         
            imageView.setImageBitmap(image);
            
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setLayoutParams(new Gallery.LayoutParams(150, 120));
            imageView.setBackgroundResource(itemBackground);
            return imageView;
        }



    }

    /**
     * ViewSwitcher.ViewFactory callback. Each child of the switcher is a white ImageView that
     * fills its parent with a 5-pixel margin and stretches the image to fit.
     */
    public View makeView() {
        ImageView imageView = new ImageView(getActivity());
        imageView.setBackgroundColor(getResources().getColor(R.color.white));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        layoutParams.setMargins(5, 5, 5, 5);
        imageView.setLayoutParams(layoutParams);
        return imageView;
    }

    /**
     * Queries the given uri for its _ID column and returns the value from the first row. The
     * cursor must hold at least one row.
     */
    public long getImageId(Uri uri)
    {
        String[] projection = { MediaStore.Images.Media._ID };
        Cursor cursor = getActivity().managedQuery(uri, projection, null,

                null, null);
        cursor.moveToFirst();

        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
        return cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);        
        
        if(requestCode == GALLERY_PIC_REQUEST){      	
        
        	if (resultCode == getActivity().RESULT_OK){  
	            Uri selectedImage = data.getData();     
	            
	            // The new photo name is this number plus ".jpg"; for example 12345 gives
	            // "12345.jpg". The saved files must match the "<n>.jpg" and "sm_<n>.jpg" names
	            // that setupImage and getView read.
	            long generated = CdemoUtility.randonInt(10000, 99999);
	            CdemoUtility.savePhotoSetAndReturnThumbImage(selectedImage, inspectionId, getActivity(), generated);
	            
	            // The answer is found through currentPhotoPoint. If no Answers row matches,
	            // nothing is written and the gallery stays as it was.
	            Answers currentAnswer = Database.find(Answers.class,currentPhotoPoint.getAnswerID());
	            if(null != currentAnswer){
	            	currentAnswer.setPhotoName(generated + ".jpg");
	            	Database.update(currentAnswer);
	            	
					// Both the database answer and the in-memory list entry get the new name, so
					// the rebuilt gallery shows the new files without reloading the list.
					if (currentSelectedImagePos > -1) {
		                PhotoPoint currentPoint = photoList.get(currentSelectedImagePos);
		                if (currentPoint != null) {
		                	currentPoint.setPhotoName(generated + ".jpg");
		                	photoList.set(currentSelectedImagePos, currentPoint);
		                	imageAdapt.notifyDataSetChanged();		                	
		                	updateInterface();
		                }
		            }
	            } 
	            
        	}
       		
        }  else if (requestCode == CAMERA_PIC_REQUEST) { 
        	prefs = Util.getPrefs(getActivity());
	    	 if (resultCode == getActivity().RESULT_OK)
	         {       		 
	            long generated = CdemoUtility.randonInt(10000, 99999);
	    		// Reads the image that the camera wrote to the temp file named in launchCamera's
	    		// EXTRA_OUTPUT.
	    		Uri selectedImage = Uri.fromFile(CdemoUtility.getTempFile(getActivity()));	 
	    		CdemoUtility.savePhotoSetAndReturnThumbImage(selectedImage, inspectionId, getActivity(), generated);
	    		int answerID;
	    		//There should be a photoPoint. But if there is not for some reason, the use the ID saved in onCreate.
	    		if (currentPhotoPoint == null) {
					answerID = savedPhotoPointAnswerID;
				} else {
		    		answerID = currentPhotoPoint.getAnswerID();
				}
	            Answers currentAnswer = Database.find(Answers.class,answerID);
	            if(null != currentAnswer){
	            	currentAnswer.setPhotoName(generated + ".jpg");
	            	Database.update(currentAnswer);
	            	
					// Same list update as in the gallery branch, with the same need for the name
					// to match what setupImage and getView read.
					if (currentSelectedImagePos > -1) {
			              PhotoPoint currentPoint = photoList.get(currentSelectedImagePos);
			              if (currentPoint != null) {
			            	  currentPoint.setPhotoName(generated + ".jpg");
			                  photoList.set(currentSelectedImagePos, currentPoint);
			                  imageAdapt.notifyDataSetChanged();
		                	  updateInterface();
			              }
			          }		            	            	
	            }                
	         }        	 
	    	 
        }       	
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public void onDialogCameraClick(SherlockDialogFragment dialog) {		
		launchCamera();
		dialog.dismiss();		
	}

	@Override
	public void onDialogCancelClick(SherlockDialogFragment dialog) {		
		dialog.dismiss();		
	}

	@Override
	public void onDialogGalleryClick(SherlockDialogFragment dialog) {		
		launchGallery();
		dialog.dismiss();		
	}

	@Override
	public void onSaveInstanceState(Bundle bundle){
		super.onSaveInstanceState(bundle);
		// The answer ID is stored only while a point is current. Otherwise onCreate reads 0 for
		// it.
		if (currentPhotoPoint != null) {
			bundle.putInt("photoPointAnswerID", currentPhotoPoint.getAnswerID());
		}
		bundle.putInt("currentSelectedImagePos", currentSelectedImagePos);
	}    

}
