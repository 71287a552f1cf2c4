/*
 * Runs the DAOs against the app's SQLite database under Robolectric, with a new database for each
 * test. The first test walks the main chain: a signed-in user, a category, a record with its field
 * values and status, a top-level answer, record fields and a QR result. The other tests check how
 * answers with video points are counted and how a child's damage answer is tied to its inspection.
 * They also check that cached-record search honours status, and that models survive a parcel and
 * compare by their fields.
 */
package com.bramerix.mobileinspect.app.mi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.bramerix.mobileinspect.app.mi.data.model.plist.Question;
import com.bramerix.mobileinspect.app.mi.database.dao.AnswersDao;
import com.bramerix.mobileinspect.app.mi.database.dao.AppUserDao;
import com.bramerix.mobileinspect.app.mi.database.dao.CacheRecordDao;
import com.bramerix.mobileinspect.app.mi.database.dao.CategoryDao;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordDao;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordFieldDao;
import com.bramerix.mobileinspect.app.mi.database.model.Answers;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;
import com.bramerix.mobileinspect.app.mi.database.model.Category;
import com.bramerix.mobileinspect.app.mi.database.model.Datafeed;
import com.bramerix.mobileinspect.app.mi.database.model.QrResults;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.database.model.RecordField;
import com.bramerix.mobileinspect.app.mi.database.model.UserSetting;
import com.bramerix.mobileinspect.app.mi.json.model.CacheRecord;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Dict;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.False;
import com.bramerix.mobileinspector.R;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

