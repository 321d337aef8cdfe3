package velox.api.layer1.data;

/**
 * A trading account the user may choose, described by a summary line.
 */
public class AccountInfo {
    public final String summary;

    public AccountInfo(String summary) {
        this.summary = summary;
    }
}
