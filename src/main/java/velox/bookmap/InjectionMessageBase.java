package velox.bookmap;

/**
 * A user message that UserMessageInjector delivers back to the listeners of the chain instead of
 * sending it down to the platform.
 */
public interface InjectionMessageBase {
}