/** The app's DAOs store and read back users, categories, records and answers in its SQLite database. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /** The helper is kept statically; the next test gets a new one for its own application. */
    @After
    public void closeDatabase() {
        Database.close();
    }

    @Test
    public void daosStoreAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        AccountUtil.setUserName(context, "tryout");
        AppUser user = new AppUser();
        user.username = "tryout";
        user.role = "Inspector";
        Database.create(user);
        assertEquals("Inspector", AppUserDao.getSignedInUser().role);

        Category category = new Category();
        category.username = "tryout";
        category.cat_id = 11;
        category.level = 1;
        category.description = "Cars";
        Database.create(category);
        // The category's username and level match the first two arguments, so it is the first
        // result.
        assertEquals("Cars", CategoryDao.findCategoriesByUserID("tryout", 1, null).get(0).description);

        Record record = new Record();
        record.setInspectionId("MI1");
        record.setUserName("tryout");
        record.setInspectionDate(new Date());
        Database.create(record);
        // Index 0 is unused: field n takes values[n-1], so field 2 gets S-1001 and fields 3 to 5
        // get the year, make and model.
        String[] values = {null, "S-1001", "2013", "Ford", "F-150"};
        for (int field = 2; field <= 5; field++) {
            Database.create(RecordDao.createRecordValue(field, record, values[field - 1]));
        }
        // Status 2 is what toStatusString shows as Answers submitted.
        RecordDao.updateInspectionStatus("MI1", 2);
        Record stored = RecordDao.findByUsernameLastFirst("tryout").get(0);
        // The title joins fields 3, 4 and 5 with spaces.
        assertEquals("2013 Ford F-150", stored.toTitle(context));
        // The stock number from field 2 is keyed by its display label.
        assertEquals("S-1001", stored.getSortedListRecordValues(context).get(context.getString(R.string.record_field_stockNumber_display_label)));
        assertEquals("Answers submitted", stored.toStatusString(context));

        Answers answer = new Answers();
        answer.setInspectionId("MI1");
        answer.setQuestionId(101);
        answer.setParentQuestionId(0);
        answer.setAnswer("Good");
        Database.create(answer);
        // With parent id 0, answer 101 is the first of MI1's results.
        assertEquals(Integer.valueOf(101), AnswersDao.answeredTopQsForInspection("MI1").get(0).getQuestionId());

        // Field 1 is read before anything saved it, so a new database already holds it.
        RecordField vin = RecordFieldDao.findById(1);
        vin.field_title = "VIN number";
        // saveOrUpdate updates the existing row here and inserts the new field below.
        RecordFieldDao.saveOrUpdate(vin);
        assertEquals("VIN number", RecordFieldDao.findById(1).field_title);

        RecordField odometer = new RecordField(16, "Odometer", false, false, true, 1);
        RecordFieldDao.saveOrUpdate(odometer);
        // Read back by whatever id the save leaves on the object.
        assertEquals("Odometer", RecordFieldDao.findById(odometer.getId()).field_title);

        // Gson's fromJson is lenient, so unquoted keys and single quotes parse.
        QrResults qr = new Gson().fromJson("{content: 'https://example.com/MI1'}", QrResults.class);
        Database.create(qr);
        // Passes only if QrResults.equals matches the object read back from the table.
        assertEquals(qr, Database.getAll(QrResults.class).get(0));
    }

    @Test
    public void answerViewAndVideoCountsReadTheVideoPoints() {
        Database.create(answer(101, 0, "Good"));
        // An answer with text and no video point is not counted as a skipped video.
        assertEquals(0, AnswersDao.numberOfSkippedVideos("MI1"));
        Answers skipped = answer(301, 0, null);
        // A video point with no video name counts as one skipped video.
        skipped.setVideoPoint(1);
        Database.create(skipped);
        assertEquals(1, AnswersDao.numberOfSkippedVideos("MI1"));

        Answers video = answer(201, 0, null);
        video.setVideoPoint(1);
        video.setVideoName("MI1_201.mp4");
        Database.create(video);
        Database.create(answer(202, 201, "Scratch"));
        // The question is built from a dict that carries these keys as integers and pp as False;
        // setQuestionId then gives it the id 201.
        Dict dict = new Dict();
        for (String key : new String[]{"qid", "format", "qo", "evaId"}) {
            dict.put(key, new com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Integer(0));
        }
        dict.put("pp", new False());
        Question question = new Question(dict, null);
        question.setQuestionId(201);
        // Found by inspection and question id, MI1 and 201.
        assertEquals("MI1_201.mp4", AnswersDao.answerViewData("MI1", question).getVideoName());

        // A child's damage in another inspection does not fail this inspection's question.
        Question child = new Question(dict, null);
        child.setQuestionId(202);
        question.setChildren(java.util.Arrays.asList(child));
        // Child 202's answer in MI1 is Scratch with no severity, so MI1 has no damage; the Major
        // answer is stored under MI2.
        Answers damage = answer(202, 201, "Dent");
        damage.setInspectionId("MI2");
        damage.setSeverity("Major");
        Database.create(damage);
        assertFalse(AnswersDao.checkIfChildrenHaveDamageAnswer(question, "MI1"));
        assertTrue(AnswersDao.checkIfChildrenHaveDamageAnswer(question, "MI2"));
    }

    /**
     * Every answer from this helper belongs to MI1.
     */
    private static Answers answer(int questionId, int parentId, String text) {
        Answers answer = new Answers();
        answer.setInspectionId("MI1");
        answer.setQuestionId(questionId);
        answer.setParentQuestionId(parentId);
        answer.setAnswer(text);
        return answer;
    }

    @Test
    public void searchKeepsToTheStatus() {
        // Status 2 matches the status searched below; Gson's leniency also accepts MI1000
        // unquoted.
        CacheRecord sent = new Gson().fromJson("{inspectionId: MI1000, title: '2012 BMW 3 Series', status: 2}", CacheRecord.class);
        sent.setUserName("tryout");
        Database.create(sent);
        assertEquals(1, CacheRecordDao.searchCacheRecords("BMW", 2).size());
        // The same title under status 1 finds nothing, so the status filters the match.
        assertEquals(0, CacheRecordDao.searchCacheRecords("BMW", 1).size());
    }

    @Test
    public void modelsKeepTheirIdentity() {
        Datafeed feed = new Datafeed();
        feed.datafeedId = 501;
        feed.vin = "1FTFW1ET9DFC10312";
        Parcel parcel = Parcel.obtain();
        // Written, then rewound to position 0 so that createFromParcel reads from the start.
        feed.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Datafeed passed = (Datafeed) Datafeed.CREATOR.createFromParcel(parcel);
        // The content is equal after the round trip, and the hash codes are equal, as equals
        // requires.
        assertEquals(feed, passed);
        assertEquals(feed.hashCode(), passed.hashCode());

        AppUser user = new AppUser();
        user.username = "tryout";
        UserSetting submit = new UserSetting();
        submit.appUser = user;
        submit.propertyName = "allow.submit.in-progress.record";
        UserSetting other = new UserSetting();
        other.appUser = user;
        other.propertyName = "video.quality";
        // Same user, different propertyName: the set keeps both, so equals tells them apart by
        // property name.
        assertEquals(2, new HashSet<>(Arrays.asList(submit, other)).size());
    }
}
