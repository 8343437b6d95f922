/*
 * Read-only view of a song's playback data (tempo, bar range, sections, time signature, and play,
 * mute, lock and favourite flags), with setSelected as its only mutator.
 */
package com.synotia.playback.v2.data;

import java.util.UUID;

public interface SongInfo {

   int getTempo();

   boolean isMuted();

   int getSongIndex();

   Song.CountMode getKey();

   int[] getSectionLengths();

   boolean isPlaying();

   int getPosition();

   UUID getId();

   String getTitle();

   int getStartBar();

   int getEndBar();

   boolean isFavorite();

   int getBeatCount();

   int getMeasureCount();

   TimeSignature getTimeSignature();

   void setSelected(boolean isChecked);

   int getSectionCount();

   int getRepeatCount();

   Song.BeatAccent[] getSections();

   int getDuration();

   Song.CountMode getBeatPattern();

   boolean isLocked();

}
