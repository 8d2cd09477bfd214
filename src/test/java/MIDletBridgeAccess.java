import org.microemu.MIDletBridge;

/** The host's pause and resume of the running MIDlet, as the emulator's window sends them. */
final class MIDletBridgeAccess {
    private MIDletBridgeAccess() {
    }

    static void pause() {
        MIDletBridge.getMIDletAccess().pauseApp();
        Game.sleep(200);
    }

    static void resume() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
        Game.sleep(200);
    }
}
