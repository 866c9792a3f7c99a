/*
 * Wraps one MMAPI Player built from a resource stream in GameMain.menuPack. The constructor
 * realizes it, sets volume 80 and a loop count, then prefetches; any exception there is swallowed,
 * which can leave player null. play starts it only when GameMain.saveData[0] is non-zero. rewind
 * stops the player and seeks to 0, and close stops, deallocates and closes it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
    public Player player;
    /**
     * Reset to 0 by every play call, even when sound is off or player is null.
     */
    public static int ticksSincePlay;
    
    public SoundPlayer(final String resource, final String contentType, final boolean loop) {
        try {
            this.player = Manager.createPlayer(GameMain.menuPack.openStream(resource), contentType);
            this.player.realize();
            this.setVolume(80);
            if (loop) {
                // A loop count of -1 repeats indefinitely; 1 plays once.
                this.player.setLoopCount(-1);
            }
            else {
                this.player.setLoopCount(1);
            }
            this.player.prefetch();
        }
        catch (Exception ex) {}
    }
    
    public final void play() {
        SoundPlayer.ticksSincePlay = 0;
        if (this.player == null || GameMain.saveData[0] == 0) {
            return;
        }
        try {
            this.player.start();
        }
        catch (Exception ex) {}
    }
    
    public final void rewind() {
        try {
            // A running player is stopped before rewinding to 0.
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }
            this.player.setMediaTime(0L);
        }
        catch (Exception ex) {}
    }
    
    public final void close() {
        if (this.player == null) {
            return;
        }
        try {
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }
            this.player.deallocate();
            this.player.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Needs a realized player; the constructor calls it after realize, inside its try block.
     */
    public final void setVolume(final int level) {
        ((VolumeControl)this.player.getControl("VolumeControl")).setLevel(level);
    }
}
