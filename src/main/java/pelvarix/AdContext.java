package pelvarix;

/**
 * The ad that a VideoAdBridge call is about.
 */
public class AdContext {
}
