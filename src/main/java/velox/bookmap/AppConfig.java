/*
 * Holds process-wide settings as static fields: UTC date formats, the repaint timer delays and
 * presentation flag that ChartsHub reads, and a few boolean switches. loadSettings fills them from
 * SettingsStore and keeps the built-in defaults for keys that are absent or unparsable.
 * SkinManager.load picks and applies a look-and-feel from the stored skin code.
 */
package velox.bookmap;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import velox.api.layer1.common.Log;

public class AppConfig {
  public final static ColorParser defaultStyle = new ColorParser(Color.WHITE);

  public final static SimpleDateFormat millisFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  public final static SimpleDateFormat secondsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  public final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

  static {
    // All three shared formats print UTC, so the printed times do not depend on the machine's
    // local zone.
    millisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    secondsFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  /**
   * These are delays in milliseconds for the ChartsHub repaint timer. The 25 applies while a
   * visible chart still has unfinished repaints or presentationMode is on; otherwise the 200
   * applies.
   */
  public static int activeSpeed = 25;
  public static int coveredSpeed = 200;
  public static boolean presentationMode = true;

  public static boolean flipBuySellWrong = false;

  public static class SkinManager {
    private static int skinCode = 1;

    /**
     * An unparsable value keeps the previous code, which is 1 by default, and a code outside 0 to
     * 3 applies no skin at all.
     */
    public static void load() {
      String s = SettingsStore.getSetting("skin_code");
      if (s != null) {
        try {
          skinCode = Integer.parseInt(s);
        } catch (Exception ex) {
        }
      }

      if (skinCode == 0) {
        applySkinZero();
      } else if (skinCode == 3) {
        applySkinThree();
      } else if (skinCode == 2) {
        applySkinTwo();
      } else if (skinCode == 1) {
        applySkinOne();
      }
    }

    public static void applySkinZero() {
      // If the look-and-feel call throws, the icon flag and the stored code stay unchanged,
      // because both follow it inside the try; skinCode itself is set only by load.
      try {
        LookAndFeelSetup.setSystemLookAndFeel();
        BuildFlags.iconColor = false;
        SettingsStore.putSetting("skin_code", "0");
      } catch (Exception e) {
      }
    }

    public static void applySkinThree() {
      try {
        LookAndFeelSetup.setAcrylTheme();
        BuildFlags.iconColor = false;
        SettingsStore.putSetting("skin_code", "3");
      } catch (Exception e) {
      }
    }

    public static void applySkinTwo() {
      try {
        LookAndFeelSetup.setHiFiTheme();
        BuildFlags.iconColor = true;
        SettingsStore.putSetting("skin_code", "2");
      } catch (Exception e) {
      }
    }

    public static void applySkinOne() {
      try {
        LookAndFeelSetup.setNimbusLookAndFeel();
        BuildFlags.iconColor = true;
        SettingsStore.putSetting("skin_code", "1");
      } catch (Exception e) {
      }
    }

    public static int getDefaultSkinCode() {
      return 1;
    }

    public static int getSkinCode() {
      return skinCode;
    }

  }

  private static void loadFpsSettings() {
    String value = null;
    // Each key overrides its default only when present, and a value such as "abc" is logged while
    // the default stays. Boolean.parseBoolean does not throw and turns anything but "true" (in any
    // case) into false.
    if (SettingsStore.hasSetting("fps.active.speed")) {
      value = SettingsStore.getSetting("fps.active.speed");
      try {
        activeSpeed = Integer.parseInt(value);
      } catch (Exception ex) {
        Log.warn("cannot parse 'fps.active.speed' parameter: " + value);
      }
    }
    if (SettingsStore.hasSetting("fps.covered.speed")) {
      value = SettingsStore.getSetting("fps.covered.speed");
      try {
        coveredSpeed = Integer.parseInt(value);
      } catch (Exception ex) {
        Log.warn("cannot parse 'fps.covered.speed' parameter: " + value);
      }
    }
    if (SettingsStore.hasSetting("fps.is_presentation_mode")) {
      value = SettingsStore.getSetting("fps.is_presentation_mode");
      try {
        presentationMode = Boolean.parseBoolean(value);
      } catch (Exception ex) {
        Log.warn("cannot parse 'fps.is_presentation_mode'parameter: " + value);
      }
    }
  }

  public static void loadSettings() {
    // Only the exact string "1" turns these flags on; a missing setting (null) leaves them false.
    flipBuySellWrong = "1".equals(SettingsStore.getSetting("flip_buysell_wrong"));
    loadFpsSettings();
    VwapIndicator.loadVwapStyle();
    VersionInfo.legacy = "1".equals(SettingsStore.getSetting("always_on_top_charts"));
  }
}
