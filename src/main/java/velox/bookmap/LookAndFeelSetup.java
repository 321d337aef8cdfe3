/*
 * Installs a Swing look and feel: the platform's own, a JTattoo HiFi or Acryl theme set up through
 * theme properties, or Nimbus with extra UI defaults. Each method catches its failures and only
 * logs or prints them, so a failed call leaves the previous look and feel in place. Components
 * created after the call use the new look.
 */
package velox.bookmap;

import com.jtattoo.plaf.acryl.AcrylLookAndFeel;
import com.jtattoo.plaf.hifi.HiFiLookAndFeel;

import java.awt.Color;
import java.util.Properties;

import javax.swing.UIManager;

import org.apache.commons.lang3.SystemUtils;

import velox.api.layer1.common.Log;

public class LookAndFeelSetup {

    public static void setSystemLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            Log.debug("Failed to set default Look&Feel", e);
        }
    }

    public static void setHiFiTheme() throws Exception {
        try {
            // Properties are passed through setCurrentTheme before setLookAndFeel activates the
            // theme.
            Properties props = HiFiLookAndFeel.getThemeProperties("Default");
            props.put( "licenseKey", "YOUR_JTATTOO_LICENSE_KEY" );

            String mainMenuLogoText = SettingsStore.getProperty("main_menu_logo_text");
            // A missing or blank setting becomes an empty logo string.
            if (mainMenuLogoText == null || mainMenuLogoText.trim().isEmpty()) {
                mainMenuLogoText = "";
            }
            props.put("logoString", mainMenuLogoText);

            HiFiLookAndFeel.setCurrentTheme(props);
            UIManager.setLookAndFeel("com.jtattoo.plaf.hifi.HiFiLookAndFeel");
        } catch (Exception ex) {
            ex.printStackTrace( System.err );
        }
    }

    public static void setAcrylTheme() throws Exception {
        try {
            Properties props = AcrylLookAndFeel.getThemeProperties("Default");
            props.put("licenseKey", "YOUR_JTATTOO_LICENSE_KEY");

            String mainMenuLogoText = SettingsStore.getProperty("main_menu_logo_text");
            if (mainMenuLogoText == null || mainMenuLogoText.trim().isEmpty()) {
                mainMenuLogoText = "";
            }
            props.put("logoString", mainMenuLogoText);
            // JTattoo colors are given as space-separated red, green and blue values.
            props.put("focusColor", "90 161 200");
            props.put("tooltipForegroundColor", "0 0 0");
            props.put("tooltipBackgroundColor", "240 240 240");
            props.put("pressedBackgroundColorDark", "120 120 120");
            props.put("pressedBackgroundColorLight", "215 215 215");

            AcrylLookAndFeel.setCurrentTheme(props);
            UIManager.setLookAndFeel("com.jtattoo.plaf.acryl.AcrylLookAndFeel");
        } catch (Exception ex) {
            ex.printStackTrace( System.err );
        }
    }

    public static void setNimbusLookAndFeel() {
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                // If Nimbus is not installed, the loop ends without changing anything.
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    if (!SystemUtils.IS_OS_WINDOWS) {
                        UIManager.put("info", Color.black);
                    }
             
                    // The extra defaults go in after Nimbus is active, so they are layered on top
                    // of it.
                    BookmapUiDefaults.install();
                    break;
                }
            }
        } catch (Exception e) {
            Log.error("main", "can't set look & feel", e);
        }
    }
}
