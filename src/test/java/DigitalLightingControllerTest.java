/*
 * Drives the started sketch as a user would and checks what it shows, plays and sends. start
 * launches two serial_port.py processes. A reader thread copies every line printed for
 * /dev/ttyUSB9 into packets. start then runs the sketch and, after its first frames, registers
 * Probe so pixel reads happen on the sketch's own thread. Each test begins with reset, which
 * cancels the file, presses Stop and disconnects if connected. Waiting is done by polling: until
 * checks a condition every 5 ms and fails past its limit, and frames, click, pixels and title are
 * built on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.event.MouseEvent;
import processing.serial.Serial;

/**
 * Runs the real sketch on the display in DISPLAY and works it as a user does: mouse presses on
 * its buttons, files handed to fileSelected as the chooser hands them, and the serial stand-in
 * from stubs/ as the controller. Needs root for the stand-in's link in /dev, and a sound server
 * for the audio.
 */
public class DigitalLightingControllerTest
{
   /**
    * As a class rule the folder is shared by all tests, and the files that file and wav write
    * there are removed once the class finishes.
    */
   @ClassRule
   public static TemporaryFolder folder = new TemporaryFolder();

   /**
    * One sketch serves every test, so state carries over between them; reset puts back only the
    * file, the play state and the connection.
    */
   static Digital_Lighting_Controller sketch = new Digital_Lighting_Controller();
   static Probe probe = new Probe();
   /**
    * Kept only so stop can destroy them; destroying port9 also closes the stream the reader thread
    * is reading.
    */
   static Process port8, port9;
   /**
    * Unbounded, so the reader thread never blocks on add while a test is not polling.
    */
   static BlockingQueue<String> packets = new LinkedBlockingQueue<>();

   /** Reads screen pixels on the sketch's own thread, right after its draw(). */
   public static class Probe
   {
      /**
       * xy holds x,y pairs posted by the test thread and rgb the colours sent back; volatile so
       * each side sees the other's write.
       */
      public volatile int[] xy, rgb;

      /**
       * Called after each sketch draw once registered. It copies xy into p so a new request cannot
       * change it mid-loop, and clears xy before publishing rgb so each request is served once.
       * For xy {5,5,15,15}, c has 2 entries, with alpha masked off.
       */
      public void draw()
      {
         int[] p = xy;
         if (p != null)
         {
            int[] c = new int[p.length / 2];
            for (int i = 0; i < c.length; i++)
            {
               c[i] = sketch.get(p[2 * i], p[2 * i + 1]) & 0xffffff;
            }
            xy = null;
            rgb = c;
         }
      }
   }

   @BeforeClass
   public static void start() throws Exception
   {
      // Output from ttyUSB8 is discarded, since only ttyUSB9's lines are checked.
      port8 = standIn("/dev/ttyUSB8", ProcessBuilder.Redirect.DISCARD);
      port9 = standIn("/dev/ttyUSB9", ProcessBuilder.Redirect.PIPE);
      // The loop ends when readLine returns null after port9 is destroyed; exceptions are dropped
      // so the close at shutdown stays quiet.
      new Thread(() ->
      {
         try (BufferedReader in = new BufferedReader(new InputStreamReader(port9.getInputStream())))
         {
            for (String line; (line = in.readLine()) != null; )
            {
               packets.add(line);
            }
         }
         catch (Exception e)
         {
         }
      }).start();
      PApplet.runSketch(new String[] { "Digital_Lighting_Controller" }, sketch);
      // The window and several draws must exist before any test clicks or reads pixels.
      until("the first frames", () -> sketch.frameCount > 5, 20000);
      // Registered only after the first frames, so Probe.draw never runs before the sketch has
      // drawn.
      sketch.registerMethod("draw", probe);
   }

   @AfterClass
   public static void stop()
   {
      port8.destroy();
      port9.destroy();
   }

   @Before
   public void reset() throws Exception
   {
      // Without audio, Stop also sets the play clock back.
      sketch.fileSelected(null);
      // fileSelected(null) comes first so that Stop runs with no audio loaded.
      click(sketch.stopButton);
      if (sketch.portConnect)
      {
         // Pressed only while portConnect is set, so every test starts disconnected.
         click(sketch.discButton);
      }
   }

   @Test
   public void startShowsTitleButtonsAndLamps() throws Exception
   {
      sketch.fileSelected(file("levels.seq", 200, 32, 50, 63));
      title("Digital Lighting Controller STOPPED");
      // Four points are read in one request; each expected value is a grey with equal channels.
      int[] rgb = pixels(5, 5, 15, 15, 100, 130, 380, 250);
      assertEquals(0x808080, rgb[0]);
      assertEquals(0x404040, rgb[1]);
      assertEquals(0xc8c8c8, rgb[2]);
      assertEquals(0x323232, rgb[3]);
   }

