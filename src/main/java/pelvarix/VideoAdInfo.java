package pelvarix;

/**
 * The video that VideoAdBridge.playVideoOnNativePlayer plays.
 */
public class VideoAdInfo {
}
