/*
 * Turns plist XML into Setlist objects. The constructor wires android.sax listeners once, and the
 * handler from getContentHandler drives them during a SAX parse. Each key element stores its text
 * in the shared currentKey, and the next integer, true or false element's end listener switches on
 * that key to set one field, so a value is read only when its key comes right before it. Song
 * dicts reset defaults at start and append a Song at end. The enclosing dict's end wraps title,
 * flags and songs into a Setlist.
 */
package app.plist;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;

import app.setlist.ui.Setlist;

import com.synotia.playback.v2.data.Song;
import com.synotia.playback.v2.data.SongInfo;
import com.synotia.playback.v2.data.TimeSignature;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

/**
 * Builds setlists from plist XML using android.sax listeners; all parse state lives in fields, so
 * one instance handles one document at a time and results accumulate in setlists.
 */
public class PlistParser {
	RootElement root;
	public List<Setlist> setlists = new ArrayList<>();
	private Setlist currentSetlist = null;
	private String title;
	private boolean autoAdvance, loop;
	private String songName = null, currentKey;
	/**
	 * These fields and songName are not reset when a song dict starts, so a song that omits
	 * numBeats, tempo, meterCode, beatCode or beatStates keeps the previous song's value.
	 */
	private int beats = 0, beatValue = 0, tempo = 0, beatCode = 0;
	private Song.BeatAccent[] beatStates = null;
	private int meterCode = 0;
	private int autoStepBpm = 0, autoStepBars = 0, autoStepTime = 0;
	private int automatorState = 0, mutedBars = 0, unmutedBars = 1;
	private boolean trackerHasMax = false, stopAtCountEnd = false, resetAtCountEnd = false;
	private int barTotal = 0, timerMax = 0, trackerState = 0;
	private boolean valid = true; //Whether to add the current song (false for meter codes above 35)
	private List<SongInfo> songs;
	private List<Integer> beatIndices = null;
	
	/**
	 * useDict true expects plist > dict holding a single setlist; false expects plist > array >
	 * dict, where each dict ends as its own setlist.
	 */
	public PlistParser(boolean useDict) {
		root = new RootElement("plist");
		Element container = useDict ? root.requireChild("dict") : root.requireChild("array").requireChild("dict");
		//Playlist fields
		bindPlaylistFields(container);
		//Song fields
		Element songList = container.requireChild("array");
		// Creates a fresh list for every song array, so each setlist receives its own songs rather
		// than sharing one list.
		songList.setElementListener(new ElementListener() {
			public void start(Attributes attrs) {songs = new ArrayList<>();}
			public void end() {}
		});
		Element songEntry = songList.getChild("dict");
		bindSongFields(songEntry);
		Element metronome = songEntry.requireChild("array");
		bindBeatStates(metronome);
	}
	
	//Root element
	public ContentHandler getContentHandler() {return root.getContentHandler();}
	
	/* *** Group binders *** */
	private void bindPlaylistFields(Element playlist) {
		// The end listener fires after all children of the dict, so title, flags and songs are
		// already set when the setlist is built.
		playlist.setEndElementListener(this::commitSetlist);
		playlist.requireChild("string").setEndTextElementListener(this::setTitle);
		playlist.requireChild("key").setEndTextElementListener(this::setCurrentKey);
		Element trueElem = playlist.getChild("true");
		if (trueElem != null) trueElem.setEndElementListener(this::applyTrueFlag);
		Element falseElem = playlist.getChild("false");
		if (falseElem != null) falseElem.setEndElementListener(this::applyFalseFlag);
	}
	
	private void bindSongFields(Element song) {
		song.setElementListener(new ElementListener() {
			public void start(Attributes attrs) {
				// Reset per song so that a rejected meter code drops only the song it belongs to.
				valid = true;
				//Initialize to desired defaults
				autoStepBpm = 0;
				// Per-song defaults: autoStepBars and autoStepTime start at 1 here, not at the 0
				// of the field initializers.
				autoStepBars = 1;
				autoStepTime = 1;
				automatorState = 0;
				mutedBars = 0;
				unmutedBars = 1;
				trackerHasMax = false;
				stopAtCountEnd = false;
				resetAtCountEnd = false;
				barTotal = 0;
				timerMax = 0;
				trackerState = 0;
			}
			
			public void end() {
				if (valid) {
					// Both states are used as indices into CountMode.values(), so 0 picks the
					// first constant and a value past the last constant throws
					// ArrayIndexOutOfBoundsException.
					Song song = new Song(
							songName, tempo, new TimeSignature(beats, beatValue, meterCode),
							beatCode, beatStates,
							Song.CountMode.values()[automatorState], autoStepBpm, autoStepBars, autoStepTime,
							mutedBars, unmutedBars,
							Song.CountMode.values()[trackerState], trackerHasMax, barTotal, timerMax,
							stopAtCountEnd, resetAtCountEnd);
					songs.add(song);
				}
			}
		});
		
		song.requireChild("key").setEndTextElementListener(this::setSongKey);
		song.requireChild("string").setEndTextElementListener(this::setSongName);
		song.requireChild("integer").setEndTextElementListener(this::applyIntegerValue);
		Element trueElem = song.getChild("true");
		if (trueElem != null) trueElem.setEndElementListener(this::applyTrueSetting);
		Element falseElem = song.getChild("false");
		if (falseElem != null) falseElem.setEndElementListener(this::applyFalseSetting);
	}
	
