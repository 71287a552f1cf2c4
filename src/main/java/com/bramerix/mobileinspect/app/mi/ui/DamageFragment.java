/*
 * Lets the user answer one damage question by picking a single descriptor from a list and, for
 * photo points, attaching a picture, then hands the answer back to the calling activity.
 * onActivityCreated reads the question index, inspection id and Evaluations from the launching
 * intent, fills the list and wires the save button and photo controls. Taps on the list feed a
 * SelectionTracker. Photo controls go through chooseImageSrcListener to the camera or gallery, and
 * onActivityResult saves the picture and stores its name in the shared DamageAnswer. Save and
 * cancel both finish the activity with RESULT_OK, a DamageAnswer and the unchanged question index,
 * and the canceled flag tells them apart.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.DamageAnswer;
import com.bramerix.mobileinspect.app.mi.data.model.SelectionTracker;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Evaluations;
import com.bramerix.mobileinspect.app.mi.database.dao.AppUserDao;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;
import com.bramerix.mobileinspect.app.mi.ui.dialog.ChooseImageSrcDialogFragment;
import com.bramerix.mobileinspect.app.mi.ui.dialog.DeleteQuestionDialogFragment;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspector.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Receives click callbacks from ChooseImageSrcDialogFragment and DeleteQuestionDialogFragment
 * because it sets itself as their target fragment.
 */
