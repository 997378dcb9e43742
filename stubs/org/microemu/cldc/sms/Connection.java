/*
 * Stand-in for the phone's SMS: the class MicroEmulator loads for sms:// URLs. Texts travel as UDP
 * datagrams on this machine's loopback address: sms://:PORT receives on PORT, sms://NUMBER:PORT
 * sends to PORT here. A datagram holds the sender's address, a newline, then the text (UTF-8).
 * Run as a program it sends one text: java ... org.microemu.cldc.sms.Connection PORT TEXT
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation
{
  private DatagramSocket socket;
  private String number;
  private int port;

  public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
  {
    // name is sms://[NUMBER]:PORT
    int colon = name.lastIndexOf(':');
    this.number = name.substring("sms://".length(), colon);
    this.port = Integer.parseInt(name.substring(colon + 1));
    InetAddress loopback = InetAddress.getLoopbackAddress();
    this.socket = (this.number.length() == 0 ? new DatagramSocket(this.port, loopback) : new DatagramSocket(0, loopback));
    return this;
  }

  public Message newMessage(String type)
  {
    return new Text("sms://" + this.number + ":" + this.port, null);
  }

  public void send(Message message) throws IOException
  {
    String from = "sms://" + this.socket.getLocalPort();
    byte[] data = (from + "\n" + ((TextMessage)message).getPayloadText()).getBytes("UTF-8");
    this.socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), this.port));
  }

  public Message receive() throws IOException
  {
    byte[] buffer = new byte[65507];
    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
    this.socket.receive(packet);
    String data = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
    int newline = data.indexOf('\n');
    return new Text(data.substring(0, newline), data.substring(newline + 1));
  }

  public void close()
  {
    this.socket.close();
  }

  static class Text implements TextMessage
  {
    private String address;
    private String text;

    Text(String address, String text)
    {
      this.address = address;
      this.text = text;
    }

    public String getAddress()
    {
      return this.address;
    }

    public String getPayloadText()
    {
      return this.text;
    }

    public void setPayloadText(String text)
    {
      this.text = text;
    }
  }

  public static void main(String[] args) throws IOException
  {
    Connection connection = new Connection();
    connection.openConnection("sms://shell:" + args[0], 0, false);
    Message message = connection.newMessage(MessageConnection.TEXT_MESSAGE);
    ((TextMessage)message).setPayloadText(args[1]);
    connection.send(message);
    connection.close();
  }
}
