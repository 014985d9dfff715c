/*
 * Registers the app with Google Cloud Messaging through one shared instance, keeps the
 * registration ID and app version in the app's shared preferences, and reports results to
 * listeners. register checks Google Play Services on the caller's thread, then does the stored-ID
 * check and any network registration on a background executor. When a new ID differs from the
 * stored one, a pending change is recorded and connected clients are asked, through
 * changeRegistrationIdIfNeeded, to move to the new ID. Fields shared with those background tasks
 * are read and written under the instance lock, and listeners are called while it is held.
 */
package com.soldanor.ls_client;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.soldanor.ls_client.mpn.MpnRegistrationException;
import com.soldanor.ls_client.mpn.MpnRegistrationIdChangeInfo;
import com.soldanor.ls_client.mpn.MpnRegistrationIdStatus;
import com.soldanor.ls_client.mpn.MpnRegistrationListener;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

class MpnGCMRegistrar implements MpnRegistrar{
  
  private static Logger mpnLogger = Logger.getLogger("com.soldanor.ls_client.mpn");
  
  /**
   * Keys in the per-package preferences file; the version key is what forces a new registration
   * after an app update.
   */
  private static final String PREFS_REG_ID = "LS_registration_id";
  private static final String PREFS_APP_VERSION = "LS_app_version";

  /* MpnGCMRegistrar Fields */
  private static MpnGCMRegistrar __registrar = null;
  
  private final ExecutorService _executor;
  private final Set<MpnRegistrationListener> _listeners;
  private final Set<MpnClient> _connectedClients;
  /**
   * Set only when a registration yields an ID different from the stored one, and cleared when a
   * client change succeeds or fails with a user error.
   */
  private String _previousRegistrationId;
  private String _registrationId;
  private String _packageName;
  /**
   * True from detecting a changed ID until a client change succeeds or fails with a
   * PushUserException; other failures leave it set so a later attempt can retry.
   */
  private boolean _pendingRegistrationIdChange;
  
  public static synchronized MpnGCMRegistrar getInstance() {
    if (__registrar == null) {
      __registrar = new MpnGCMRegistrar();
    }
    return __registrar;
  }

  private MpnGCMRegistrar () {
    _executor = ServerManager.createSingleThreadExecutor("Device Registration Thread");
    _listeners = new HashSet<MpnRegistrationListener>();
    _connectedClients = new HashSet<MpnClient>();
  }
  
  public synchronized String getPreviousRegistrationId() {
    return _previousRegistrationId;
  }

  public synchronized String getRegistrationId() {
    return _registrationId;
  }

  public synchronized String getPackageName() {
    return _packageName;
  }

  public synchronized boolean isPendingRegistrationIdChange() {
    return _pendingRegistrationIdChange;
  }
  
  public synchronized void addListener(MpnRegistrationListener listener) {
    _listeners.add(listener);
  }

  public synchronized void removeListener(MpnRegistrationListener listener) {
    _listeners.remove(listener);
  }

  public synchronized void addConnectedClient(MpnClient client) {
    _connectedClients.add(client);
    // A client that connects while a change is pending gets the change attempted on the executor.
    changeRegistrationIdIfNeeded(client);
  }
  
  public synchronized void removeConnectedClient(MpnClient client) {
    _connectedClients.remove(client);
  }

