package com.soldanor.ls_client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Table manager that notifies a HandyTableListener.
 * For each itemCode provided by updates from the server, this instance keeps a buffer for the
 * last update on the item, in order to pass old and new status of an item to the listener
 * when an update occurs.
 */
class FullTableManager implements TableManager
{

  /* --- MEMBERS --- */

  /** Copy of the table description, used for resubscriptions */
  private final SimpleTableInfo baseInfo;

  /** Same as baseInfo if the table has item and field names, null otherwise */
  private final ExtendedTableInfo extInfo;

  /** Quick reference between field names and update indexes */
  private final Map fieldIndexMap;

  /** Reference to the listener to send the notifications to. */
  private final HandyTableListener listener;

  /** Logger for actions */
  private static Logger actionsLogger = Logger.getLogger("com.soldanor.ls_client.actions");

  /** Per-item state, indexed by item position minus one; slots are null until the item gets an event. */
  private final ArrayList itemInfos = new ArrayList();

  /** Whether this table must behave in COMMAND logic mode */
  private final boolean isCommandLogic;

  /** If set then unsubscription has been processed and further updates are ignored. */
  private boolean unsubscrDone = false;

  /* --- CONSTRUCTORS --- */

  /**
   * constructor.
   * @param table the SimpleTableInfo instance describing the table
   * @param listener the listener to notify
   * @param doCommandLogic whether this table must behave in COMMAND logic mode
   */
  FullTableManager(final SimpleTableInfo table, final HandyTableListener listener, boolean doCommandLogic)
  {
    // The instanceof test is on the argument but the cast below is on the clone, so clone() must
    // keep the runtime class of the table description.
    this.baseInfo = (SimpleTableInfo) table.clone();
    this.isCommandLogic = doCommandLogic;
    if( table instanceof ExtendedTableInfo )
    {
      this.extInfo = (ExtendedTableInfo) baseInfo;
      // Maps each field name to its zero-based position in the update array; for fields
      // {"key","command","bid"} this gives key=0, command=1, bid=2. If a field name repeats, the
      // later position wins.
      fieldIndexMap = new HashMap()
      {{
        for( int i=0; i<FullTableManager.this.extInfo.fields.length; i++ )
        {
          this.put(FullTableManager.this.extInfo.fields[i], Integer.valueOf(i));
        }
      }};
    }
    else
    {
      this.extInfo = null;
      this.fieldIndexMap = null;
    }

    this.listener = listener;

  }

  /* --- INTERFACE METHODS --- */

  /**
   * Incoming update from the server.
   * Fills the "old" and "new" values for any update from the server.
   */
  public void doUpdate(final ServerUpdateEvent values)
    throws PushServerException
  {
    int itemPos = values.getItemCode();
    // Item codes from the server start at 1, while itemInfos starts at 0, so item 1 lives in slot
    // 0.
    int itemIndex = itemPos-1;

    processUpdate(values, itemPos, itemIndex);
  }