   @Test
   public void openSumsLengthLoadsMatchingWavAndCancelClears() throws Exception
   {
      File seq = file("show.seq", 255, 3, 9, 2, 7);
      sketch.fileSelected(seq);
      // The test expects seql to be 4096 + 40 for these five bytes, and no wav for a .seq file.
      assertEquals(4096 + 40, sketch.seql);
      assertEquals(seq, sketch.seqFile);
      assertNull(sketch.wavFile);

      // A 1500 ms silent wav with the same base name as the .lsq; the length check allows 50 ms
      // either way.
      wav("song.wav", 1500);
      sketch.fileSelected(file("song.lsq", 9, 1));
      assertEquals("song.wav", sketch.wavFile.getName());
      assertEquals(1500, sketch.aFile.length(), 50);

      // A plain sequence opened after an .lsq runs on its own clock, not the old audio.
      sketch.fileSelected(seq);
      assertNull(sketch.aFile);

      sketch.fileSelected(file("song.lsq", 9, 1));
      // null is what the chooser hands over on cancel, and it must clear all three fields.
      sketch.fileSelected(null);
      assertNull(sketch.seqFile);
      assertNull(sketch.wavFile);
      assertNull(sketch.aFile);
   }

   @Test
   public void playWithoutAudioFollowsEntriesAndStopsAtEnd() throws Exception
   {
      // Clear, wait 400 ms, lamp 3 to 77, wait 400 ms.
      sketch.fileSelected(file("timed.seq", 0, 0, 99, 2, 77, 35, 99, 2));
      click(sketch.playButton);
      until("lamp 3 cleared", () -> sketch.lamps[3] == 0, 1000);
      until("lamp 3 lit", () -> sketch.lamps[3] == 77, 3000);
      // The lamp changes only after the first wait, so the clock has passed 400 by then.
      assertTrue(sketch.playt >= 400);
      until("the end", () -> !sketch.playState, 3000);
      // At the end both the clock and the entry pointer are back at 0.
      assertEquals(0, sketch.playt);
      assertEquals(0, sketch.seqPtr);
   }

   @Test
   public void playWithAudioIsClockedByItAndReplays() throws Exception
   {
      // Clear, wait 300 ms, lamp 5 to 200, wait 300 ms, clear, then wait past the audio's end.
      wav("clock.wav", 1500);
      sketch.fileSelected(file("clock.lsq", 0, 0, 74, 2, 200, 37, 74, 2, 0, 0, 124, 3));
      // The second round checks that the sketch plays again from the start after the audio has
      // ended and rewound.
      for (int round = 0; round < 2; round++)
      {
         click(sketch.playButton);
         until("lamp 5 lit", () -> sketch.lamps[5] == 200, 3000);
         // The lamp must wait for the audio position rather than a separate clock, so the position
         // is at least 300 here.
         assertTrue(sketch.aFile.position() >= 300);
         until("lamp 5 cleared", () -> sketch.lamps[5] == 0, 3000);
         // Both conditions are needed before the next round presses Play again.
         until("the audio rewound", () -> !sketch.aFile.isPlaying()
               && sketch.aFile.position() == 0, 5000);
      }
   }

   @Test
   public void pauseHoldsTheClockAndStopClearsLamps() throws Exception
   {
      sketch.fileSelected(file("long.seq", 0, 0, 255, 39, 124, 3));
      click(sketch.playButton);
      until("lamp 7 lit", () -> sketch.lamps[7] == 255, 2000);
      title(" PLAYING");
      click(sketch.pauseButton);
      title(" PAUSED");
      // Taken while paused; after 300 ms the clock must still equal it, and once Play is pressed
      // it must pass it.
      long held = sketch.playt;
      Thread.sleep(300);
      assertEquals(held, sketch.playt);
      click(sketch.playButton);
      until("the clock running", () -> sketch.playt > held, 2000);
      click(sketch.stopButton);
      title(" STOPPED");
      assertEquals(0, sketch.playt);
      assertEquals(0, sketch.lamps[7]);
   }

   @Test
   public void upAndDownChoosePortOnlyWhileDisconnected() throws Exception
   {
      // A start with no ports leaves serialIndex at -1; a port plugged in later is then shown.
      sketch.serialIndex = -1;
      // Two frames let draw pick up the reset index and relabel conButton.
      frames(2);
      assertEquals(Serial.list()[0], sketch.conButton.text);
      // chooseLastPort lands on ttyUSB9, and one press of Down steps back to ttyUSB8.
      chooseLastPort();
      assertEquals("/dev/ttyUSB9", sketch.conButton.text);
      click(sketch.downButton);
      assertEquals("/dev/ttyUSB8", sketch.conButton.text);
      click(sketch.conButton);
      // Once connected, Up is ignored and the label stays on the connected port.
      click(sketch.upButton);
      assertEquals("/dev/ttyUSB8", sketch.conButton.text);
   }

