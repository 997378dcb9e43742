/*
 * On first start the canvas asks for a name. Entering one starts the pet on animation 10, and its
 * state changes over time. After destroyApp and startApp, the saved name comes back and no name
 * box is shown.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
  @Test
  public void aNewPetIsNamedLivesAndComesBackAfterExit() throws Exception
  {
    MainMidlet midlet = Phone.midlet();
    MainCanvas canvas = midlet.canvas;
    assertNotNull(canvas.nameBox);
    canvas.nameBox.setString("Bo");
    canvas.commandAction(canvas.okCommand, canvas.nameBox);
    assertEquals(10, canvas.pet.currentAnimation());

    String before = canvas.pet.encodeState();
    Thread.sleep(1500);
    assertFalse(before.equals(canvas.pet.encodeState()));

    midlet.destroyApp(true);
    midlet.canvas = null;
    midlet.startApp();
    assertNull(midlet.canvas.nameBox);
    assertEquals("Bo", midlet.canvas.enteredName);
  }
}
