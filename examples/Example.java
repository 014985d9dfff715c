/*
 * Command-line demonstration of the client: it turns the server URL and options into a
 * ConnectionInfo, then opens a session whose listener prints every connection event. It then
 * subscribes two items, sends one message and blocks on standard input before closing. Order
 * matters here: subscribeTable and sendMessage throw SubscrException unless openConnection has
 * returned, so any failure to open ends main before them. Updates and message outcomes are printed
 * from the client's session thread while main stays blocked in System.in.read.
 */
import com.soldanor.ls_client.ConnectionInfo;
import com.soldanor.ls_client.ConnectionListener;
import com.soldanor.ls_client.ExtendedTableInfo;
import com.soldanor.ls_client.HandyTableListener;
import com.soldanor.ls_client.LSClient;
import com.soldanor.ls_client.MessageInfo;
import com.soldanor.ls_client.PushConnException;
import com.soldanor.ls_client.PushServerException;
import com.soldanor.ls_client.PushUserException;
import com.soldanor.ls_client.SendMessageListener;
import com.soldanor.ls_client.UpdateInfo;

/**
 * Opens a session, subscribes to item1 and item2 in MERGE mode, sends one message and prints
 * every event until Enter is pressed.
 * Arguments: server URL [--polling] [--content-length BYTES] [--adapter NAME]
 */
public class Example {

    public static void main(String[] args) throws Exception {
        ConnectionInfo info = new ConnectionInfo();
        // args[0] is required; options start at index 1.
        info.pushServerUrl = args[0];
        // Unknown arguments are skipped. The two options that take a value consume the next
        // argument by advancing i, so "--content-length 4000" sets contentLength to 4000 and the
        // loop resumes after the 4000.
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--polling")) {
                info.isPolling = true;
            } else if (args[i].equals("--content-length")) {
                info.contentLength = Long.parseLong(args[++i]);
            } else if (args[i].equals("--adapter")) {
                info.adapter = args[++i];
            }
        }
        LSClient client = new LSClient();
        // Every session event is printed. When the session ends on its own, onClose follows onEnd
        // or onFailure; closeConnection also produces onClose.
        ConnectionListener listener = new ConnectionListener() {
            public void onConnectionEstablished() {
                System.out.println("connection established");
            }
            public void onSessionStarted(boolean isPolling) {
                System.out.println("session started" + (isPolling ? " (polling)" : " (streaming)"));
            }
            public void onNewBytes(long count) {
                System.out.println("bytes: " + count);
            }
            public void onDataError(PushServerException e) {
                System.out.println("data error: " + e.getMessage());
            }
            public void onActivityWarning(boolean warningOn) {
                System.out.println("activity warning " + (warningOn ? "on" : "off"));
            }
            public void onClose() {
                System.out.println("close");
            }
            public void onEnd(int cause) {
                System.out.println("end, cause " + cause);
            }
            public void onFailure(PushServerException e) {
                System.out.println("failure: " + e.getMessage());
            }
            public void onFailure(PushConnException e) {
                System.out.println("failure: " + e.getMessage());
            }
        };
        // PushUserException is caught first because it carries the server's error code. Any other
        // failure, PushConnException and PushServerException included, ends main with its message
        // alone.
        try {
            client.openConnection(info, listener);
        } catch (PushUserException e) {
            System.out.println("session refused: " + e.getErrorCode() + " " + e.getMessage());
            return;
        } catch (Exception e) {
            System.out.println("session not opened: " + e.getMessage());
            return;
        }

        // Final so the anonymous listener can read it. The same array is both the subscription
        // schema and the list of fields printed per update.
        final String[] fields = {"bid", "ask"};
        // commandLogic is false since the table is in MERGE mode. The returned handle is not kept,
        // so the table lives until closeConnection ends the session.
        client.subscribeTable(new ExtendedTableInfo(new String[] {"item1", "item2"}, "MERGE", fields, true),
            new HandyTableListener() {
                public void onUpdate(int itemPos, String itemName, UpdateInfo update) {
                    // Builds one line per update, e.g. "item1: bid 10 -> 12 ask 11 -> 11", with
                    // the old and new value of each field.
                    StringBuilder line = new StringBuilder(itemName + (update.isSnapshot() ? " snapshot:" : ":"));
                    for (String field : fields) {
                        line.append(" " + field + " " + update.getOldValue(field) + " -> " + update.getNewValue(field));
                    }
                    System.out.println(line);
                }
                public void onSnapshotEnd(int itemPos, String itemName) {
                }
                public void onRawUpdatesLost(int itemPos, String itemName, int lostUpdates) {
                    System.out.println(itemName + ": " + lostUpdates + " updates lost");
                }
                public void onUnsubscr(int itemPos, String itemName) {
                }
                public void onUnsubscrAll() {
                }
            }, false);

        // The returned prog is not kept; it reaches whichever of the three callbacks reports the
        // outcome.
        client.sendMessage(new MessageInfo("item1 bid=10 ask=11", "example"), new SendMessageListener() {
            public void onProcessed(MessageInfo message, int prog) {
                System.out.println("message " + prog + " processed");
            }
            public void onError(int errorCode, String errorMessage, MessageInfo message, int prog) {
                System.out.println("message " + prog + " refused: " + errorCode + " " + errorMessage);
            }
            public void onAbort(MessageInfo message, int prog, Exception problem) {
                System.out.println("message " + prog + " aborted");
            }
        });

        System.out.println("Feed lines to the stand-in (item1 bid=12 ...); press Enter here to close.");
        // Blocks until a byte arrives on standard input, while the session thread keeps printing
        // events.
        System.in.read();
        // Ends the session: the server is asked to destroy it, and the listener prints close.
        client.closeConnection();
    }
}