   @Test
   public void portButtonTogglesAndDisconnectButtonDisconnects() throws Exception
   {
      chooseLastPort();
      // conButton toggles the connection, and discButton's text shows the state.
      click(sketch.conButton);
      assertTrue(sketch.portConnect);
      assertEquals("=<>=", sketch.discButton.text);
      click(sketch.conButton);
      assertFalse(sketch.portConnect);
      assertEquals("=//=", sketch.discButton.text);
      click(sketch.conButton);
      // Reconnects first so that discButton has a connection to drop.
      click(sketch.discButton);
      assertFalse(sketch.portConnect);
   }

   @Test
   public void streamsLampLevelsToTheController() throws Exception
   {
      // ttyUSB9 is the port whose output feeds packets.
      chooseLastPort();
      click(sketch.conButton);
      sketch.fileSelected(file("stream.seq", 0, 0, 11, 32, 22, 33, 192, 63, 124, 3));
      click(sketch.playButton);
      // One value per lamp, 32 in all: 11 and 22, then 29 zeros, then 192.
      String want = "11 22" + " 0".repeat(29) + " 192";
      long end = System.currentTimeMillis() + 3000;
      String line;
      do
      {
         // The wait shrinks to the time left; when it runs out poll returns null and the loop ends
         // on the assert. Lines sent earlier that do not match are skipped.
         line = packets.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
      }
      while (line != null && !line.equals(want));
      assertEquals(want, line);
      packets.clear();
      Thread.sleep(1000);
      // At least 10 lines in one second show that levels keep streaming while playing.
      assertTrue(packets.size() >= 10);
   }

   static Process standIn(String name, ProcessBuilder.Redirect out) throws Exception
   {
      // stderr is inherited so the process's errors show in the test output; the wait covers the
      // time it takes to create the device link.
      Process p = new ProcessBuilder("python3", "stubs/serial_port.py", name).redirectOutput(out)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
      until(name, () -> Files.exists(Paths.get(name)), 5000);
      return p;
   }

   static File file(String name, int... bytes) throws Exception
   {
      byte[] b = new byte[bytes.length];
      for (int i = 0; i < b.length; i++)
      {
         // Each int is cast to byte, so 0 to 255 keep their bit pattern; 255 is written as 0xff.
         b[i] = (byte) bytes[i];
      }
      File f = new File(folder.getRoot(), name);
      Files.write(f.toPath(), b);
      return f;
   }

   static void wav(String name, int ms) throws Exception
   {
      AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
      // 16-bit mono needs 2 bytes per frame; 1500 ms gives 66150 frames, or 132300 zero bytes of
      // silence.
      int frames = 44100 * ms / 1000;
      AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(new byte[frames * 2]),
            format, frames);
      AudioSystem.write(in, AudioFileFormat.Type.WAVE, new File(folder.getRoot(), name));
   }

   static void click(Digital_Lighting_Controller.Button b) throws Exception
   {
      // Presses the button's centre; for x 10 and w 80, x is 50.
      int x = (int) (b.x + b.w / 2), y = (int) (b.y + b.h / 2);
      sketch.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, x, y, PApplet.LEFT, 1));
      // Two frames between press and release let draw see the press; the two after it make the
      // next click a new press.
      frames(2);
      sketch.postEvent(new MouseEvent(null, 0, MouseEvent.RELEASE, 0, x, y, PApplet.LEFT, 1));
      frames(2);
   }

   static void frames(int n) throws Exception
   {
      // end is fixed when called, so the wait is for n frames from now.
      int end = sketch.frameCount + n;
      until("frame " + end, () -> sketch.frameCount >= end, 5000);
   }

   static int[] pixels(int... xy) throws Exception
   {
      // Clearing rgb first means an earlier result cannot satisfy the wait.
      probe.rgb = null;
      probe.xy = xy;
      until("pixels", () -> probe.rgb != null, 5000);
      return probe.rgb;
   }

   static void chooseLastPort() throws Exception
   {
      // Presses Up once for each entry in Serial.list(); the tests expect this to land on
      // /dev/ttyUSB9.
      for (int i = 0; i < Serial.list().length; i++)
      {
         click(sketch.upButton);
      }
   }

   static void title(String end) throws Exception
   {
      // The native window type depends on the renderer, so its getTitle is called through
      // reflection.
      Object window = sketch.getSurface().getNative();
      until("a title ending " + end, () ->
      {
         try
         {
            return window.getClass().getMethod("getTitle").invoke(window).toString().endsWith(end);
         }
         catch (Exception e)
         {
            // BooleanSupplier cannot throw checked exceptions, so a reflection failure is rethrown
            // unchecked.
            throw new RuntimeException(e);
         }
      }, 2000);
   }

   static void until(String what, BooleanSupplier done, long ms) throws Exception
   {
      long end = System.currentTimeMillis() + ms;
      // The condition is tested before the clock, so one that already holds returns at once; fail
      // ends the wait with an AssertionError.
      while (!done.getAsBoolean())
      {
         if (System.currentTimeMillis() > end)
         {
            fail("timed out waiting for " + what);
         }
         Thread.sleep(5);
      }
   }
}
