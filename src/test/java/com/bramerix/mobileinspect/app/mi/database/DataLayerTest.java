package com.bramerix.mobileinspect.app.mi.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bramerix.mobileinspect.app.mi.database.dao.AnswersDao;
import com.bramerix.mobileinspect.app.mi.database.dao.AppUserDao;
import com.bramerix.mobileinspect.app.mi.database.dao.CategoryDao;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordDao;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordFieldDao;
import com.bramerix.mobileinspect.app.mi.database.model.Answers;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;
import com.bramerix.mobileinspect.app.mi.database.model.Category;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.database.model.RecordField;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspector.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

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
        assertEquals("Cars", CategoryDao.findCategoriesByUserID("tryout", 1, null).get(0).description);

        Record record = new Record();
        record.setInspectionId("MI1");
        record.setUserName("tryout");
        record.setInspectionDate(new Date());
        Database.create(record);
        String[] values = {null, "S-1001", "2013", "Ford", "F-150"};
        for (int field = 2; field <= 5; field++) {
            Database.create(RecordDao.createRecordValue(field, record, values[field - 1]));
        }
        RecordDao.updateInspectionStatus("MI1", 2);
        Record stored = RecordDao.findByUsernameLastFirst("tryout").get(0);
        assertEquals("2013 Ford F-150", stored.toTitle(context));
        assertEquals("S-1001", stored.getSortedListRecordValues(context).get(context.getString(R.string.record_field_stockNumber_display_label)));
        assertEquals("Answers submitted", stored.toStatusString(context));

        Answers answer = new Answers();
        answer.setInspectionId("MI1");
        answer.setQuestionId(101);
        answer.setParentQuestionId(0);
        answer.setAnswer("Good");
        Database.create(answer);
        assertEquals(Integer.valueOf(101), AnswersDao.answeredTopQsForInspection("MI1").get(0).getQuestionId());

        RecordField vin = RecordFieldDao.findById(1);
        vin.field_title = "VIN number";
        RecordFieldDao.saveOrUpdate(vin);
        assertEquals("VIN number", RecordFieldDao.findById(1).field_title);
    }
}