  /**
   * Incoming update from the server.
   * Fills the "old" and "new" values for any update from the server.
   * Split off of doUpdate which makes itemPos and itemIndex explicit.
   */
  public void processUpdate(final ServerUpdateEvent values, int itemPos, int itemIndex)
    throws PushServerException
  {
    //get name if available
    String itemName = null;
    if( extInfo != null )
    {
      // Item bounds can only be checked when item names are known; with a plain table description
      // any index is taken as it comes.
      if( itemIndex < 0 || itemIndex >= extInfo.items.length )
      {
        //invalid server update
        throw new PushServerException(2);
      }
      itemName = extInfo.items[itemIndex];
    }

    ItemInfo info;
    // This lock guards both itemInfos and unsubscrDone. Listener calls are made after it is
    // released.
    synchronized( itemInfos )
    {
      // Once notifyUnsub has taken its copy of the items, no new item may be added, or that item
      // would never get onUnsubscr.
      if( unsubscrDone )
      {
        //too late
        return;
      }
      // Pads the list with nulls up to the item's slot; a first event for item 3 on an empty list
      // adds three nulls, then fills slot 2.
      while( itemInfos.size() <= itemIndex )
      {
        itemInfos.add(null);
      }
      info = (ItemInfo) itemInfos.get(itemIndex);
      if( info == null )
      {
        if( isCommandLogic )
        {
          info = new CommandLogicItemInfo(itemPos, itemName);
        }
        else
        {
          info = new ItemInfo(itemPos, itemName);
        }
        itemInfos.set(itemIndex, info);
      }

    }

    // Clearing the flag makes every later update of this item be reported as non-snapshot.
    if( values.isEOS() )
    {
      //end of snapshot
      info.snapshotPending = false;
      // Any exception thrown by the listener is discarded and processing of the update carries on;
      // the same holds for every listener call in this class.
      try
      {
        listener.onSnapshotEnd(itemPos, itemName);
      }
      catch( Throwable t )
      {
      }
    }
    else if( values.getOverflow() > 0 )
    {
      // Lost-updates notices are accepted only for unfiltered subscriptions; otherwise they are
      // treated as an invalid server event.
      if( !baseInfo.hasUnfilteredData() )
      {
        //events lost
        throw new PushServerException(7);
      }
      actionsLogger.warning("Got notification of updates lost for item "+info);
      //updates lost
      try
      {
        listener.onRawUpdatesLost(itemPos, itemName, values.getOverflow());
      }
      catch( Throwable t )
      {
      }
    }
    else
    {
      //update notification
      if( extInfo != null && values.getSize() != extInfo.fields.length )
      {
        //invalid server update
        throw new PushServerException(3);
      }
      String[] update = values.getArray();
      if( actionsLogger.isLoggable(Level.FINEST) )
      {
        actionsLogger.finest("Got event for item "+info+" with values "+Arrays.toString(update));
      }
      // Read before update(), because in MERGE mode update() clears snapshotPending and the first
      // event must still be reported as snapshot.
      boolean isSnapshot = info.snapshotPending;
      // A null result means command logic discarded the event, so the listener is not called.
      String[] prevState = info.update(update);
      if( prevState == null )
      {
        //no state update - skip event
        return;
      }
      UpdateInfo updInfo = new UpdateInfoImpl(info, prevState, update, isSnapshot);
      if( actionsLogger.isLoggable(Level.FINEST) )
      {
        actionsLogger.finest("Notifying event for item "+info+" with values "+updInfo);
      }
      try
      {
        listener.onUpdate(itemPos, itemName, updInfo);
      }
      catch( Throwable t )
      {
      }
    }
  }

  /**
   * Notify that a full table unsubscription has been made
   */
  public void notifyUnsub()
  {
    ItemInfo[] infos;
    synchronized( itemInfos )
    {
      // The copy and the unsubscrDone flag are set under the same lock, so the copy holds every
      // item that will ever exist. Notifications then run outside the lock.
      infos = (ItemInfo[]) itemInfos.toArray(new ItemInfo[0]);
      unsubscrDone = true;
    }
    // onUnsubscr is called only for items that received at least one event, in position order, and
    // always before onUnsubscrAll.
    for( int i=0; i<infos.length; i++ )
    {
      if( infos[i] != null )
      {
        notifyUnsubForItem(infos[i].pos, infos[i].name);
      }
    }

    try
    {
      listener.onUnsubscrAll();
    }
    catch( Throwable t )
    {
    }
  }

  /**
   * Notify that an item unsubscription has been made
   */
  public void notifyUnsubForItem(int itemPos, String itemName)
  {
    try
    {
      listener.onUnsubscr(itemPos, itemName);
    }
    catch( Throwable t )
    {
    }
  }

  /**
   * Get group spec of table content (for re-subscription or to unsubscribe)
   */
  public String getGroup()
  {
    return baseInfo.group;
  }

  /**
   * Get mode spec of table content (for re-subscription or to unsubscribe)
   */
  public String getMode()
  {
    return baseInfo.mode;
  }

  /**
   * Get schema spec of table content (for re-subscription or to unsubscribe)
   */
  public String getSchema()
  {
    return baseInfo.schema;
  }

  /**
   * Get data adapter spec of table content (for re-subscription or to unsubscribe)
   */
  public String getDataAdapter()
  {
    return baseInfo.dataAdapter;
  }

  /**
   * Get selector spec of table content (for re-subscription or to unsubscribe)
   */
  public String getSelector()
  {
    return baseInfo.selector;
  }

  /**
   * Get snapshot setting (for re-subscription)
   */
  public boolean isSnapshot()
  {
    return baseInfo.snapshot;
  }

  /**
   * Get last snapshot setting (for re-subscription)
   */
  public Integer getDistinctSnapshotLength()
  {
    return baseInfo.distinctSnapshotLength;
  }

  /**
   * Get last request to start from some index (for re-subscription)
   */
  public Integer getStart()
  {
    return baseInfo.start;
  }

  /**
   * Get last request to end on some index (for re-subscription)
   */
  public Integer getEnd()
  {
    return baseInfo.end;
  }

  /**
   * Get last request for maximum buffer size (for re-subscription)
   */
  public Integer getMaxBufferSize()
  {
    return baseInfo.bufferSize;
  }

  /**
   * Get last request for maximum frequence (for re-subscription)
   */
  public Double getMaxFrequency()
  {
    return baseInfo.maxFrequency;
  }

