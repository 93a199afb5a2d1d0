/*
 * Checks the sketch's decoding and input rules on a sketch object that is never started, by
 * setting its fields and calling its methods directly. entry puts one two-byte entry in seqData
 * and decodes it at index 0, returning the delay that parsePair gives. Expected levels and ramps
 * follow from the bytes given, as traced in each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import processing.core.PApplet;

/**
 * The rules the sketch rests on: the sequence entries that parsePair decodes, the ramp steps of
 * checkRamps, and the press edge of checkClick, on a sketch that is not started.
 */
public class SequenceRulesTest
{
   /**
    * JUnit makes a new instance for each test, so the lamp and ramp arrays start fresh every time.
    */
   Digital_Lighting_Controller dlc = new Digital_Lighting_Controller();

   long entry(int first, int second)
   {
      dlc.seqData = new byte[] { (byte) first, (byte) second };
      return dlc.parsePair(0);
   }

   @Test
   public void controlEntriesClearOrReturnDelays()
   {
      dlc.lamps[4] = 9;
      // A control entry with second byte 0 returns no delay and clears the lamps; 1 to 3 give 10,
      // and then four times as much per step: 40 and 160.
      assertEquals(0, entry(9, 0));
      assertEquals(0, dlc.lamps[4]);
      assertEquals(10, entry(9, 1));
      assertEquals(40, entry(9, 2));
      assertEquals(160, entry(9, 3));
      // An odd trailing byte is no entry.
      dlc.seqData = new byte[] { 9, 1, 9 };
      // Index 2 is the last byte, so it has no partner and yields 0.
      assertEquals(0, dlc.parsePair(2));
   }

   @Test
   public void bankEntriesApplyAMaskToEightLamps()
   {
      dlc.lamps[9] = 255;
      dlc.lamps[24] = 7;
      entry(0x81, 5);
      assertEquals(255, dlc.lamps[8]);
      assertEquals(0, dlc.lamps[9]);
      assertEquals(255, dlc.lamps[15]);
      // Lamp 24 lies outside the bank, so it keeps its level.
      assertEquals(7, dlc.lamps[24]);
      entry(0x01, 9);
      assertEquals(0, dlc.lamps[8]);
      assertEquals(255, dlc.lamps[15]);
      entry(0x02, 14);
      assertEquals(255, dlc.lamps[17]);
      assertEquals(0, dlc.lamps[16]);
   }

   @Test
   public void pairEntriesSetTwoLamps()
   {
      entry(0x45, 17);
      assertEquals(255, dlc.lamps[5]);
      assertEquals(255, dlc.lamps[10]);
      entry(0x45, 21);
      assertEquals(0, dlc.lamps[5]);
      assertEquals(0, dlc.lamps[10]);
      entry(0x45, 25);
      assertEquals(255, dlc.lamps[5]);
      assertEquals(0, dlc.lamps[10]);
      dlc.lamps[5] = 5;
      dlc.lamps[10] = 55;
      entry(0x45, 29);
      // This entry inverts each lamp, so 255 - 5 = 250 and 255 - 55 = 200.
      assertEquals(250, dlc.lamps[5]);
      assertEquals(200, dlc.lamps[10]);
   }

   @Test
   public void levelAndRampEntriesPickALamp()
   {
      entry(77, 32 + 3);
      assertEquals(77, dlc.lamps[3]);
      // Lamp 3 holds 77 from the level entry, so an up ramp needs 255 - 77 = 178 steps and a down
      // ramp -77. The times follow the same 10, 40, 160 scale as the delays.
      int[][] ramps = { { 64, 178, 10 }, { 96, -77, 10 }, { 128, 178, 40 }, { 160, -77, 40 },
         { 192, 178, 160 }, { 224, -77, 160 } };
      for (int[] r : ramps)
      {
         entry(9, r[0] + 3);
         assertEquals(r[1], dlc.rampSteps[3]);
         assertEquals(r[2], dlc.rampTime[3]);
      }
   }

   @Test
   public void rampsMoveByTheirShareAndClamp()
   {
      dlc.rampSteps[0] = 255;
      dlc.rampTime[0] = 100;
      dlc.lamps[1] = 300;
      dlc.lamps[2] = -5;
      dlc.checkRamps();
      // Each call covers 20 of the remaining time: 20/100 of 255 is 51, which leaves 204 steps
      // over 80.
      assertEquals(51, dlc.lamps[0]);
      assertEquals(204, dlc.rampSteps[0]);
      assertEquals(80, dlc.rampTime[0]);
      // Out-of-range levels are clamped to 0..255.
      assertEquals(255, dlc.lamps[1]);
      assertEquals(0, dlc.lamps[2]);
      dlc.rampTime[0] = 20;
      dlc.checkRamps();
      // With 20 left, all 204 remaining steps are applied: 51 + 204 = 255.
      assertEquals(255, dlc.lamps[0]);
      assertEquals(0, dlc.rampSteps[0]);
      assertEquals(0, dlc.rampTime[0]);
   }

   @Test
   public void clickIsThePressEdgeInsideTheOutline()
   {
      // Button is an inner class, so it is created through the sketch instance.
      Digital_Lighting_Controller.Button b = dlc.new Button();
      b.x = 10;
      b.y = 10;
      b.w = 80;
      b.h = 40;
      dlc.mouseX = 50;
      dlc.mouseY = 30;
      dlc.mouseButton = PApplet.LEFT;
      dlc.mousePressed = true;
      assertTrue(dlc.checkClick(b));
      // Still held after the first true, so no new edge is seen.
      assertFalse(dlc.checkClick(b));
      dlc.mousePressed = false;
      assertFalse(dlc.checkClick(b));
      dlc.mouseButton = PApplet.RIGHT;
      dlc.mousePressed = true;
      assertFalse(dlc.checkClick(b));
      dlc.mouseButton = PApplet.LEFT;
      dlc.mouseX = 10;
      // x 10 is on the outline's left edge and does not count as inside.
      assertFalse(dlc.checkClick(b));
   }
}
