/*
 * Shows one screen of a pre-workflow as a list of fields. Each field is either a free-text answer
 * row or a single-pick row that opens DynamicPickActivity. onCreate reads the workflow, the
 * current screen and an optional cloned record from the host intent, and onActivityCreated renders
 * that screen. The Next and Submit menu items copy each row's answer text into the other-data map
 * of Mi.Current's pre-workflow data, keyed by field id. Next starts a fresh
 * DynamicInspectionActivity for the following screen. Submit starts DynamicInspectionService with
 * a result receiver, and onReceiveResult either shows an error or opens StagesActivity.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.PreWorkflowData;
import com.bramerix.mobileinspect.app.mi.data.model.json.PreWorkflow;
import com.bramerix.mobileinspect.app.mi.data.model.json.PreWorkflowScreen;
import com.bramerix.mobileinspect.app.mi.data.model.plist.DecodeResponse;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordValueDao;
import com.bramerix.mobileinspect.app.mi.database.model.Datafeed;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.database.model.RecordValue;
import com.bramerix.mobileinspect.app.mi.json.model.DynamicScreenField;
import com.bramerix.mobileinspect.app.mi.service.DynamicInspectionService;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspect.app.mi.util.DetachableResultReceiver;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspector.R;

import java.util.Collection;
import java.util.TreeMap;

public class DynamicInspectionFragment extends BaseListFragment implements DetachableResultReceiver.Receiver {

    public static final String TAG = LogUtil.makeLogTag(DynamicInspectionFragment.class);

    public static final String PRE_WORKFLOW_DATA = "PRE_WORKFLOW_DATA";
    public static final String SAVED_LAST_DECODE_RESPONSE = "SAVED_LAST_DECODE_RESPONSE";

    /**
     * Static, so every instance writes the same value; onCreate sets it to the workflow's screen
     * count.
     */
    public static int screen_counter = 0;

    private ListView mList;

    private DynamicInspectionAdapter adapter;

    private Datafeed datafeed;

    private Record cloned_rec;

    private boolean locationReady = false;

    private ProgressDialog progress;

    private Record cloned_record;

    boolean cloned = false;

    String clone_vin = null;

    private DetachableResultReceiver m_receiver;

    public void setM_receiver(DetachableResultReceiver m_receiver) {
        this.m_receiver = m_receiver;
    }

    public DetachableResultReceiver getM_receiver() {
        return m_receiver;
    }

    PreWorkflow pwf;

    /**
     * The screen this fragment shows; its nextScreen chooses the menu and is what Next hands to
     * the following activity.
     */
    PreWorkflowScreen currentScreen;

    /**
     * Filled by render_screen; the menu handlers and onListItemClick index it by list position.
     */
    DynamicScreenField[] field_array;

    /**
     * Taken from Mi.Current in onCreate; the answers collected here go into its other-data map,
     * keyed by field id.
     */
    PreWorkflowData preWorkflowData;

    private String username;

    /**
     * Request code for the pick list; onActivityResult only acts on results carrying this code.
     */
    private int PICK_LIST_REQUEST = 1;
    public static final String PICK_LIST = "PICK_LIST";
    public static final String PICK_LIST_TITLE = "PICK_LIST_TITLE";

    public static final String PICK_LIST_POSITION = "PICK_LIST_POSITION";

    private String clonePickReplacementValue = null;

    public static final String CLONE_RECORD = "CLONE_RECORD";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Handler binds to the thread running onCreate, so the receiver's callbacks reach
        // onReceiveResult on that thread; onDestroy detaches it again.
        m_receiver = new DetachableResultReceiver(new Handler());
        m_receiver.setReceiver(this);

        // Extras come from the host activity's intent, so each DynamicInspectionActivity started
        // by Next brings its own screen and clone state.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            pwf = (PreWorkflow) extras.getSerializable("PRE_WORKFLOW_EXTRA");
            currentScreen = (PreWorkflowScreen) extras.getSerializable("INSPECTION_ACTIVITY.CURRENT_SCREEN");
            Record passed_cloned_rec = (Record) extras.getParcelable("cloned_record");
            // When extras are present, Mi.Current must already hold pre-workflow data. The map is
            // created here if missing, so the later puts in the menu handlers always have a
            // target.
            preWorkflowData = Mi.Current.preWorkflowData();
            if (preWorkflowData.getOtherData() == null) {
                preWorkflowData.setOtherData(new TreeMap<Integer, String>());
            }

            // Clone state is only taken when a record was passed; cloned_rec and cloned_record
            // both come from the same "cloned_record" extra.
            if (passed_cloned_rec != null) {
                cloned_rec = passed_cloned_rec;
                cloned = extras.getBoolean("is_cloned");
                cloned_record = (Record) extras.getParcelable("cloned_record");
            }

            if (pwf != null) {
                Collection<PreWorkflowScreen> screens = pwf.preWorkflowScreens;
                screen_counter = screens.size();
            }
        }
    }

    /**
     * Sets the activity title and binds a new adapter with an empty answers array, so answers held
     * by an earlier adapter are dropped.
     */
    private void render_screen(PreWorkflowScreen screen) {
        getActivity().setTitle(screen.screenTitle);

        // Field order follows the collection's iteration order. Array index and adapter position
        // refer to the same field; rowView finds its row.
        field_array = screen.dynamicScreenFields.toArray(new DynamicScreenField[screen.dynamicScreenFields.size()]);
        adapter = new DynamicInspectionAdapter(getActivity(), field_array);
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment framework attaches the returned view.
        // mList is kept so that rowView can find the rows.
        ViewGroup root_view = (ViewGroup) inflater.inflate(R.layout.fragment_dynamic_inspection, container, false);
        mList = (ListView) root_view.findViewById(android.R.id.list);
        return root_view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        locationReady = true;

        // Retrieve the username
        username = AccountUtil.getUserName(getActivity());

        PreWorkflowData workflowData = Mi.Current.preWorkflowData();
        if (workflowData != null && workflowData.getDatafeed() != null) {
            datafeed = workflowData.getDatafeed();
        }

        if (datafeed != null) {
        }
        if (cloned) {
        }

        // currentScreen comes only from the intent extra and must be non-null, since render_screen
        // and the menu read it.
        render_screen(currentScreen);

        // Requested after currentScreen is set, because onCreateOptionsMenu reads
        // currentScreen.nextScreen.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Last screen gets the submit menu
        if (currentScreen.nextScreen != null) {
            inflater.inflate(R.menu.dynamic, menu);
        } else {
            inflater.inflate(R.menu.dynamic_submit, menu);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.menu_next:
            // Reads the text straight from each row rather than from the adapter's answers array,
            // because a field that still has focus has not yet saved its text there. For a row
            // scrolled off screen, rowView builds one, which shows the saved or cloned answer.
            for (int i = 0; i < field_array.length; i++) {
                DynamicScreenField dynamicItem = adapter.getItem(i);
                TextView answerView = (TextView) rowView(i).findViewById(R.id.answer_text);
                // Keys are field ids, so two rows with the same id keep only the later row's text.
                preWorkflowData.getOtherData().put(dynamicItem.getId(), answerView.getText().toString());
            }

            Intent dynamicScreenIntent = new Intent(getActivity(), DynamicInspectionActivity.class);
            Bundle dynamic_extras = new Bundle();
            dynamic_extras.putSerializable("PRE_WORKFLOW_EXTRA", pwf);
            dynamic_extras.putString("INSPECTION_ACTIVITY.SCREEN_ID", "fdas");
            // Each screen gets its own activity instance carrying the next screen; on the last
            // screen this value is null and the Submit menu is shown instead.
            dynamic_extras.putSerializable("INSPECTION_ACTIVITY.CURRENT_SCREEN", currentScreen.nextScreen);
            // Clone state is forwarded only when present, so later screens can prefill rows from
            // the same record.
            if (cloned) {
                dynamic_extras.putBoolean("is_cloned", true);
                dynamic_extras.putParcelable("cloned_record", cloned_rec);
            }
            dynamicScreenIntent.putExtras(dynamic_extras);
            startActivity(dynamicScreenIntent);

            break;
        case R.id.menu_submit:

            for (int i = 0; i < field_array.length; i++) {
                DynamicScreenField dynamicItem = adapter.getItem(i);
                TextView answerView = (TextView) rowView(i).findViewById(R.id.answer_text);
                preWorkflowData.getOtherData().put(dynamicItem.getId(), answerView.getText().toString());
            }

            Intent serviceIntent = new Intent(this.getActivity(), DynamicInspectionService.class);
            // The service reports back through this receiver, which calls onReceiveResult on this
            // fragment.
            serviceIntent.putExtra("com.bramerix.android.mi.extra.STATUS_RECEIVER", getM_receiver());

            // When the screen was not reached by cloning, cloned_rec is null and the extra carries
            // null.
            serviceIntent.putExtra(CLONE_RECORD, cloned_rec);
            this.getActivity().startService(serviceIntent);

            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;

    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // The position indexes field_array directly, because the list shows exactly one row per
        // field and no other rows.
        DynamicScreenField dynamicScreenField = field_array[position];

        // if single pick list was clicked switch screens
        if (dynamicScreenField.getAnswer_format_id() == 2) {

            // The regex is a character class holding one backslash. For example, "Red\Blue\Green"
            // becomes the three options Red, Blue and Green.
            String[] pickListArray = dynamicScreenField.getPick_list().split("[\\\\]");
            Intent intent = new Intent(getActivity(), DynamicPickActivity.class);
            intent.putExtra(PICK_LIST, pickListArray);
            intent.putExtra(PICK_LIST_TITLE, dynamicScreenField.getField_title());
            // DynamicPickFragment sends this position back unchanged, so the picked value lands on
            // the row that was tapped.
            intent.putExtra(PICK_LIST_POSITION, position);
            startActivityForResult(intent, PICK_LIST_REQUEST);
        }
    }

    /**
     * Binds the screen's fields to rows. It keeps a parallel answersArray of the same length,
     * where a null entry means no saved answer for that position.
     */
    private class DynamicInspectionAdapter extends BaseAdapter {

        private String[] answersArray;

        private Context context;

        private DynamicScreenField[] items;

        public DynamicInspectionAdapter(Context context, DynamicScreenField[] items) {
            this.context = context;
            this.items = items;
            answersArray = new String[items.length];
        }

        /**
         * Returns the live array, so onActivityResult's writes through it change what later
         * getView calls display.
         */
        public String[] getAnswers() {
            return answersArray;
        }

        public void setAnswers(String[] mAnswersArray) {
            this.answersArray = mAnswersArray;

        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public DynamicScreenField getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row on every call and ignores convertView, so no row reuses another
         * position's text or focus listener. A cloned record is looked up through the DAO on each
         * call.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            DynamicScreenField item = items[position];
            RecordValue clonedValue = null;

            if (cloned) {
                clonedValue = getCloneRecordValues(item.getId());
            }
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Format id 2 marks a single pick list field; every other format gets an editable text
            // row.
            if (item.getAnswer_format_id() != 2) {

                convertView = inflater.inflate(R.layout.dynamic_text_with_title_item, null);
                TextView labelView = (TextView) convertView.findViewById(R.id.label);
                labelView.setText(item.getField_title());

                EditText answerView = (EditText) convertView.findViewById(R.id.answer_text);
                if (answerView != null) {
                    // The saved answer is set first. When a cloned value exists it fills the field
                    // until an answer has been saved.
                    answerView.setText(answersArray[position]);
                    // Because a saved answer is only ever a non-null string, a saved empty answer
                    // also stops the cloned value from coming back.
                    if (cloned && clonedValue != null && answersArray[position] == null) {
                        answerView.setText(clonedValue.getRecord_value().toString());
                    }
                }

                answerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        // The answer is stored only when focus leaves the field; text still being
                        // typed reaches the answers array only on blur.
                        if (!hasFocus) {
                            final EditText caption = (EditText) v;
                            answersArray[position] = caption.getText().toString();

                        }
                    }

                });

            } else if (item.getAnswer_format_id() == 2) {
                convertView = inflater.inflate(R.layout.dynamic_single_item_pick_list_item, null);

                TextView label = (TextView) convertView.findViewById(R.id.label);
                label.setText(item.getField_title());

                TextView answerText = (TextView) convertView.findViewById(R.id.answer_text);

                // The answer text is made visible only when there is a saved or a cloned value to
                // show.
                if (answersArray[position] != null) {
                    answerText.setText(answersArray[position]);
                    answerText.setVisibility(View.VISIBLE);
                }
                // Cloned values fill pick rows until a pick result is saved for the row.
                if (cloned && answersArray[position] == null && clonedValue != null) {
                    answerText.setText(clonedValue.getRecord_value().toString());
                    answerText.setVisibility(View.VISIBLE);
                    clonePickReplacementValue = null;
                }

            }

            // Lets the ListView take focus before the EditTexts in its rows.
            parent.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

            return convertView;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Backing out of the pick screen leaves no result intent, so a null intent is ignored.
        if (requestCode == PICK_LIST_REQUEST && intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                String result = (String) intent.getExtras().get(DynamicPickFragment.OPTION_RESPONSE);
                // -1 is the default when the position extra is missing; then no row changes and
                // only the adapter refresh happens.
                int position = intent.getIntExtra(PICK_LIST_POSITION, -1);

                if (position >= 0) {
                    // The shown row is updated at once, and the answers array is updated too, so
                    // rows rebuilt by notifyDataSetChanged keep the picked value.
                    TextView answerText = (TextView) rowView(position).findViewById(R.id.answer_text);
                    answerText.setVisibility(View.VISIBLE);
                    answerText.setText(result);
                    adapter.getAnswers()[position] = result;
                    // The last pick result; the row's own answer now replaces its cloned value.
                    clonePickReplacementValue = result;
                }

                adapter.notifyDataSetChanged();

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detached so a result that arrives after destruction does not call into this fragment.
        m_receiver.setReceiver(null);
    }

    /** The shown row of the position, or the row the adapter builds for it when it is scrolled off. */
    private View rowView(int position) {
        // Child indexes count from the first visible row. For example, with row 3 first visible,
        // position 5 is child 2. A row off screen gives null and is built by the adapter instead.
        View row = mList.getChildAt(position - mList.getFirstVisiblePosition());
        return row != null ? row : adapter.getView(position, null, mList);
    }

    /*
     * Starts the Make Model activity after decode failure.
     */
    private void handleFailOver(DecodeResponse decodedResponse) {
        Intent intent = new Intent(getActivity(), MakeModelActivity.class);
        Mi.Current.DecodeResponse(decodedResponse);
        startActivity(intent);
    }

    @Override
    public void onReceiveResult(int result_code, Bundle result_data) {
        if (progress != null) {
            progress.dismiss();
        }
        result_data.getString("message");
        String error = result_data.getString("error");
        // getBoolean yields false when the key is absent.
        Boolean status = result_data.getBoolean("status");

        // A true status or any error string shows the error text as a toast and keeps this screen.
        // Only a false status with no error moves on to StagesActivity with the inspection id.
        if (status || error != null) {
            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
        } else {
            Intent nextActivity = new Intent(getActivity(), StagesActivity.class);
            nextActivity.putExtra("saved_info_last_inspection_id", Mi.Current.preWorkflowData().getInspectionId());
            startActivity(nextActivity);
        }

    }

    private RecordValue getCloneRecordValues(int fieldID) {
        // Requires cloned_rec, which is why getView calls this only when cloned is set.
        return RecordValueDao.retrieveRecordValueFromFieldID(fieldID, cloned_rec.getId());

    }
}
