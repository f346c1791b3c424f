/*
 * Runs one deferred screen or camera action on its own thread, chosen by the target's runtime type
 * and an int action code passed to the constructor. run() tests the target against each supported
 * type in turn and calls the method matching the code. A code a branch does not list, or a target
 * of any other type, makes run() return without doing anything. The camera branch starts a live
 * preview for code 0 and takes a snapshot into MainCanvas's shared form for code 1, reporting the
 * outcome through the camera's state field.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VideoControl;

import multime.MultiME;

final class ActionThread extends Thread
{
  private Object target = null;
  private int action = 0;

  static
  {
    MultiME.classLoaded("b");
  }

  /**
   * action selects the operation within the target's branch; target is stored as given, and if it
   * is null no instanceof test passes.
   */
  public ActionThread(int action, Object target)
  {
    this.action = action;
    this.target = target;
  }

  public final void run()
  {
    if (target instanceof DownloadManager)
    {
      int actionId = action;
      DownloadManager screen = (DownloadManager) target;
      switch (actionId)
      {
        case 0:
          screen.resumeTask();
          return;
        case 1:
          screen.applyRename();
          return;
      }
    }
    else if (target instanceof FileBrowser)
    {
      int actionId = action;
      FileBrowser browser = (FileBrowser) target;
      switch (actionId)
      {
        case 0:
          browser.paste();
          return;
        case 1:
          browser.applyRename();
          return;
        case 2:
          browser.deleteSelected();
          return;
      }
    }
    else if (target instanceof UserOptions)
    {
      int actionId = action;
      // Both calls here are static, as are the first two MainCanvas actions; the instance only
      // selects the branch.
      switch (actionId)
      {
        case 0:
          UserOptions.resetDefaults();
          return;
        case 1:
          UserOptions.reloadSettings();
          return;
      }
    }
    else if (target instanceof MainCanvas)
    {
      int actionId = action;
      MainCanvas canvas = (MainCanvas) target;
      switch (actionId)
      {
        case 0:
          MainCanvas.saveState();
          return;
        case 1:
          MainCanvas.restoreState();
          return;
        case 2:
          canvas.redraw();
          return;
      }
    }
    else if (target instanceof CameraScreen)
    {
      int actionId = action;
      CameraScreen camera = (CameraScreen) target;
      switch (actionId)
      {
        case 0:
          try
          {
            // An interrupted pause is ignored and the player is created anyway.
            Thread.sleep(100);
          }
          catch (Exception e)
          {
          }
          try
          {
            // The MMAPI steps run in order: realize and prefetch before getControl, and
            // initDisplayMode before setDisplayFullScreen and setVisible. Any Throwable along the
            // way, such as an unsupported capture locator, sets state 13 instead of 12.
            camera.player = Manager.createPlayer(MainCanvas.useImageCapture() ? "capture://image" : "capture://video");
            camera.player.realize();
            camera.player.prefetch();
            camera.videoControl = (VideoControl) camera.player.getControl("VideoControl");
            camera.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, camera);
            camera.videoControl.setDisplayFullScreen(true);
            camera.player.start();
            camera.videoControl.setVisible(true);
            camera.state = 12;
          }
          catch (Throwable t)
          {
            camera.state = 13;
          }
          finally
          {
            // In finally so the close command is offered whether or not the preview started.
            camera.addCommand(camera.closeCommand);
          }
          return;
        case 1:
          Image image;
          if (camera.videoControl != null)
          {
            if (MainCanvas.snapshotData != null)
              MainCanvas.snapshotData = null;
            try
            {
              // getSnapshot(null) asks for the default encoding; the bytes are kept in
              // MainCanvas.snapshotData and decoded into an Image, and the title shows message 106
              // followed by the formatted byte count. If this throws, the camera is released and
              // state becomes 24; with no video control nothing changes.
              image = Image.createImage(MainCanvas.snapshotData = camera.videoControl.getSnapshot(null), 0, MainCanvas.snapshotData.length);
              MainCanvas.snapshotForm.deleteAll();
              MainCanvas.snapshotForm.setTitle(new StringBuffer().append(WebClient.alertMessages[106]).append(FileUtils.formatSize(MainCanvas.snapshotData == null ? 0L : MainCanvas.snapshotData.length)).toString());
              MainCanvas.snapshotForm.append(image);
              camera.state = 23;
              return;
            }
            catch (Throwable t)
            {
              camera.releaseCamera();
              camera.state = 24;
            }
          }
          return;
      }
    }
  }

  public static void staticClinitSuperClone()
    {
      MultiME.classLoaded("b");
    }

  public static void staticSuperCleaningRoutine()
    {
    }
}
