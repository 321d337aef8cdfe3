/*
 * Shares a screenshot file through SocialUploader, picking the call by network. Two networks get a
 * post with the file, and the clipboard option goes through copyUploadedUrl. Any other network
 * value does nothing, and any upload URLs come from the constants passed here.
 */
package velox.bookmap;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import velox.api.layer1.common.Log;
import velox.social.light.standards.SocialNetworks;

public class SocialSharer
{
    public static void share(ScreenshotMenu screenshotMenu, SocialNetworks network, File file)
    {
        try
        {
            if (network == SocialNetworks.TWITTER)
            {
                SocialUploader.postToTwitter(screenshotMenu,
                        "#OrderFlow", file, null,
                        null, "http://s1.share-host.example/", "upload.php");
            }
            else if (network == SocialNetworks.FACEBOOK)
            {
                SocialUploader.postToFacebook(screenshotMenu,
                        null, file, "http://s1.share-host.example/", "YOUR_FACEBOOK_APP_ID",
                        "https://www.facebook.com/", "upload.php");
            }
            else if (network == SocialNetworks.CLIPBOARD)
            {
                SocialUploader.copyUploadedUrl(screenshotMenu,
                        null, file, null,
                        null, "http://s1.share-host.example/", "upload.php");
            }

        }
        catch (IOException e)
        {
            screenshotMenu.closeUploadDialog();
            JOptionPane.showMessageDialog(null, "Sharing failed.");
            Log.error("Sharing error or upload cancelled", e);
        }
    }
}
