/*
 * Stand-in for the phone's push registry, whose MicroEmulator version lists nothing: it lists the
 * MIDlet-Push-N connections of the JAD. Registered with MicroEmulator's option --impl SmsPushRegistry.
 */
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.PushRegistryDelegate;

public class SmsPushRegistry implements PushRegistryDelegate, ImplementationInitialization, Implementation
{
  public void registerImplementation(Map parameters)
  {
    ImplFactory.register(PushRegistryDelegate.class, this);
  }

  public void notifyMIDletStart()
  {
  }

  public void notifyMIDletDestroyed()
  {
  }

  /**
   * The connections of the JAD's MIDlet-Push-N entries ("connection, MIDlet, filter"). None of
   * them has input waiting when the game starts.
   */
  public String[] listConnections(boolean available)
  {
    Vector connections = new Vector();
    String entry;
    for (int n = 1; !available && (entry = MIDletBridge.getAppProperty("MIDlet-Push-" + n)) != null; n++)
      connections.addElement(entry.substring(0, entry.indexOf(',')).trim());
    String[] result = new String[connections.size()];
    connections.copyInto(result);
    return result;
  }

  public void registerConnection(String connection, String midlet, String filter)
  {
  }

  public boolean unregisterConnection(String connection)
  {
    return false;
  }

  public String getMIDlet(String connection)
  {
    return null;
  }

  public String getFilter(String connection)
  {
    return null;
  }

  public long registerAlarm(String midlet, long time) throws ConnectionNotFoundException
  {
    throw new ConnectionNotFoundException();
  }
}
