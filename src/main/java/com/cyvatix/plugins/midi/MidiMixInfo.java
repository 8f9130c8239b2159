package com.cyvatix.plugins.midi;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/** The mixer's instrument strips of a song: one for each track that plays notes. */
public final class MidiMixInfo {

    /** One instrument track. */
    public static final class Strip {
        /** The track's index in {@link Sequence#getTracks()}. */
        public final int trackIndex;
        /** The track's name, or "Track N". */
        public final String label;
        /** True when the track's notes are on MIDI channel 10. */
        public final boolean drums;

        Strip(int trackIndex, String label, boolean drums) {
            this.trackIndex = trackIndex;
            this.label = label;
            this.drums = drums;
        }
    }

    private MidiMixInfo() { }

    /** A strip for each track with a note-on of velocity above 0, in track order. */
    public static List<Strip> enumerate(Sequence seq) {
        List<Strip> out = new ArrayList<>();
        Track[] tracks = seq.getTracks();
        for (int t = 0; t < tracks.length; t++) {
            boolean notes = false, drums = true;
            for (int i = 0; i < tracks[t].size(); i++) {
                if (tracks[t].get(i).getMessage() instanceof ShortMessage sm
                        && sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                    notes = true;
                    drums &= sm.getChannel() == 9;
                }
            }
            if (!notes) continue;
            String name = MidiSynthEngine.trackName(tracks[t]);
            out.add(new Strip(t, name != null ? name : "Track " + t, drums));
        }
        return out;
    }
}
