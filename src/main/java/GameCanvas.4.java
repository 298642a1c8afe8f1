/*
 * Drives a fixed 128×128 game screen and the helpers it relies on. The run loop repaints about
 * every 110 ms while isPaused is set. paint dispatches two events to the handler for the command
 * on top of commandStack, draws a falling-particle overlay in state 40, and then clears the
 * per-frame input fields. Alongside it sit a 15-slot object pool with per-slot flags, integer math
 * helpers, and a resource pack reader. The reader either caches every entry or streams entries
 * strictly forward, so loadPack must run before readPackEntry. All state is static and shared
 * between the paint thread and the callers.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   private static int[] columnWidths = new int[]{50, 30, 30, 63, 50};
   private static int[] columnHeights = new int[]{54, 45, 15, 15, 55};
   private static int[] bannerIds = new int[]{319, 328};
   static byte[][] dataArrays;
   static byte[][] dataArraysB;
   static byte[] dataBlockE;
   public static boolean animationDone;
   static Graphics screenGraphics;
   static int poolSize;
   static int[] baseTable2;
   private static Sprite backButton;
   public static boolean isPaused;
   /**
    * Set for the duration of paint so that a nested or overlapping paint call returns at once
    * instead of running the frame twice.
    */
   private static boolean painting;
   static TextPainter doorLayer;
   public static long startTime;
   /**
    * Holds the time at which the canvas was hidden, and -1 once showNotify has credited that gap
    * to startTime.
    */
   private static long frameTimer;
   private static int animTick;
   static int pendingActions;
   private static boolean shakeUp;
   /**
    * Pool storage of 15 slots; inputBuffer2 holds each slot's flag: 0 means not offered, -1 means
    * free for reuse by findPooled, and 1 means locked.
    */
   private static Object[] cachedObjects;
   private static byte[] inputBuffer2;
   private static final Random random;
   private static int phase;
   static int frameCounter2;
   private static boolean hidden;
   private static int levelCount;
   /**
    * Index of the next unread pack entry when reading from the stream without a cache.
    */
   private static int dealCounter;
   /**
    * Pack offsets in header order; entry i spans packOffsets[i] up to packOffsets[i+1], so only
    * levelCount-1 entries exist.
    */
   private static int[] packOffsets;
   private static byte[][] cacheData;
   private static InputStream dataStream;
   /**
    * paint, hideNotify and showNotify only ever read the top entry, commandStack[stackPointer].
    */
   private static int[] commandStack;
   private static int stackPointer;
   static int keyMask;
   static int heldKeys;
   private static int currentPoints;
   static int pointerState;
   /**
    * The particle arrays each hold 16 entries, and each coordinate is kept in 0..127 by the wrap
    * in paint.
    */
   private static int[] particleX;
   private static int[] particleY;
   private static int[] particleRadius;
   private static int[] particleSize;
   private static byte[] particleKinds;
   private static boolean effectActive;
   private static int effectTimer;
   static boolean largeMode;
   private static int animIndex;
   private static int animValue;
   private static int selectedItem;
   private static boolean needsRedraw;

   /**
    * Reuses any pooled Sprite flagged -1, or creates and registers a new one. Neither path locks
    * the sprite, so it stays visible to later findPooled calls until lockPooled is called on it.
    */
   public static Sprite obtainPacket() {
      Sprite sprite;
      if((sprite = (Sprite)findPooled(1)) == null) {
         registerPooled(sprite = new Sprite(null, 0, 0));
      }

      return sprite;
   }

   /**
    * Counts occupied slots in O(n); an empty array gives 0.
    */
   public static int countNonNull(Object[] items) {
      int count = 0;

      for(int i = 0; i < items.length; ++i) {
         if(items[i] != null) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Compares by reference (==), not equals, and returns the first match.
    */
   public static int indexOfIdentity(Object[] items, Object target, int start) {
      for(int i = 0; i < items.length; ++i) {
         if(items[i] == target) {
            return i;
         }
      }

      return -1;
   }

   /**
    * An object that is already present keeps its slot, so adding it twice never uses a second
    * slot; otherwise the first null slot is taken. When the pool is full, slot is -1 and the store
    * throws ArrayIndexOutOfBoundsException.
    */
   public static int addToPool(Object[] pool, Object item) {
      int slot;
      if((slot = indexOfIdentity(pool, item, 0)) < 0) {
         slot = indexOfIdentity(pool, (Object)null, 0);
      }

      new StringBuffer().append("Object Pool overflow @").append(pool).toString();
      pool[slot] = item;
      return slot;
   }

   /**
    * Returns -1 and changes nothing when the item is absent.
    */
   public static int removeFromPool(Object[] pool, Object item) {
      int slot;
      if((slot = indexOfIdentity(pool, item, 0)) >= 0) {
         pool[slot] = null;
      }

      return slot;
   }

   /**
    * Empties every slot and resets every flag, dropping locks as well.
    */
   public static void clearPool() {
      for(int i = 0; i < 15; ++i) {
         cachedObjects[i] = null;
         inputBuffer2[i] = 0;
      }

   }

   /**
    * Unlocks everything: each occupied slot becomes reusable (-1), including slots that were
    * locked with 1.
    */
   public static void refreshPoolFlags() {
      for(int i = 0; i < 15; ++i) {
         if(cachedObjects[i] != null) {
            inputBuffer2[i] = -1;
         } else {
            inputBuffer2[i] = 0;
         }
      }

   }

   /**
    * Only marks an object that is already pooled; unknown or null objects are ignored, not added.
    */
   public static void releasePooled(Object item) {
      if(item == null) {
         return;
      }

      int slot;
      if((slot = indexOfIdentity(cachedObjects, item, 0)) >= 0) {
         inputBuffer2[slot] = -1;
      }

   }

   /**
    * Adds the object first if needed, then sets flag 1 so findPooled skips it until it is released
    * or the flags are refreshed.
    */
   public static void lockPooled(Object item) {
      if(item == null) {
         return;
      }

      int slot;
      if((slot = indexOfIdentity(cachedObjects, item, 0)) < 0) {
         slot = registerPooled(item);
      }

      inputBuffer2[slot] = 1;
   }

   // Returns the first pooled object flagged as reusable (-1) that matches the requested kind.
   public static Object findPooled(int kind) {
      // The returned object's flag is left at -1, so the caller must lock it, or the next search
      // can hand out the same object.
      for(int i = 0; i < 15; ++i) {
         if(inputBuffer2[i] == -1) {
            switch(kind) {
            case 0: {
               Entity entity;
               if(cachedObjects[i] instanceof Entity) {
                  entity = (Entity)cachedObjects[i];
                  if(entity.type == 6 || entity.type == 10) {
                     return cachedObjects[i];
                  }
               }
               break;
            }
            case 1:
               if(cachedObjects[i] instanceof Sprite) {
                  return cachedObjects[i];
               }
               break;
            case 2: {
               Entity entity;
               if(cachedObjects[i] instanceof Entity) {
                  entity = (Entity)cachedObjects[i];
                  if(entity.type != 6 || entity.type != 10) {
                     return cachedObjects[i];
                  }
               }
               break;
            }
            case 3:
               if(cachedObjects[i] instanceof int[]) {
                  return cachedObjects[i];
               }
            }
         }
      }

      return null;
   }

   /**
    * Keeps an existing lock when an already locked object is registered again; any other slot
    * becomes reusable (-1).
    */
   public static int registerPooled(Object item) {
      if(item == null) {
         return -1;
      } else {
         int slot = addToPool(cachedObjects, item);
         if(inputBuffer2[slot] != 1) {
            inputBuffer2[slot] = -1;
         }

         return slot;
      }
   }

   /**
    * Returns a value in min..max inclusive and never calls the generator when both bounds are
    * equal. Example: with min 1 and max 2 the result is 1 + value % 2, which is 1 or 2.
    */
   static int randomRange(int min, int max) {
      if(max != min) {
         int value;
         if((value = random.nextInt()) < 0) {
            value = -value;
         }

         return min + value % (max - min + 1);
      } else {
         return max;
      }
   }

   /**
    * Rescales the angle, then applies the cubic x - x³/98304 in integer math. Example: 900 scales
    * to 201, 201³/98304 truncates to 82, and the result is 119.
    */
   static int smoothCurve(int angle) {
      angle = angle * 804 / 3600;
      return angle - angle * angle * angle / 98304;
   }

   /**
    * Quadratic 128 - x²/256 on the same rescaled angle. Example: 900 scales to 201, 40401/256 =
    * 157, and the result is -29.
    */
   static int cosineLike(int angle) {
      angle = angle * 804 / 3600;
      return 128 - angle * angle / 256;
   }

   // Bitwise square root of value, keeping up to precision fractional bits.
   static int integerSqrt(long value, int precision) {
      // Negative input or negative precision gives 0.
      if(value >= 0L && precision >= 0) {
         if(precision > 30) {
            precision = 30;
         }

         int maxBits = 30;

         // Finds the smallest digits with value < 16^digits and sets maxBits = 2·digits - 1.
         // Example: 100 < 256 gives digits 2 and maxBits 3.
         for(int digits = 1; digits <= 15; ++digits) {
            if(value < 1L << (digits << 2)) {
               maxBits = (digits << 1) - 1;
               break;
            }
         }

         int shift;
         // The right shift must be even so that bit pairs stay aligned; half of it, resultShift,
         // is applied back to the root at the end.
         if((shift = (maxBits - 1 << 1) - precision) < 0) {
            shift = 0;
         } else if(shift % 2 != 0) {
            --shift;
         }

         long remainder = value >>> shift;
         int resultShift = shift >>> 1;
         int bit = Math.min(precision, maxBits);
         long root = 0L;
         long step = (long)(1 << bit);

         // Restoring digit-by-digit square root: each pass tries adding step to root and keeps it
         // when ((root·2)+step)·2^bit fits in the remainder. Example: value 100 with precision 3
         // gives shift 0 and tries steps 8, 4, 2, 1; it keeps 8 and 2, so the result is 10.
         do {
            int currentBit = bit--;
            long trial;
            if(remainder >= (trial = (root << 1) + step << currentBit)) {
               root += step;
               remainder -= trial;
            }
         } while((step >>= 1) > 0L);

         return (int)(root << resultShift);
      } else {
         return 0;
      }
   }

   private static void swapElements(Object array, int first, int second) {
      int kind;
      // A nested array is forced to kind 3 because its outer level holds arrays as objects; kinds
      // 0 to 2 are byte, short and int arrays.
      if((kind = arrayElementKind(array)) >= 0 && arrayDepth(array) > 1) {
         kind = 3;
      }

      byte[] bytes;
      byte byteValue;
      short[] shorts;
      short shortValue;
      int[] ints;
      int intValue;
      Object[] objects;
      Object objectValue;
      switch(kind) {
      case 0:
         byteValue = (bytes = (byte[])array)[first];
         bytes[first] = bytes[second];
         bytes[second] = byteValue;
         break;
      case 1:
         shortValue = (shorts = (short[])array)[first];
         shorts[first] = shorts[second];
         shorts[second] = shortValue;
         break;
      case 2:
         intValue = (ints = (int[])array)[first];
         ints[first] = ints[second];
         ints[second] = intValue;
         break;
      case 3:
         objectValue = (objects = (Object[])array)[first];
         objects[first] = objects[second];
         objects[second] = objectValue;
      }

   }

   // Insertion sort of keys up to toIndex, applying the same swaps to items.
   static void sortParallel(Object[] items, int[] keys, int fromIndex, int toIndex) {
      new StringBuffer().append("fromIndex(").append(0).append(") > toIndex(").append(toIndex).append(")").toString();
      new StringBuffer().append("Array index out of range: ").append(0).toString();
      new StringBuffer().append("Array index out of range: ").append(keys.length).toString();

      // Ascending insertion sort over indices 0..toIndex inclusive; the strict > keeps equal keys
      // in their order. Example: keys {3,1,2} become {1,2,3}, and items receive the same two
      // swaps.
      for(int i = 0; i <= toIndex; ++i) {
         for(int j = i; j > 0 && keys[j - 1] > keys[j]; --j) {
            swapElements(keys, j, j - 1);
            swapElements(items, j, j - 1);
         }
      }

   }

   /**
    * Linear search returning the first index equal to value; null or an Object array gives -1.
    */
   private static int indexOfValue(Object array, int value) {
      if(array == null) {
         return -1;
      } else {
         int kind = arrayElementKind(array);
         byte[] bytes;
         int byteIndex;
         short[] shorts;
         int index;
         int[] ints;
         switch(kind) {
         case 0:
            bytes = (byte[])array;
            byteIndex = 0;

            while(true) {
               if(byteIndex >= bytes.length) {
                  return -1;
               }

               if(bytes[byteIndex] == value) {
                  return byteIndex;
               }

               ++byteIndex;
            }
         case 1:
            shorts = (short[])array;
            index = 0;

            while(index < shorts.length) {
               if(shorts[index] == value) {
                  return index;
               }

               ++index;
            }
            break;
         case 2:
            ints = (int[])array;
            index = 0;

            while(index < ints.length) {
               if(ints[index] == value) {
                  return index;
               }

               ++index;
            }
         }

         return -1;
      }
   }

   /**
    * Swaps within pairs 1↔2, 3↔4, 5↔6 and 7↔8: an even value goes down by one, an odd value up by
    * one. Example: 4 gives 3 and 5 gives 6, while 0 or 9 comes back unchanged.
    */
   static int pairIndex(int value) {
      return value >= 1 && value <= 8?(value & 1) == 0?value - 1:value + 1:value;
   }

   protected final void paint(Graphics graphics) {
      if(!painting) {
         graphics.setClip(0, 0, 128, 128);
         painting = true;
         screenGraphics = graphics;
         // Takes a snapshot of selectedItem so that a change made while handling this frame forces
         // another redraw below.
         phase = selectedItem;
         // Event 2 is always sent before event 1 for the same top command.
         handleStateEvent(commandStack[stackPointer], 2);
         handleStateEvent(commandStack[stackPointer], 1);
         if(commandStack[stackPointer] == 40 && largeMode) {
            Graphics gfx = screenGraphics;
            // Each frame re-randomises one particle, in turn by frame number, with values in
            // 0..128. Example: a roll of 50 gives (50<<7)/100 = 64.
            int slot = frameCounter2 % 16;
            particleSize[slot] = (randomRange(0, 100) << 7) / 100;
            particleRadius[slot] = (randomRange(0, 100) << 7) / 100;
            gfx.setColor(16777215);
            if(effectActive && effectTimer <= 1) {
               // While the effect runs, the timer restarts in 20..100 once it falls to 1 or below.
               effectTimer = 20 + randomRange(0, 80);
            }

            for(int i = 0; i < 16; ++i) {
               if(effectActive) {
                  if(particleKinds[i] == 0) {
                     particleY[i] += 45;
                     particleX[i] -= 18;
                  } else {
                     particleY[i] += 47;
                     particleX[i] -= 18;
                  }

                  // Adding 128 before the modulo keeps coordinates that went as low as -128
                  // non-negative. Example: x 10 minus 18 is -8, which wraps to 120.
                  particleY[i] = (particleY[i] + 128) % 128;
                  particleRadius[i] = (particleRadius[i] + 128) % 128;
                  particleX[i] = (particleX[i] + 128) % 128;
                  particleSize[i] = (particleSize[i] + 128) % 128;
               }

               if(particleKinds[i] != 0) {
                  if(pendingActions != 0) {
                     // Clips a horizontal band centred on row 64; 64/pendingActions is divided
                     // before multiplying. Example: 4 pending actions at tick 1 give 16, then 48
                     // when not shakeUp, so a band 32 rows tall is drawn from row 48.
                     int clipTop = 64 / pendingActions * animTick;
                     if(!shakeUp) {
                        clipTop = 64 - clipTop;
                     }

                     gfx.setClip(0, clipTop, 128, 128 - clipTop * 2);
                  } else {
                     gfx.setClip(0, 0, 128, 128);
                  }

                  // Large mode draws only the short streak or the dot, while normal mode picks
                  // among six cases, where 5 draws nothing.
                  switch(randomRange(largeMode?1:0, largeMode?2:5)) {
                  case 0:
                  case 1:
                     if(largeMode) {
                        gfx.drawLine(particleX[i], particleY[i], particleX[i] - 3, particleY[i] + 6);
                     } else {
                        gfx.drawLine(particleX[i], particleY[i], particleX[i] - 7, particleY[i] + 13);
                     }
                     break;
                  case 2:
                     gfx.drawLine(particleX[i] - 7, particleY[i] + 13, particleX[i] - 7, particleY[i] + 13);
                     break;
                  case 3: {
                     int dropX = particleX[i] - 8;
                     int dropY = particleY[i] + 12;
                     randomRange(60, 100);
                     fillColorRectAt(gfx, 16777215, dropX, dropY, 2, 2);
                     dropX = particleX[i] - 6;
                     dropY = particleY[i] + 11;
                     randomRange(60, 100);
                     fillColorRectAt(gfx, 16777215, dropX, dropY, 1, 1);
                     break;
                  }
                  case 4: {
                     int dropX = particleX[i] - 10;
                     int dropY = particleY[i] + 12;
                     randomRange(60, 100);
                     fillColorRectAt(gfx, 16777215, dropX, dropY, 1, 1);
                     dropX = particleX[i] - 7;
                     dropY = particleY[i] + 11;
                     randomRange(60, 100);
                     fillColorRectAt(gfx, 16777215, dropX, dropY, 1, 1);
                     dropX = particleX[i] - 4;
                     dropY = particleY[i] + 14;
                     randomRange(60, 100);
                     fillColorRectAt(gfx, 16777215, dropX, dropY, 1, 1);
                     dropX = particleX[i] - 7;
                     dropY = particleY[i] + 15;
                     randomRange(60, 100);
                     fillColorRectAt(gfx, 16777215, dropX, dropY, 1, 1);
                     break;
                  }
                  }

                  gfx.setClip(0, 0, 128, 128);
               }
            }
         }

         needsRedraw = needsRedraw;
         resetClip(screenGraphics, 0, 0, 128, 128);
         if(phase != selectedItem) {
            needsRedraw = true;
         }

         // Keys in currentPoints stop counting as held; the other input fields are per-frame and
         // are zeroed after the frame is drawn.
         heldKeys &= ~currentPoints;
         keyMask = 0;
         currentPoints = 0;
         pointerState = 0;
         // The frame counter chooses which particle is re-randomised next frame.
         ++frameCounter2;
         painting = false;
      }

   }

   public final void run() {
      try {
         // Runs only while isPaused is true and ends silently on any exception.
         while(isPaused) {
            if(hidden) {
               Thread.yield();
            } else {
               long frameStart = System.currentTimeMillis();
               repaint();
               // serviceRepaints blocks until paint finishes, so the 100 ms wait below measures
               // from the start of the frame.
               serviceRepaints();

               long now;
               // Yields until 100 ms have passed; a clock that goes backwards (now < frameStart)
               // also ends the wait.
               for(now = System.currentTimeMillis(); Math.abs(now - frameStart) <= 100L && now >= frameStart; now = System.currentTimeMillis()) {
                  Thread.yield();
               }

               try {
                  Thread.sleep(10L);
               } catch (Exception ignored) {
               }
            }
         }
      } catch (Exception ignored) {
      }
   }

   protected final void hideNotify() {
      clearKeyState();
      hidden = true;
      // Sound is kept as it is when command 42 is on top.
      if(commandStack[stackPointer] != 42) {
         rememberSound();
      }

      // Records when the canvas was hidden so that showNotify can take this gap out of elapsed
      // time.
      frameTimer = System.currentTimeMillis();
   }

   protected final void showNotify() {
      hidden = false;
      // When a command can start, mode 0 is entered instead of restoring the remembered sound.
      if(canStartCommand()) {
         setMode(0);
      } else if(commandStack[stackPointer] != 42) {
         restoreSound();
      }

      if(frameTimer > 0L) {
         // Moves startTime forward by the hidden duration; resetting frameTimer to -1 makes sure
         // the gap is credited only once.
         startTime += System.currentTimeMillis() - frameTimer;
         frameTimer = -1L;
      }

      needsRedraw = true;
   }

   // Reads the pack header (entry count and offsets); when cacheAll is set every entry is loaded into memory.
   static void loadPack(String resourceName, boolean cacheAll) {
      try {
         // Any earlier pack and its stream are released first, so only one pack is ever open.
         closePack();
         Object owner = GloftRG09.instance;
         dataStream = owner.getClass().getResourceAsStream(resourceName);
         // The header count is 16-bit little-endian, and each offset that follows is 32-bit
         // little-endian. Example: bytes 03 00 give 3 offsets and therefore 2 entries.
         levelCount = dataStream.read() & 255;
         int highByte = (dataStream.read() & 255) << 8;
         levelCount += highByte;
         packOffsets = new int[levelCount];

         int i;
         for(i = 0; i < levelCount; ++i) {
            packOffsets[i] = dataStream.read() & 255;
            packOffsets[i] += (dataStream.read() & 255) << 8;
            packOffsets[i] += (dataStream.read() & 255) << 16;
            packOffsets[i] += (dataStream.read() & 255) << 24;
         }

         int size;
         if(cacheAll) {
            cacheData = new byte[levelCount][];
            i = 0;

            // Reads the entries back to back in order, so they are expected to follow the header
            // contiguously; an entry of size zero stays null.
            while(i < levelCount - 1) {
               if((size = packOffsets[i + 1] - packOffsets[i]) > 0) {
                  byte[] entry = new byte[size];
                  cacheData[i] = entry;
                  dataStream.read(cacheData[i]);
               }

               ++i;
            }

            dataStream.close();
            dataStream = null;
            System.gc();
         } else {
            // In streaming mode the stream stays open, and reading starts before entry 0.
            dealCounter = 0;
         }
      } catch (Exception ex) {
         Exception failure = ex;
         ex.printStackTrace();
      }

      System.gc();
   }

   static void closePack() {
      packOffsets = null;
      cacheData = null;
      levelCount = 0;
      if(dataStream != null) {
         try {
            dataStream.close();
         } catch (Exception ex) {
            Exception failure = ex;
            ex.printStackTrace();
         } finally {
            dataStream = null;
         }
      }

      System.gc();
   }

   // Without a cache, entries can only be read forward from the open stream.
   static byte[] readPackEntry(int index, boolean unusedFlag, byte[] unusedBuffer) {
      byte[] data = null;
      // Valid indices are 0..levelCount-2, because the last offset only marks where the final
      // entry ends.
      if(index >= 0 && index < levelCount - 1) {
         int size;
         if((size = packOffsets[index + 1] - packOffsets[index]) == 0) {
            return null;
         } else if(cacheData == null) {
            try {
               if(index < dealCounter) {
                  return null;
               }

               int skip;
               // Skips the bytes between the next unread entry and the requested one. Example:
               // after reading entry 0, dealCounter is 1, and asking for entry 3 skips
               // packOffsets[3] - packOffsets[1] bytes.
               if((skip = packOffsets[index] - packOffsets[dealCounter]) > 0) {
                  while(skip > 0) {
                     dataStream.read();
                     --skip;
                  }
               }

               data = new byte[size];
               dataStream.read(data);
               // Every entry up to index now counts as consumed, so requesting any of them again
               // returns null.
               dealCounter = index + 1;
            } catch (Exception ex) {
               Exception failure = ex;
               ex.printStackTrace();
            }

            System.gc();
            return data;
         } else {
            // The cached array itself is returned, so changes made by the caller show up in later
            // reads of the same entry.
            return data = cacheData[index];
         }
      } else {
         System.err.println("index Out of Pack border error!");
         return null;
      }
   }
}
