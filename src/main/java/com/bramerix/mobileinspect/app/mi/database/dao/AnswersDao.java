/*
 * Reads and writes the answer rows of the local ORMLite database, keyed by inspection id. Each
 * method gets the Answers DAO from Database.getHelper() and builds one query, delete or update.
 * Where needed it maps the rows to PhotoPoint, VideoPoint or AnswerViewData. A row with
 * parentQuestionId zero or below counts as a top-level answer; any other value links a follow-up
 * row to its parent question. The flags photoPoint, videoPoint and photoSent are stored as 0/1
 * integers, and updatePhotoSentToTrue sets photoSent so that the pending-photo query stops
 * returning that row. Most methods print SQLExceptions and return an empty list, null, 0 or
 * partial data, while the two photo-point lookups rethrow them as DatabaseHelper.DatabaseError.
 */
package com.bramerix.mobileinspect.app.mi.database.dao;

import android.content.Context;
import android.os.AsyncTask;

import com.bramerix.mobileinspect.app.mi.data.model.AnswerViewData;
import com.bramerix.mobileinspect.app.mi.data.model.plist.InspectionDataSource;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Question;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Stage;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.DatabaseHelper;
import com.bramerix.mobileinspect.app.mi.database.model.Answers;
import com.bramerix.mobileinspect.app.mi.database.model.PhotoPoint;
import com.bramerix.mobileinspect.app.mi.database.model.VideoPoint;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods and keeps no fields, so each call fetches the DAO again from the
 * shared helper.
 */
public class AnswersDao {

    /**
     * Column names shared by the photo and video selectors. DESCRIPTOR points at questionFullText,
     * which becomes the PhotoPoint descriptor and the third VideoPoint constructor argument.
     */
    interface InspectionAnswersQuery {
        String ID = "id";
        String PHOTONAME = "photoName";
        String DESCRIPTOR = "questionFullText";
        String QUESTIONID = "questionId";
        String VIDEONAME = "videoName";
    }

    /**
     * Returns the photo points of one inspection, newest id first. With includeAllPhotos, it
     * returns every photo point that already has a file name. Otherwise it returns only those
     * whose photoSent is still 0, which is the queue that updatePhotoSentToTrue drains. The list
     * is never null; no match gives an empty list.
     */
    public static List<PhotoPoint> photoPointsByInspectionId(
            String selected_inspection_id, boolean includeAllPhotos) {
        List<PhotoPoint> photoPoints = new ArrayList<PhotoPoint>();

        try {
            Dao<Answers, String> answerDao = Database.getHelper().getDao(
                    Answers.class);

            QueryBuilder<Answers, String> qb = answerDao.queryBuilder();
            if (includeAllPhotos) {
                qb.selectColumns(InspectionAnswersQuery.ID,
                        InspectionAnswersQuery.PHOTONAME,
                        InspectionAnswersQuery.DESCRIPTOR,
                        InspectionAnswersQuery.QUESTIONID).where()
                        .eq("inspectionId", selected_inspection_id)
                        .and().eq("photoPoint", 1).and()
                        .isNotNull("photoName");
            } else {
                // This pending branch has no isNotNull filter, so rows without a photo name are
                // returned by the query and then dropped by the null check in the loop.
                qb.selectColumns(InspectionAnswersQuery.ID,
                        InspectionAnswersQuery.PHOTONAME,
                        InspectionAnswersQuery.DESCRIPTOR,
                        InspectionAnswersQuery.QUESTIONID)
                        .where()
                        .eq("inspectionId",
                                selected_inspection_id).and()
                        .eq("photoSent", 0).and()
                        .eq("photoPoint", 1);
            }

            // Sorts by id descending, so the most recently inserted answers come first.
            qb.orderBy("id", false);
            PreparedQuery<Answers> pq = qb.prepare();
            List<Answers> results = answerDao.query(pq);
            for (Answers answer : results) {
                PhotoPoint photoPoint = new PhotoPoint();
                // Both id and answerID carry the answer row's id; the PhotoPoint gets no separate
                // key.
                photoPoint.setId(answer.getId());
                photoPoint.setAnswerID(answer.getId());
                photoPoint.setPhotoName(answer.getPhotoName());
                photoPoint.setDescriptor(answer.getQuestionFullText());
                photoPoint.setQuestionID(answer.getQuestionId());

                // In the includeAllPhotos branch the SQL has already excluded null names, so this
                // check only removes rows in the pending branch.
                if(photoPoint.getPhotoName() != null)
                    photoPoints.add(photoPoint);
            }
            return photoPoints;

        } catch (SQLException e) {
            // Unlike most methods here, a database failure is rethrown unchecked instead of being
            // printed, so callers see it.
            throw new DatabaseHelper.DatabaseError(0, e);
        }

    }

