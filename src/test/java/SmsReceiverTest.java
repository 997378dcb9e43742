/*
 * Gives SmsReceiver an in-memory MessageConnection, set into its private connection field by
 * reflection. The test checks that text messages reach the callback with their sender and other
 * messages are dropped. It also checks that shutdown ends the receiving thread.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;

public class SmsReceiverTest
{
  /**
   * Queue hands out messages in order and blocks receive while it is empty. close wakes any
   * waiting reader, and a receive on an empty closed queue throws IOException.
   */
  static class Queue implements MessageConnection
  {
    Vector messages = new Vector();
    boolean closed;

    public Message newMessage(String type)
    {
      return null;
    }

    public void send(Message message)
    {
    }

    public synchronized Message receive() throws IOException
    {
      // The loop checks again after every wake, so a wake with no message sends the reader back to
      // wait unless the queue is closed.
      while (this.messages.isEmpty())
      {
        if (this.closed)
          throw new IOException("closed");
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
        }
      }
      return (Message)this.messages.remove(0);
    }

    public synchronized void close()
    {
      this.closed = true;
      notifyAll();
    }
  }

  @Test
  public void textsArePassedOnWithTheirSenderOthersDroppedAndShutdownEndsTheLoop() throws Exception
  {
    Phone.midlet();
    final Vector got = new Vector();
    // The anonymous RandomUtil subclass records each delivery as address|payload.
    SmsReceiver receiver = new SmsReceiver(new RandomUtil(null)
    {
      public void onMessage(String payload, String address)
      {
        got.addElement(address + "|" + payload);
      }
    }, "");
    Queue queue = new Queue();
    java.lang.reflect.Field connection = SmsReceiver.class.getDeclaredField("connection");
    connection.setAccessible(true);
    connection.set(receiver, queue);

    queue.messages.addElement(new TextMessage()
    {
      public String getAddress() { return "sms://1"; }
      public String getPayloadText() { return "hi"; }
      public void setPayloadText(String text) { }
    });
    // This non-text Message is received but not passed on, so only one entry arrives.
    queue.messages.addElement(new Message()
    {
      public String getAddress() { return "sms://2"; }
    });
    receiver.receiveMessage();
    receiver.receiveMessage();
    assertEquals(1, got.size());
    assertEquals("sms://1|hi", got.elementAt(0));

    // Polling up to 50 times at 20 ms for receiving to turn true means shutdown reaches the thread
    // while it waits in receive. The thread then has 2 seconds to end.
    receiver.start();
    for (int i = 0; i < 50 && !receiver.receiving; i++)
      Thread.sleep(20);
    receiver.shutdown();
    receiver.join(2000);
    assertFalse(receiver.isAlive());
  }
}
