/*
 * Drives a MainCanvas through the care calls as a user would. The left soft key rests and wakes
 * the pet, two menu entries are picked through the List, and a key closes the alarm's popup.
 * tickUntilState steps the room 80 ms at a time until the pet reaches the wanted state.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class CareTest
{
  static void tickUntilState(MainCanvas canvas, int state)
  {
    for (int i = 0; i < 2000 && canvas.pet.getState() != state; i++)
    {
      // tick updates the room only while no popup is open, so an open message popup would stall
      // the loop.
      if (canvas.popupKind == 0)
        canvas.closePopup();
      canvas.tick(80);
    }
    assertEquals(state, canvas.pet.getState());
  }

  @Test
  public void softKeysRestAndWakeAndTheMenuCaresAndTheAlarmGrowsThePet()
  {
    MainCanvas canvas = Phone.canvas();
    canvas.pet.resume();
    tickUntilState(canvas, 1);
    assertEquals("Rest", canvas.leftCommand.getLabel());

    canvas.commandAction(canvas.leftCommand, canvas);
    tickUntilState(canvas, 0);
    // One more tick is needed because updateCommands relabels the left soft key only from inside
    // tick.
    canvas.tick(80);
    assertEquals("Wake", canvas.leftCommand.getLabel());
    canvas.commandAction(canvas.leftCommand, canvas);
    tickUntilState(canvas, 1);
    assertEquals(247, canvas.menuCommands[0]);

    canvas.commandAction(canvas.menuCommand, canvas);
    canvas.menu.setSelectedIndex(1, true);
    canvas.commandAction(List.SELECT_COMMAND, canvas.menu);
    assertEquals(7, canvas.pet.getState());
    canvas.commandAction(canvas.menuCommand, canvas);
    canvas.menu.setSelectedIndex(6, true);
    canvas.commandAction(List.SELECT_COMMAND, canvas.menu);
    assertEquals(canvas.markers[1], canvas.pet.target);

    tickUntilState(canvas, 1);
    canvas.pet.enableAlarm();
    canvas.tick(80);
    assertEquals(2, canvas.popupIcon);
    // This key closes the popup with icon 2, and closePopup then switches the pet to its large
    // mode.
    canvas.keyPressed(Canvas.KEY_NUM5);
    assertEquals(-1, canvas.popupKind);
    assertSame(canvas.pet.alternateSequence, canvas.pet.activeSequence);
  }
}
