package app.ralnonix;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** Robolectric's AudioTrack takes no static data and refuses to play; this one plays it. */
@Implements(AudioTrack.class)
public class PlayingTrack extends ShadowAudioTrack {

  static int plays;

  @Implementation
  @Override
  protected void play() {
    plays++;
  }
}
