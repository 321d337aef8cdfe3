/*
 * Loads four order icons once and hands out copies tinted with the theme's buy or sell order
 * color. Each icon and side has its own map, keyed by the color's RGB value. A changed theme color
 * therefore makes and stores a new tinted image, while an unchanged color reuses the cached one.
 * sideDot instead draws a fresh filled circle on each call.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import velox.api.layer1.common.Log;
import velox.common.Utils;

public class OrderIconCache {
  
  private final HashMap<Integer, BufferedImage> cancelCache = new HashMap<>();
  private final HashMap<Integer, BufferedImage> placeCache = new HashMap<>();
  private final HashMap<Integer, BufferedImage> executeCache = new HashMap<>();
  private final HashMap<Integer, BufferedImage> sideDotCache = new HashMap<>();
  
  private final HashMap<Integer, BufferedImage> placeTintCache = new HashMap<>();
  private final HashMap<Integer, BufferedImage> executeTintCache = new HashMap<>();
  
  /**
   * Untinted source images; the place icon is shrunk to 8 by 8 at load time, and the others keep
   * their file size.
   */
  private BufferedImage cancelIcon, placeIcon, executeUpIcon, executeDownIcon;
  
  private ColorManager theme = ColorManager.getInstance();
  
  public OrderIconCache() {
    try {
      cancelIcon = IconLoader.load("resources/icons/orders/cancel.png", BuildFlags.iconColor);
      placeIcon = scaleIcon(IconLoader.load("resources/icons/orders/place.png", BuildFlags.iconColor), 8, 8);
      executeUpIcon = IconLoader.load("resources/icons/orders/execute-u.png", BuildFlags.iconColor);
      executeDownIcon = IconLoader.load("resources/icons/orders/execute-d.png", BuildFlags.iconColor);
    } catch (Exception e) {
      Log.info("can't load orders icons", e);
    }
  }
  
  public BufferedImage cancelIcon(boolean isBuy) {
    return tintCached(isBuy ? cancelCache : sideDotCache, theme.getColor(isBuy ? "Buy Orders" : "Sell Orders"), cancelIcon);
  }
  
  public BufferedImage placeIcon(boolean isBuy) {
    return tintCached(isBuy ? placeCache : placeTintCache, theme.getColor(isBuy ? "Buy Orders" : "Sell Orders"), placeIcon);
  }
  
  public BufferedImage executeIcon(boolean isBuy) {
    return tintCached(isBuy ? executeCache : executeTintCache, theme.getColor(isBuy ? "Buy Orders" : "Sell Orders"), isBuy ? executeUpIcon : executeDownIcon);
  }
  
  public BufferedImage sideDot(boolean isBuy) {
    // Not cached: a new transparent 6 by 6 image is drawn on every call.
    BufferedImage img = new BufferedImage(6, 6, BufferedImage.TYPE_INT_ARGB);
    Graphics gOutline = img.getGraphics();
    gOutline.setColor( theme.getColor(isBuy ? "Buy Orders" : "Sell Orders"));
    gOutline.fillOval(0, 0, 6, 6);
    gOutline.dispose();
    return img;
  }

  private static BufferedImage tintCached(HashMap<Integer, BufferedImage> cache, Color color,  BufferedImage icon) {
    // The key is the packed ARGB int, so two colors that differ only in alpha get separate
    // entries.
    int rgb = color.getRGB();
    BufferedImage cached = cache.get(rgb);
    if (cached == null) {
      cached = IconLoader.tint(icon, color );
      cache.put(rgb, cached);
    }
    
    return cached;
  }
  
  private static BufferedImage scaleIcon(BufferedImage  image, int w, int h) {
    
    // SCALE_FAST favors speed over smoothness; the result is copied into a BufferedImage of
    // exactly w by h.
    return Utils.toBufferedImage(image.getScaledInstance(w, h, Image.SCALE_FAST), w, h);
  }
}