  /**
   * Get unfiltered setting (for re-subscription)
   */
  public boolean isUnfiltered()
  {
    return baseInfo.unfiltered;
  }

  /**
   * Get the string describing the table, for debug messages
   */
  public String toString()
  {
    return getMode()+" table ["+getGroup()+" ; "+getSchema()+"]";
  }

  /**
   * inner class that describes an item: last update and return values
   */
  class ItemInfo
  {
    public final int pos;
    public final String name;
    public boolean snapshotPending;
    protected String[] currState;

    /**
     * Holds the merged current values of one item; update() folds in a new event and returns the
     * values before it.
     */
    public ItemInfo(int pos, String name)
    {
      this.pos = pos;
      this.name = name;
      // Items start with a pending snapshot only if the subscription requested one.
      this.snapshotPending = baseInfo.snapshot;
      this.currState = null;
    }

    public String[] update(String[] event)
    {
      if( currState == null )
      {
        // The first event sets the state length and all previous values to null. Later events are
        // read only up to that length.
        currState = new String[event.length];
      }
      //set old values so we can return them
      String[] prevState = currState;
      // A fresh array on each event leaves the returned previous state untouched while the
      // listener reads it.
      currState = new String[currState.length];
      //fill new values with old ones
      for( int i=0; i<currState.length; i++ )
      {
        // UNCHANGED is matched by reference, not by equals(), so only that exact marker object
        // keeps the previous value.
        if( event[i] != ServerUpdateEvent.UNCHANGED )
        {
          currState[i] = event[i];
        }
        else
        {
          currState[i] = prevState[i];
        }
      }
      // In MERGE mode the snapshot ends after the first event, with no end-of-snapshot event
      // needed.
      if( snapshotPending && baseInfo.mode.equals("MERGE") )
      {
        snapshotPending = false;
      }
      return prevState;
    }

    public java.util.Map getFieldIndexMap()
    {
      return fieldIndexMap;
    }

    public String toString()
    {
      if( name != null )
      {
        return name;
      }
      else
      {
        return Integer.toString(pos);
      }
    }

  }

  /**
   * inner class that describes an item: with Command logic
   */
  class CommandLogicItemInfo extends ItemInfo
  {
    /**
     * Keeps a separate state per key value and returns the previous state of the event's key
     * rather than of the whole item. It also rewrites the event array in place.
     */
    private final int keyIndex;
    private final int commandIndex;
    private HashMap keyStates = new HashMap();

    /**
     * constructor
     */
    public CommandLogicItemInfo(int pos, String name)
    {
      super(pos, name);
      if( extInfo != null )
      {
        // A missing "key" or "command" field yields -1. Update processing then logs a warning and
        // goes on with a null key or command.
        Integer keyIndexVal = (Integer) fieldIndexMap.get(Constants.CommandMode.keyField);
        Integer commandIndexVal = (Integer) fieldIndexMap.get(Constants.CommandMode.commandField);
        //-1 will cause a warn to be issued (and notification of null key if needed)
        keyIndex = keyIndexVal == null ? -1 : keyIndexVal.intValue();
        commandIndex = commandIndexVal == null ? -1 : commandIndexVal.intValue();
      }
      else
      {
        //conventional positions
        keyIndex = 0;
        // Without field names, the key is taken from position 0 and the command from position 1.
        commandIndex = 1;
      }
    }