	private void bindBeatStates(Element beatData) {
		beatData.setElementListener(new ElementListener() {
			public void start(Attributes attrs) {
				// Both listeners check currentKey, so an array is treated as beat data only when
				// the key read just before it is beatStates; other arrays are ignored.
				switch (currentKey) {
					case "beatStates":
						beatIndices = new ArrayList<>();
						break;
				}
			}
			
			public void end() {
				switch (currentKey) {
					case "beatStates":
						// Each collected index picks a BeatAccent constant. For example, indices
						// 0, 2, 1 give a three-entry array of the first, third and second
						// constants.
						int len = beatIndices.size();
						beatStates = new Song.BeatAccent[len];
						for (int i = 0; i < len; i++)
							beatStates[i] = Song.BeatAccent.values()[beatIndices.get(i)];
						break;
				}
			}
		});
		
		beatData.requireChild("integer").setEndTextElementListener(this::addBeatIndex);
	}
	
	/* *** Data bind handlers *** */
	private void commitSetlist() {
		// title, autoAdvance and loop are never cleared, so with several dicts a setlist missing
		// one of them inherits the earlier setlist's value.
		currentSetlist = new Setlist(title);
		currentSetlist.setSongs(songs);
		currentSetlist.setAutoAdvance(autoAdvance);
		currentSetlist.setLoop(loop);
		setlists.add(currentSetlist);
	}
	
	private void setTitle(String setlistTitle) {
		title = setlistTitle;
	}
	
	private void setCurrentKey(String body) {
		currentKey = body;
	}
	
	private void setSongKey(String body) {
		currentKey = body;
	}
	
	private void setSongName(String body) {
		songName = body;
	}
	
	private void addBeatIndex(String value) {
		switch (currentKey) {
			case "beatStates":
				beatIndices.add(Integer.parseInt(value));
				break;
		}
	}
	
	private void applyIntegerValue(String value) {
		switch (currentKey) {
			case "meterCode":
				// A code above 35 marks the song invalid, so its end listener skips it: 35 is kept
				// and 36 is dropped. The note value is still derived either way.
				int code = Integer.parseInt(value);
				if (code > 35) valid = false;
				beatValue = Song.getNoteValue(code);
				meterCode = code;
				break;
			case "autoStepTime":
				autoStepTime = Integer.parseInt(value);
				break;
			case "autoStepBars":
				autoStepBars = Integer.parseInt(value);
				break;
			case "autoStepBPM":
				autoStepBpm = Integer.parseInt(value);
				break;
			case "numBeats":
				beats = Integer.parseInt(value);
				break;
			case "tempo":
				int tempoValue = Integer.parseInt(value);
				// Tempo is capped at 400, so 450 becomes 400; there is no lower bound.
				tempo = tempoValue > 400 ? 400 : tempoValue;
				break;
			case "beatCode":
				beatCode = Integer.parseInt(value);
				break;
			case "automatorState":
				automatorState = Integer.parseInt(value);
				break;
			// Keys match case-sensitively, so these two need the leading capital. A non-numeric
			// body makes Integer.parseInt throw NumberFormatException.
			case "MutedBars":
				mutedBars = Integer.parseInt(value);
				break;
			case "UnmutedBars":
				unmutedBars = Integer.parseInt(value);
				break;
			case "trackerState":
				trackerState = Integer.parseInt(value);
				break;
			case "barTotal":
				barTotal = Integer.parseInt(value);
				break;
			case "timerMax":
				timerMax = Integer.parseInt(value);
				break;
			default:
				//do nothing
		}
	}
	
	private void applyTrueFlag() {
		switch (currentKey) {
			case "autoAdvance":
				autoAdvance = true;
				break;
			case "loop":
				loop = true;
				break;
		}
	}
	
	private void applyFalseFlag() {
		switch (currentKey) {
			case "autoAdvance":
				autoAdvance = false;
				break;
			case "loop":
				loop = false;
		}
	}
	
	private void applyTrueSetting() {
		switch (currentKey) {
			case "trackerHasMax":
				trackerHasMax = true;
				break;
			case "stopAtCountEnd":
				stopAtCountEnd = true;
				break;
			case "resetAtCountEnd":
				resetAtCountEnd = true;
				break;
		}
	}
	
	private void applyFalseSetting() {
		switch (currentKey) {
			case "trackerHasMax":
				trackerHasMax = false;
				break;
			case "stopAtCountEnd":
				stopAtCountEnd = false;
				break;
			case "resetAtCountEnd":
				resetAtCountEnd = false;
				break;
		}
	}
}
