/*
 * Receives SMS text messages on a background thread and passes each text and its sender address to
 * RandomUtil.onMessage. run opens a connection through the push registry, then calls
 * receiveMessage in a loop with a 500 ms pause until shutdown sets stopped and closes the
 * connection. Failures are not thrown; they are kept as a string in errorText.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsReceiver extends Thread
{
  private String           address;
  private MessageConnection connection;
  private String           connectionName = "0";
  private RandomUtil        util;
  private volatile boolean stopped;
  private String           payload;
  public int color;
  public String lastStatus;
  public String errorText;
  public String lastInfo;
  public int connectionCount;
  public int loopCount;
  public boolean receiving;

  public SmsReceiver(RandomUtil util, String connectionName)
  {
    this.color = 16777215;
    this.lastStatus = "empty";
    this.errorText = "noError";
    this.lastInfo = "empty";
    this.connectionCount = -1;
    this.loopCount = 0;
    this.receiving = false;
    this.stopped = false;
    this.util = util;
    this.connectionName = connectionName;
  }

  /**
   * Prefers a push connection that already has input waiting (listConnections(true)), opening the
   * first non-empty name and reading one message at once.
   */
  public void openConnections(String s)
  {
    String[] connections = new String[0];

    boolean opened = false;

    try
    {
      connections = PushRegistry.listConnections(true);

      if (connections.length > 0)
      {
        for (int i = 0; i < connections.length; i++)
        {
          if (connections[i].equals("")) continue;

          this.connection = ((MessageConnection)Connector.open(connections[i]));

          receiveMessage();

          opened = true;

          break;
        }

      }

      if (!opened)
      {
        // With nothing pending, every registered connection is opened and each open replaces the
        // last, which is closed, so only the final one is kept.
        connections = PushRegistry.listConnections(false);

        // connectionCount stays -1 unless this fallback path runs.
        this.connectionCount = connections.length;

        for (int i = 0; i < connections.length; i++)
        {
          if (connections[i].equals("")) continue;

          if (this.connection != null) this.connection.close();
          this.connection = ((MessageConnection)Connector.open(connections[i]));
        }
      }
    }
    catch (Exception e)
    {
      this.errorText = ("errOpen1" + e.toString());
    }
  }

  public void run()
  {
    openConnections(this.connectionName);

    while (!this.stopped)
    {
      this.loopCount += 1;
      receiveMessage();

      try
      {
        Thread.sleep(500L); } catch (Exception e) {
      }
    }
  }

  /**
   * MessageConnection.receive blocks until a message arrives, so each pass of run's loop waits
   * here. Only TextMessage payloads reach onMessage; other messages update only address.
   */
  public void receiveMessage()
  {
    Message message = null;
    try {
      if (this.connection != null)
      {
        this.receiving = true;

        if ((message = this.connection.receive()) != null)
        {
          this.address = message.getAddress();

          if ((message instanceof TextMessage))
          {
            this.payload = ((TextMessage)message).getPayloadText();

            this.util.onMessage(this.payload, this.address);
          }

        }

      }

    }
    catch (Exception e)
    {
      this.errorText = ("error!!" + e.toString());
    }
  }

  /**
   * stopped is volatile so run's loop sees the change; the loop ends after its current pass.
   */
  public void shutdown()
  {
    this.stopped = true;

    if (this.connection != null)
    {
      try
      {
        this.connection.close();
        this.connection = null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }
}
