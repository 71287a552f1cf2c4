/*
 * Routes analytics calls through one eagerly created instance that wraps the EasyTracker
 * singleton, forwarding context setup, activity start and stop, and exception reports.
 */
package com.bramerix.mobileinspect.analytic.tracking;

import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;

public class SimpleTracker {

  /**
   * Static but assigned in the private constructor, which the static initializer runs once when
   * the class loads.
   */
  private static EasyTracker m_tracker;
  private static SimpleTracker m_instance;

  static {
    m_instance = new SimpleTracker();
  }

  public static SimpleTracker getTracker() {
    return m_instance;
  }

  private SimpleTracker() {
    m_tracker = EasyTracker.getInstance();
  }

  public void setContext(Context context) {
    m_tracker.setContext(context);
  }

  public void trackActivityStart(Activity context) {
    m_tracker.activityStart(context);
  }

  public void trackActivityStop(Activity context) {
    m_tracker.activityStop(context);
  }

  /**
   * Sends only the exception's message, flagged non-fatal, through the tracker fetched from
   * EasyTracker rather than through m_tracker.
   */
  public void sendException(Exception e) {
    EasyTracker.getTracker().sendException(e.getMessage(), false);
  }

}
