package velox.api.layer1.data;

/**
 * What a provider needs to log in; each platform has its own kind.
 */
public interface LoginData {
}