    /**
     * Picks the photo point with the lowest questionId in the inspection, whether or not it has a
     * file name, and returns null when there is none. Only id, photo name and descriptor are
     * filled in.
     */
    public static PhotoPoint getPrimaryPhotoPoint(String selected_inspection_id) {
        PhotoPoint photoPoint = null;
        try {
            Dao<Answers, String> answerDao = Database.getHelper().getDao(
                    Answers.class);
            QueryBuilder<Answers, String> qb = answerDao.queryBuilder();
            qb.selectColumns(InspectionAnswersQuery.ID,
                    InspectionAnswersQuery.PHOTONAME,
                    InspectionAnswersQuery.DESCRIPTOR,
                    InspectionAnswersQuery.QUESTIONID).where().
                    eq("inspectionId", selected_inspection_id).and().
                    eq("photoPoint", 1);

            //only take from lowest question id
            qb.orderBy("questionId", true);

            PreparedQuery<Answers> pq = qb.prepare();
            List<Answers> results = answerDao.query(pq);
            // Only the first row is used; the rest of the result is discarded.
            if (results.size() > 0) {
                Answers answer = results.get(0);
                photoPoint = new PhotoPoint();
                photoPoint.setId(answer.getId());
                photoPoint.setPhotoName(answer.getPhotoName());
                photoPoint.setDescriptor(answer.getQuestionFullText());
            }
            return photoPoint;

        } catch (SQLException e) {
            throw new DatabaseHelper.DatabaseError(0, e);
        }

    }