  /*
   * Performs Registration
   */
  void register(final Context appContext, final String senderId) throws MpnRegistrationException {
    // Check availability of Google Play
    try {
      // Probes for the Play Services class by reflection, so a missing library surfaces as
      // MpnRegistrationException instead of a linkage error at the next call.
      Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
    }
    catch (Exception e) {
      mpnLogger.finer("Exception while looking for Google Play Services: " + e.getMessage());
      throw new MpnRegistrationException("Couldn't check for availability of Google Play Services ");
    }
    
    // Any result other than SUCCESS is carried in the exception, and no background work is queued.
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext);
    if (resultCode != ConnectionResult.SUCCESS) {
      mpnLogger.finer("Google Play Services not avialable, result code: " + resultCode);
      // Google Play Services Not Available
      throw new MpnRegistrationException("Google Play Services Not Available", resultCode);
      
    } else {
      // register returns before this runs; the outcome reaches callers only through the listeners.
      _executor.execute(new Runnable() {
        @Override
        public void run() {
          try {
            // Check if currently registered
            String packageName = appContext.getPackageName();

            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(packageName, 0);
            int appVersion = packageInfo.versionCode;
            
            SharedPreferences prefs = appContext.getSharedPreferences(packageName,
                    Context.MODE_PRIVATE);

            String registeredId = prefs.getString(PREFS_REG_ID, "");
            boolean needsRegistration = false;
            if (registeredId.length() > 0) {
              // The MIN_VALUE default makes a stored ID with no stored version look outdated.
              // Example: stored version 3 and current 4 re-registers; stored 4 with current 4, or
              // stored 4 with current 3, reuses the stored ID.
              int registeredVersion = prefs.getInt(PREFS_APP_VERSION, Integer.MIN_VALUE);
              if (appVersion > registeredVersion) {
                // Registered with different app version:
                // a new registration is needed
                mpnLogger.finer("App version differs, new registration is needed");
                needsRegistration = true;
              }
              
            } else {
              // No registration has been performed yet
              mpnLogger.finer("No previous registration found");
              needsRegistration = true;
            }
            
            String registrationId;
            if (needsRegistration) {
              // Register on Google Cloud Messaging
              mpnLogger.finer("Registering on Google Cloud Messaging...");
              GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(appContext);
              // Blocking network call, which is why this path runs off the caller's thread.
              registrationId = gcm.register(new String[] { senderId });
              mpnLogger.finer("Registration ID obtained, storing...");

              SharedPreferences.Editor editor = prefs.edit();
              editor.putString(PREFS_REG_ID, registrationId);
              editor.putInt(PREFS_APP_VERSION, appVersion);
              // commit writes synchronously, so the new ID and version are persisted before
              // listeners hear of them.
              editor.commit();
              mpnLogger.finer("Registration ID stored");
              
              synchronized (MpnGCMRegistrar.this) {
                _packageName = packageName;
                _registrationId = registrationId;

                // Example: no stored ID gives FirstUse; stored "A" and new "A" gives NotChanged;
                // stored "A" and new "B" gives Changed, with "A" kept as the previous ID.
                MpnRegistrationIdStatus status = MpnRegistrationIdStatus.FirstUse;
                if (registeredId.length() > 0) {
                  status = registrationId.equals(registeredId)
                      ? MpnRegistrationIdStatus.NotChanged
                      : MpnRegistrationIdStatus.Changed;
                }
                
                if (status == MpnRegistrationIdStatus.Changed) {
                  _previousRegistrationId = registeredId;
                  _pendingRegistrationIdChange = true;

                  // Each call only queues a task, and each task rechecks the pending flag, so once
                  // one client's change succeeds the remaining tasks return early.
                  for (MpnClient client : _connectedClients) {
                    changeRegistrationIdIfNeeded(client);
                  }
                  
                } else {
                  _previousRegistrationId = null;
                  _pendingRegistrationIdChange = false;
                }

                for (MpnRegistrationListener listener : _listeners) {
                  listener.registrationSucceeded(registrationId, status);
                }
              }

            } else {
              // Reusing the stored ID reports NotChanged and clears any pending change.
              synchronized (MpnGCMRegistrar.this) {
                _packageName = packageName;
                _registrationId = registeredId;
                _previousRegistrationId = null;
                _pendingRegistrationIdChange = false;
                for (MpnRegistrationListener listener : _listeners) {
                  listener.registrationSucceeded(registeredId, MpnRegistrationIdStatus.NotChanged);
                }
              }
            }
            
          } catch (Exception e) {
            // Any failure, such as a missing package entry or a failed GCM call, leaves the
            // registrar's fields as they were and is reported to every listener.
            mpnLogger.log(Level.FINER, "Registration failed", e);
            synchronized (MpnGCMRegistrar.this) {
              for (MpnRegistrationListener listener : _listeners) {
                listener.registrationFailed(e);
              }
            }
          }
        }
      });
    }
  }

  /**
   * If there is a pending Registration ID change, performs it for the specified client.
   */
  void changeRegistrationIdIfNeeded(final MpnClient client) {
    // The flag is checked under the lock but the client call runs outside it, so getters and
    // listener changes are not blocked while the server is contacted.
    _executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          synchronized (MpnGCMRegistrar.this) {
            if (!_pendingRegistrationIdChange)
              return;
          }

          MpnRegistrationIdChangeInfo changeInfo = client.changeMpnRegistrationId();

          synchronized (MpnGCMRegistrar.this) {
            _previousRegistrationId = null;
            _pendingRegistrationIdChange = false;
            for (MpnRegistrationListener listener : _listeners) {
              listener.registrationIdChangeSucceeded(changeInfo);
            }
          }

        } catch (PushUserException pue) {
          // A user error ends the change: the pending flag is cleared, so no further client will
          // retry it.
          mpnLogger.log(Level.FINER, "Registration ID change failed", pue);
          synchronized (MpnGCMRegistrar.this) {
            _previousRegistrationId = null;
            _pendingRegistrationIdChange = false;
            for (MpnRegistrationListener listener : _listeners) {
              listener.registrationIdChangeFailed(pue);
            }
          }

        } catch (Exception e) {
          // Other failures keep the pending state, so the next connected client or the next
          // changed registration tries again.
          mpnLogger.log(Level.FINER, "Registration ID change failed", e);
          synchronized (MpnGCMRegistrar.this) {
            for (MpnRegistrationListener listener : _listeners) {
              listener.registrationIdChangeFailed(e);
            }
          }
        }
      }
    });
  }
}
