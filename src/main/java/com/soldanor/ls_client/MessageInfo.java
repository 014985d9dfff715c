package com.soldanor.ls_client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class takes the parameters needed to send one message into the session:
 * the message content, the name of the sequence the message belongs to and
 * an optional delay timeout.
 */
public class MessageInfo
{

  /**
   * Possible value for the sequence name in order to send a message actually not belonging
   * to a sequence.
   */
  public static final String UNORDERED_MESSAGES = "UNORDERED_MESSAGES";

  /**
   * -1 means no delay timeout.
   */
  private int delayTimeout = -1;
  private String sequence;
  private String message;

  private static final String wrongSeqName =
  "Sequence name can only contain alphanumeric characters and/or underscores"+
  " and can't be null nor an empry string";
  private static final String noMessage = "Message cannot be null";

  /**
   * The pattern also matches an empty string, so emptiness is rejected separately.
   */
  private static final Pattern alpha_numeric = Pattern.compile("^[a-zA-Z0-9_]*$");

  /**
   * Builds an instance including no delay timeout.
   * @param message content of the message to send. 
   * @param sequence name of the sequence the message is associated to.
   * @throws IllegalArgumentException if the sequence name or the message do not respect the specified
   * format.
   */
  public MessageInfo(String message, String sequence) {
      this(message, sequence, -1);
  }

  /**
   * Builds an instance including optional delay timeout.
   * @param message content of the message to send. 
   * @param sequence name of the sequence the message is associated to; it can only contain
   * alphanumeric characters and underscores and can't be null nor empty.
   * @param delayTimeout delay timeout associated to the message, or -1 if none.
   * @throws IllegalArgumentException if the sequence name or the message do not respect the specified
   * format.
   */
  public MessageInfo(final String message, final String sequence, final int delayTimeout) {
      // Checks run before any field is set, so an invalid sequence or a null message leaves no
      // instance.
      validateSequence(sequence);
      if (message == null)
      {
          throw new IllegalArgumentException(noMessage);
      }
      this.message = message;
      this.sequence = sequence;
      this.delayTimeout = delayTimeout;
  }

  /**
   * Checks that the sequence name is not empty and only contains alphanumeric characters and underscores.
   */
  private static void validateSequence(String sequence) {
      // Tested first because a null sequence cannot be passed to the matcher.
      if (sequence == null || sequence.equals(""))
      {
          throw new IllegalArgumentException(wrongSeqName);
      }
      Matcher seqMatcher = alpha_numeric.matcher(sequence);
      if (!seqMatcher.matches())
      {
          throw new IllegalArgumentException(wrongSeqName);
      }
  }

  /**
   * Internal use - debug
   */
  public String toString()
  {
    // For example "seq_1/-1/hello" when there is no delay timeout.
    return sequence+"/"+delayTimeout+"/"+message;
  }

  /**
   * Internal use
   */
  public int getDelayTimeout()
  {
    return delayTimeout;
  }

  /**
   * Internal use
   */
  public String getSequence()
  {
    return sequence;
  }

  /**
   * Internal use
   */
  public String getMessage()
  {
    return message;
  }

}
