/*
 * Tests CharacterController through the canvas it draws into. The tests cover saving and restoring
 * the 42-byte record, the slash-separated text that travels by SMS, growth through weight stages,
 * the six need levels, the walk to the rest spot, and a move that outlasts its action. The pet
 * helper builds a fresh controller in the same order MainCanvas uses for a new game, and weight
 * reads the fourth field of encodeState's text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CharacterControllerTest
{
  static CharacterController pet(MainCanvas canvas)
  {
    CharacterController pet = new CharacterController(canvas, false);
    pet.initSlots();
    pet.startNewGame();
    pet.loadPalettes();
    return pet;
  }

  static int weight(CharacterController pet)
  {
    return Integer.parseInt(pet.encodeState().split("/")[3]);
  }

  @Test
  public void theRecordBringsBackNegativeNeedsCountsAndRest()
  {
    MainCanvas canvas = Phone.canvas();
    CharacterController pet = canvas.pet;
    pet.levels[1] = -5;
    pet.levels[5] = 100;
    pet.position = canvas.markers[0];
    pet.setState(0);
    canvas.wins = 3;
    pet.saveState(true);
    assertEquals(42, canvas.resources.readRecord(1).length);

    // A second canvas restores from the saved record, so a resting pet must come back with the
    // wake label 246 on its soft key.
    MainCanvas again = Phone.canvas();
    assertEquals(-5, again.pet.levels[1]);
    assertEquals(100, again.pet.levels[5]);
    assertEquals(3, again.wins);
    assertEquals(0, again.pet.getState());
    assertEquals(246, again.menuCommands[0]);
  }

  @Test
  public void timeAwayCostsWeight()
  {
    MainCanvas canvas = Phone.canvas();
    canvas.pet.saveState(true);
    byte[] record = canvas.resources.readRecord(1);
    long then = System.currentTimeMillis() / 1000L - 6 * 3600;
    // The test writes a big-endian seconds value six hours in the past into bytes 34 to 41. The
    // next canvas then restores a pet that was away that long, and it is expected to have 1250
    // less weight.
    for (int i = 0; i < 8; i++)
      record[34 + i] = (byte)(then >> (56 - 8 * i));
    canvas.resources.writeRecord(1, record, true);
    assertEquals(weight(canvas.pet) - 1250, weight(Phone.canvas().pet));
  }

  @Test
  public void theTextFormRoundTripsAndAMalformedTextChangesNothing()
  {
    MainCanvas canvas = Phone.canvas();
    CharacterController visitor = new CharacterController(canvas, true);
    visitor.initSlots();
    visitor.parseSavedState("10/20/30/12000/1/2/3/4/5/6/7/8/Rex");
    assertTrue(visitor.encodeState().startsWith("10/20/30/12000/"));
    assertSame(visitor.alternateSequence, visitor.activeSequence);
    // A non-number field, and a text of only three fields, must both leave the earlier values in
    // place.
    visitor.parseSavedState("11/21/x/500/1/2/3/4/5/6/7/8/Rex");
    assertTrue(visitor.encodeState().startsWith("10/20/30/12000/"));
    visitor.parseSavedState("11/21/31");
    assertTrue(visitor.encodeState().startsWith("10/20/30/12000/"));

    String[] sent = canvas.pet.encodeState().split("/");
    visitor.parseSavedState(canvas.pet.encodeState());
    String[] came = visitor.encodeState().split("/");
    // The round trip compares only the first four fields.
    for (int i = 0; i < 4; i++)
      assertEquals(sent[i], came[i]);
  }

  @Test
  public void weightMovesThePetThroughItsStages()
  {
    MainCanvas canvas = Phone.canvas();
    CharacterController pet = pet(canvas);
    // At 2000 weight the first stage shows its message popup and sets soundSet to ZERO_TWO. The
    // popup is closed before the next step.
    pet.addWeight(2000);
    pet.evaluateLevels();
    assertEquals(0, canvas.popupKind);
    assertEquals(canvas.resources.getString(261), canvas.popupText);
    assertSame(CharacterController.ZERO_TWO, canvas.soundSet);
    canvas.closePopup();

    pet.addWeight(8000);
    pet.evaluateLevels();
    assertTrue(pet.hasAlarm);
    assertSame(CharacterController.ZERO_ONE, canvas.spriteSet);
    assertSame(CharacterController.ZERO_TWO_THREE, canvas.soundSet);

    pet.addWeight(11000);
    pet.evaluateLevels();
    assertEquals(2, canvas.stageIndex);
    assertEquals(2, pet.mode);
    assertSame(CharacterController.ZERO_ONE_TWO, canvas.spriteSet);
  }

  @Test
  public void needsMoveByWholeUnitsPullEachOtherAndSetTheWeight()
  {
    CharacterController pet = pet(Phone.canvas());
    // A velocity of 16000 over 80 ms brings need 0 to 55, and a far larger one on need 1 stops at
    // 127.
    pet.addVelocity(0, 16000);
    pet.updateLevels(80);
    assertEquals(55, pet.levels[0]);
    pet.addVelocity(1, 500000);
    pet.updateLevels(80);
    assertEquals(127, pet.levels[1]);

    pet.levels = new int[] { 64, 64, 64, 64, 64, 64 };
    int before = weight(pet);
    // With all six needs at 64, one evaluation adds 35 weight; setting need 2 to -10 lowers that
    // to 28.
    pet.evaluateLevels();
    assertEquals(before + 35, weight(pet));
    pet.levels[2] = -10;
    pet.evaluateLevels();
    assertEquals(before + 28, weight(pet));

    pet.levels = new int[] { 5, 3, 3, 9, 9, 9 };
    // Needs 1 and 2 tie at 3, and the lower index, 1, is expected.
    assertEquals(1, pet.findLowestLevel());
  }

  @Test
  public void restWalksFirstAndMove15OutlivesTheActionWhileRoundsRemain()
  {
    MainCanvas canvas = Phone.canvas();
    CharacterController pet = pet(canvas);
    pet.position = canvas.markers[0] + 60;
    // Asking for rest 60 units away from the rest spot first gives state 4, a walk. The loop then
    // updates the pet until it lies at markers[0].
    pet.setState(0);
    assertEquals(4, pet.getState());
    for (int i = 0; i < 500 && pet.getState() != 0; i++)
      pet.update(80, false);
    assertEquals(0, pet.getState());
    assertEquals(canvas.markers[0], pet.position);
    assertEquals(246, canvas.menuCommands[0]);

    // Move 15 survives leaving state 6 while remaining is above zero, and is cleared to -1 once
    // remaining is zero.
    pet.currentMove = 15;
    pet.remaining = 2;
    pet.setState(6);
    pet.setState(1);
    assertEquals(15, pet.currentMove);
    pet.setState(6);
    pet.remaining = 0;
    pet.setState(1);
    assertEquals(-1, pet.currentMove);
  }

  @Test
  public void growingDuringTheHoldOfMove7ReloadsTheHold()
  {
    CharacterController pet = pet(Phone.canvas());
    pet.currentMove = 7;
    pet.setState(6);
    // A long delayLimit keeps the pet in move 7's hold, sequence 2. switchToLargeMode therefore
    // happens mid-hold and must load slot key 23.
    pet.delayLimit = 60000;
    pet.update(80, false);
    for (int i = 0; i < 100 && pet.slots[pet.activeSlot].getSequence() != 2; i++)
      pet.update(80, false);
    assertEquals(2, pet.slots[pet.activeSlot].getSequence());
    pet.switchToLargeMode();
    assertEquals(23, pet.slotKeys[pet.activeSlot]);
  }
}