    public String[] update(String[] event)
    {
      // The returned item-level previous state is not used; from here currState holds the merged
      // item values.
      super.update(event);
      //currState is the real new state composed by the server

      String ADD = Constants.CommandMode.addCommand;
      String DELETE = Constants.CommandMode.deleteCommand;
      String UPDATE = Constants.CommandMode.updateCommand;

      //based on status.key and status.command, convert event in ADD/UPDATE/DELETE as needed
      //and return the corresponding ADD/UPDATE/DELETE previous state.
      String key = null;
      if( keyIndex >= 0 && keyIndex < currState.length )
      {
        key = currState[keyIndex];
      }
      else
      {
        actionsLogger.warning("key field not subscribed for item "+this+" - null key forced for command logic");
      }

      String command = null;
      if( commandIndex >= 0 && commandIndex < currState.length )
      {
        command = currState[commandIndex];
        if( command == null )
        {
          actionsLogger.warning("No value found for command field for item "+this+" - trying to add/update for command logic");
        }
        else if( command.equals(DELETE) )
        {
          // Swapping in the local constants lets the later == tests work, since string constants
          // with the same text share one instance. A null or unknown command matches none and is
          // handled as ADD or UPDATE.
          command = DELETE;
        }
        else if( command.equals(ADD) )
        {
          command = ADD;
        }
        else if( command.equals(UPDATE) )
        {
          command = UPDATE;
        }
        else
        {
          actionsLogger.warning("Invalid value for command field for item "+this+" - trying to add/update for command logic");
        }
      }
      else
      {
        actionsLogger.warning("command field not subscribed for item "+this+" - trying to add/update for command logic");
      }

      // A null key is a valid map key, so all events without a key share one entry.
      String[] keyState = (String[]) keyStates.get(key);

      if( command == DELETE )
      {
        if( actionsLogger.isLoggable(Level.FINEST) )
        {
          actionsLogger.finest("Processing DELETE event in COMMAND logic for item "+this+" and key "+key);
        }
        // DELETE for an unknown key returns null, so no listener call is made.
        if( keyState == null )
        {
          //sanity check
          actionsLogger.warning("Unexpected DELETE command for item "+this+" - discarding the command");
          //fake non-update
          return null;
        }
        //found a valid DELETE. Remove previous entry from keyStates
        keyStates.remove(key);
        //Soldanor behavior for deletes:
        for( int i=0; i<currState.length; i++ )
        {
          // A delete is reported with the key UNCHANGED, the command DELETE and every other field
          // null; the old values are the stored state of the key.
          if( i == keyIndex )
          {
            event[i] = ServerUpdateEvent.UNCHANGED;
          }
          else if( i == commandIndex )
          {
            event[i] = DELETE;
          }
          else
          {
            event[i] = null;
          }
        }
        return keyState;
      }
      else
      {
        if( actionsLogger.isLoggable(Level.FINEST) )
        {
          actionsLogger.finest("Processing ADD/UPDATE event in COMMAND logic for item "+this+" and key "+key);
        }
        // The first event for a key is always reported as ADD, whatever command arrived.
        if( keyState == null )
        {
          if( command == UPDATE )
          {
            //sanity check
            actionsLogger.warning("Unexpected UPDATE command for item "+this+" - command changed into ADD");
          }
          //found a valid ADD
          //Soldanor behavior for adds:
          for( int i=0; i<currState.length; i++ )
          {
            // The rewritten event array itself is stored as the key's state, and an all-null array
            // is returned as its old values.
            if( i == commandIndex )
            {
              event[i] = ADD;
            }
            else
            {
              event[i] = currState[i];
            }
          }
          //Now we must store the current state in keyStates
          keyStates.put(key, event);
          //and return a dummy empty state
          return new String[currState.length];
        }
        else
        {
          if( command == ADD )
          {
            //sanity check
            actionsLogger.warning("Unexpected ADD command for item "+this+" - command changed into UPDATE");
          }
          //found a valid UPDATE
          //Soldanor behavior for updates:
          //compare currState[i] with the previous state of the key and in case of equivalence pass an
          //UNCHANGED
          for( int i=0; i<currState.length; i++ )
          {
            // The command shows UPDATE only when the stored command is the ADD constant, that is
            // on the first update after an add; later it is UNCHANGED. Other fields are UNCHANGED
            // when both values are null or equal, and otherwise carry the new value, null
            // included.
            if( i == keyIndex )
            {
              event[i] = ServerUpdateEvent.UNCHANGED;
            }
            else if( i == commandIndex )
            {
              //special rules for command
              event[i] = keyState[i] == ADD ? UPDATE : ServerUpdateEvent.UNCHANGED;
            }
            else
            {
              //normal rules
              if( currState[i] == null && keyState[i] == null )
              {
                event[i] = ServerUpdateEvent.UNCHANGED;
              }
              else if( currState[i] != null && keyState[i] != null )
              {
                if( currState[i].equals(keyState[i]) )
                {
                  event[i] = ServerUpdateEvent.UNCHANGED;
                }
                else
                {
                  event[i] = currState[i];
                }
              }
              else
              {
                event[i] = currState[i];
              }
            }
          }
          //Now we must store the current state in keyStates
          if (command == UPDATE)
          {
            // Stored as is; its command string comes from the server, so the == ADD test above
            // fails for it and the next update shows the command UNCHANGED.
            keyStates.put(key, currState);
          }
          else
          //store the state with the command turned into UPDATE
          {
            // Covers ADD, null and unknown commands on a known key: the stored command becomes
            // UPDATE, so the next update shows the command UNCHANGED.
            String[] newState = new String[currState.length];
            for( int i=0; i<currState.length; i++ )
            {
              if( i == commandIndex )
              {
                newState[i] = UPDATE;
              }
              else
              {
                newState[i] = currState[i];
              }
            }
            keyStates.put(key, newState);
          }
          //and return their previous value
          return keyState;
        }
      }
    }


  }

}