public class DamageFragment extends BaseFragment implements ChooseImageSrcDialogFragment.ChooseImageSrcDialogListener,
        DeleteQuestionDialogFragment.DeleteQuestionDialogListener {
    private static final String TAG = LogUtil.makeLogTag(DamageFragment.class);

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell
     * camera results from gallery results.
     */
    private final static int CAMERA_PIC_REQUEST = 0;
    private final static int GALLERY_PIC_REQUEST = 1;

    /**
     * Answer under construction. It starts with empty strings and not canceled, gains a photo name
     * from onActivityResult or skipPhoto, and gets its severity on save.
     */
    private DamageAnswer damageAnswer;
    /**
     * Records which list row was tapped. It is read back against the evaluation's descriptors to
     * get the chosen text.
     */
    private SelectionTracker tracker;
    private Evaluations evaluation;

    /**
     * Index of the question being answered, returned as is so the caller can tell which question
     * the answer belongs to.
     */
    private int questionSelectedIndex;
    private String inspectionId;
    private SharedPreferences prefs;
    /**
     * Copied from Mi.Current once in onActivityCreated. They decide whether a photo tap opens the
     * camera, the gallery or the chooser dialog.
     */
    private boolean canUserCamera;
    private boolean canUserGallery;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Display name of the default locale's language, written in that language, and compared
        // below with "English" to pick the add-photo image.
        String language = Locale.getDefault().getDisplayLanguage();
        // initializations
        Intent intent = getActivity().getIntent();
        Bundle bundle = intent.getExtras();
        tracker = new SelectionTracker();
        damageAnswer = new DamageAnswer("", "", false);
        setHasOptionsMenu(true);
        // The launch extras must hold the question index, the inspection id and a serialized
        // Evaluations. evaluation is used without a null check, so that extra must be present.
        questionSelectedIndex = bundle
                .getInt("passed_question_selected_index");
        inspectionId = bundle.getString("saved_info_last_inspection_id");
        canUserCamera = Mi.Current.useCamera();
        canUserGallery = Mi.Current.useGallery();

        evaluation = (Evaluations) bundle
                .getSerializable("saved_info_passed_evaluations");

        // The descriptor strings become the rows, and CHOICE_MODE_SINGLE lets only one row be
        // checked at a time.
        String[] arrayElements = evaluation.descriptorArray();
        ListView list = (ListView) getView().findViewById(R.id.damageList);
        list.setAdapter(new ArrayAdapter(getActivity(),
                android.R.layout.simple_list_item_single_choice, arrayElements));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Only the position is stored here. It is turned back into text with the
                // descriptor list when saving or cancelling.
                tracker.radioButonClicked(position);
            }
        });
        // build save button
        Button doneButton = (Button) getView().findViewById(R.id.save_button);
        doneButton.setText(getString(R.string.save));
        doneButton.setVisibility(View.VISIBLE);

        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                damageAnswer.setCanceled(false);
                // The severity is the chosen descriptor text. An empty string means nothing was
                // picked, and the screen stays open with a toast.
                damageAnswer.setSeverity(tableSelections());
                if (damageAnswer.getSeverity().length() == 0) {
                    Toast.makeText(getActivity(),
                            "No answer has been provided!",
                            Toast.LENGTH_SHORT).show();

                }

                else {
                    // A photo point without a photo blocks saving when the signed-in user has
                    // photo_mandatory set. Otherwise skipPhoto stores a placeholder image so the
                    // answer still carries a photo name.
                    if (evaluation.isPhotoPoint()) {
                        boolean hasPhoto = damageAnswer.getPhotoName().length() > 0 ? true: false;
                        if (!hasPhoto) {
                            AppUser user = AppUserDao.getSignedInUser();
                            if (user.photo_mandatory) {
                                Toast.makeText(getActivity(), "Please take a photo!", Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                skipPhoto();
                            }
                        }
                    }
                    // Hands the answer back to the caller and closes the activity. RESULT_OK with
                    // canceled set to false marks a real answer.
                    Intent returnIntent = new Intent(getActivity(),
                            QuestionActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("passed_damage_answer",
                            damageAnswer);
                    bundle.putInt(
                            "passed_question_selected_index",
                            questionSelectedIndex);
                    returnIntent.putExtras(bundle);
                    getActivity().setResult(getActivity().RESULT_OK,
                            returnIntent);
                    getActivity().finish();
                }
            }
        });

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // manage body elements
        int layout_id = -1;
        View child = null;
        // Shows the stored thumbnail, named sm_ plus the photo name plus .jpg in the inspection's
        // photo folder, and makes it tappable to replace the photo.
        if (damageAnswer.getPhotoName() != null
                && damageAnswer.getPhotoName().length() > 0) {
            // get the image
            Bitmap bitmapImg = BitmapFactory.decodeFile(CdemoUtility
                    .getFullInspectionPhotoPath(inspectionId, getActivity())
                    + File.separator
                    + "sm_"
                    + damageAnswer.getPhotoName() + ".jpg");

            // image view
            final ImageView imageView = new ImageView(getActivity());
            // The FrameLayout params carry the horizontal-centre gravity, but copying them into
            // plain ViewGroup params keeps only the width and height.
            FrameLayout.LayoutParams fillp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL);
            ViewGroup.LayoutParams lpf = new ViewGroup.LayoutParams(fillp);
            imageView.setLayoutParams(lpf);
            imageView.setImageBitmap(bitmapImg);
            imageView.setOnClickListener(chooseImageSrcListener);
            child = imageView;

        }

        // With no photo yet, this inflates the add-photo button, picks its image by language and
        // labels the photo as mandatory or optional from the signed-in user's setting.
        if (damageAnswer.getPhotoName() == null
                || damageAnswer.getPhotoName().length() == 0) {
            //show Add Photo button
            layout_id = R.layout.add_photo_button;
            child = inflater.inflate(layout_id, null);

            ImageButton photoButton = (ImageButton) child.findViewById(R.id.add_photo_image);
            // process language-specific image
            if (language != null) {
                if (language.equals("English")) {
                    photoButton.setImageResource(R.drawable.add_photo);
                } else {
                    photoButton.setImageResource(R.drawable.add_photo_fr);
                }
            }
            photoButton.setOnClickListener(chooseImageSrcListener);

            // process optional/mandatory label
            TextView manadatory_label = (TextView) child.findViewById(R.id.manadatory_label);
            AppUser user = AppUserDao.getSignedInUser();
            if (user.photo_mandatory) {
                manadatory_label.setText(R.string.mandatory_photo);
            } else {
                manadatory_label.setText(R.string.optional_photo);
            }
        }
        // add components to body
        LinearLayout layout = (LinearLayout) getView().findViewById(
                R.id.question_body);
        // layout_id is set only on the add-photo path, so only the inflated button is added to the
        // body here.
        if (layout_id >= 0) {
            layout.addView(child);
        }
        layout.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root_view = inflater.inflate(R.layout.fragment_damage, container,
                false);

        return root_view;
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
                                    com.actionbarsherlock.view.MenuInflater inflater) {
        inflater.inflate(R.menu.damage, menu);
    }

    @Override
    public boolean
    onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_cancel:
                // Cancelling with no selection and no photo closes the screen at once. Otherwise
                // the user must confirm in the discard dialog, whose delete callback leads to
                // handleCancel.
                if ((getSelection().length() <= 0)
                        && (damageAnswer.getPhotoName().length() <= 0)) {
                    handleCancel();
                } else {
                    showDiscardParentQuestionDialog();
                }
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Picks the photo source: the camera alone when only the camera is allowed, the gallery alone
     * when only the gallery is allowed, and the chooser dialog when both or neither are allowed.
     */
    private View.OnClickListener chooseImageSrcListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (canUserCamera && !canUserGallery) {
                launchCamera();
            } else if (canUserGallery && !canUserCamera) {
                launchGallery();
            } else {
                showChooseImageSrcDialog();
            }
        }
    };

    private void showChooseImageSrcDialog() {
        SherlockDialogFragment dialog = new ChooseImageSrcDialogFragment();
        // Setting the target fragment makes the dialog report camera, gallery or cancel clicks
        // back to this fragment's listener methods.
        dialog.setTargetFragment(this, 4);
        dialog.show(getFragmentManager(), ChooseImageSrcDialogFragment.TAG);
    }

    private void showDiscardParentQuestionDialog() {
        SherlockDialogFragment dialog = new DeleteQuestionDialogFragment();
        dialog.setTargetFragment(
                this,
                DeleteQuestionDialogFragment.DISCAD_PARENT_QUESTION_DIALOG);
        dialog.show(getFragmentManager(),
                DeleteQuestionDialogFragment.TAG);
    }

    /**
     * The camera app writes the full image to the file from CdemoUtility.getTempFile rather than
     * returning it in the result intent. onActivityResult reads it back through the same call.
     */
    private void launchCamera() {
        Intent cameraIntent = new Intent(
                android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(CdemoUtility.getTempFile(getActivity())));
        startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);

    }

    /**
     * setType clears the data URI given to the constructor, and setAction replaces ACTION_PICK, so
     * the request actually sent is ACTION_GET_CONTENT for any image type.
     */
    private void launchGallery() {
        Intent i = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(i, GALLERY_PIC_REQUEST);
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

    /**
     * Confirmation from the discard dialog. It dismisses the dialog first, then returns a canceled
     * answer.
     */
    @Override
    public void onDialogDeleteClick(SherlockDialogFragment dialog) {
        dialog.dismiss();
        handleCancel();
    }

    /**
     * Returns the current answer marked canceled, with whatever other fields it holds, using
     * RESULT_OK just as a save does, so the caller must check the canceled flag.
     */
    private void handleCancel() {
        Intent returnIntent = new Intent(getActivity(), QuestionActivity.class);
        Bundle bundle = new Bundle();
        this.damageAnswer.setCanceled(true);
        bundle.putSerializable("passed_damage_answer",
                this.damageAnswer);
        bundle.putInt("passed_question_selected_index",
                questionSelectedIndex);

        returnIntent.putExtras(bundle);
        getActivity().setResult(getActivity().RESULT_OK, returnIntent);
        getActivity().finish();

    }

    /**
     * getSelection and tableSelections both resolve tracked positions to descriptor text. This one
     * builds its list from descriptorArray, and the other uses descriptorList.
     */
    private String getSelection() {
        List<String> items = convertItemsToList(evaluation.descriptorArray());
        return tracker.selectedValues(items);
    }

    /**
     * Copies the array into a new mutable ArrayList in the same order. An empty array gives an
     * empty list.
     */
    private List<String> convertItemsToList(String[] array) {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < array.length; i++) {
            values.add(array[i]);
        }
        return values;
    }

    private String tableSelections() {
        return tracker.selectedValues(evaluation.descriptorList());
    }

    /**
     * Writes a placeholder for a skipped photo: the no_photo drawable saved as a bk_ png plus an
     * sm_ thumbnail. It then records the large file's name in the answer.
     */
    public void skipPhoto() {
        AppUser user = AppUserDao.getSignedInUser();
        double quality = user.photo_quality;
        // photo_quality is a fraction scaled to a 0 to 100 percentage, so 0.75 gives 75. The cast
        // truncates, so 0.999 gives 99. The thumbnail always uses 100.
        int actualSizeQuality = (int)(100 * quality);
        final int thumbSizeQuality = 100;
        // A random suffix from randonInt(10000, 99999), for example 48213, gives bk_48213.png and
        // sm_bk_48213.png in the inspection photo folder.
        String generated = "bk_"
                + String.valueOf(CdemoUtility.randonInt(10000, 99999));

        // Add the missing photo to a new file
        final String largeImageName = generated + ".png";
        String fullPathName = CdemoUtility.getFullInspectionPhotoPath(
                inspectionId, getActivity()) + File.separator + largeImageName;

        final String thumbnailImageName = "sm_" + largeImageName;
        String thumbnailfullPathName = CdemoUtility.getFullInspectionPhotoPath(
                inspectionId, getActivity()) + File.separator + thumbnailImageName;

        final Bitmap noPhotoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_photo);
        Bitmap thumbnailBitmap = CdemoUtility.createThumbnailFromLargeImage(noPhotoBitmap, thumbSizeQuality);

        // A FileNotFoundException is only printed. The photo name is set afterwards whether or not
        // either file was written.
        try {
            CdemoUtility.writeBitmapToPaht(thumbnailfullPathName, thumbnailBitmap, thumbSizeQuality);
            CdemoUtility.writeBitmapToPaht(fullPathName, noPhotoBitmap, actualSizeQuality);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        damageAnswer.setPhotoName(largeImageName);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent arg) {
        super.onActivityResult(requestCode, resultCode, arg);
        // Both branches pass the picture and a random number to savePhotoSetAndReturnThumbImage
        // and replace the body contents with the returned thumbnail. They then store the number
        // plus .jpg as the photo name, for example 48213.jpg. Results other than RESULT_OK leave
        // the screen and the answer unchanged.
        if (requestCode == GALLERY_PIC_REQUEST) {
            if (resultCode == getActivity().RESULT_OK) {
                Uri selectedImage = arg.getData();

                long generated = CdemoUtility.randonInt(10000, 99999);

                final Bitmap thumbNailbitmap = CdemoUtility.savePhotoSetAndReturnThumbImage(selectedImage, inspectionId, getActivity(),
                        generated);
                LinearLayout layout = (LinearLayout) getView().findViewById(
                        R.id.question_body);
                // removeAllViews drops the add-photo button or an earlier thumbnail so only the
                // new image remains.
                layout.removeAllViews();
                LayoutInflater vi = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // image view
                ImageView imageView = new ImageView(getActivity());
                FrameLayout.LayoutParams fillp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_HORIZONTAL);
                ViewGroup.LayoutParams lpf = new ViewGroup.LayoutParams(fillp);
                imageView.setLayoutParams(lpf);
                imageView.setImageBitmap(thumbNailbitmap);
                layout.addView(imageView);
                imageView.setOnClickListener(chooseImageSrcListener);

                damageAnswer.setPhotoName(generated + ".jpg");
            }

        } else if (requestCode == CAMERA_PIC_REQUEST) {
            if (resultCode == getActivity().RESULT_OK) {
                long generated = CdemoUtility.randonInt(10000, 99999);

                // The capture is read back from the file named by CdemoUtility.getTempFile, the
                // same call launchCamera used to set the camera's output location.
                Uri selectedImage = Uri.fromFile(CdemoUtility.getTempFile(getActivity()));
                final Bitmap thumbNailbitmap = CdemoUtility.savePhotoSetAndReturnThumbImage(selectedImage, inspectionId, getActivity(),
                        generated);
                LinearLayout layout = (LinearLayout) getView().findViewById(
                        R.id.question_body);

                // just get rid of original add photo picture
                layout.removeAllViews();

                // image view
                ImageView imageView = new ImageView(getActivity());
                FrameLayout.LayoutParams fillp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_HORIZONTAL);
                ViewGroup.LayoutParams lpf = new ViewGroup.LayoutParams(fillp);
                imageView.setLayoutParams(lpf);
                // The camera branch skips setImageBitmap on a null thumbnail. Its image opens the
                // chooser dialog directly instead of going through chooseImageSrcListener.
                if (thumbNailbitmap != null) {
                    imageView.setImageBitmap(thumbNailbitmap);
                }
                layout.addView(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showChooseImageSrcDialog();
                    }
                });

                damageAnswer.setPhotoName(generated + ".jpg");
            }
        }
    }

    /**
     * Looks up the MediaStore _ID of the first row for a content URI through the activity's
     * managed cursor. getColumnIndexOrThrow throws IllegalArgumentException if the _ID column is
     * absent.
     */
    public long getImageId(Uri contentUri) {
        String[] projection = { MediaStore.Images.Media._ID };
        Cursor cursor = getActivity().managedQuery(contentUri, projection,
                null, null, null);
        cursor.moveToFirst();
        return cursor.getLong(cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media._ID));
    }
}
