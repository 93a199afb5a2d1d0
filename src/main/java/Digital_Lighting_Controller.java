/*
 * A Processing sketch that plays a lighting sequence for 32 lamps, draws the lamp levels on screen
 * and streams them to a serial port. When the sequence file ends in "lsq", a wav file with the
 * same base name plays alongside it through Minim. Each frame, draw() reads edge-detected button
 * clicks, then decodes two-byte sequence entries with parsePair until the summed entry delays
 * catch up with the playback clock. That clock is the audio position when audio is loaded, and
 * otherwise playt, which advances in 20 ms steps. Every 20 ms of real time, checkRamps moves the
 * fading lamps one step and sendPacket writes all levels to the port.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.io.File;

import processing.core.PApplet;
import processing.serial.Serial;

public class Digital_Lighting_Controller extends PApplet {



   /**
    * Bound to this applet; fileSelected uses it to load the companion wav file.
    */
   Minim minim = new Minim(this);

   /**
    * lastpressed holds the previous frame's pressed value, so checkClick can report only the frame
    * on which a press begins.
    */
   public class Button
   {
      public float x, y, w, h;
      public String text;
      public boolean pressed;
      public boolean lastpressed;
   }

   /**
    * Launches the sketch by class name and appends any command-line arguments.
    */
   static public void main(String[] passedArgs) {
      String[] appletArgs = new String[] { "Digital_Lighting_Controller" };
      if (passedArgs != null) {
          PApplet.main(concat(appletArgs, passedArgs));
      } else {
          PApplet.main(appletArgs);
      }
   }


   /**
    * The decoding in parsePair reaches lamps only through 5-bit masks or bank offsets of at most
    * 24 plus 7, so it assumes exactly 32 lamps.
    */
   final int LAMPS = 32;
   /**
    * Step size in ms for the playt clock and for each ramp step in checkRamps.
    */
   final int TIMEOUT = 20;
   /**
    * Interval in ms between ramp steps and between serial packets.
    */
   final int PACKET_TIMEOUT = 20;
   File seqFile;
   /**
    * Raw sequence bytes, read as (value, opcode) pairs by parsePair.
    */
   byte[] seqData;
   File wavFile;
   AudioPlayer aFile;
   /**
    * Sequence time in ms reached so far, the sum of the delays returned by the entries decoded up
    * to seqPtr.
    */
   long seqt = 0;
   /**
    * Total sequence length in ms, summed once when the file is loaded.
    */
   long seql = 0;
   /**
    * Elapsed playback time in ms, used as the clock only when no audio is loaded.
    */
   long playt = 0;
   int seqPtr = 0;
   boolean playState = false;
   boolean pauseState = false;
   long seqt0 = 0;
   String stateString = "STOPPED";
   /**
    * Start of the playt clock; draw sets it to millis() whenever playback is stopped or paused, so
    * that time is never added to playt.
    */
   long pLast;


   /**
    * lamps holds levels 0 to 255; rampSteps is the change a fade has left to apply and rampTime
    * the ms it has left.
    */
   int[] lamps = new int[LAMPS];
   int[] rampSteps = new int[LAMPS];
   int[] rampTime = new int[LAMPS];


   //Timing
   long mLast;
   // Colours & Buttons

   int foreColour = color(192, 192, 192);
   int backColour = color(64, 64, 64);
   int textColour = color(0, 0, 0);
   Button openButton = new Button();
   Button playButton = new Button();
   Button pauseButton = new Button();
   Button stopButton = new Button();
   // Serial comms
   Serial DLC;
   /**
    * Index into Serial.list(); draw clamps it to the list every frame.
    */
   int serialIndex = 0;
   String portName = "-no ports-";
   String currentPort = "";
   /**
    * True while DLC is open; it gates sendPacket and locks the Up and Down buttons.
    */
   boolean portConnect = false;
   Button upButton = new Button();
   Button downButton = new Button();
   Button conButton = new Button();
   Button discButton = new Button();



   /**
    * Lays out the eight buttons, zeroes the lamp state and preselects the first serial port, whose
    * name becomes the connect button's label.
    */
   public void setup()
   {
      surface.setTitle("Example Labs Digital Lighting Controller " + stateString);
      surface.setResizable(false);

      background(color(128, 128, 128));
      noStroke();

      textSize(32);



      openButton.x = 10;
      openButton.y = 10;
      openButton.w = 80;
      openButton.h = 40;
      openButton.text = "Open";
      openButton.pressed = false;
      openButton.lastpressed = false;

      playButton.x = 10;
      playButton.y = 60;
      playButton.w = 80;
      playButton.h = 40;
      playButton.text = "Play";
      playButton.pressed = false;
      playButton.lastpressed = false;

      pauseButton.x = 100;
      pauseButton.y = 60;
      pauseButton.w = 80;
      pauseButton.h = 40;
      pauseButton.text = "Pause";
      pauseButton.pressed = false;
      pauseButton.lastpressed = false;

      stopButton.x = 190;
      stopButton.y = 60;
      stopButton.w = 80;
      stopButton.h = 40;
      stopButton.text = "Stop";
      stopButton.pressed = false;
      stopButton.lastpressed = false;

      for (int i = 0; i < LAMPS; i++)
      {
         lamps[i] = 0;
         rampSteps[i] = 0;
         rampTime[i] = 0;
      }

      if ( Serial.list().length > 0)
      {
         portName = Serial.list()[0];
      }



      upButton.x = 290;
      upButton.y = 10;
      upButton.w = 80;
      upButton.h = 40;
      upButton.text = "Up";
      upButton.pressed = false;
      upButton.lastpressed = false;

      downButton.x = 290;
      downButton.y = 60;
      downButton.w = 80;
      downButton.h = 40;
      downButton.text = "Down";
      downButton.pressed = false;
      downButton.lastpressed = false;

      conButton.x = 380;
      conButton.y = 10;
      conButton.w = 90;
      conButton.h = 40;
      conButton.text = portName;
      conButton.pressed = false;
      conButton.lastpressed = false;

      discButton.x = 380;
      discButton.y = 60;
      discButton.w = 90;
      discButton.h = 40;
      discButton.text = "=//=";
      discButton.pressed = false;
      discButton.lastpressed = false;

//Timing

      mLast = millis();
   }

   public void draw()
   {
      // pLast is reset on every frame that is not actively playing, so the catch-up loop at the
      // end of draw adds nothing to playt.
      if (playState)
      {
         if (pauseState)
         {
            stateString = "PAUSED";
            pLast = millis();
         }
         else
         {
            stateString = "PLAYING";
         }
      }
      else
      {
         stateString = "STOPPED";
         pLast = millis();
      }
      surface.setTitle("Example Labs Digital Lighting Controller " + stateString);



      background(color(128, 128, 128));
      textSize(32);
      textAlign(CENTER, CENTER);
      // Stops and resets playback; selectInput then calls fileSelected later with the chosen file,
      // or with null if none is chosen.
      if (checkClick(openButton))
      {
         playState = false;
         pauseState = false;
         // With audio, the rewound audio position is the clock; without it, playt must be zeroed
         // instead.
         if (aFile != null)
         {
            aFile.pause();
            aFile.rewind();
            seqt = 0;
            seqPtr = 0;
            for (int i = 0; i < LAMPS; i++)
            {
               lamps[i] = 0;
            }
         }
         else
         {
            seqPtr = 0;
            seqt = 0;
            playt = 0;
            for (int i = 0; i < LAMPS; i++)
            {
               lamps[i] = 0;
            }
         }
         selectInput("Select a file to process:", "fileSelected");

      }
      if (checkClick(playButton))
      {
         playState = true;
         pauseState = false;
         if (aFile != null)
         {
            aFile.play();
         }

      }
      // The pause flag is set only during playback, but any loaded audio is paused either way.
      if (checkClick(pauseButton))
      {
         if (playState)
         {
            pauseState = true;
         }
         if (aFile != null)
         {
            aFile.pause();
         }
      }
      if (checkClick(stopButton))
      {
         playState = false;
         pauseState = false;
         if (aFile != null)
         {
            aFile.pause();
            aFile.rewind();

            seqt = 0;
            seqPtr = 0;
            for (int i = 0; i < LAMPS; i++)
            {
               lamps[i] = 0;
            }
         }
         else
         {
            seqPtr = 0;
            seqt = 0;
            playt = 0;
            for (int i = 0; i < LAMPS; i++)
            {
               lamps[i] = 0;
            }
         }
      }
      // checkClick sits left of && so it runs every frame and keeps lastpressed current even while
      // connected.
      if (checkClick(upButton) && !portConnect)
      {
         serialIndex += 1;
      }
      if (checkClick(downButton) && !portConnect)
      {
         serialIndex -= 1;
         if (serialIndex < 0)
         {
            serialIndex = 0;
         }
      }
      // With no ports the list length is 0, so serialIndex becomes -1. The check below then keeps
      // it from being used as an index, and sets it back to 0 once a port appears.
      if (serialIndex > Serial.list().length - 1)
      {
         serialIndex = Serial.list().length - 1;
      }
      if ( Serial.list().length > 0)
      {
         serialIndex = max(serialIndex, 0);
         portName = Serial.list()[serialIndex];
         conButton.text = portName;
      }
      // Toggles the link: it opens the chosen port at 38400 baud, and a constructor exception
      // leaves it disconnected.
      if (checkClick(conButton))
      {
         if (!portConnect)
            try
            {
               currentPort = portName;
               DLC = new Serial(this, currentPort, 38400);
               portConnect = true;
            }
            catch(Exception e)
            {
               portConnect = false;
            }
         else
         {
            DLC.stop();
            portConnect = false;
         }
      }
      if (checkClick(discButton) && portConnect)
      {
         DLC.stop();
         portConnect = false;
      }
      if (portConnect)
      {
         discButton.text = "=<>=";
      }
      else
      {
         discButton.text = "=//=";
      }

      if (aFile!=null)
      {
         // Positions are in ms; for example, 75300 becomes p = 75 and is shown as "1:15".
         int p = aFile.position()/1000;

         int l = aFile.length()/1000;
         String pp = str(p % 60);
         if (pp.length() < 2)
         {
            pp = "0" + pp;
         }
         String ll = str(l % 60);
         if (ll.length() < 2)
         {
            ll = "0" + ll;
         }

         text(((p/60)+":"+pp+"/"+(l/60)+":"+ll), 190, 30);

         // When the audio has finished, it is rewound and the sequence restarts from its first
         // entry.
         if (aFile.position() == aFile.length() && !aFile.isPlaying())
         {
            aFile.rewind();
            seqt = 0;
            seqPtr = 0;
         }
         // Every entry whose start time is already past is applied in the same frame, so runs of
         // zero-delay entries change lamps together. seqData is loaded whenever aFile is set.
         while ((aFile.position()) > (seqt) && (seqPtr < seqData.length) && (aFile.isPlaying()))
         {
            seqt += parsePair(seqPtr);
            seqPtr += 2;
         }
      }
      else
      { 
         // Without audio, playt drives the same display and catch-up as the audio position does
         // above.
         int p = PApplet.parseInt(playt / 1000);
         int l = PApplet.parseInt(seql / 1000);
         String pp = str(p % 60);
         if (pp.length() < 2)
         {
            pp = "0" + pp;
         }
         String ll = str(l % 60);
         if (ll.length() < 2)
         {
            ll = "0" + ll;
         }

         text(((p/60)+":"+pp+"/"+(l/60)+":"+ll), 190, 30);

         // Passing the total length stops playback and rewinds the sequence.
         if (playt > seql)
         {
            playState = false; 
            pauseState = false;
            seqPtr = 0;
            seqt = 0;
            playt = 0;
         }

         if (seqData!=null)
         {
            // This loop advances only while playing and not paused, so a pause freezes the
            // sequence where it stands.
            while ((playt) > (seqt) && (seqPtr < seqData.length) && (playState) && !(pauseState))
            {
               seqt += parsePair(seqPtr);
               seqPtr += 2;
            }
         }
      }


      drawButton(openButton);
      drawButton(playButton);
      drawButton(pauseButton);
      drawButton(stopButton);
      drawButton(upButton);
      drawButton(downButton);
      drawButton(conButton);
      drawButton(discButton);
      textSize(16);
      noStroke();

      fill(textColour);
      textAlign(CENTER, CENTER);
      if (seqFile!=null)
      {
         text(seqFile.getName(), 240, 280);
      }
      else
      {
         text("---", 240, 280);
      }
      if (wavFile!=null)
      {
         text(wavFile.getName(), 240, 300);
      }
      else
      {
         text("---", 240, 300);
      }

      // Eight lamps per row: i & 7 is the column and i / 8 the row; lamp 13 is drawn at (300,
      // 170).
      for (int i = 0; i < LAMPS; i++)//draw lamps
      {
         stroke(color(192, 192, 0));
         fill(color(lamps[i], lamps[i], lamps[i]));
         circle(100 + (i & 7)*40, 130 + ((i / 8)) * 40, 30);
      }


      // Sends at most one packet per frame, right after one ramp step.
      if ((millis() - mLast) > PACKET_TIMEOUT)
      {
         checkRamps();
         mLast += PACKET_TIMEOUT;
         sendPacket();
      }

      // After a slow frame, the missed ramp steps are caught up without sending extra packets.
      while ((millis() - mLast) > (PACKET_TIMEOUT))
      {
         checkRamps();
         mLast += PACKET_TIMEOUT;
      }

      while ((millis() - pLast) > TIMEOUT)
      {
         pLast += TIMEOUT;
         if (playState && !pauseState)
         {
            playt += TIMEOUT;
         }
      }
   }

   /**
    * Returns true only on the frame where a press starts. It updates lastpressed, so each button
    * must be checked once per frame, before drawButton reads pressed.
    */
   public boolean checkClick(Button b)
   {
      boolean t = false;
      b.pressed = checkPress(b);
      if (b.pressed && !b.lastpressed)
      {
         t = true;
      }
      b.lastpressed = b.pressed;
      return t;
   }

   /**
    * A pressed button swaps its fill and border colours, using the state checkClick set earlier in
    * this frame.
    */
   public void drawButton(Button b)
   {
      noStroke();
      if (b.pressed)
      {
         fill(foreColour);
      }
      else
      {
         fill(backColour);
      }
      rect(b.x, b.y, b.w, b.h);
      if (b.pressed)
      {
         stroke(backColour);
      }
      else
      {
         stroke(foreColour);
      }
      strokeWeight(2);
      line(b.x, b.y, b.x + b.w - 1, b.y);
      line(b.x, b.y + b.h - 1, b.x + b.w - 1, b.y + b.h - 1);
      line(b.x, b.y, b.x, b.y + b.h - 1);
      line(b.x + b.w - 1, b.y, b.x + b.w - 1, b.y + b.h - 1);

      noStroke();
      fill(textColour);
      textAlign(CENTER, CENTER);
      textSize(24);
      text(b.text, b.x + b.w / 2, b.y + b.h / 2 - 4);
   }

   /**
    * Strict comparisons leave out the edge pixels; only the left mouse button counts.
    */
   public boolean checkPress(Button b)
   {
      if (mouseX > b.x && mouseX < b.x + b.w - 1)
      {
         if (mouseY > b.y && mouseY < b.y + b.h - 1)
         {
            if (mouseButton == LEFT && mousePressed)
            {
               return true;
            }
         }
      }
      return false;
   }


   public void fileSelected(File selection) 
   {
      // The player of the file opened before is closed, as it is replaced or dropped below.
      if (aFile != null)
      {
         // The player of the file opened before is closed, as it is replaced or dropped below.
         aFile.close();
      }
      if (selection != null) 
      {
         seqFile = selection;
         // The last three characters of the path, in upper case, decide whether a companion wav is
         // loaded.
         String t = seqFile.getAbsolutePath().substring(seqFile.getAbsolutePath().length()-3).toUpperCase();
         seqData = loadBytes(seqFile.getAbsolutePath());
         seqt = 0;
         seqPtr = 0;
         // This pre-scan runs every entry through parsePair, so besides summing seql it leaves
         // lamps and ramps in the sequence's final state.
         long tt = 0;
         int i = 0;
         while (i < seqData.length)
         {
            tt+=parsePair(i);
            i+=2;
         }
         seql = tt;
         if (t.equals("LSQ"))
         {
            // The wav path is the sequence path with its three-letter extension replaced by "wav".
            String wName = seqFile.getAbsolutePath().substring(0,seqFile.getAbsolutePath().length()-3)+"wav";
            aFile = minim.loadFile(wName);
            wavFile = new File(wName);
         }
         else
         {
            wavFile = null;  
            aFile = null;
         }
      }
      else
      {
         wavFile = null;  
         aFile = null;
         seqFile = null;
      }
   }

   // Decodes one two-byte sequence entry and returns the delay (ms) it adds
   public long parsePair(int p)
   {
      // A lone trailing byte, or any p past the end, yields no delay and no change.
      if (p > (seqData.length - 2))
      {
         return 0;
      }
      int first = (seqData[p])&0xff;
      int second = (seqData[p+1])&0xff;
      int i;


      // The second byte is the opcode: 0 turns every lamp off, and 1 to 3 are delays of first+1 ms
      // scaled by 1, 4 or 16. For example, first = 9 with second = 2 gives 40 ms.
      switch (second)
      {
      case 0:
         for (i = 0; i < LAMPS; i++)
         {
            lamps[i] = 0;
         }
         return 0;
         
      case 1:
         return first + 1;
         
      case 2:
         return ((first+1)*4);
         
      case 3:
         return ((first+1)*16);
         
      default:
      }

      // Opcodes 4 to 15 act on a bank of eight lamps chosen by the low two bits, with first as a
      // bit mask. 4 to 7 set the bank exactly to the mask, 8 to 11 turn off the masked lamps, and
      // 12 to 15 turn them on; second = 5 with first = 3 lights lamps 8 and 9 and darkens 10 to
      // 15.
      switch (second >> 2)
      {
      case 1:
         for (i = 0; i < 8; i++)
         {
            lamps[i + (second & 3)*8] = (first & (1 << i)) == 0 ? 0:255;
         }
         return 0;
      case 2:
         for (i = 0; i < 8; i++)
         {
            if ((first & (1 << i)) != 0)
            {
               lamps[i + (second & 3)*8] = 0;
            }
         }
         return 0;

      case 3:
         for (i = 0; i < 8; i++)
         {
            if ((first & (1 << i)) != 0)
            {
               lamps[i + (second & 3)*8] = 255;
            }
         }
         return 0;

      // Opcodes 16 to 31 address two lamps: the low five bits of first, and first/32 plus second*8
      // masked to five bits. For second = 16 and first = 37, that is lamps 5 and 1; 16 to 19 turn
      // both on, 20 to 23 both off, 24 to 27 the first on and the second off, and 28 to 31 invert
      // both.
      case 4:
         lamps[first & 0x1f] = 255;
         lamps[((first/32)+second*8) & 0x1f] = 255;
         return 0;
      case 5:
         lamps[first & 0x1f] = 0;
         lamps[((first/32)+second*8) & 0x1f] = 0;
         return 0;
      case 6:
         lamps[first & 0x1f] = 255;
         lamps[((first/32)+second*8) & 0x1f] = 0;
         return 0;
      case 7:
         lamps[first & 0x1f] = 255-lamps[first & 0x1f];
         lamps[((first/32)+second*8) & 0x1f] = 255-lamps[((first/32)+second*8) & 0x1f];
         return 0;
      default:
      }

      // Opcodes 32 and up name a lamp in their low five bits. For 32 to 63 it is set to first;
      // higher ones fade it to full or to off over (first+1) times 1, 4 or 16 ms. For example,
      // second = 67 with first = 99 fades lamp 3 up to 255 over 100 ms.
      switch (second >> 5)
      {
      case 1:
         lamps[second&0x1f] =first;
         return 0;
      case 2:
         rampSteps[second&0x1f] = 255 - lamps[second&0x1f];
         rampTime[second&0x1f] = first + 1;
         return 0;
      case 3:
         rampSteps[second&0x1f] = 0 - lamps[second&0x1f];
         rampTime[second&0x1f] = first + 1;
         return 0;
      case 4:
         rampSteps[second&0x1f] = 255 - lamps[second&0x1f];
         rampTime[second&0x1f] = (first+1)*4;
         return 0;
      case 5:
         rampSteps[second&0x1f] = 0 - lamps[second&0x1f];
         rampTime[second&0x1f] = (first+1)*4;
         return 0;
      case 6:
         rampSteps[second&0x1f] = 255 - lamps[second&0x1f];
         rampTime[second&0x1f] = (first+1)*16;
         return 0;
      case 7:
         rampSteps[second&0x1f] = 0 - lamps[second&0x1f];
         rampTime[second&0x1f] = (first+1)*16;
         return 0;
      default:
      }
      return 0;
   }

   // Sends a break-like sync byte at 9600 baud, then the lamp levels at 38400 baud
   public void sendPacket()
   {
      // A packet is a zero byte followed by the 32 levels; any exception drops the rest of the
      // packet but leaves portConnect set.
      if (portConnect)
      {
      try
      {
         DLC.stop();
         DLC = new Serial(this, currentPort, 9600);
         DLC.write(0xc0);
         DLC.stop();
         DLC = new Serial(this, currentPort, 38400);
         DLC.write(0);
         for ( int i = 0; i < LAMPS; i++)
         {
            DLC.write(lamps[i]);
         }
         return;
         }
         catch(Exception e)
         {
            return;
         }
      }
   }

   /**
    * Each call is one 20 ms step. A fade moves by its remaining change times TIMEOUT over its
    * remaining time, and the last step applies the remainder exactly: 255 over 100 ms gives five
    * steps of 51. Every level is then clamped to 0 through 255.
    */
   public void checkRamps()
   {
      int i, s;
      for (i = 0; i < LAMPS; i++)
      {
         if (rampSteps[i] != 0)
         {
            if (rampTime[i] <= TIMEOUT)
            {
               lamps[i] += rampSteps[i];
               rampSteps[i] = 0;
               rampTime[i] = 0;
            }
               else
            {
               s = (rampSteps[i] * TIMEOUT) / rampTime[i];
               lamps[i] += s;
               rampSteps[i] -= s;
               rampTime[i] -= TIMEOUT;
            }
         }
         if (lamps[i] < 0)
         {
            lamps[i] = 0;
         }
         if (lamps[i] > 255)
         {
            lamps[i] = 255;
         }
      }
   }

   /**
    * Processing calls this before setup; the window is fixed at 480 by 320 with the P3D renderer.
    */
   public void settings()
   {
      size(480, 320, P3D);
   }
}
