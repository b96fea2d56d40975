/*
 * Plays MIDI tracks whose bytes are all read when the player is built; nothing plays until
 * setEnabled(true), because the constructor turns playback off. switchTo stops and closes the
 * running track before starting another, creating a player from the stored bytes on first use and
 * reusing it later. stopAll closes every open player.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class MusicPlayer {
  private Player[] players;
  private byte[][] trackData;
  /**
   * -1 means no track has been started.
   */
  public static int currentTrack = -1;
  private static boolean enabled;
  String[] trackNames = {
    "main_menu.mid", "navigation_back.mid", "navigation_valid.mid", "grid_complete.mid", "grid_failed.mid",
    "draw_block.mid", "draw_cross.mid", "hurry.mid", "ending.mid"
  };
  /**
   * A loop count of -1 repeats the track until stopped; the menu and ending tracks use it.
   */
  private int[] loopCounts = { -1, 1, 1, 1, 1, 1, 1, 1, -1, 1, 1, 1 };

  MusicPlayer() {
    this.players = new Player[9];
    this.trackData = new byte[9][];
    this.loadTracks();
    setEnabled(false);
  }

  private void loadTracks() {
    currentTrack = -1;
    for (int i = 0; i < 9; i++) {
      this.trackData[i] = ResourceLoader.readResource(this.trackNames[i]);
    }
  }

  public final void switchTo(int track) {
    if (!enabled) {
      return;
    }
    if (track == -1) {
      return;
    }
    // Closing the previous track first keeps only the newly chosen one playing.
    if (currentTrack != track && currentTrack != -1 && this.players[currentTrack] != null) {
      try {
        this.players[currentTrack].stop();
        this.players[currentTrack].deallocate();
        this.players[currentTrack].close();
        this.players[currentTrack] = null;
      } catch (Exception ex) {
      }
    }
    if (this.players[track] != null) {
      try {
        if (this.players[track].getState() == Player.STARTED) {
          this.players[track].stop();
        }
        this.players[track].start();
      } catch (Exception ex) {
      }
    } else {
      try {
        ByteArrayInputStream stream = new ByteArrayInputStream(this.trackData[track]);
        this.players[track] = Manager.createPlayer(stream, "audio/midi");
        // Failures are ignored, and currentTrack is still set to the requested track.
        this.players[track].setLoopCount(this.loopCounts[track]);
        this.players[track].prefetch();
        this.players[track].start();
      } catch (IOException ex) {
      } catch (MediaException ex) {
      }
    }
    currentTrack = track;
  }

  public final void stopAll() {
    if (!enabled) {
      return;
    }
    for (int i = 0; i < 9; i++) {
      if (this.players[i] != null) {
        try {
          this.players[i].stop();
          // Clearing the slot makes the next switchTo build a new player from the stored bytes.
          this.players[i].close();
          this.players[i] = null;
        } catch (Exception ex) {
        }
      }
    }
  }

  public static void setEnabled(boolean value) {
    enabled = value;
  }
}
