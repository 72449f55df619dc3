/*
 * Keeps one shared holder for the IAM service, which is either set directly or looked up through
 * an OSGi ServiceTracker. A service set through initialize or setIamService takes precedence over
 * the tracker. If neither has been set, getIAMService fails with a NullPointerException.
 */
package de.gartevan.core.registration.config;

import de.gartevan.iam.iface.I_IAMService;

import org.osgi.util.tracker.ServiceTracker;

public final class IAMServiceProvider {

  private static IAMServiceProvider instance;
  private ServiceTracker            tracker;
  private I_IAMService              iamService;


  private IAMServiceProvider() {
    // private constructor
  }

  /**
   * The method is synchronized, so concurrent first calls still create only one instance.
   */
  public static synchronized IAMServiceProvider getInstance() {
    if (instance == null) {
      instance = new IAMServiceProvider();
    }
    return instance;
  }

  public void initialize(final ServiceTracker tracker) {
    this.tracker = tracker;
  }

  public void initialize(final I_IAMService service) {
    this.iamService = service;
  }

  public I_IAMService getIAMService() {
    if (iamService != null) {
      return  iamService;
    } else {
      // Each call asks the tracker again, and the result can be null while no matching service is
      // tracked.
      return (I_IAMService) this.tracker.getService();
    }
  }

  public void setIamService(final I_IAMService iamService) {
    this.iamService = iamService;
  }
}
