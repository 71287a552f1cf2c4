/*
 * Application subclass that, on creation, stores itself in a static weak reference and starts the
 * background service, so static code can reach a Context through getContext. The nested Current
 * class is a process-wide static holder for the inspection in progress: stage, vehicle, dealer,
 * category, decoded response, pre-workflow data and a cloned record, some of which are created
 * empty on first read. Its Server, useCamera and useGallery methods read the default shared
 * preferences through getContext, so they work only after onCreate has run. The database is closed
 * in onTerminate.
 */
package com.bramerix.mobileinspect.app.mi;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bramerix.mobileinspect.app.mi.data.model.PreWorkflowData;
import com.bramerix.mobileinspect.app.mi.data.model.plist.DecodeResponse;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Stage;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.Category;
import com.bramerix.mobileinspect.app.mi.database.model.Dealer;
import com.bramerix.mobileinspect.app.mi.database.model.InspectionType;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.service.BackgroundService;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;

import java.lang.ref.WeakReference;

public class Mi extends Application {

  private static final String USE_CAMERA = "use_camera";
  private static final String USE_GALLERY = "use_gallery";

  /**
   * Volatile so a value written on the main thread is seen by other threads, and weak so this
   * static field alone does not keep the context alive; it stays null until onCreate runs.
   */
  private static volatile WeakReference<Context> context_ref;

  @Override
  public void onCreate() {
    super.onCreate();

    // Stored before the service is started, so getContext already works for anything run from this
    // point on.
    setContext(Mi.this);
    Intent startServiceIntent = new Intent(Mi.this, BackgroundService.class);
    startService(startServiceIntent);

  }

  private void setContext(Context context) {
    context_ref = new WeakReference<Context>(context);
  }

  /**
   * Throws IllegalStateException when the referent has been cleared; if called before onCreate,
   * context_ref is still null and the get call itself fails.
   */
  public static Context getContext() {
    Context c = context_ref.get();
    if (c == null) {
      throw new IllegalStateException("Context is null");
    }
    return c;
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    // make sure to close database
    Database.close();
  }

  /**
   * Plain static fields with no locking or persistence; each setter overwrites the shared value,
   * and the int fields read 0 until set.
   */
  public static class Current {

    private static int m_stageIndex;
    private static Stage lastStage;
    private static Record lastVehicle;
    private static String m_inspection_id;

    public static Record getLastVehicle() {
      return lastVehicle;
    }

    public static void setLastVehicle(Record lastVehicle) {
      Current.lastVehicle = lastVehicle;
    }

    public static Stage getLastStage() {
      return lastStage;
    }

    public static void setLastStage(Stage lastStage) {
      Current.lastStage = lastStage;
    }

    public static String getM_inspection_id() {
      return m_inspection_id;
    }

    public static void setM_inspection_id(String m_inspection_id) {
      Current.m_inspection_id = m_inspection_id;
    }

    public static int getM_stageIndex() {
      return m_stageIndex;
    }

    public static void setM_stageIndex(int m_stageIndex) {
      Current.m_stageIndex = m_stageIndex;
    }

    private static Category m_category;
    private static int dealer_id;
    private static Dealer m_dealer;
    private static PreWorkflowData m_preworkflow;
    private static DecodeResponse m_decoded_response;
    private static InspectionType m_inspection_type;
    private static int cache_record_status;

    public static void set_cache_rec_status(int cache_rec_status) {
      cache_record_status = cache_rec_status;
    }

    public static int get_cache_rec_status() {
      return cache_record_status;
    }

    private static Record cloned_record;

    public static Record ClonedRecord() {
      return cloned_record;
    }

    public static void SetClonedRecord(Record passed_cloned_record) {
      cloned_record = passed_cloned_record;
    }

    /**
     * Creates an empty Dealer on first read and then keeps returning that same instance, so edits
     * made on it stick; passing null to the setter makes the next read create a fresh one.
     * preWorkflowData and DecodeResponse follow the same rule, while Category can return null.
     */
    public static Dealer Dealer() {
      if (m_dealer == null) {
        m_dealer = new Dealer();
      }
      return m_dealer;
    }

    public static void Dealer(Dealer dealer) {
      m_dealer = dealer;
    }

    /**
     * Looked up through AccountUtil on every call rather than cached.
     */
    public static String Username() {
      return AccountUtil.getUserName(Mi.getContext());
    }

    public static PreWorkflowData preWorkflowData() {
      if (m_preworkflow == null) {
        m_preworkflow = new PreWorkflowData();
      }
      return m_preworkflow;
    }

    public static void PreWorkflowData(PreWorkflowData preWorkflowData) {
      m_preworkflow = preWorkflowData;
    }

    public static DecodeResponse DecodeResponse() {
      if (m_decoded_response == null) {
        m_decoded_response = new DecodeResponse();
      }
      return m_decoded_response;
    }

    public static void DecodeResponse(DecodeResponse decodeResponse) {
      m_decoded_response = decodeResponse;
    }

    public static Category Category() {
      return m_category;
    }

    public static void Category(Category category) {
      m_category = category;
    }

    public static int getDealer_id() {
      return dealer_id;
    }

    public static void setDealer_id(int dealer_id) {
      Current.dealer_id = dealer_id;
    }

    /**
     * Read on every call, so a changed setting takes effect on the next call; with no stored value
     * it falls back to MiConstant.SERVER_NAME.
     */
    public static String Server() {
      SharedPreferences preference =
          PreferenceManager.getDefaultSharedPreferences(Mi.getContext());
      return preference.getString(MiConstant.PREF_SERVER_NAME, MiConstant.SERVER_NAME);
    }

    /**
     * Defaults to true when the key was never written; useGallery does the same for its own key.
     */
    public static Boolean useCamera() {
      SharedPreferences preference =
          PreferenceManager.getDefaultSharedPreferences(Mi.getContext());
      return preference.getBoolean(USE_CAMERA, true);
    }

    public static Boolean useGallery() {
      SharedPreferences preference =
          PreferenceManager.getDefaultSharedPreferences(Mi.getContext());
      return preference.getBoolean(USE_GALLERY, true);
    }

  }

}
