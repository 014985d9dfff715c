package com.soldanor.ls_client;

import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnKey;

import java.util.List;
import java.util.Map;

/**
 * Interface for classes that transform data from some external
 * representation to MpnInfo objects.
 */
interface MpnTranslator {
  /**
   * Several MpnInfo can be packed together and transmitted in an
   * unspecified fashion.
   * A translator extracts those packaged MpnInfo objects to
   * single MpnKey and MpnInfo objects.
   * 
   * @param data a representation of one or more MpnInfo objects to
   * be extracted.
   * 
   * @return a map of extracted MpnInfo and their keys
   * 
   * @throws SubscrException if an error has occurred during the parsing phase
   * @throws PushServerException if the response cannot be decoded
   */
  public Map<MpnKey,MpnInfo> extractMap(String data)
      throws SubscrException, PushServerException;
  
  /**
   * Several MpnInfo can be packed together and transmitted in an
   * unspecified fashion.
   * A translator extracts those packaged MpnInfo objects to
   * single MpnInfo objects.
   * 
   * @param data a representation of one or more MpnInfo objects to
   * be extracted.
   * 
   * @return a list of extracted MpnInfo, in the order of appearance
   * in the response
   * 
   * @throws SubscrException if an error has occurred during the parsing phase
   * @throws PushServerException if the response cannot be decoded
   */
  public List<MpnInfo> extractList(String data)
      throws SubscrException, PushServerException;

}
