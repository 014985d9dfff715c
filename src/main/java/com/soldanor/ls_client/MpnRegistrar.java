/*
 * State a push registrar exposes to clients: current and previous registration IDs, a
 * pending-change flag, plus listener and connected-client registration.
 */
package com.soldanor.ls_client;

import com.soldanor.ls_client.mpn.MpnRegistrationListener;

interface MpnRegistrar {
  
  String getRegistrationId();
  String getPackageName();
  String getPreviousRegistrationId();
  boolean isPendingRegistrationIdChange();
  
  void addListener(MpnRegistrationListener listener);
  void removeListener(MpnRegistrationListener listener);
  
  void addConnectedClient(MpnClient client);
  void removeConnectedClient(MpnClient client);
}
