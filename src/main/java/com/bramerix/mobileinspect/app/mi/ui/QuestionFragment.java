/*
 * Shows one inspection question at a time, builds its input widgets from the question's format id,
 * and saves the entered or picked answer before moving on. initScreen draws the screen from the
 * fields question, answer, tracker and currentStage; collectAnswer turns the widgets back into a
 * string; saveAnswer validates it and stores it through Answer.save. The Next menu item saves,
 * then asks findNextTopLevelQuestion for the next unanswered question in the stage, moving to the
 * next unfinished stage or back to StagesActivity when none is left. Photos, videos and damage
 * details come back through onActivityResult and are attached to the current Answer. State is read
 * from the saved bundle or from the launching intent's extras under the same keys.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bramerix.mobileinspect.app.mi.data.model.Answer;
import com.bramerix.mobileinspect.app.mi.data.model.DamageAnswer;
import com.bramerix.mobileinspect.app.mi.data.model.SelectionTracker;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Evaluations;
import com.bramerix.mobileinspect.app.mi.data.model.plist.InspectionDataSource;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Question;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Stage;
import com.bramerix.mobileinspect.app.mi.database.dao.AnswersDao;
import com.bramerix.mobileinspect.app.mi.database.dao.AppUserDao;
import com.bramerix.mobileinspect.app.mi.database.dao.TireSizePartFourDao;
import com.bramerix.mobileinspect.app.mi.database.dao.TireSizePartOneDao;
import com.bramerix.mobileinspect.app.mi.database.dao.TireSizePartThreeDao;
import com.bramerix.mobileinspect.app.mi.database.dao.TireSizePartTwoDao;
import com.bramerix.mobileinspect.app.mi.database.dao.TiresDao;
import com.bramerix.mobileinspect.app.mi.database.model.Answers;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;
import com.bramerix.mobileinspect.app.mi.ui.dialog.ChooseImageSrcDialogFragment;
import com.bramerix.mobileinspect.app.mi.ui.dialog.DeleteQuestionDialogFragment;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspect.app.mi.util.Util;
import com.bramerix.mobileinspect.app.mi.util.VideoUtility;
import com.bramerix.mobileinspector.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class QuestionFragment extends BaseFragment implements
		ChooseImageSrcDialogFragment.ChooseImageSrcDialogListener,
		DeleteQuestionDialogFragment.DeleteQuestionDialogListener {
	private static final String TAG = LogUtil.makeLogTag(QuestionFragment.class);
	public static final String SAVED_INFO_PASSED_EVALUATIONS = "saved_info_passed_evaluations";
	/**
	 * Format ids compared with question.getFormatId() in initScreen, collectAnswer and
	 * validAnswer. FORMAT_VEHICLE_OPTIONS appears only in validAnswer, where it shares the default
	 * non-empty check; initScreen draws no body for it.
	 */
	public static final int FORMAT_INSTRUCTION = 1;
	public static final int FORMAT_RADIO = 2;
	public static final int FORMAT_CHECKBOX = 3;
	public static final int FORMAT_TEXT = 4;
	public static final int FORMAT_NUMBER = 5;
	public static final int FORMAT_TEXTAREA = 6;
	public static final int FORMAT_TIRE = 7;
	public static final int FORMAT_TIRE_SIZE = 8;
	public static final int FORMAT_VIDEO = 9;
	public static final int FORMAT_DATE_TIME_FUTURE_PICKER=10;
	public static final int FORMAT_DATE_TIME_ANY_PICKER=11;
	public static final int FORMAT_DATE_FUTURE_PICKER=12;
	public static final int FORMAT_DATE_ANY_PICKER=13;
	public static final int FORMAT_TEXT_CURRENCY=14;
	public static final int FORMAT_TEXT_CURRENCY_WHOLE_NUMBER=15;
	public static final int FORMAT_VEHICLE_OPTIONS = 100;
	/**
	 * Request codes passed to startActivityForResult and dispatched in onActivityResult.
	 * CAMERA_PIC_REQUEST has the same value as FORMAT_INSTRUCTION, but the two are never compared
	 * with each other.
	 */
	public static final int CAMERA_PIC_REQUEST = 1;
	public static final int GALLERY_PIC_REQUEST = 2;
	public static final int ACTION_TAKE_VIDEO = 3;
	public static final int DAMAGE_REQUEST_CODE = 0;

	/**
	 * Records which list rows are selected for radio and checkbox questions. A fresh tracker is
	 * created each time question changes, so selections from one question never carry over to the
	 * next.
	 */
	private SelectionTracker tracker;

	private Question question;
	private boolean wheelScrolled = false;
	/**
	 * Filled in initScreen from the tire DAOs. The four answer indices start at 0, so
	 * updateTireSizeStatus uses the first row of any part list that has not been clicked yet.
	 */
	private String[] tireMakes = null;
	private String[] tireSizePartOne = null;
	private String[] tireSizePartTwo = null;
	private String[] tireSizePartThree = null;
	private String[] tireSizePartFour = null;
	private int tireSizePartOneAnswer = 0;
	private int tireSizePartTwoAnswer = 0;
	private int tireSizePartThreeAnswer = 0;
	private int tireSizePartFourAnswer = 0;
	/**
	 * Denominator of the "answered/total" figure in getProgressReport; read from the bundle and
	 * not changed here.
	 */
	private int totalInspectionPoints;
	private Stage currentStage;
	/**
	 * Index of currentStage in inspectionDataSource.getAllStages(); nextInspectionPointAction
	 * starts its search for the next unfinished stage from here.
	 */
	private int stageIndex;
	private String inspectionId;
	private InspectionDataSource inspectionDataSource;
	/**
	 * Answer under construction for the current question. The photo name, severity and video name
	 * are set on it before saving, and its saved flag makes saveAnswer skip a second save.
	 */
	private Answer answer;
	/**
	 * Position in currentStage.getQuestionsArray() of the current top-level question.
	 * findNextTopLevelQuestion increments it before looking, so -1 makes the search start at row
	 * 0.
	 */
	private int topQuestionIndex;
	/**
	 * Stored answers for the current stage, reloaded on each findNextTopLevelQuestion call and
	 * read by questionAnswered.
	 */
	private List<Answers> topQuestionAnswers;
	private ProgressDialog progDialogue;
	private SharedPreferences prefs;
	/**
	 * Which image sources the user may use; both default to true when the preference is missing.
	 */
	private boolean canUserCamera;
	private boolean canUserGallery;
	ImageButton addPhotoButton;
	/**
	 * Checkbox row waiting for delete confirmation; onDialogDeleteClick reads it to find the value
	 * to delete.
	 */
	private int currentPosition;
	/**
	 * Set when the video capture intent is launched and read when ACTION_TAKE_VIDEO returns, so it
	 * must survive until the result arrives.
	 */
	private Uri videoFileUri = null;
	ImageView addVideoButton;
	/**
	 * Kept so addInspectionPointImageView can attach the same capture action again after the
	 * button's look changes.
	 */
	private View.OnClickListener takeVideoListener;
	ImageView thumbnailView;

	/**
	 * Launches the one allowed source directly when exactly one flag is true. When both are true,
	 * and also when both are false, the chooser dialog is shown.
	 */
	private View.OnClickListener chooseImageSrcListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (canUserCamera && !canUserGallery) {
				launchCamera();
			} else if (canUserGallery && !canUserCamera) {
				launchGallery();
			} else {
				showChooseImageSrcDialog();
			}
		}
	};
	/**
	 * Writes the picked date as year/month/day with the 0-based month made 1-based and no zero
	 * padding: monthOfYear 0 and dayOfMonth 7 give a string ending in "/1/7".
	 */
	private DatePicker.OnDateChangedListener onDateChangeListener =  new DatePicker.OnDateChangedListener() {
		public void onDateChanged(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
			updateStatus(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
		}
	};
	
	/**
	 * Accepts today or later by comparing year, then month, then day. An earlier date gets a
	 * toast, and both the picker and the answer field are reset to today.
	 */
	private DatePicker.OnDateChangedListener onFutureDateChangeListener =  new DatePicker.OnDateChangedListener() {
		public void onDateChanged(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
			
			Calendar currentCalendar = new GregorianCalendar();
			if (year > currentCalendar.get(Calendar.YEAR)
					|| (year == currentCalendar.get(Calendar.YEAR) && (monthOfYear > currentCalendar.get(Calendar.MONTH)
					|| (monthOfYear == currentCalendar.get(Calendar.MONTH) && dayOfMonth >= currentCalendar.get(Calendar.DAY_OF_MONTH))))) {
					
				updateStatus(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
				
			} else {
				
				Toast.makeText(getActivity(), "Date can not be set in the past", Toast.LENGTH_LONG).show();
				
				view.updateDate(currentCalendar.get(Calendar.YEAR),  currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH));
				updateStatus(currentCalendar.get(Calendar.YEAR) + "/" + 
						(currentCalendar.get(Calendar.MONTH) + 1) 
						+ "/" + currentCalendar.get(Calendar.DAY_OF_MONTH));
			}
		}
	};
	
	/**
	 * Reads the hour and minute from the sibling TimePicker so the answer always holds date and
	 * time together, formatted by formatDate.
	 */
	private DatePicker.OnDateChangedListener onDateTimeChangeListener =  new DatePicker.OnDateChangedListener() {
		public void onDateChanged(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
			TimePicker timePicker = (TimePicker)getView().findViewById(R.id.timePicker);
			int hour = timePicker.getCurrentHour();
			int min = timePicker.getCurrentMinute();

			updateStatus(formatDate(year,monthOfYear + 1,dayOfMonth, hour, min));
			
		}
	};
	
	
	/**
	 * Compares only year, month and day with today, so any time on today's date passes here;
	 * onFutureTimeChangeListener checks the time separately. On rejection the date goes back to
	 * today and the chosen hour and minute are kept.
	 */
	private DatePicker.OnDateChangedListener onFutureDateTimeChangeListener =  new DatePicker.OnDateChangedListener() {
		public void onDateChanged(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
			Calendar currentCalendar = new GregorianCalendar();
			
			TimePicker timePicker = (TimePicker)getView().findViewById(R.id.timePicker);
			int hour = timePicker.getCurrentHour();
			int min = timePicker.getCurrentMinute();
			if (year > currentCalendar.get(Calendar.YEAR)
					|| (year == currentCalendar.get(Calendar.YEAR) && (monthOfYear > currentCalendar.get(Calendar.MONTH)
					|| (monthOfYear == currentCalendar.get(Calendar.MONTH) && dayOfMonth >= currentCalendar.get(Calendar.DAY_OF_MONTH))))) {
				
				updateStatus(formatDate(year, monthOfYear + 1, dayOfMonth, hour, min));
				
			} else {
				
				Toast.makeText(getActivity(), "Date can not be set in the past", Toast.LENGTH_LONG).show();
				
				view.updateDate(currentCalendar.get(Calendar.YEAR),  currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH));
				updateStatus(formatDate(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH) + 1,  currentCalendar.get(Calendar.DAY_OF_MONTH), hour, min));
				
				
			}
			
		}
	};

	
	/**
	 * Mirror of onDateTimeChangeListener: takes the date from the DatePicker and the time from
	 * this callback.
	 */
	private TimePicker.OnTimeChangedListener onTimeChangeListener =  new TimePicker.OnTimeChangedListener() {
		
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			DatePicker datePicker = (DatePicker)getView().findViewById(R.id.datePicker);
			int year = datePicker.getYear();
			int monthOfYear = datePicker.getMonth();
			int dayOfMonth = datePicker.getDayOfMonth();
			
			updateStatus(formatDate(year,monthOfYear + 1,dayOfMonth, hourOfDay, minute));
			
		}
	};
	
	
	private TimePicker.OnTimeChangedListener onFutureTimeChangeListener =  new TimePicker.OnTimeChangedListener() {
		
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			Calendar currentCalendar = new GregorianCalendar();
			
			DatePicker datePicker = (DatePicker)getView().findViewById(R.id.datePicker);
			int year = datePicker.getYear();
			int monthOfYear = datePicker.getMonth();
			int dayOfMonth = datePicker.getDayOfMonth();
			// compare the whole selected date and time, to the minute, with now
			Calendar selectedCalendar = new GregorianCalendar(year, monthOfYear, dayOfMonth, hourOfDay, minute);
			// Zeroing seconds and milliseconds lets the current minute itself count as not in the
			// past, since the selected calendar has none.
			currentCalendar.set(Calendar.SECOND, 0);
			currentCalendar.set(Calendar.MILLISECOND, 0);
			if (!selectedCalendar.before(currentCalendar)) {
				
				updateStatus(formatDate(year,monthOfYear + 1,dayOfMonth, hourOfDay, minute));
				
			} else {
				
				Toast.makeText(getActivity(), "Date can not be set in the past", Toast.LENGTH_LONG).show();
				
				// Only the hour and minute are reset; the date already chosen on the DatePicker
				// stays.
				view.setCurrentHour(currentCalendar.get(Calendar.HOUR_OF_DAY));
				view.setCurrentMinute(currentCalendar.get(Calendar.MINUTE));
				updateStatus(formatDate(year, monthOfYear + 1, dayOfMonth, 
						currentCalendar.get(Calendar.HOUR_OF_DAY), 
						currentCalendar.get(Calendar.MINUTE)));
				
			}
		}
	};
	

	/**
	 * Restores three fields early; onActivityCreated reads them again from the same bundle along
	 * with the indices and point total.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			this.currentStage = (Stage) savedInstanceState
					.getSerializable("saved_info_last_stage");
			this.question = (Question) savedInstanceState
					.getSerializable("PASSED_QUESTION");
			inspectionId = savedInstanceState
					.getString("saved_info_last_inspection_id");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes under the same keys that onActivityCreated reads from the intent extras, so a
		// restore goes through the same code path as a first launch.
		super.onSaveInstanceState(outState);
		outState.putString("saved_info_last_inspection_id",
				this.inspectionId);
		outState.putSerializable("saved_info_last_stage",
				this.currentStage);

		outState.putSerializable("PASSED_QUESTION",
				this.question);
		outState.putInt("passed_top_question_index", topQuestionIndex);
		outState.putInt("saved_info_last_stage_index", stageIndex);
		outState.putInt("total_inspection_points", totalInspectionPoints);
	}

	/**
	 * Drawing happens here rather than in onCreate because initScreen uses getView(), which exists
	 * only after onCreateView has returned.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tireMakes = null;
		this.tracker = new SelectionTracker();
		topQuestionAnswers = new ArrayList<Answers>();
		prefs = Util.getPrefs(getActivity());
		canUserGallery = prefs.getBoolean(
				"use_gallery", true);
		canUserCamera = prefs.getBoolean(
				"use_camera", true);
		Intent intent = getActivity().getIntent();
		// On restore, the keys written by onSaveInstanceState are read back.
		final Bundle bundle = (savedInstanceState == null) ? intent.getExtras()
				: savedInstanceState;
		this.question = (Question) bundle.getSerializable("PASSED_QUESTION");
		this.currentStage = (Stage) bundle
				.getSerializable("saved_info_last_stage");
		this.inspectionId = bundle
				.getString("saved_info_last_inspection_id");
		this.topQuestionIndex = bundle
				.getInt("passed_top_question_index");
		this.stageIndex = bundle
				.getInt("saved_info_last_stage_index");
		this.totalInspectionPoints = bundle
				.getInt("total_inspection_points");
		// The data source is used only in nextInspectionPointAction, once the current stage has no
		// unanswered question left.
		String path = CdemoUtility.getFullInspectionFilePath(inspectionId,getActivity());
		inspectionDataSource = new InspectionDataSource(path, inspectionId);
		// A new Answer is not marked saved, so the first saveAnswer call stores it.
		this.answer = new Answer();
		setHasOptionsMenu(true);
		initScreen();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root_view = (ViewGroup) inflater.inflate(
				R.layout.fragment_question, container, false);
		return root_view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.question, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.menu_next:
			// Hides the keyboard before saving and advancing, so it does not stay open over the
			// next question's screen.
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			
			
			nextInspectionPointAction();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);

		}
		return handled;
	}

	/**
	 * Rebuilds the whole question screen from question, answer and currentStage. removeAllViews
	 * clears the previous question's widgets, and it is called again after every move to another
	 * question.
	 */
	private void initScreen() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		
		// The question body is inflated programmatically, depending on
		// the question format.
		TextView progress = (TextView) getView().findViewById(R.id.progress);
		progress.setText(getProgressReport());

		TextView header = (TextView) getView().findViewById(R.id.header);
		header.setText(currentStage.getStageLabel());

		TextView label = (TextView) getView().findViewById(R.id.label);
		label.setText(question.getQuestionText());
		
		LinearLayout questionBodyLayout = (LinearLayout) getView().findViewById(
				R.id.question_body);
		questionBodyLayout.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Stays -1 for instructions and unknown formats; the check near the end then adds no body
		// view, leaving only the photo section if there is one.
		int layoutId = -1;
		View view = null;
		switch (question.getFormatId()) {
		case FORMAT_INSTRUCTION:
			break;
		case FORMAT_RADIO:
			layoutId = R.layout.list_question;
			ListView lv = (ListView) inflater.inflate(layoutId, null);
			view = lv;
			// Single choice, so tracker.selectedValues later yields one value for a radio
			// question.
			lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			lv.setAdapter(new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_single_choice, question
							.getStringAnswerValueArray()));
			
			

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A radio click that matches a child question saves this answer at once and,
					// once it is saved, redraws the screen for the child. If no child matches,
					// nothing is saved until Next.
					tracker.radioButonClicked(position);
					String currentAnswer = collectAnswer();
					boolean firedByClickingNextPoint = false;
					Question dependableQuestion = findNextQuestion(
							firedByClickingNextPoint, currentAnswer);
					if (dependableQuestion != null) {
						// A failed save leaves the screen on the parent question with the row
						// still selected.
						if (!saveAnswer(currentAnswer)) return;
						answer = new Answer();
						answer.setSaved(false);
						// The child's answer records the parent answer string that led to it.
						answer.setParentAnswerString(currentAnswer);
						question = dependableQuestion;
						tracker = new SelectionTracker();
						initScreen();
					}
				}
			});

			break;
		case FORMAT_CHECKBOX:
			layoutId = R.layout.list_question;
			ListView cb = (ListView) inflater.inflate(layoutId, null);
			view = cb;
			cb.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			cb.setAdapter(new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_multiple_choice, question
							.getStringAnswerValueArray()));
			cb.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Read before toggling, so it tells whether this click would uncheck a row
					// that was already checked.
					boolean hasPreviousAnswered = tracker
							.hasChecked(position);
					boolean eval = (question.getEvalId() > 0) ? true : false;
					String selectedValue = question.getStringAnswerValueArray().get(position);

					// For an evaluation question, unchecking a checked row first asks for delete
					// confirmation and leaves the tracker alone. Checking a row toggles the
					// tracker and opens DamageActivity, whose result arrives with
					// DAMAGE_REQUEST_CODE.
					if (eval && hasPreviousAnswered) {
						currentPosition = position;
						showDeleteQuestionDialog(DeleteQuestionDialogFragment.DELETE_PRE_DAMAGE_DIALOG);
					} else {
						tracker.checkBoxClicked(position);
						if (eval) {
							handleEvaluation(selectedValue, position);
						}
					}
				}
			});

			break;
		case FORMAT_TEXT:
			layoutId = R.layout.text_question;
			view = inflater.inflate(layoutId, null);

			EditText etext = (EditText) view.findViewById(R.id.answerTextField);
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			// ACTION_DOWN has no break and falls through to ACTION_UP, so both take focus if
			// needed. Returning false lets the EditText still handle the touch itself. The number,
			// text area and currency formats use the same listener.
			etext.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					    switch (event.getAction()) {
					        case MotionEvent.ACTION_DOWN:
					   
					        case MotionEvent.ACTION_UP:
					        	
					           if(!v.hasFocus()) {
					                v.requestFocus();
					            } 
					            break;
					    }
					    return false;
				}
			});
			
			
			break;
		case FORMAT_NUMBER:
			layoutId = R.layout.number_question;
			view = inflater.inflate(layoutId, null);
			EditText numbertxt = (EditText) view.findViewById(R.id.answerTextField);
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			numbertxt.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					    switch (event.getAction()) {
					        case MotionEvent.ACTION_DOWN:
					   
					        case MotionEvent.ACTION_UP:
					        	
					        	if(!v.hasFocus()) {
					                v.requestFocus();
					            }                    
					            break;
					    }
					    return false;
				}
			});
			
			break;
		case FORMAT_TEXTAREA:
			layoutId = R.layout.textarea_question;
			view = inflater.inflate(layoutId, null);
			EditText areaText = (EditText) view.findViewById(R.id.answerTextField);
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			areaText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					    switch (event.getAction()) {
					        case MotionEvent.ACTION_DOWN:
					   
					        case MotionEvent.ACTION_UP:
					        	
					            if(!v.hasFocus()) {
					                v.requestFocus();
					            }       
					            break;
					    }
					    return false;
				}
			});
			break;
		case FORMAT_TIRE:
			layoutId = R.layout.single_wheel_question;
			view = inflater.inflate(layoutId, null);
			ListView tires = (ListView) view.findViewById(R.id.wheel);
			// Clicking a make copies it into the answer field. The field is prefilled with the
			// tire name that collectAnswer last stored in the "tire_info" preferences, but only
			// when the make list is non-empty.
			tireMakes = TiresDao.getAllTireMakes();
			tires.setAdapter(new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_1, tireMakes));
			tires.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					updateStatus(tireMakes[position]);
				}
			});
			if (tireMakes != null && tireMakes.length > 0) {
				EditText tirename = (EditText) view.findViewById(R.id.answerTextField);
				final SharedPreferences tireNamePrefs = getActivity().getSharedPreferences("tire_info", Context.MODE_PRIVATE);
				String tire_name = tireNamePrefs.getString("tire_name", "");
				tirename.setText(tire_name );
			}
			break;
		case FORMAT_TIRE_SIZE:
			layoutId = R.layout.tire_size_question;
			view = inflater.inflate(layoutId, null);
			// Four lists, each storing its clicked row index and rebuilding the answer text. The
			// field is prefilled with the last tire size stored by collectAnswer.
			tireSizePartOne = TireSizePartOneDao.getDescriptions();
			tireSizePartTwo = TireSizePartTwoDao.getDescriptions();
			tireSizePartThree = TireSizePartThreeDao.getDescriptions();
			tireSizePartFour = TireSizePartFourDao.getDescriptions();

			EditText tiresize = (EditText) view.findViewById(R.id.answerTextField);
			final SharedPreferences tireSizePrefs = getActivity().getSharedPreferences("tire_info", Context.MODE_PRIVATE);
			String tire_size = tireSizePrefs.getString("tire_size", "");
			tiresize.setText(tire_size);

			ListView tiresPartOne = (ListView) view.findViewById(R.id.wheelTireSizePartOne);
			tiresPartOne.setAdapter(new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_1, tireSizePartOne));

			tiresPartOne.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					tireSizePartOneAnswer = position;
					updateTireSizeStatus();
				}
			});
			ListView tiresPartTwo = (ListView) view.findViewById(R.id.wheelTireSizePartTwo);
			tiresPartTwo.setAdapter(new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_1, tireSizePartTwo));
			tiresPartTwo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					tireSizePartTwoAnswer = position;
					updateTireSizeStatus();
				}
			});
			ListView tiresPartThree = (ListView) view.findViewById(R.id.wheelTireSizePartThree);
			tiresPartThree.setAdapter(new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_1, tireSizePartThree));
			tiresPartThree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					tireSizePartThreeAnswer = position;
					updateTireSizeStatus();
				}
			});
			ListView tiresPartFour = (ListView) view.findViewById(R.id.wheelTireSizePartFour);
			tiresPartFour.setAdapter(new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_1, tireSizePartFour));
			tiresPartFour.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					tireSizePartFourAnswer = position;
					updateTireSizeStatus();
				}
			});
			break;
		case FORMAT_VIDEO:
	
			// The layout is picked by the display name of the default locale's language: "English"
			// gets add_video_button, and any other name gets the _fr layout.
			String language = java.util.Locale.getDefault().getDisplayLanguage();
			if (language != null){
				if(language.equals("English")){
					layoutId = R.layout.add_video_button;
					view = inflater.inflate(layoutId, null);	
					
					
				}else{
		      		layoutId = R.layout.add_video_button_fr;
		      		view = inflater.inflate(layoutId, null);	
	      		
				}
	      	}
		
			addVideoButton = (ImageView) view.findViewById(R.id.add_video_button);
			// The listener is stored in takeVideoListener in the same expression that assigns it.
			// The capture output goes to a file from VideoUtility, and its Uri is kept in
			// videoFileUri for onActivityResult.
			addVideoButton.setOnClickListener(takeVideoListener = new View.OnClickListener() {
				@Override
				public void onClick(
						View view) {
					Intent takeVideoIntent = new Intent(
							MediaStore.ACTION_VIDEO_CAPTURE);
					takeVideoIntent.putExtra(
							MediaStore.EXTRA_SIZE_LIMIT, 134857600L);
					
					File videoFile = VideoUtility.getOutputVideoFile(inspectionId,getActivity());
					videoFileUri = Uri.fromFile(videoFile); // create a file to save the video in specific folder
					takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoFileUri); // set the video output file
					startActivityForResult(takeVideoIntent, ACTION_TAKE_VIDEO);
				}
			});
			
			break;
		case FORMAT_DATE_TIME_FUTURE_PICKER:
		case FORMAT_DATE_TIME_ANY_PICKER:
			// Both formats share one layout. The listener pair decides whether past values are
			// rejected, and both pickers start at the current date and time.
			layoutId = R.layout.datetime_question;
			view = inflater.inflate(layoutId, null);

			final DatePicker dateForTimePicker = (DatePicker) view.findViewById(R.id.datePicker);
			final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
			
			if (question.getFormatId() == FORMAT_DATE_TIME_FUTURE_PICKER) {
				
				setCurrentDateOnView(dateForTimePicker, onFutureDateTimeChangeListener);
				setCurrentTimeOnView(timePicker, onFutureTimeChangeListener);
			
			} else {
				
				//FORMAT_DATE_TIME_ANY_PICKER
				setCurrentDateOnView(dateForTimePicker, onDateTimeChangeListener);
				setCurrentTimeOnView(timePicker, onTimeChangeListener);
			
			}
			break;
			
		case FORMAT_DATE_FUTURE_PICKER:
		case FORMAT_DATE_ANY_PICKER:
			
      		// Both date-only formats share one layout; only the listener differs.
      		layoutId = R.layout.date_question;
     		view = inflater.inflate(layoutId, null);

      		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
     		if (question.getFormatId() == FORMAT_DATE_FUTURE_PICKER) {
     			
     			setCurrentDateOnView(datePicker, onFutureDateChangeListener);
     		
     		} else {
      			//FORMAT_DATE_ANY_PICKER
     			setCurrentDateOnView(datePicker, onDateChangeListener);
     		}
      		break;
      		
		case FORMAT_TEXT_CURRENCY:
			
			// The currency formats differ only in layout and use the same focus handling as the
			// text formats.
			layoutId = R.layout.currency_question;
			view = inflater.inflate(layoutId, null);
			EditText monetext = (EditText) view.findViewById(R.id.answerTextField);
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			monetext.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					    switch (event.getAction()) {
					        case MotionEvent.ACTION_DOWN:
					   
					        case MotionEvent.ACTION_UP:
					        	
					        	if(!v.hasFocus()) {
					                v.requestFocus();
					            }                    
					            break;
					    }
					    return false;
				}
			});
			
			break;
		case FORMAT_TEXT_CURRENCY_WHOLE_NUMBER:
			
			layoutId = R.layout.currency_question_whole_number;
			view = inflater.inflate(layoutId, null);
			EditText numText = (EditText) view.findViewById(R.id.answerTextField);
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			numText.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					    switch (event.getAction()) {
					        case MotionEvent.ACTION_DOWN:
					   
					        case MotionEvent.ACTION_UP:
					            
					        	if(!v.hasFocus()) {
					                v.requestFocus();
					            }              
					            break;
					    }
					    return false;
				}
			});
			
			break;
		default:
			break;

		}

		// Photo points show the taken photo, or a button to add one,
		// whatever the question format.
		if (question.isPhotoPoint()) {
			// A saved photo name shows its "sm_" thumbnail from the inspection photo folder.
			// Tapping it opens the image source choice again to replace the photo.
			if (answer.getPhotoName() != null
					&& answer.getPhotoName().length() > 0) {
				Bitmap bitmap = BitmapFactory.decodeFile(CdemoUtility
						.getFullInspectionPhotoPath(this.inspectionId,getActivity())
						+ File.separator	+ "sm_" + answer.getPhotoName());
				ImageView photo_view = new ImageView(getActivity());
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.WRAP_CONTENT, 1));
				photo_view.setLayoutParams(params);

				photo_view.setImageBitmap(bitmap);
				questionBodyLayout.addView(photo_view);
				photo_view.setOnClickListener(chooseImageSrcListener);
				
				
			}
			// With no photo yet, an add-photo button is shown, its image chosen by language like
			// the video layout, and a label that says whether the signed-in user must take a
			// photo.
			if (answer.getPhotoName() == null
					|| answer.getPhotoName().length() == 0) {
				layoutId = R.layout.add_photo_button;
				View photo_view = inflater.inflate(layoutId, null);
				questionBodyLayout.addView(photo_view);
				
				
				String language = java.util.Locale.getDefault().getDisplayLanguage();
				  
				 addPhotoButton = (ImageButton) photo_view
						.findViewById(R.id.add_photo_image);
				 if (language != null){
					 if(language.equals("English")){
						 addPhotoButton.setImageResource(R.drawable.add_photo);
					}
					else{
						addPhotoButton.setImageResource(R.drawable.add_photo_fr);
					}
				 }
				 addPhotoButton.setOnClickListener(chooseImageSrcListener);
				 TextView photoInstruction = (TextView)photo_view.findViewById(R.id.manadatory_label);
				 
				 
				 AppUser user = AppUserDao.getSignedInUser();
				 if(user.photo_mandatory){
					 photoInstruction.setText("Mandatory photo point.");
				 }else{
					photoInstruction.setText(getString(R.string.optional_photo_point));
				 }
			}
		}
		// The format body is added after the photo section, so it appears below it.
		if (layoutId >= 0 && view != null) {
			questionBodyLayout.addView(view);
		}
		questionBodyLayout.invalidate();
	}

	private void showChooseImageSrcDialog() {
		// The dialog reports back through onDialogCameraClick, onDialogGalleryClick or
		// onDialogCancelClick on this fragment.
		SherlockDialogFragment newFragment = new ChooseImageSrcDialogFragment();
		newFragment.setTargetFragment(this, 4);
		newFragment.show(getFragmentManager(),
				ChooseImageSrcDialogFragment.TAG);
	}

	private void showDeleteQuestionDialog(int dialogRequest) {
		SherlockDialogFragment newFragment = new DeleteQuestionDialogFragment();
		// The request code becomes the dialog's target request code, which onDialogDeleteClick
		// switches on.
		newFragment.setTargetFragment(this, dialogRequest);
		newFragment.show(getFragmentManager(),
				DeleteQuestionDialogFragment.TAG);
	}

	private void launchCamera() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  // Launch Camera
        // The camera writes to a temp file, and onActivityResult reads that same file back instead
        // of using the returned intent's data.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(CdemoUtility.getTempFile(getActivity().getApplicationContext())));  // set a temporary output path for take picture
        startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);  // start the image capture Intent
	}

	private void launchGallery() {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("content://media/internal/images/media"));
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, GALLERY_PIC_REQUEST);
	}

	
	/**
	 * Saves first and moves on only if the save succeeds. With no unanswered question left in the
	 * stage, it searches for an unfinished stage from stageIndex and then again from 0. If both
	 * searches return a negative index, StagesActivity is opened marked as finished; otherwise the
	 * found stage is loaded and searched from row 0.
	 */
	private void nextInspectionPointAction() {
		String currentAnswer = collectAnswer();
		boolean success = saveAnswer(currentAnswer);
		if (success) {
			boolean firedByClickingNextPoint = true;
			Question nextQuestion = findNextQuestion(
					firedByClickingNextPoint, null);
			if (nextQuestion != null) {
				answer = new Answer();
				question = nextQuestion;
				tracker = new SelectionTracker();
				initScreen();
			} else {
				Stage.loadInspectedStages(inspectionDataSource);
				int nextStageIndex = inspectionDataSource
						.getNextUnfinishedStageIndex(stageIndex);
				if (nextStageIndex < 0) {
					nextStageIndex = inspectionDataSource
							.getNextUnfinishedStageIndex(0);
				}
				if (nextStageIndex < 0) {
					Intent intent = new Intent(getActivity(),
							StagesActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("saved_info_last_inspection_id", this.inspectionId);
					intent.putExtra("passed_is_finished_inspection", true);
					startActivity(intent);
				} else {
					this.currentStage = inspectionDataSource.getAllStages().get(
							nextStageIndex);
					this.stageIndex = nextStageIndex;
					// -1 because findNextTopLevelQuestion increments before reading, so the new
					// stage is searched from its first question.
					topQuestionIndex = -1;
					question = findNextTopLevelQuestion();
					answer = new Answer();
					tracker = new SelectionTracker();
					initScreen();
				}
			}

		}
	}

	/**
	 * Builds a line such as "Progress: 3/10. Photo: 2(Skip: 1). Video: 0 (Skip: 0)" with localized
	 * words. The photo part has no space before its parenthesis, while the video part has one.
	 */
	private String getProgressReport() {
		StringBuilder report = new StringBuilder();
		String progress = getString(R.string.progress);
		report.append(progress+": ")
				.append(AnswersDao.numberOfAnsweredQuestions(inspectionId))
				.append("/").append(this.totalInspectionPoints).append(". ");
		String photo = getString(R.string.photo);
		String skip = getString(R.string.skip);
		String video = getString(R.string.video);
		report.append(photo+": ")
				.append(AnswersDao.numberOfTakenPhotos(this.inspectionId))
				.append("("+skip+": ")
				.append(AnswersDao.numberOfSkippedPhotos(this.inspectionId))
				.append("). ");
		report.append(video+": ")
				.append(AnswersDao.numberOfTakenVideos(this.inspectionId))
				.append(" ("+skip+": ")
				.append(AnswersDao.numberOfSkippedVideos(this.inspectionId)).append(
						")");
		return report.toString();
	}

	/**
	 * Radio and checkbox answers come from the tracker over the question's answer values.
	 * Text-based formats, pickers and tire formats read answerTextField and strip XML characters.
	 * Instruction, video and other formats return the empty string.
	 */
	private String collectAnswer() {
		String answer = "";
		switch (question.getFormatId()) {
		case FORMAT_CHECKBOX:
		case FORMAT_RADIO:
			List<String> codes = question.getStringAnswerValueArray();
			answer = tracker.selectedValues(codes);
			break;
		case FORMAT_TEXT:
			EditText answerText = (EditText) getView().findViewById(
					R.id.answerTextField);
			answer = CdemoUtility.removeXmlCharacters(answerText.getText()
					.toString());
			break;
		case FORMAT_NUMBER:
			EditText answerTextNumberr = (EditText) getView().findViewById(
					R.id.answerTextField);
			answer = CdemoUtility.removeXmlCharacters(answerTextNumberr.getText()
					.toString());
			break;
		case FORMAT_TEXTAREA:
			EditText answerTextArea = (EditText) getView().findViewById(
					R.id.answerTextField);
			answer = CdemoUtility.removeXmlCharacters(answerTextArea.getText()
					.toString());
			break;
		case FORMAT_TIRE:
			EditText answerTire = (EditText) getView().findViewById(R.id.answerTextField);
			answer = CdemoUtility.removeXmlCharacters(answerTire.getText().toString());
			final SharedPreferences tireNamePrefs = getActivity().getSharedPreferences("tire_info", Context.MODE_PRIVATE);
			final SharedPreferences.Editor tireNameEditor = tireNamePrefs.edit();
			// The raw, unstripped text is stored so that initScreen can prefill the next tire
			// question.
			tireNameEditor.putString("tire_name", answerTire.getText().toString());
			tireNameEditor.commit();
			break;
		case FORMAT_TIRE_SIZE:
			EditText answerTireSize = (EditText) getView().findViewById(R.id.answerTextField);
			answer = CdemoUtility.removeXmlCharacters(answerTireSize.getText().toString());
			final SharedPreferences tireSizePrefs = getActivity().getSharedPreferences("tire_info", Context.MODE_PRIVATE);
			final SharedPreferences.Editor tireSizeEditor = tireSizePrefs.edit();
			tireSizeEditor.putString("tire_size", answerTireSize.getText().toString());
			tireSizeEditor.commit();
			break;
		case FORMAT_DATE_ANY_PICKER:
		case FORMAT_DATE_FUTURE_PICKER:
		case FORMAT_DATE_TIME_ANY_PICKER:
		case FORMAT_DATE_TIME_FUTURE_PICKER:
			EditText answerDate = (EditText) getView().findViewById(
					R.id.answerTextField);
			answer = CdemoUtility.removeXmlCharacters(answerDate.getText()
					.toString());
			break;
		case FORMAT_TEXT_CURRENCY:
			EditText answerTextCurrenyNumber = (EditText) getView().findViewById(
					R.id.answerTextField);
			answer = CdemoUtility.removeXmlCharacters(answerTextCurrenyNumber.getText()
					.toString());
			break;
		case FORMAT_TEXT_CURRENCY_WHOLE_NUMBER:
			EditText answerTextCurrenyWholeNumber = (EditText) getView().findViewById(
					R.id.answerTextField);
			answer = CdemoUtility.removeXmlCharacters(answerTextCurrenyWholeNumber.getText()
					.toString());
			break;
		default:
			break;

		}
		return answer;
	}

	/**
	 * Returns true without doing anything when the answer is already saved. Otherwise it fills the
	 * answer's fields, validates the trimmed value, then deals with photo points. A missing photo
	 * either blocks the save when photos are mandatory for the user, or is replaced by a
	 * placeholder through skipPhoto. Only a stored answer is marked saved.
	 */
	private boolean saveAnswer(String answerValue) {
		boolean result = true;
		if (!answer.isSaved()) {
			String s = answerValue.trim();
			answer.setQuestion(question);
			answer.setAnswerString(s);
			answer.setStageContext(currentStage);
			answer.setInspectionId(this.inspectionId);
			boolean hasAnswer = validAnswer(s, question.getFormatId());
			if (!hasAnswer) {
				Toast.makeText(getActivity(), getString(R.string.no_valid_answer),
						Toast.LENGTH_SHORT).show();
				result = false;
			} else {
				boolean hasPhoto = false;
				if (answer.getPhotoName() != null
						&& answer.getPhotoName().length() > 0) {
					hasPhoto = true;
				}
				if (question.isPhotoPoint() && !hasPhoto) {
					AppUser user = AppUserDao.getSignedInUser();
					if(user.photo_mandatory){
						Toast.makeText(getActivity(),
								"Mandatory photo point, please take a photo!",
								Toast.LENGTH_SHORT).show();
					// Returns before Answer.save, so the answer stays unsaved and the screen does
					// not change.
					return false;
					}else{
						skipPhoto();
					}
					
				}
				Answer.save(answer);
				answer.setSaved(true);
			}
		}
		return result;
	}

	/**
	 * An instruction is valid even with the empty string collectAnswer returns for it. A video
	 * answer with an empty string is valid while this.answer is set. Every other format,
	 * FORMAT_NUMBER included, needs at least one character after trimming.
	 */
	public boolean validAnswer(String answerValue, int formatId) {
		boolean valid = true;
		switch (formatId) {
		case FORMAT_INSTRUCTION:
			break;
		case FORMAT_VIDEO:
			if (this.answer == null && answerValue.length() <= 0) {
				valid = false;
			}
			break;
		case FORMAT_VEHICLE_OPTIONS:
		default:
			if (answerValue.length() <= 0) {
				valid = false;
			}
			if(formatId == FORMAT_NUMBER){
				if (answerValue.length() > 0) {
					valid = true;
				}else{
					valid = false;
				}
			}
		}
		return valid;
	}

	/**
	 * Writes the no_photo drawable as the large image and a 100-quality "sm_" thumbnail under the
	 * name "bk_" plus a five-digit random number plus ".png". The large image quality is the
	 * user's photo_quality times 100, so 0.8 gives 80. Setting the photo name lets saveAnswer
	 * treat the point as having a photo.
	 */
	public void skipPhoto() {
		AppUser user = AppUserDao.getSignedInUser();
		double quality = user.photo_quality;
		int actualSizeQuality = (int)(quality*100);
		int thumbSizeQuality = 100;
		String  generated = "bk_"+String.valueOf(CdemoUtility.randonInt(10000, 99999)) ;
		String largeImageName = generated+".png";
		String fullInspPath = CdemoUtility.getFullInspectionPhotoPath(this.inspectionId,getActivity());
		File photoDir = new File(fullInspPath);
		photoDir.mkdirs();
		String fullPathName = fullInspPath+
				   File.separator + largeImageName;

		String thumbnailImageName = "sm_" + largeImageName;
		String thumbnailfullPathName = CdemoUtility
				.getFullInspectionPhotoPath(this.inspectionId,getActivity())
				+ File.separator  + thumbnailImageName;
		Bitmap noPhotoBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.no_photo);
		 Bitmap thumbnail = CdemoUtility.createThumbnailFromLargeImage(noPhotoBitmap, thumbSizeQuality);
		 try {
				CdemoUtility.writeImageSubstituteToPath(thumbnailfullPathName,thumbnail, thumbSizeQuality);
				CdemoUtility.writeImageSubstituteToPath(fullPathName,noPhotoBitmap, actualSizeQuality);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				
			}
		 answer.setPhotoName(largeImageName);
	}

	/**
	 * Reloads the stage's stored answers, steps past the current index (wrapping to 0 if that runs
	 * off the end), then scans forward for the first question with no stored answer. The scan
	 * stops at the end of the list. With five questions and a current index of 2, it checks rows 3
	 * and 4; if both are answered, it returns null and sets the index to 0.
	 */
	private Question findNextTopLevelQuestion() {
		this.topQuestionAnswers = AnswersDao.currentAnswersForInspection(
				this.inspectionId, currentStage);
		topQuestionIndex++;
		if (topQuestionIndex >= currentStage.getQuestionsArray().size()) {
			topQuestionIndex = 0;
		}
		boolean found = false;
		Question nextTopQuestion = null;
		while (!found && topQuestionIndex < currentStage.getQuestionsArray().size()) {
			nextTopQuestion = currentStage.getQuestionsArray().get(
					topQuestionIndex);
			int questionAnswered = questionAnswered(nextTopQuestion);
			if (questionAnswered > 0) {
				found = false;
			} else {
				found = true;
			}
			if (!found) {
				topQuestionIndex++;
			}
		}
		// Did we find the next top question?
		if (!found) {
			topQuestionIndex = 0;
			nextTopQuestion = null;
		}
		return nextTopQuestion;
	}

	/**
	 * Returns 0 when the question has no stored answer, 1 when it has one, and 2 when a child also
	 * has a damage answer. The caller only tells zero apart from non-zero.
	 */
	private int questionAnswered(Question question) {
		int count = 0;
		if (this.topQuestionAnswers.size() > 0) {
			for (Answers answer : this.topQuestionAnswers) {
				if (answer.getQuestionId().intValue() == question
						.getQuestionId()) {
					// 1 when answered, 2 when a child question also has a
					// damage answer
					count = 1;
					boolean hasSeverity = AnswersDao.checkIfChildrenHaveDamageAnswer(question, inspectionId);
					if (hasSeverity) {
						count = 2;
					}
					break;
				}
			}
		}
		return count;
	}



	private Question findNextQuestion(boolean nextInspectionPointClicked,
			String theAnswer) {
		// Next searches top-level questions and ignores the answer. A radio click looks only at
		// children of the current question.
		return  (nextInspectionPointClicked) ? findNextTopLevelQuestion()
				: findNextQuestionByAnswer(this.question, theAnswer);
	}

	/**
	 * Returns the first child whose dependable answer equals the answer string exactly. It returns
	 * null when there are no children or none match.
	 */
	private Question findNextQuestionByAnswer(Question parentQuestion,
			String currentAnswer) {
		List<Question> subQuestions = parentQuestion.getChildren();
		if (subQuestions != null){
			if (subQuestions.size() != 0) {
			for (Question question : subQuestions) {
				String dependableAnswer = question.getDependableAnswer();
				if (dependableAnswer.equals(currentAnswer)) {
					return question;
				}
			}
	 		}
		}
		return null;
	}

	@Override
	public void onDialogCameraClick(SherlockDialogFragment dialog) {
		launchCamera();
		dialog.dismiss();
	}

	@Override
	public void onDialogDeleteClick(SherlockDialogFragment dialog) {
		// A confirmed delete removes the stored answer with the chosen row's value for this
		// question and inspection, then returns to the question list. Any other request code only
		// dismisses the dialog.
		switch (dialog.getTargetRequestCode()) {
		case DeleteQuestionDialogFragment.DELETE_PRE_DAMAGE_DIALOG:
			String selectedValue = question.getStringAnswerValueArray().get(currentPosition);
			AnswersDao.deleteAnswerByValue(question.getQuestionId(),this.inspectionId, selectedValue);
			returnToQuestionListActivity();
			break;
		default:
			dialog.dismiss();
		}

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
	 * Starts the picker at today and attaches the given listener, which then decides how later
	 * changes are written to the answer field.
	 */
	public void setCurrentDateOnView(DatePicker datePicker, DatePicker.OnDateChangedListener onDateChangeListener) {
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
 
		// set current date into date picker
		datePicker.init(year, month, day, onDateChangeListener);
 
	}
	
	public void setCurrentTimeOnView(TimePicker timePicker, TimePicker.OnTimeChangedListener onDateTimeChangeListener) {
		final Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
 
		// set current time into time picker
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		timePicker.setOnTimeChangedListener(onDateTimeChangeListener);
 
	}
	
	/**
	 * Builds an unpadded string, parses it and formats it again to add zero padding: month 3, day
	 * 5, hour 9, minute 7 give ".../03/05 09:07". A lenient SimpleDateFormat rolls overflowing
	 * fields over, so minute 60 becomes the next hour.
	 */
	private String formatDate(int year, int month, int dayOfMonth, int hour, int min){
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");

		Date date = null;
		try {
			date = format.parse(year + "/" + month + "/" + dayOfMonth + " " +  hour + ":" + min);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return format.format(date);
	}
	
	private void updateStatus(String status, View parent) {
		EditText answerField = (EditText)parent.findViewById(R.id.answerTextField);
		answerField.setText(status);
	}
	
	/**
	 * Writes into the answer field that collectAnswer later reads, for the picker and tire
	 * formats.
	 */
	private void updateStatus(String status) {
		EditText answerField = (EditText)getView().findViewById(R.id.answerTextField);
		answerField.setText(status);
	}
	
	private void returnToQuestionListActivity()
	{
		// FLAG_ACTIVITY_CLEAR_TOP returns to an existing QuestionListActivity, passing the stage,
		// inspection id and both indices back.
		Intent intent = new Intent(getActivity(),	QuestionListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();
		bundle.putSerializable("saved_info_last_stage",	this.currentStage);
		intent.putExtra("saved_info_last_inspection_id",	this.inspectionId);
		intent.putExtra("passed_top_question_index",topQuestionIndex);
		intent.putExtra("saved_info_last_stage_index",stageIndex);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * Passes the question's evaluation, the checked row and the inspection id. onActivityResult
	 * reads the row back from "passed_question_selected_index" in the returned extras.
	 */
	private void handleEvaluation(
			String selectedValue, int position) {
		Intent intent = new Intent(getActivity(),
				DamageActivity.class);
		Bundle bundle = new Bundle();
		Evaluations evaluation = question.getEvaluation();
		bundle.putSerializable(
				SAVED_INFO_PASSED_EVALUATIONS,
				evaluation);
		bundle.putInt(
				"passed_question_selected_index",
				position);
		
		
		bundle.putString(
				"saved_info_last_inspection_id",
				this.inspectionId);
		intent.putExtras(bundle);
		startActivityForResult(intent,
				DAMAGE_REQUEST_CODE);
	}
	
	

	/**
	 * Joins the four selected descriptions with single spaces. With part two at row 2 and the
	 * others untouched, it gives part one row 0, part two row 2, and rows 0 of parts three and
	 * four.
	 */
	private void updateTireSizeStatus() {
		Integer currentItemOne = this.tireSizePartOneAnswer;
		
		Integer currentItemTwo = this.tireSizePartTwoAnswer ;
		Integer currentItemThree = this.tireSizePartThreeAnswer;
		Integer currentItemFour = this.tireSizePartFourAnswer;
		EditText answerField = (EditText) getView().findViewById(R.id.answerTextField);

		String answerText = "";
		String seperator = " ";
		if (currentItemOne >= 0) {
			answerText = tireSizePartOne[currentItemOne];
		}
		if (currentItemOne >= 0) {
			answerText += seperator + tireSizePartTwo[currentItemTwo];
		}
		if (currentItemOne >= 0) {
			answerText += seperator + tireSizePartThree[currentItemThree];
		}
		if (currentItemOne >= 0) {
			answerText += seperator + tireSizePartFour[currentItemFour];
		}

		answerField.setText(answerText);
	}

	/**
	 * Handles four results. For damage, a cancel toggles the tracker back and unchecks the row.
	 * Otherwise the severity and photo are copied onto the answer, which is saved under that row's
	 * value and is then marked saved, so a following Next does not save again. Gallery and camera
	 * photos are stored under a random five-digit id with ".jpg" and kept on the answer until the
	 * next save. A video is processed in the background.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == DAMAGE_REQUEST_CODE) {
			if (resultCode == getActivity().RESULT_OK) {
				Bundle bundle = data.getExtras();
				int questionSelectedIndex = bundle
						.getInt("passed_question_selected_index");
				DamageAnswer damageAnswer = (DamageAnswer) bundle
						.getSerializable("passed_damage_answer");
				if (damageAnswer.isCanceled()) {
					tracker.checkBoxClicked(questionSelectedIndex);
					ListView lv = (ListView)getView().findViewById(R.id.list);
					lv.setItemChecked(questionSelectedIndex, false);
				} else {
					String parentAnswer = question.getStringAnswerValueArray().get(
							questionSelectedIndex);
					answer.setSeverity(damageAnswer.getSeverity());
					answer.setPhotoName(damageAnswer.getPhotoName());
					answer.setSaved(false);
					this.saveAnswer(parentAnswer);
				}
				// Runs for both outcomes of the damage screen once the result is OK.
				answer.resetEvalAnswers();
			}
		} else if (requestCode == GALLERY_PIC_REQUEST) {
			if (resultCode == getActivity().RESULT_OK) {
				Uri uri = data.getData();
				long generated = CdemoUtility.randonInt(10000, 99999); 
				Bitmap thumb = CdemoUtility.savePhotoSetAndReturnThumbImage(uri,inspectionId, getActivity(), generated);
				addInspectionPointImageView(thumb);
				answer.setPhotoName(generated+".jpg");
			}
		} else if (requestCode == CAMERA_PIC_REQUEST) {
			prefs = Util.getPrefs(getActivity());
			if (resultCode == getActivity().RESULT_OK) {
				long generated = CdemoUtility.randonInt(10000, 99999); 
					
				// Reads the same temp file launchCamera told the camera to write to.
				Uri uri = Uri.fromFile(CdemoUtility.getTempFile(getActivity()));
				Bitmap thumb = CdemoUtility.savePhotoSetAndReturnThumbImage(uri,inspectionId, getActivity(), generated);
				addInspectionPointImageView(thumb);
				answer.setPhotoName(generated+".jpg");
				
			}
		} else if (requestCode == ACTION_TAKE_VIDEO) {
			if (resultCode == getActivity().RESULT_OK) {
				String videoFilePath = videoFileUri.getPath();
				new ProcessVideoTask().execute(videoFilePath,answer);
			}
		}
		
	}
	
	public long getImageId(Uri uri){
		
		String[] projection = {MediaStore.Images.Media._ID};
		
		// Returns the _ID column of the first row the query returns for the Uri.
		Cursor cursor=getActivity().getContentResolver().query(uri,projection,null,null,null);
		cursor.moveToFirst();
		
		long imageId=cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
		
		return imageId;
		
	}
	/**
	 * Redraws the header and label, then shows the thumbnail on the add-photo button. After that
	 * the button opens the chooser dialog whatever the source preferences are. The video button
	 * gets wrap-content size and reuses takeVideoListener.
	 */
	private void addInspectionPointImageView(Bitmap thumb) {
		TextView header = (TextView) getView().findViewById(R.id.header);
		header.setText(currentStage.getStageLabel());
		TextView label = (TextView) getView().findViewById(R.id.label);
		label.setText(question.getQuestionText());
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (addPhotoButton != null) {
			addPhotoButton.setImageBitmap(thumb);
			addPhotoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showChooseImageSrcDialog();
				}
			});
		}
		if (addVideoButton != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT, 1));
			addVideoButton.setLayoutParams(params);
			addVideoButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							takeVideoListener.onClick(v);
						}
					});
		}
	}

	/**
	 * Copies through a 1024-byte buffer until read returns zero or less, then closes both streams.
	 */
	public void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}
	
	public boolean hasImageCaptureBug() {
		ArrayList<String> devices = new ArrayList<String>();
		devices.add("google/occam/mako");
		devices.add("LENOVO/IdeaPad_Tablet_K1/K1");
		// True when the build brand, product and device joined by slashes match one of the two
		// fixed entries.
		return devices.contains(android.os.Build.BRAND + "/"
				+ android.os.Build.PRODUCT + "/"
				+ android.os.Build.DEVICE);
	}
	
	/**
	 * Takes the video path and the Answer as its two parameters. It writes a thumbnail beside the
	 * video with the suffix "_tn" and sets the video name on the Answer from the background
	 * thread. onPostExecute runs on the UI thread, puts the thumbnail on the video button and
	 * closes the dialog that onPreExecute opened.
	 */
	private class ProcessVideoTask extends AsyncTask<Object, Integer, Bitmap> {
		
		@Override
		   protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialogue(0);
		   }

		@Override
		protected Bitmap doInBackground(Object... params) {
			String videoFilePath = (String) params[0];
			Answer currentAnswer = (Answer) params[1];
			Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoFilePath,
                    MediaStore.Video.Thumbnails.MINI_KIND);
			thumbnail = CdemoUtility.createThumbnailFromLargeImage(thumbnail, 100);
			File videoFile = new File(videoFilePath);
			try {
				CdemoUtility.writeBitmapToPaht(videoFilePath+"_tn", thumbnail, 0);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			currentAnswer.setVideoName(videoFile.getName());
			return thumbnail;
		}
		
		@Override
		protected void onProgressUpdate(Integer... percent) {
			super.onProgressUpdate(percent);
		}
			
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			ImageView videoButton = (ImageView) getView().findViewById(R.id.add_video_button);
			videoButton.setImageBitmap(result);
			progDialogue.dismiss();
		}
	}

	/**
	 * Creates the dialog once and reuses it on later calls, so the same instance can be dismissed
	 * in onPostExecute.
	 */
	private void showProgressDialogue(int progress) {
		if (progDialogue == null) {
			progDialogue = new ProgressDialog(getActivity());
		}
		progDialogue.setTitle(getString(R.string.video_process));
		progDialogue.show();
	}

}
