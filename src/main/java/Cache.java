import javax.microedition.lcdui.Image;

/**
 * A cached image, and the match scene's slots for the things it keeps between frames. The scene
 * drops them all when it releases its resources; Entity.trail is one of these cached images.
 */
final class Cache {
    static Object buffer;
    static Cache entry;
    static Object data;
    Image image;
}
