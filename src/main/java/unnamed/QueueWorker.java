/*
 * Background thread that works through queued paint tasks for media items. Each task is an
 * Object[3] of int[]{slot index, entry position}, a MediaItem and a key. A pass paints each queued
 * slot with FileUtils.paintSlot, and when paintSlot reports a change and no slot is set for the
 * key, it records the item's entry for that key. The canvas is refreshed during and after each
 * pass. The worker waits on lock while queue is empty and removes finished tasks under the same
 * lock. Every Throwable is caught, so run() loops forever.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

final class QueueWorker extends Thread
{
  Vector queue;
  Object lock;
  private final MainCanvas canvas;

  static
  {
    MultiME.classLoaded("d");
  }

  QueueWorker(MainCanvas canvas)
  {
    this.canvas = canvas;
    queue = new Vector();
    lock = new Object();
  }

  public final void run()
  {
    Object[] task;
    for (;;)
    {
      try
      {
        while (true)
        {
          // wait until tasks are queued
          if (queue == null || queue.size() == 0)
          {
            try
            {
              synchronized (lock)
              {
                // Rechecked inside the lock, since a task may arrive between the first check and
                // taking the lock.
                if (queue.size() == 0)
                  lock.wait();
              }
            }
            catch (InterruptedException e)
              {
              }
          }

          // When MainCanvas.hasMemory accepts 256 << 10 = 262144 bytes, the first task's item gets
          // notifyItem code 1 before painting.
          if (MainCanvas.hasMemory(256 << 10))
          {
            try
            {
              MediaItem item = MediaItem.class.cast(Object[].class.cast(queue.elementAt(0))[1]);
              MainCanvas.notifyItem(1, item);
            }
            catch (Throwable t)
            {
            }
          }
          short slotFlags = -1;
          int slotIndex = -1;
          short slotFormat = -1;
          int slotSize = -1;
          int x = -1;
          int y = -1;
          int w = -1;
          int h = -1;
          int seen = 0;
          long start = System.currentTimeMillis();
          for (int i = 0; i < (seen = queue.size()); i++)
          {
            try
            {
              task = Object[].class.cast(queue.elementAt(i));
              // Null tasks, and tasks not three elements long, are skipped but are still removed
              // at the end of the pass.
              if (task == null || task.length != 3)
                continue;
              int index = ((int[]) task[0])[0];
              int position = ((int[]) task[0])[1];
              MediaItem item = MediaItem.class.cast(task[1]);
              // When hasBit reports bit 2 in the item's flags, the pass stops; seen then equals
              // the queue size at that check, so every queued task, painted or not, is removed.
              if (FileUtils.hasBit(item.flags, 2))
                break;
              try
              {
                slotFlags = item.slotFlags[index];
                slotIndex = item.slotIndex[index];
                slotFormat = item.slotFormat[index];
                slotSize = item.slotSize[index];
                // A scaled item paints at its scaled origin, with the view size converted by
                // toWidth and toHeight; otherwise the raw position and view size are used.
                boolean scaled = item.isScaled();
                x = scaled ? item.scaledX : item.x;
                y = scaled ? item.scaledY : item.y;
                w = scaled ? item.toWidth(item.viewWidth) : (int) item.viewWidth;
                h = scaled ? item.toHeight(item.viewHeight) : (int) item.viewHeight;
              }
              catch (Exception e)
              {
              }
              boolean change = FileUtils.paintSlot(slotFlags, slotIndex, slotFormat, slotSize, x, y, w, h);
              if (change)
              {
                if (MainCanvas.slotOf(task[2]) == null)
                  MainCanvas.setSlot(task[2], item.getEntry(position));
              }
              // refresh at most every 300 ms, and after the last task
              if (System.currentTimeMillis() - start >= 300)
              {
                // Bit 2 of repaintFlags is set before each refresh.
                item.repaintFlags |= 2;
                canvas.refreshCanvas();
                start = System.currentTimeMillis();
              }
              else if (i == queue.size() - 1)
              {
                item.repaintFlags |= 2;
                canvas.refreshCanvas();
              }
            }
            catch (Throwable t)
              {
              }
          }
          // drop the tasks the pass has seen; tasks queued after its last check stay for the next pass
          synchronized (lock)
          {
            while (seen-- > 0 && queue.size() > 0)
              queue.removeElementAt(0);
          }
        }
      }
      catch (Throwable t)
        {
        }
    }
  }

  public static void staticClinitSuperClone()
    {
      MultiME.classLoaded("d");
    }

  public static void staticSuperCleaningRoutine()
    {
    }
}
