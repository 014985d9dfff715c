package com.soldanor.ls_client;

/**
 * This class keeps the data and the outcome of a single message to be sent
 * and notifies the outcome to the listener.
 */
class MessageManager
{

  private final MessageInfo message;
  private final SendMessageListener listener;
  /**
   * Stays 0 until enqueued() assigns the real value.
   */
  private int prog = 0;
  private Exception problem = null;
  private boolean aborted = false;
  private ServerUpdateEvent processed = null;
  
  /**
   * constructor
   */
  MessageManager(MessageInfo message, SendMessageListener listener)
  {
    this.message = message;
    this.listener = listener;
  }

  /**
   * signal the message has been enqueued with the given prog
   */
  synchronized void enqueued(int prog)
  {
    this.prog = prog;
  }
  
  /**
   * get the current message prog
   */
  synchronized int getProg()
  {
    return prog;
  }
  
  /**
   * get the delay timeout, if any
   */
  synchronized int getDelayTimeout()
  {
    return message.getDelayTimeout();
  }
  
  /**
   * get the destination sequence
   */
  synchronized String getSequence()
  {
    return message.getSequence();
  }

  /**
   * get the message contents
   */
  synchronized String getMessage()
  {
    return message.getMessage();
  }
  
  /**
   * Set the outcome for the message being abandoned. 
   */
  public synchronized boolean setAbort(Exception problem)
  {
    // The first outcome wins; once aborted or processed, later calls return false and change
    // nothing.
    if( !hasOutcome() )
    {
      aborted = true;
      this.problem = problem;
      return true;
    }
    else
    {
      //message already has an outcome
      return false;
    }
  }
  
  /**
   * Set the outcome for the message being processed
   */
  public synchronized boolean setOutcome(ServerUpdateEvent values)
  {
    // Like setAbort, this succeeds only when no outcome has been set yet.
    if( !hasOutcome() )
    {
      processed = values;
      return true;
    }
    else
    {
      //message already has an outcome
      return false;
    }
  }
  
  /**
   * Get whether the message has an outcome
   */
  public synchronized boolean hasOutcome()
  {
    // An outcome is either an abort or a processed server event.
    if( aborted || processed != null )
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /**
   * make the notification to the listener with the given outcome
   */
  public synchronized void notifyListener()
      throws PushServerException
  {
    // Calling this before any outcome raises error 13.
    if( !hasOutcome() )
    {
      //sanity check
      throw new PushServerException(13);
    }
    // A null listener means the outcome is kept but nobody is notified. The listener runs while
    // this object's lock is held.
    if( listener != null )
    {
      if( aborted )
      {
        listener.onAbort(message, prog, problem);
      }
      else if( processed != null )
      {
        // A processed event without an error message counts as success.
        if( processed.getErrorMessage() == null )
        {
          listener.onProcessed(message, prog);
        }
        else
        {
          listener.onError(processed.getErrorCode(), processed.getErrorMessage(), message, prog);
        }
      }
    }
  }

}
