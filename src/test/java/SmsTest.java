/*
 * Over the loopback SMS link, sends the pet to the game's own number until it arrives as a remote
 * visitor whose first three state fields match. It then checks that a text that is not a pet
 * leaves the same visitor in place.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SmsTest
{
  @Test
  public void aPetSentToTheGameVisitsAndOtherTextsChangeNothing() throws Exception
  {
    MainCanvas canvas = Phone.midlet().canvas;
    for (int i = 0; i < 50 && canvas.visitor == null; i++)
    {
      canvas.sendPet("5550100");
      Thread.sleep(200);
    }
    CharacterController visitor = canvas.visitor;
    assertTrue(visitor.remote);
    String[] sent = canvas.pet.encodeState().split("/");
    String[] came = visitor.encodeState().split("/");
    for (int i = 0; i < 3; i++)
      assertEquals(sent[i], came[i]);

    org.microemu.cldc.sms.Connection.main(new String[] { "5000", "not a pet" });
    Thread.sleep(1000);
    assertSame(visitor, canvas.visitor);
  }
}
