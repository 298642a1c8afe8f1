// Build-time choices of the MIDlet.
public final class Config {

    // The main menu carries the promotion item (299) only while the promotion module can be opened.
    static boolean useAlternateMainMenu() {
        return MessageBox.isAvailable();
    }
}
