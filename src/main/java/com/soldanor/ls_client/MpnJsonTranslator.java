/*
 * Turns JSON server responses into MpnInfo objects using json-io's JsonReader.jsonToMaps, which
 * yields plain maps instead of typed objects. extractMap treats each top-level key as an MpnKey
 * and its value as a descriptor object; extractList reads the descriptors from the "@items" array
 * json-io uses for a top-level JSON array. Both build each MpnInfo through mpnInfoFromJson, and
 * both turn a parsing IOException into a PushServerException.
 */
package com.soldanor.ls_client;

import com.cedarsoftware.util.io.JsonReader;
import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Class to transform json Strings representing MpnInfo information to MpnInfo
 * objects.
 */
class MpnJsonTranslator implements MpnTranslator {
  
  // Logging
  private static Logger protLogger = Logger.getLogger("com.soldanor.ls_client.protocol");
  
  public MpnJsonTranslator() {
  }
  
  public Map<MpnKey,MpnInfo> extractMap(String response)
      throws SubscrException, PushServerException
  {
    Map<MpnKey,MpnInfo> mpnInfos = new HashMap<MpnKey,MpnInfo>();
    
    try {
      Map maps = JsonReader.jsonToMaps(response);
      
      Iterator<Map.Entry> iterator = maps.entrySet().iterator();
      while(iterator.hasNext()) {
        Map.Entry entry = iterator.next();
        // Keys must be strings and values JSON objects; anything else raises a ClassCastException,
        // which is not caught here.
        MpnKey mpnKey = new MpnKey((String) entry.getKey());
        MpnInfo mpnInfo = mpnInfoFromJson((Map) entry.getValue()); 
        mpnInfos.put(mpnKey, mpnInfo);
      }
    }
    catch (IOException ioe) {
      protLogger.finer("Exception while decoding JSON response: " + ioe.getMessage());
      throw new PushServerException(7);
    }
    
    return mpnInfos;
  }
  
  public List<MpnInfo> extractList(String response)
      throws SubscrException, PushServerException
  {
    List<MpnInfo> mpnInfos = new ArrayList<MpnInfo>();
    
    try {
      Map maps = JsonReader.jsonToMaps(response);
      
      Object[] items = (Object[]) maps.get("@items");

      for (Object item : items) {
        // Each array element is cast to a map, so every item must be a JSON object.
        Map mpnInfoMap = (Map) item;
        MpnInfo mpnInfo = mpnInfoFromJson(mpnInfoMap); 
        mpnInfos.add(mpnInfo);
      }
    }
    catch (IOException ioe) {
      protLogger.finer("Exception while decoding JSON response: " + ioe.getMessage());
      throw new PushServerException(7);
    }
    
    return mpnInfos;
  }
  
  private MpnInfo mpnInfoFromJson(Map jsonDescriptor) throws SubscrException {
    // Absent keys come back as null and are passed on unchanged.
    String group = (String) jsonDescriptor.get("groupId");
    String mode = (String) jsonDescriptor.get("mode");
    String schema = (String) jsonDescriptor.get("schemaName");
    String adapterSet = (String) jsonDescriptor.get("adapterSetName");
    String dataAdapter = (String) jsonDescriptor.get("dataAdapterName");
    
    SimpleTableInfo tableInfo = new SimpleTableInfo(group, mode, schema, false);
    // adapterSet and dataAdapter are assigned to the fields directly, since the constructor call
    // here does not take them.
    tableInfo.adapterSet = adapterSet;
    tableInfo.dataAdapter = dataAdapter;
    
    String collapseKey = (String) jsonDescriptor.get("collapseKey");
    Map data = (Map) jsonDescriptor.get("data");
    // Both are read as strings and handed to MpnInfo without conversion, so a JSON number in
    // either field would fail the cast.
    String delayWhileIdle = (String) jsonDescriptor.get("delayWhileIdle");
    String timeToLive = (String) jsonDescriptor.get("timeToLive");

    String triggerExpression = (String) jsonDescriptor.get("triggerExpression");

    MpnInfo mpnInfo = new MpnInfo(tableInfo, collapseKey, data, delayWhileIdle, timeToLive);
    mpnInfo.setTriggerExpression(triggerExpression);
    
    return mpnInfo;
  }  
}
