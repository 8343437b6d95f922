/*
 * Read-only view of a song's settings (tempo, meter, subdivision, accents, automator, coach and
 * tracker), with setModified as its only mutator.
 */
package com.synotia.playback.v2.data;

import java.util.UUID;

public interface SongInfo {

   int getUnmutedBars();

   boolean isTrackerLimitOn();

   int getTempo();

   Song.CountMode getAutomatorMode();

   int[] getSubdivisionPattern();

   boolean isModified();

   int getBarsLimit();

   UUID getId();

   String getTitle();

   int getSubdivision();

   int getTimeCount();

   boolean isTrackerStopAtEnd();

   int getMeterCode();

   int getSecondsLimit();

   TimeSignature getTimeSignature();

   void setModified(boolean modified);

   int getTempoStep();

   int getMutedBars();

   Song.BeatAccent[] getAccents();

   int getBarCount();

   Song.CountMode getTrackerMode();

   boolean isTrackerResetAtEnd();

}
