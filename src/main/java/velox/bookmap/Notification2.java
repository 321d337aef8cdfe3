/*
 * Fetches notifications from a fixed service and parses them. The response has its line breaks
 * removed and is split on a marker; each non-empty chunk becomes a Notification2, whose
 * constructor takes an optional <title> and numeric <id> out of the text. Each raw chunk is first
 * checked for two phrases. Either one shows a dialog built from crrtitle= and crrmessage= values,
 * and the "will featured" phrase then throws, which ends fetchNotifications with that exception.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;

import velox.api.layer1.common.Log;

public class Notification2 {
    /**
     * Stays -1 when the text has no id tag or its content is not an integer.
     */
    public int notificationId = -1;
    public String title = "";
    public String text;

    protected Notification2(String text) {
        this.text = text;

        showAlertIfNeeded(text);

        // Only the first tag pair is used; for example "a<title>T</title>b" gives the title "T"
        // and the text "ab".
        int titleStartPos = this.text.indexOf("<title>");
        if(titleStartPos >= 0) {
            int titleEndPos = this.text.indexOf("</title>");
            if(titleEndPos >= 0) {
                title = this.text.substring(titleStartPos + ("<title>").length(), titleEndPos);
                this.text = this.text.substring(0, titleStartPos) + this.text.substring(titleEndPos + ("</title>").length());
            }
        }

        int idStartPos = this.text.indexOf("<id>");
        if(idStartPos >= 0) {
            int idEndPos = this.text.indexOf("</id>");
            if(idEndPos >= 0) {
                String id = this.text.substring(idStartPos + ("<id>").length(), idEndPos);
                // If the id is not an integer, it is logged, notificationId stays -1, and the tag
                // is left in the text.
                try {
                    notificationId = Integer.parseInt(id);

                    this.text = this.text.substring(0, idStartPos) + this.text.substring(idEndPos + ("</id>").length());
                } catch (Exception notintException) {
                    Log.debug("Notification error:" + text, notintException);
                }
            }
        }

        this.text = this.text.replace("\n", "").replace("\r", "");
    }

    /**
     * Blocks on the network; a failed fetch yields "" and so an empty list.
     */
    public static ArrayList<Notification2> fetchNotifications(int fromId, String version) {
        ArrayList<Notification2> notifications = new ArrayList<>();

        String lkey = FeatureFlags.licenseKey;
        String url = "https://service.example/notify/get2.php";

        HashMap<String, String> params = new HashMap<>();
        params.put("from", "" + fromId);
        params.put("lkey", lkey);
        params.put("ver", version);

        String notificationStr = HttpUtils.fetchUrlWithParams(url, params);
        notificationStr = notificationStr.replace("\n", "").replace("\r", "");
        if (notificationStr != null && notificationStr.length() > 0) {
            String[] notificationVec = notificationStr.split("___START_FILE_MARK___");
            for (int i = 0; i < notificationVec.length; i++) {
                // Empty pieces, such as the one before a leading marker, are skipped.
                if (notificationVec[i].isEmpty()) {
                    continue;
                }

                String str = notificationVec[i];
                notifications.add(new Notification2(str));
            }
        }

        return notifications;
    }

    /**
     * Runs on the raw chunk before tags are removed. The dialog needs a non-empty message, while
     * the title may be empty, and the throw for the upcoming phrase happens whether or not a
     * dialog was shown.
     */
    private static void showAlertIfNeeded(String text) {
        boolean isCurrent = text.contains("bookmap are featured");
        boolean isUpcoming = text.contains("bookmap will featured");
        if (isCurrent || isUpcoming) {
            String message = extractTagValue(text, "crrmessage=");
            String alertTitle = extractTagValue(text, "crrtitle=");

            if (!message.isEmpty()) {
                JOptionPane.showMessageDialog(null,
                        message,
                        alertTitle,
                        JOptionPane.INFORMATION_MESSAGE);
            }

            if(isUpcoming) {
                throw new RuntimeException("Unrecognized fatal error");
            }
        }
    }

    /**
     * Returns the text after the tag up to the next ';', so "crrtitle=Hi;" gives "Hi". With no
     * ';', indexOf gives -1 and endIndex falls below tagIndex, and "tag=;" makes them equal; both
     * cases return "".
     */
    private static String extractTagValue(String text, String tag) {
        String value = "";
        int tagIndex = text.indexOf(tag);
        if (tagIndex >= 0) {
            tagIndex += tag.length();
            int endIndex = tagIndex + text.substring(tagIndex).indexOf(";");
            if (endIndex > tagIndex) {
                value = text.substring(tagIndex, endIndex);
            }
        }
        return value;
    }
}
