/*
 * Shows the questions of one inspection stage as a list, each with an icon for uninspected, passed
 * or failed, and sends taps either to a new question screen or to a review dialog. populateList
 * takes the stage, stage index and inspection id from the host activity's intent extras and stores
 * them in Mi.Current, or reads them back from Mi.Current when there are no extras. It then loads
 * the stage's saved answers and rebuilds the adapter. A question's state comes from
 * questionAnswered, which looks in topQuestionAnswers and then asks AnswersDao whether child
 * answers carry damage. The review dialog callbacks find their question through
 * clickedQuestionIndex, and Pass all saves the passable answer for each qualifying question before
 * relaunching the list activity.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.Answer;
import com.bramerix.mobileinspect.app.mi.data.model.AnswerViewData;
import com.bramerix.mobileinspect.app.mi.data.model.plist.InspectionDataSource;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Question;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Stage;
import com.bramerix.mobileinspect.app.mi.database.dao.AnswersDao;
import com.bramerix.mobileinspect.app.mi.database.dao.AppUserDao;
import com.bramerix.mobileinspect.app.mi.database.model.Answers;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;
import com.bramerix.mobileinspect.app.mi.ui.dialog.ReviewAnswerDialogFragment;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspector.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuestionListFragment extends BaseListFragment implements
		ReviewAnswerDialogFragment.ReviewAnswerDialogListener {

	/**
	 * Position of the last tapped question that already had an answer; the review dialog callbacks
	 * read it back to pick the question.
	 */
	private int clickedQuestionIndex;
	/**
	 * Reset to 0 on every populateList unless the extras carry a positive value, and sent on to
	 * QuestionActivity when a question starts.
	 */
	private int topQuestionIndex; 
	private List<Question> questionsList;

	/**
	 * Answers saved for the current inspection and stage; questionAnswered only searches this
	 * list, so it must be loaded before any icon or menu state is computed.
	 */
	private List<Answers> topQuestionAnswers;

	/**
	 * Answer states returned by questionAnswered; they pick the row icon and decide between the
	 * review dialog and starting the question.
	 */
	public static final int UNINSPECTED = 0;
	public static final int PASSED = 1;
	public static final int FAILED = 2;

	public static final int K_TOP_CONDITION_Q_ID = 3;

	/**
	 * Extra keys shared with the activities this fragment starts or is started by.
	 */
	public static final String PASSED_QUESTION = "PASSED_QUESTION";
	public static final String PASSED_DAMAGE_ANSWER = "passed_damage_answer";
	public static final String PASSED_QUESTION_SELECTED_INDEX = "passed_question_selected_index";
	public static final String PASSED_TOP_QUESTION_INDEX = "passed_top_question_index";
	public static final String TOTAL_INSPECTION_POINTS = "total_inspection_points";
	
	public static final String PASSED_IS_FINISHED_INSPECTION = "passed_is_finished_inspection";
	public static final String PASSED_ANSWER_VIEW_DATA = "passed_answer_view_data";
	public static final String PASSED_PHOTOES_LIST = "photoes_list";
	
	/**
	 * Request code given with setTargetFragment so the review dialog can call back into this
	 * fragment.
	 */
	private static final int QUESTION_LIST_FRAGMENT = 1;
	private static final String CLICKED_QUESTION_INDEX = "clicked_question_index";
	
	private InspectionDataSource inspectionDataSource;
	
	private Stage stage;
	private int stageIndex;
	private String inspectionId;

	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// hide keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// getView() is non-null here because onCreateView has already inflated the layout.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		// A review dialog still open after a rotation acts on the question it was opened for.
		if (savedInstanceState != null) clickedQuestionIndex = savedInstanceState.getInt(CLICKED_QUESTION_INDEX);

		// onResume runs after this and rebuilds the list again; the rebuild there is what
		// refreshes the icons when returning from another activity.
		populateList();		

	}

	public void onResume() {
		super.onResume();
	
		populateList();
	}	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(CLICKED_QUESTION_INDEX, clickedQuestionIndex);
	}
	
	
	
	
	/**
	 * populates the listView.
	 */
	private void populateList(){
		

		// The extras are present when the list activity was launched with stage details, for
		// example after Pass all; otherwise the values cached in Mi.Current are used.
		Intent intent = getActivity().getIntent();
		Bundle bundle = intent.getExtras();
		
		if (bundle != null) {
			stage = (Stage) bundle
					.getSerializable("saved_info_last_stage");
			stageIndex = bundle
					.getInt("saved_info_last_stage_index");
			inspectionId = bundle
					.getString("saved_info_last_inspection_id");
			

			// Cached so a later launch without extras can restore the same stage and inspection.
			Mi.Current.setM_stageIndex(stageIndex);
			Mi.Current.setM_inspection_id(inspectionId);
			Mi.Current.setLastStage(stage);

		} else {
			//load from last know details
			stageIndex = Mi.Current.getM_stageIndex();
			inspectionId = Mi.Current.getM_inspection_id();
			stage = Mi.Current.getLastStage();
		}
		// The data source is kept for totalInspectionPoints and for the inspection id sent after
		// Pass all.
		String path = CdemoUtility.getFullInspectionFilePath(inspectionId, getActivity());
		inspectionDataSource = new InspectionDataSource(path, inspectionId);
	
		topQuestionIndex =0;
		// Only a positive value overrides the default, so a missing key and an explicit 0 both
		// give 0.
		if(bundle != null && bundle.getInt(PASSED_TOP_QUESTION_INDEX) > 0){
			topQuestionIndex = bundle.getInt(PASSED_TOP_QUESTION_INDEX);
		}	
		
		// Must run before the items are built, since questionAnswered reads topQuestionAnswers.
		loadTopLevelQuetionAnswers();
		
		
		TextView label = (TextView) getView().findViewById(R.id.label);
		label.setText(stage.getStageLabel());

		// Generating list
		questionsList = stage.getQuestionsArray();
		List<QuestionItem> listItems = new ArrayList<QuestionItem>();
		for (int i = 0; i < questionsList.size(); i++) {
			Question question = questionsList.get(i);
			QuestionItem item = new QuestionItem();
			item.setLabel(question.getShortLabel());
			// questionAnswered may run twice per question, and each run can query AnswersDao; a
			// saved answer whose children have damage gives FAILED and the error icon.
			if (questionAnswered(question) == PASSED) {
				item.setIconId(R.drawable.checked);	
			} else if (questionAnswered(question) == FAILED) {
				item.setIconId(R.drawable.error);	
			} else {
				item.setIconId(R.drawable.unchecked);	
			}
			listItems.add(item);
		}

		// Creating custom ArrayAdaptor
		QuestionAdapter adapter = 
				new QuestionAdapter(getActivity(), listItems);

		// add the adapter to the ListView
		setListAdapter(adapter);

		// prepare action bar
		setHasOptionsMenu(true);
		
	}
	
	
	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.question_list, container, false);
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// Rows were built in the same order as the stage's questions, so the list position indexes
		// the question directly.
		Question question = stage.getQuestionsArray().get(position);
		if (questionAnswered(question) != UNINSPECTED) {
			clickedQuestionIndex = position;
			showReviewAnswerDialog();
		} else {
			startQuestionAtIndex(question , position);			
		 
		}
	}


	

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Set when at least one question has a passable answer and no saved answer, the same
		// filter passAllButtonClicked applies.
		boolean hasItems = false;

		// Check to see if there are any questions to pass
		for (Question topQuestion : stage.getQuestionsArray()) {
			if (topQuestion.getPassableAnswer() == null)
				continue;
			if (questionAnswered(topQuestion) != UNINSPECTED)
				continue;

			hasItems = true;
		}

		AppUser loggedinUser = AppUserDao.getSignedInUser();
		// The question_list menu is added, and Pass all shown, only when such a question exists and
		// the signed-in user may pass all.
		if(hasItems && loggedinUser.allow_pass_all) inflater.inflate(R.menu.question_list, menu);
	
		inflater.inflate(R.menu.pass_all, menu);
		MenuItem passAll = menu.findItem(R.id.pass_all);
		passAll.setVisible(hasItems && loggedinUser.allow_pass_all);
	}

	

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Only pass_all is handled here; any other item goes to the superclass.
		switch (item.getItemId()) {
		
			case R.id.pass_all:
				passAllButtonClicked();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void showReviewAnswerDialog() {
		SherlockDialogFragment dialog = new ReviewAnswerDialogFragment();
		// pass the reference to this Fragment so the dialog can return value
		// through it.
		dialog.setTargetFragment(this, QUESTION_LIST_FRAGMENT);
		dialog.show(getFragmentManager(), ReviewAnswerDialogFragment.TAG);
	}

	private void loadTopLevelQuetionAnswers() {
	 
		
		// The empty-string concatenation turns the id into a String for the DAO call.
		topQuestionAnswers = AnswersDao.currentAnswersForInspection(
				inspectionId + "", stage);
	}

	/**
	 * Sums the question counts of every stage in the inspection file; stages with 4, 6 and 3
	 * questions give 13.
	 */
	private int totalInspectionPoints() {
		int totalInspectionPoints = 0;

		List<Stage> allStages = inspectionDataSource.getAllStages();
		for (int i = 0; i < allStages.size(); ++i)
			totalInspectionPoints += allStages.get(i).getQuestionsArray()
					.size();
		return totalInspectionPoints;

	}

	private void startQuestionAtIndex(Question question, int index) {
		// Stored so that the tapped position goes to QuestionActivity as
		// PASSED_TOP_QUESTION_INDEX.
		topQuestionIndex = index;

		Intent intent = new Intent(getActivity(), QuestionActivity.class);
		// If QuestionActivity is already in the task, the activities above it are cleared instead
		// of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Bundle bundle = new Bundle();
		bundle.putSerializable(PASSED_QUESTION, question);
		bundle.putSerializable("saved_info_last_stage",
				stage);
		bundle.putSerializable("saved_info_last_stage",
				stage);
		intent.putExtra("saved_info_last_inspection_id",
				inspectionId);
		intent.putExtra(PASSED_TOP_QUESTION_INDEX, topQuestionIndex);
		intent.putExtra("saved_info_last_stage_index",
				stageIndex);
		intent.putExtra(TOTAL_INSPECTION_POINTS, totalInspectionPoints());

		// Merges the bundle into the extras already put on the intent, so the question, stage, id,
		// index and point total all travel together.
		intent.putExtras(bundle);
		startActivity(intent);

	}

	private void passAllButtonClicked() {
		boolean needRefresh = false;

		// Each question that has a passable answer and no saved answer gets that passable answer
		// saved as a new top-level answer.
		for (Question topQuestion : stage.getQuestionsArray()) {
			if (topQuestion.getPassableAnswer() == null)
				continue;
			if (questionAnswered(topQuestion) != UNINSPECTED)
				continue;

			// Create answer
			Answer answer = new Answer();
			answer.setQuestion(topQuestion);
			answer.setParentAnswerString(null);
			answer.setAnswerString(topQuestion.getPassableAnswer());
			answer.setStageContext(stage);
			answer.setInspectionId(inspectionId);
			Answer.save(answer);
			needRefresh = true;
		}

		// Relaunching the list activity with the stage extras makes populateList reload answers
		// and redraw icons; no top question index is sent, so it falls back to 0.
		if (needRefresh) {
			Intent intent = new Intent(getActivity(), QuestionListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle bundle = new Bundle();
			bundle.putSerializable("saved_info_last_stage",
					stage);
			intent.putExtras(bundle);

			intent.putExtra("saved_info_last_inspection_id",
					inspectionDataSource.getInspectionId());
			intent.putExtra("saved_info_last_stage_index",
					stageIndex);

			startActivity(intent);
		} else {
			// Reached only when no question qualified, which is also when the menu hides Pass all.
			String no_pass_all = getActivity().getString(R.string.pass_all_unavailable);
			Toast.makeText(getActivity(), no_pass_all,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Returns the state for the first saved answer whose question id matches, FAILED if AnswersDao
	 * finds a damage answer among its children and PASSED otherwise; no match or an empty list
	 * gives UNINSPECTED.
	 */
	private int questionAnswered(Question question) {
		int answerStateInt = UNINSPECTED;

		if (topQuestionAnswers.size() > 0) {
			for (Answers answer : topQuestionAnswers) {
				if (answer.getQuestionId().equals(question.getQuestionId())) {
					// We found the answered question in Answers, check if its
					// children have a damage answer
					boolean checkIfChildrenHaveDamage = AnswersDao
							.checkIfChildrenHaveDamageAnswer(question, inspectionId);

					if (checkIfChildrenHaveDamage) {
						answerStateInt = FAILED;
					} else {
						answerStateInt = PASSED;
					}
					break;
				}
			}
		}
		return answerStateInt;
	}

	@Override
	public void onDialogRevieweClick(SherlockDialogFragment dialog) {
	 
		// clickedQuestionIndex comes from the tap that opened the dialog, or from saved state
		// after a rotation.
		Question question = stage.getQuestionsArray().get(clickedQuestionIndex);
		
		Intent intent = new Intent(getActivity(), 
				AnswerViewActivity.class);
		// Collects the saved answer details for this question and inspection to show in
		// AnswerViewActivity.
		AnswerViewData data = AnswersDao.answerViewData(inspectionId, question );
		Bundle bundle = new Bundle();
		bundle.putSerializable(PASSED_ANSWER_VIEW_DATA, data);
		intent.putExtras(bundle);
		intent.putExtra("saved_info_last_inspection_id",
				inspectionId);
		startActivity(intent);
	 
		dialog.dismiss();  
	}

	@Override
	public void onDialogCancelveClick(SherlockDialogFragment dialog) {
		dialog.dismiss();
	}

	@Override
	public void onDialogReInspectClick(SherlockDialogFragment dialog) {
	 
		Question question = stage.getQuestionsArray().get(clickedQuestionIndex);
		// Removing the saved answer chain makes the question uninspected again before it is
		// restarted from the beginning.
		AnswersDao.deleteAnswerChainByParentQuestionId(question.getQuestionId(), inspectionId);
		 startQuestionAtIndex(question, clickedQuestionIndex);

		dialog.dismiss();
	}

	/**
	 * Adapter over the prebuilt rows; it reads no answer state itself, so changes only appear
	 * after populateList builds a new one.
	 */
	private class QuestionAdapter extends BaseAdapter {

		private Context context;
		private List<QuestionItem> items;

		public QuestionAdapter(Context context, List<QuestionItem> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply positions, matching the index into the stage's questions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			QuestionItem entry = items.get(position);

			// A recycled row view is reused and only its icon and label are reset; a new one is
			// inflated without a parent.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.question_item, null);
			}

			ImageView icon = (ImageView) convertView.findViewById(R.id.iconImage);
			icon.setImageResource(entry.getIconId());

			TextView label = (TextView) convertView.findViewById(R.id.label);
			label.setText(entry.getLabel());
			// The label colour is set to black on every bind rather than taken from the layout.
			label.setTextColor(Color.BLACK);

			return convertView;
		}
	}
	
	/**
	 * One row's data: the icon resource chosen from the answer state and the question's short
	 * label.
	 */
	private class QuestionItem {
		private int iconId;
		private String label;

		public QuestionItem() {
			super();
		}

		public QuestionItem(int iconId, String label) {
			super();
			this.iconId = iconId;
			this.label = label;
		}

		public int getIconId() {
			return iconId;
		}

		public void setIconId(int iconId) {
			this.iconId = iconId;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}
	}

}
