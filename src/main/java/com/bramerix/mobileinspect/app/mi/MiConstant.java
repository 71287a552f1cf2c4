/*
 * Holds the app's shared constants: server host names, preference keys, request and attribute key
 * strings, and checks that pick the build variant. The variant checks compare the fixed
 * APP_PACKAGE_NAME with literal package names ignoring case, so their results are settled per
 * build; with the value as set, only the check whose literal equals it and isWhiteLabelApp return
 * true, which makes isSsoEnabled true whatever SSO_ENABLED holds.
 */
package com.bramerix.mobileinspect.app.mi;

public class MiConstant {

  // Server Environment Constants
  public static final String SERVER_NAME = "auto.vendor.example";
  /**
   * Some of these values include the http scheme and others are bare host names, such as
   * SERVER_NAME, the fallback used by Mi.Current.Server.
   */
  public static final String LIVE_SERVER_NAME = "http://live.vendor.example";
  public static final String OVE_SERVER_NAME = "app.vendor.example";
  public static final String APP_SERVER_NAME = "http://app.vendor.example";
  public static final String UAT_SERVER_NAME = "http://uat.vendor.example";
  public static final String UAT_LIVE_SERVER_NAME = "http://live-uat.vendor.example";
  public static final String SANDBOX_SERVER_NAME = "sandbox.vendor.example";
  public static final String OVE_UAT_SERVER_NAME = "uat.vendor.example";

  /**
   * Preference key whose stored value overrides SERVER_NAME in Mi.Current.Server.
   */
  public static final String PREF_SERVER_NAME = "server_name";
  /**
   * Compile-time constants, so any branch on them is fixed when the code is built.
   */
  public static final boolean PREF_DEGUG_PRE_RELEASE = false;
  public static final boolean PREF_SERVER_SETTING_ON = true;

  // Flag for SSO
  public static boolean SSO_ENABLED = false;

  /**
   * Private so the class is used only through its static members.
   */
  private MiConstant() {}

  /**
   * True if either of the two package-name checks matches or the mutable SSO_ENABLED flag has been
   * set to true at run time.
   */
  public static boolean isSsoEnabled() {
    return isCodeManheimVersion() || isSCIVersion() || SSO_ENABLED;
  }
  
  // Package name that selects the app variant
  private static final String APP_PACKAGE_NAME = "com.manheim.mymobilelisting";

  public static boolean isCodeRedVersion() {
    return APP_PACKAGE_NAME.equalsIgnoreCase("com.bramerix.micodered");
  }

  public static boolean isSCIVersion() {
    return APP_PACKAGE_NAME.equalsIgnoreCase("com.bramerix.sci");
  }

  public static boolean isCodeManheimVersion() {
    return APP_PACKAGE_NAME.equalsIgnoreCase("com.manheim.mymobilelisting");
  }

  /**
   * True for every package name except the one literal compared here; the action bar base
   * activities use it to swap in a custom header.
   */
  public static boolean isWhiteLabelApp() {
    return (!APP_PACKAGE_NAME.equalsIgnoreCase("com.bramerix.mobileinspector"));
  }

  /**
   * Matches the HTTP 200 OK status code.
   */
  public static final int SUCCESS_STATUS = 200;

  // Service Attributes
  public static final String XML_PARAMETER = "XML";

  public static final String INSPECTION_ID_TAG = "inspectionId";
  public static final String VEHICLE_TAG = "vehicle";
  public static final String INSPECTION_TAG = "inspection";
  public static final String OPCODE_TAG = "opcode";

  /**
   * Short key strings kept as literals; changing a value here changes every key built from the
   * constant.
   */
  public static final String Q_ID_ATTR = "qid";
  public static final String PARENT_Q_ID_ATTR = "pqid";
  public static final String DATAFEED_ID_TAG = "dfid";
  public static final String Q_ORDER_ATTR = "qo";
  public static final String Q_TYPE_ID_ATTR = "qtid";
  public static final String PHOTO_NAME_ATTR = "pn";
  public static final String STAGE_TEXT_ATTR = "st";
  public static final String VIDEO_NAME_ATTR = "vn";
  public static final String STAGE_ORDER_ATTR = "so";
  public static final String ANSWER_TAG = "answer";
  public static final String SEVERITY_ATTR = "ds";
  

  // data feed attributes
  public static final String OPERATOR_TAG = "operatorId";
  public static final String DEVICE_ID_TAG = "deviceid";
  public static final String LOCAL_TAG = "local";
  public static final String BODY_ID_TAG = "bodyId";
  public static final String YOUTUBE_URL_OP = "youtubeUrl_op";
  public static final String VIDEO_ID_TAG = "videoId";
  public static final String STYLE_ID_TAG = "styleId";
  public static final String STYLE_NAME_TAG = "styleName";
  public static final String DEALER_NAME_TAG = "dealerName";
  public static final String BODY_NAME_TAG = "bodyName";
  public static final String YOUTUBE_URL_TAG = "youtubeUrl";
  public static final String DEALER_ID_TAG = "dealer_id";
  /**
   * INSPECTION_TYPE_TAG and INSPECTION_TYPE_ID_TAG both hold itypeId, so either constant yields
   * the same key.
   */
  public static final String INSPECTION_TYPE_TAG = "itypeId";
  public static final String INSPECTION_TYPE_ID_TAG = "itypeId";
  public static final String AGENT_TAG = "agent";
  /**
   * AGENT holds a value, the platform string, while the constants around it hold key names.
   */
  public static final String AGENT = "android";
  public static final String LATITUDE_TAG = "latitude";
  public static final String LONGITUDE_TAG = "longitude";
  public static final String USER_TAG = "uname";
  public static final String TRYOUT_USER = "tryout";
  public static final String TRYOUT_PASSWORD = "YOUR_TRYOUT_PASSWORD";
  public static final String TRYOUT_VIN = "1GCHK231X3F166668";
  public static final String DATA_FEED = "retrieve_ir";
  public static final String MESSAGE_KEY = "message";

  public static final String COUNTRY = "country";

  public static final String MAKE_TAG = "make";
  public static final String MODEL_TAG = "model";
  public static final String YEAR_TAG = "year";
  public static final String DRIVE_TRAIN_TAG = "driveTrain";
  public static final String TRANSMISSION_TAG = "transmission";
  public static final String ENGINE_TAG = "engine";
  public static final String EXT_COLOR_TAG = "extColor";
  public static final String INT_COLOR_TAG = "intColor";
  public static final String VIN_TAG = "vin";
  public static final String STOCKNUMBER_TAG = "stockNumber";
  public static final String NO_DECODE_TAG = "noDecode";
  public static final String LAST_NAME = "ln";
  public static final String FIRST_NAME = "fn";
  public static final String EMAIL = "email";
  public static final String PASSWORD = "passwd";

  // background service
  public static final String BACKGROUND_SERVICE_BATTERY_CONTROL =
      "BACKGROUND_SERVICE_BATTERY_CONTROL";

  // createPersonalAccount service
  public static final String CREATE_ACCOUNT = "createPersonalAccount";

}