    /**
     * Removes every answer of the inspection. It returns 0 whatever was deleted and also on
     * failure, because the count from delete is not passed on.
     */
    public static int deleteAllAnswersByInspectionId(String inspectionId) {
        Dao<Answers, String> answerDao;
        try {
            answerDao = Database.getHelper().getDao(Answers.class);

            DeleteBuilder<Answers, String> db = answerDao.deleteBuilder();

            db.where().eq("inspectionId", inspectionId);
            answerDao.delete(db.prepare());

        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        return 0;
    }

    /**
     * Lists the video points (videoPoint = 1) of the inspection in ascending id order. Each one is
     * marked sent when getVideoSent() is non-zero. On a database error it returns an empty list.
     */
    public static List<VideoPoint> existingVideoPointsByInspectionId(
            String selected_inspection_id) {
        List<VideoPoint> videoPoints = new ArrayList<VideoPoint>();

        Dao<Answers, String> answerDao;
        try {
            answerDao = Database.getHelper().getDao(Answers.class);
            QueryBuilder<Answers, String> qb = answerDao.queryBuilder();
            qb.selectColumns(InspectionAnswersQuery.ID,
                    InspectionAnswersQuery.VIDEONAME,
                    InspectionAnswersQuery.DESCRIPTOR);
            // where.and(a, b) groups the two clauses built on the same Where into a single AND.
            Where<Answers, String> where = qb.where();
            where.and(
                    where.eq("inspectionId", selected_inspection_id),
                    where.eq("videoPoint", 1));
            qb.orderBy("id", true);
            PreparedQuery<Answers> pq = qb.prepare();

            List<Answers> result = answerDao.query(pq);
            for (Answers ans : result) {
                String videoName = ans.getVideoName();
                VideoPoint point = new VideoPoint(ans.getId(), videoName,
                        ans.getQuestionFullText(), ans.getVideoSent() != 0);
                videoPoints.add(point);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return videoPoints;
    }

    /**
     * Uses the same filter and order as existingVideoPointsByInspectionId, written with chained
     * and() instead of the two-argument form, so the selected rows are the same.
     */
    public static List<VideoPoint> videoPointsByInspectionId(
            String selected_inspection_id) {
        List<VideoPoint> videoPoints = new ArrayList<VideoPoint>();

        Dao<Answers, String> answerDao;
        try {
            answerDao = Database.getHelper().getDao(Answers.class);
            QueryBuilder<Answers, String> qb = answerDao.queryBuilder();
            qb.selectColumns("id",
                    "videoName", "questionFullText");
            Where<Answers, String> where = qb.where();

            where.eq("inspectionId", selected_inspection_id).and()
                    .eq("videoPoint", 1);

            qb.orderBy("id", true);
            PreparedQuery<Answers> pq = qb.prepare();
            List<Answers> result = answerDao.query(pq);

            for (Answers ans : result) {
                String videoName = ans.getVideoName();
                VideoPoint point = new VideoPoint(ans.getId(), videoName,
                        ans.getQuestionFullText(), ans.getVideoSent() != 0);
                videoPoints.add(point);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return videoPoints;
    }

    /**
     * Accepts videoPoint values of both 1 and 0, so rows that are not video points are returned
     * too. Each is mapped to a VideoPoint with whatever videoName it holds, possibly null.
     */
    public static List<VideoPoint> videoPointsByInspectionId_old(
            String selected_inspection_id) {
        List<VideoPoint> videoPoints = new ArrayList<VideoPoint>();

        Dao<Answers, String> answerDao;
        try {
            answerDao = Database.getHelper().getDao(Answers.class);
            QueryBuilder<Answers, String> qb = answerDao.queryBuilder();
            qb.selectColumns(InspectionAnswersQuery.ID,
                    InspectionAnswersQuery.VIDEONAME,
                    InspectionAnswersQuery.DESCRIPTOR);
            Where<Answers, String> where = qb.where();

            where.and(
                    where.eq("inspectionId", selected_inspection_id), where.or(
                            where.eq("videoPoint", 1),
                            where.eq("videoPoint", 0)));
            qb.orderBy("id", true);
            PreparedQuery<Answers> pq = qb.prepare();
            List<Answers> result = answerDao.query(pq);

            for (Answers ans : result) {
                String videoName = ans.getVideoName();
                VideoPoint point = new VideoPoint(ans.getId(), videoName,
                        ans.getQuestionFullText(), ans.getVideoSent() != 0);
                videoPoints.add(point);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return videoPoints;
    }

    /**
     * Returns the top-level answers (parentQuestionId of zero or below) ordered by stageId
     * descending. Only questionId is loaded; the other fields of the returned Answers are not read
     * from the row. On error it returns an empty list.
     */
    public static List<Answers> answeredTopQsForInspection(
            String selected_inspection_id) {
        List<Answers> topQuestionIds = new ArrayList<Answers>();

        Dao<Answers, String> answerDao;
        try {
            answerDao = Database.getHelper().getDao(Answers.class);
            QueryBuilder<Answers, String> qb = answerDao.queryBuilder();
            qb.selectColumns("questionId").where()
                    .eq("inspectionId", selected_inspection_id)
                    .and().le("parentQuestionId", 0);
            qb.orderBy("stageId", false);
            PreparedQuery<Answers> pq = qb.prepare();
            topQuestionIds = answerDao.query(pq);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return topQuestionIds;
    }

    /**
     * Loads id, questionId, stageId and answer for the inspection's answers in one stage. stage
     * must be non-null, because its id is read while the query is built, outside the SQLException
     * handling.
     */
    public static List<Answers> currentAnswersForInspection(
            String selected_inspection_id, Stage stage) {
        List<Answers> answers = new ArrayList<Answers>();

        Dao<Answers, String> answerDao;
        try {
            answerDao = Database.getHelper().getDao(Answers.class);
            QueryBuilder<Answers, String> qb = answerDao.queryBuilder();
            qb.selectColumns("id", "questionId",
                    "stageId", "answer").where()
                    .eq("inspectionId", selected_inspection_id)
                    .and().eq("stageId", stage.getStageId());
            PreparedQuery<Answers> pq = qb.prepare();
            answers = answerDao.query(pq);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return answers;
    }

    /**
     * With topFlag, returns the top-level answers (parentQuestionId of zero or below) with four
     * columns. Without it, returns every answer of the inspection with the wide column set, which
     * leaves out id. Both branches sort by id descending.
     */
    public static List<Answers> currentAnswersForInspection(
            String selected_inspection_id, boolean topFlag) {
        List<Answers> answers = new ArrayList<Answers>();

        Dao<Answers, String> answerDao;
        try {
            answerDao = Database.getHelper().getDao(Answers.class);
            QueryBuilder<Answers, String> qb = answerDao.queryBuilder();
            if (topFlag) {
                qb.selectColumns("id", "questionId",
                        "stageId", "answer").where()
                        .eq("inspectionId",
                                selected_inspection_id).and()
                        .le("parentQuestionId", 0);

            }else{
                qb.selectColumns("questionId", "questionFormatID",
                        "stageId", "stageOrder",
                        "questionOrder", "photoPoint", "videoPoint",
                        "parentQuestionId", "inspectionId", "stageText",
                        "photoName", "videoName", "questionFullText",
                        "parentAnswer", "severity", "answer").where()
                        .eq("inspectionId",
                                selected_inspection_id);
            }
            qb.orderBy("id", false);

            PreparedQuery<Answers> pq = qb.prepare();
            answers = answerDao.query(pq);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return answers;
    }

    /**
     * Deletes the answer to parentQuestionId itself and every row whose parentQuestionId equals
     * it, within one inspection. For example, with rows (questionId 10, parent 0), (11, parent 10)
     * and (12, parent 11), passing 10 removes the first two and leaves 12. It always returns 0.
     */
    public static int deleteAnswerChainByParentQuestionId(int parentQuestionId,
                                                          String selected_inspection_id) {
        Dao<Answers, String> answerDao;
        try {
            answerDao = Database.getHelper().getDao(Answers.class);

            DeleteBuilder<Answers, String> db = answerDao.deleteBuilder();

            Where<Answers, String> where = db.where();
            where.and(where.eq("inspectionId", selected_inspection_id),
                    where.or(where.eq("parentQuestionId", parentQuestionId),
                            where.eq("questionId", parentQuestionId)));

            answerDao.delete(db.prepare());

        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        return 0;
    }

    /**
     * Builds the display model for one question from its own row and its direct child rows, taken
     * in ascending id order. The first row with a non-null answer gives the first-level answer.
     * Each later answer becomes a second-level entry, with " - severity" appended when a severity
     * is present. Every non-null photo name is collected. For example, the rows "Damaged" and then
     * "Scratch" with severity "Minor" give a first level of "Damaged" and a second level of
     * ["Scratch - Minor"].
     */
    public static AnswerViewData answerViewData(String selected_inspection_id,
                                                Question question) {
        AnswerViewData data = new AnswerViewData();

        // The outer catch swallows anything else thrown, such as the exception from a null
        // question. data is then returned with only what was set before the failure.
        try {

            Dao<Answers, String> answerDao;
            try {
                answerDao = Database.getHelper().getDao(Answers.class);

                QueryBuilder<Answers, String> qb = answerDao.queryBuilder();
                qb.selectColumns("answer", "photoName",
                        "severity", "videoName");
                Where<Answers, String> where = qb.where();
                where.and(
                        where.eq("inspectionId", selected_inspection_id),
                        where.or(
                                where.eq("parentQuestionId", question.getQuestionId()),
                                where.eq("questionId", question.getQuestionId())));
                qb.orderBy("id", true);

                List<Answers> answers = answerDao.query(qb.prepare());
                String temp;

                // The question is set before the loop, so an empty result still yields data
                // carrying the question, with no answer or video name set by this method.
                data.setQuestion(question);
                // level only records whether the first-level answer has been taken; it never goes
                // past 1.
                int level = 0;
                List<String> secondAnswerArray = new ArrayList<String>();
                List<String> photoNamesArray = new ArrayList<String>();
                for (Answers answer : answers) {
                    if ((temp = answer.getAnswer()) != null) {
                        if (level == 0) {
                            data.setFirstLevelAnswer(temp);
                            level += 1;
                        } else {
                            String secondLevelAnswer = temp;
                            if ((temp = answer.getSeverity()) != null) {
                                secondLevelAnswer += " - " + temp;
                            }
                            secondAnswerArray.add(secondLevelAnswer);
                        }
                    }
                    if ((temp = answer.getPhotoName()) != null) {
                        photoNamesArray.add(temp);
                    }
                    // The last row with a video decides; "" only while no row has had one.
                    if ((temp = answer.getVideoName()) != null) {
                        data.setVideoName(temp);
                    } else if (data.getVideoName() == null)
                        data.setVideoName("");

                }

                // Both lists are set even when they are empty.
                data.setSecondLevelAnswers(secondAnswerArray);
                data.setPhotoNames(photoNamesArray);

            } catch (SQLException e) {
                e.printStackTrace();
            }

        } catch (Throwable e) {
        }
        return data;
    }


    /**
     * Counts top-level answer rows (parentQuestionId of zero or below) with raw SQL. The count
     * comes back as a string in the first column of the first row and is parsed to an int. It
     * returns 0 on a database error.
     */
    public static int numberOfAnsweredQuestions(final String selected_inspection_id) {
        int count = 0;
        String query = "select count(id) from answers"
                + " where inspectionId=? and parentQuestionId <= 0";
        Dao<Answers, String> answerDao;
        try {
            answerDao = Database.getHelper().getDao(Answers.class);
            // The inspection id is bound to the ? placeholder instead of being concatenated into
            // the SQL.
            GenericRawResults<String[]> rawResults = answerDao.queryRaw(query, selected_inspection_id);
            count = Integer.valueOf(rawResults.getResults().get(0)[0]);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return count;
    }


    /**
     * Counts photo points whose name does not match 'bk_%'. In LIKE, _ matches any single
     * character, so the pattern covers "bk" followed by at least one more character. A null
     * photoName makes NOT LIKE yield null, so such rows are counted neither here nor in
     * numberOfSkippedPhotos.
     */
    public static int numberOfTakenPhotos(final String selected_inspection_id) {
        int count = 0;
        String query = "select count(id) from answers"
                + " where inspectionId=? and photoPoint=1 and photoName NOT LIKE 'bk_%'";
        Dao<Answers, String> answerDao;
        try {
            answerDao = Database.getHelper().getDao(Answers.class);
            GenericRawResults<String[]> rawResults = answerDao.queryRaw(query, selected_inspection_id);
            count = Integer.valueOf(rawResults.getResults().get(0)[0]);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return count;
    }


    /**
     * The counterpart of numberOfTakenPhotos for named photo points: a name that matches 'bk_%'
     * counts as skipped.
     */
    public static int numberOfSkippedPhotos(final String selected_inspection_id) {
        int count = 0;
        String query = "select count(id) from answers"
                + " where inspectionId=? and photoPoint=1 and photoName LIKE 'bk_%'";
        Dao<Answers, String> answerDao;
        try {
            answerDao = Database.getHelper().getDao(Answers.class);
            GenericRawResults<String[]> rawResults = answerDao.queryRaw(query, selected_inspection_id);
            count = Integer.valueOf(rawResults.getResults().get(0)[0]);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return count;
    }


    /**
     * Counts video points that have a stored file name. Together with numberOfSkippedVideos it
     * splits every video point of the inspection, because each videoName is either null or not.
     */
    public static int numberOfTakenVideos(final String selected_inspection_id) {
        int count = 0;
        String query = "select count(id) from answers"
                + " where inspectionId=? and videoPoint=1 and videoName is not null ";
        Dao<Answers, String> answerDao;
        try {
            answerDao = Database.getHelper().getDao(Answers.class);
            GenericRawResults<String[]> rawResults = answerDao.queryRaw(query, selected_inspection_id);
            count = Integer.valueOf(rawResults.getResults().get(0)[0]);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return count;
    }


    /**
     * Counts video points that have no stored file name.
     */
    public static int numberOfSkippedVideos(final String selected_inspection_id) {
        int count = 0;
        String query = "select count(id) from answers"
                + " where inspectionId=? and videoPoint=1 and videoName is null ";
        Dao<Answers, String> answerDao;
        try {
            answerDao = Database.getHelper().getDao(Answers.class);
            GenericRawResults<String[]> rawResults = answerDao.queryRaw(query, selected_inspection_id);
            count = Integer.valueOf(rawResults.getResults().get(0)[0]);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Removes the row whose questionId equals parentQuestionId and whose answer text equals
     * selectedValue exactly. Child rows linked through parentQuestionId are left alone. It always
     * returns 0.
     */
    public static int deleteAnswerByValue(int parentQuestionId, String selected_inspection_id,
                                          String selectedValue) {
        Dao<Answers, String> answerDao;
        try {
            answerDao = Database.getHelper().getDao(Answers.class);

            DeleteBuilder<Answers, String> db = answerDao.deleteBuilder();

            db.where().eq("inspectionId", selected_inspection_id)
                    .and().eq("questionId", parentQuestionId)
                    .and().eq("answer", selectedValue);

            answerDao.delete(db.prepare());

        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        return 0;
    }

    /**
     * Looks up one answer by primary key and returns null when there is no such row or on error.
     */
    public static Answers getAnswerById(int id){
        Answers answers;
        Dao<Answers, String> answerDao;
        try {
            answerDao = Database.getHelper().getDao(Answers.class);

            QueryBuilder<Answers, String> qb = answerDao.queryBuilder();
            qb.where().eq("id", id);

            PreparedQuery<Answers> pq = qb.prepare();
            answers = answerDao.queryForFirst(pq);

        } catch (SQLException e) {
            e.printStackTrace();
            answers = null;
        }
        return answers;
    }

    /**
     * Marks one answer's photo as sent, after which photoPointsByInspectionId with
     * includeAllPhotos false no longer returns it. A pk with no matching row changes nothing.
     */
    public static void updatePhotoSentToTrue(int pk){
        Dao<Answers, String> answerDao;
        try {
            answerDao = Database.getHelper().getDao(Answers.class);
            UpdateBuilder<Answers, String> ub = answerDao.updateBuilder();
            ub.updateColumnValue("photoSent", 1);
            ub.where().eq("id", pk);
            answerDao.update(ub.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies an inspection's answers to a new inspection id on a background AsyncTask. The method
     * returns before any row is written and gives callers no completion signal. Only answers whose
     * questionId matches a question in the stages of the InspectionDataSource are copied; the
     * others are skipped.
     */
    public static void cloneAnswers(final String originalInspectionID, final String newInspectionID,
                                    final Context context){
        new AsyncTask<Object, Void, Void>(){
            @Override
            protected Void doInBackground(Object... params) {
                // The arguments come back in the order they were passed to execute (original id,
                // new id, context), and the casts rely on that order.
                String originalInspectionID = (String) params[0];
                String newInspectionID = (String) params[1];
                Context context = (Context) params[2];
                String path = CdemoUtility.getFullInspectionFilePath(newInspectionID, context);

                //get questions from answers data source
                InspectionDataSource inspectionDataSource = new InspectionDataSource(path, originalInspectionID);

                Dao<Answers, String> answerDao;
                try {
                    answerDao = Database.getHelper().getDao(Answers.class);

                    QueryBuilder<Answers, String> qb = answerDao.queryBuilder();
                    qb.where().eq("inspectionId", originalInspectionID);

                    PreparedQuery<Answers> pq = qb.prepare();
                    List<Answers> origAnswers = answerDao.query(pq);

                    /** Get full list of questions available */
                    List<Question> fullQuestionList = new ArrayList<Question>();
                    List<Stage> stages = inspectionDataSource.getAllStages();

                    if (stages.size() > 0) {
                        for (Stage stage : stages) {

                            List<Question> questionList = stage.getQuestionsArray();
                            for (Question subQuestion : questionList) {
                                fullQuestionList.add(subQuestion);
                            }
                        }
                    }

                    if(fullQuestionList.size() > 0) {
                        Answers clonedAnswer;
                        for(Question question : fullQuestionList){
                            for(Answers answer : origAnswers){
                                if(answer.getQuestionId() == question.getQuestionId()){
                                    // clonedAnswer is the same object that was loaded for the
                                    // original inspection. Its id and inspection id are
                                    // overwritten before it is handed to Database.create; the
                                    // original's row is not updated here.
                                    clonedAnswer = answer;
                                    clonedAnswer.setId(0);
                                    clonedAnswer.setInspectionId(newInspectionID);

                                    //now commit data to DB
                                    Database.create(clonedAnswer);
                                }
                            }
                        }
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(originalInspectionID, newInspectionID, context);

    }

    /**
     * A synchronous variant of cloneAnswers that runs on the calling thread. It also rewrites the
     * stage id, order and label, the question text and the question order from the data source, so
     * each copy follows the new inspection's layout instead of the original's.
     */
    public static void cloneAnswersByInspectionID(final String originalInspectionID, final String newInspectionID,
                                    final Context context){

        String path = CdemoUtility.getFullInspectionFilePath(newInspectionID, context);

        //get questions from answers data source
        InspectionDataSource inspectionDataSource = new InspectionDataSource(path, originalInspectionID);

        Dao<Answers, String> answerDao;
        try {
            answerDao = Database.getHelper().getDao(Answers.class);

            QueryBuilder<Answers, String> qb = answerDao.queryBuilder();
            qb.where().eq("inspectionId", originalInspectionID);

            PreparedQuery<Answers> pq = qb.prepare();
            List<Answers> origAnswers = answerDao.query(pq);

            /** Get full list of questions available */
            List<Question> fullQuestionList = new ArrayList<Question>();
            List<Stage> stages = inspectionDataSource.getAllStages();

            if (stages.size() > 0) {
                for (Stage stage : stages) {

                    List<Question> questionList = stage.getQuestionsArray();
                    for (Question subQuestion : questionList) {
                        fullQuestionList.add(subQuestion);
                        // Matching runs inside the stage loop so that the current stage is at hand
                        // when its fields are copied onto the answer.
                        for(Answers answer : origAnswers){
                            if(answer.getQuestionId() == subQuestion.getQuestionId()){
                                Answers clonedAnswer = answer;
                                clonedAnswer.setId(0);
                                //set stage data and inspection id to match the new inspection
                                clonedAnswer.setStageId(stage.getStageId());
                                clonedAnswer.setInspectionId(newInspectionID);
                                clonedAnswer.setQuestionFullText(subQuestion.getQuestionText());
                                clonedAnswer.setStageOrder(stage.getStageOrder());
                                clonedAnswer.setStageText(stage.getStageLabel());
                                clonedAnswer.setQuestionOrder(subQuestion.getOrder());

                                // now commit data to DB
                                Database.create(clonedAnswer);
                            }
                        }
                    }
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches on questionId within one inspection. When several rows match, the first one
     * returned is used; null is returned when none match or on error.
     */
    public static Answers getAnswerByQuestionId(int question_id, String inspection_id){
        Answers answers;
        Dao<Answers, String> answerDao;
        try {
            answerDao = Database.getHelper().getDao(Answers.class);

            QueryBuilder<Answers, String> qb = answerDao.queryBuilder();
            qb.where().eq("questionId", question_id).and().eq("inspectionId", new SelectArg(inspection_id));

            PreparedQuery<Answers> pq = qb.prepare();
            answers = answerDao.queryForFirst(pq);

        } catch (SQLException e) {
            e.printStackTrace();
            answers = null;
        }
        return answers;
    }

    /**
     * True if any child question's answer in this inspection has a non-empty severity. No
     * children, or a null child list, gives false.
     */
    public static boolean checkIfChildrenHaveDamageAnswer(Question parent_question, String inspection_id){
        Answers found_answer;
        boolean hasSeverityAnswer = false;
        if(parent_question.getChildren() != null){
            // Each child costs one query, and the loop keeps going after a match is found.
            for(Question childQuestion: parent_question.getChildren()){
                found_answer = AnswersDao.getAnswerByQuestionId(childQuestion.getQuestionId(), inspection_id);
                if(found_answer != null && found_answer.getSeverity() != null &&
                        !found_answer.getSeverity().isEmpty()) {
                    hasSeverityAnswer = true;
                }
            }
        }
        return hasSeverityAnswer;
    }
}
