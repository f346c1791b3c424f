package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The start-up screen: shows the welcome text and the progress of the start while the main canvas
 * loads its settings; mode is 1 until the start has finished.
 */
public final class BrowserScreen extends Canvas {

   /** 1 while the program is still starting, 0 afterwards. */
   public int mode;
   /** True when a saved session will be reopened instead of the home page. */
   public boolean sessionReady;
   private final WebClient client;
   private String status;
   private int step;
   private int steps = 1;
   /** Addresses of the saved windows while this screen offers to reopen them, else null. */
   private Vector offered;

   public BrowserScreen(WebClient client) {
      this.client = client;
      setFullScreenMode(true);
   }

   /** Shows the screen in the given mode (1 = starting) and paints it at once. */
   public void start(int mode) {
      this.mode = mode;
      this.step = 0;
      // One more step when a saved session is to be reopened: 4 instead of 3.
      this.steps = sessionReady ? 4 : 3;
      this.status = WebClient.aboutLabels[2];
      repaint();
      serviceRepaints();
   }

   /** Progress of the start: the text of the step and how far it is (step of total). */
   public void setStatus(String text, int step, int total) {
      this.status = text;
      this.step = step;
      // A total of 0 or less becomes 1, so the step / steps division in paint never divides by
      // zero.
      this.steps = total > 0 ? total : 1;
      if (isShown()) {
         repaint();
         serviceRepaints();
      }
   }

   /** Offers to reopen the saved windows: left key or fire reopens them, right key goes home. */
   public void offerSession(Vector urls) {
      offered = urls;
      status = WebClient.mainMenuLabels[23] + " (" + urls.size() + ")";
      // The bar is drawn full while the question is shown.
      step = steps;
      repaint();
   }

   private void answer(boolean reopen) {
      // Cleared before the call back, so paint and the key handlers stop treating the screen as a
      // question.
      offered = null;
      sessionReady = false;
      mode = 0;
      if (WebClient.mainCanvas != null) {
         WebClient.mainCanvas.answerSession(reopen);
      }
   }

   protected void paint(Graphics g) {
      int w = getWidth();
      int h = getHeight();
      int band = h * 2 / 3;
      g.setColor(0x1C86EE);
      g.fillRect(0, 0, w, band);
      g.setColor(0x0B5FB8);
      g.fillRect(0, band, w, h - band);
      Font big = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
      Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      int y = h / 3 - big.getHeight();
      g.setColor(0xFFFFFF);
      g.setFont(big);
      g.drawString(WebClient.aboutLabels[1], w / 2, y, Graphics.TOP | Graphics.HCENTER);
      y += big.getHeight() + 4;
      g.setFont(small);
      drawWrapped(g, WebClient.aboutLabels[9], w / 2, y, w - 16, small);
      // progress bar with the text of the current step
      int barW = w * 3 / 4;
      int barX = (w - barW) / 2;
      int barY = band - small.getHeight() - 14;
      g.setColor(0xFFFFFF);
      g.drawRect(barX, barY, barW, 8);
      // Example: barW 180 at step 2 of 3 fills 120 pixels. Outside the start (mode not 1) the bar
      // is always full.
      int done = mode == 1 ? barW * step / steps : barW;
      // The fill sits 2 pixels inside the frame. max keeps the width from going negative at the
      // very start.
      g.fillRect(barX + 2, barY + 2, Math.max(0, done - 3), 5);
      if (status != null) {
         g.drawString(status.trim(), w / 2, barY + 12, Graphics.TOP | Graphics.HCENTER);
      }
      Vector urls = offered;
      if (urls != null) {
         // the saved addresses, one a line, and the two answers on the soft keys
         int ly = band + 4;
         // Lines stop above the soft-key labels; addresses that do not fit are not drawn.
         for (int i = 0; i < urls.size() && ly + small.getHeight() < h - small.getHeight() - 2; i++) {
            String u = (String)urls.elementAt(i);
            int n = u.length();
            // Cuts one character at a time until the address fits; at least one character is
            // always kept.
            while (n > 1 && small.substringWidth(u, 0, n) > w - 8) {
               n--;
            }
            g.drawSubstring(u, 0, n, 4, ly, Graphics.TOP | Graphics.LEFT);
            ly += small.getHeight();
         }
         g.drawString(WebClient.mainMenuLabels[0], 4, h - 2, Graphics.BOTTOM | Graphics.LEFT);
         g.drawString(WebClient.mainMenuLabels[6], w - 4, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
         return;
      }
      if (mode != 1) {
         // the start is over but this screen is shown again: the right key label leaves it
         g.drawString(WebClient.aboutLabels[10], w - 4, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
      }
   }

   private static void drawWrapped(Graphics g, String text, int cx, int y, int width, Font f) {
      String rest = text;
      while (rest.length() > 0) {
         int n = rest.length();
         // Breaks at the last space before n, else drops one character. n stays at least 1, so
         // rest always shrinks and the loop ends.
         while (n > 1 && f.substringWidth(rest, 0, n) > width) {
            int sp = rest.lastIndexOf(' ', n - 1);
            n = sp > 0 ? sp : n - 1;
         }
         g.drawString(rest.substring(0, n).trim(), cx, y, Graphics.TOP | Graphics.HCENTER);
         y += f.getHeight();
         rest = rest.substring(n).trim();
      }
   }

   /** After the start any key leaves this screen for the main canvas. */
   protected void keyPressed(int keyCode) {
      if (offered != null) {
         // Right soft key (-7) declines. Left soft key (-6), 5 or fire reopens. Other keys do
         // nothing while the question is shown.
         if (keyCode == -7) {
            answer(false);
         } else if (keyCode == -6 || keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE) {
            answer(true);
         }
         return;
      }
      // During the start (mode 1) keys do nothing.
      if (mode != 1 && WebClient.mainCanvas != null && client.display != null) {
         client.display.setCurrent(WebClient.mainCanvas);
      }
   }

   protected void pointerPressed(int x, int y) {
      if (offered != null) {
         // a tap on a soft-key label answers
         if (y > getHeight() - 2 * Font.getDefaultFont().getHeight()) {
            // The left half of the bottom band reopens; the right half goes home.
            answer(x < getWidth() / 2);
         }
         return;
      }
      // Any tap acts as a key press. Code 0 only reaches the leave-screen branch.
      keyPressed(0);
   }
}
