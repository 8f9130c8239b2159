/*
 * Starts MidiSelfTest's main in a child JVM built from target/classes, with the temp folder as its
 * working directory, and checks the exit code and the markers in its merged output.
 */
package com.cyvatix.plugins.midi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MidiSelfTest run as the program it is, in a JVM of its own. */
class SelfTestProgramTest {
    @TempDir File dir;

    private String run(int expectedExit, boolean device, String... args) throws Exception {
        // The export lets code on the class path reach the JDK's internal com.sun.media.sound
        // package.
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports", "java.desktop/com.sun.media.sound=ALL-UNNAMED",
                "-cp", new File("target/classes").getAbsolutePath(), MidiSelfTest.class.getName()));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        // Without a device, the child gets a PulseAudio server address that does not exist, so
        // opening sound output fails and the program must exit with 2.
        if (!device) pb.environment().put("PULSE_SERVER", "unix:/nonexistent");
        Process p = pb.start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe; the
        // output also serves as the assertion message on a wrong exit code.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(expectedExit, p.waitFor(), out);
        return out;
    }

    @Test
    void passesWithTheEmergencyBankAndWithAGivenBank() throws Exception {
        String song = Fixtures.steady(dir, "song.mid", 50, true).getPath();
        // The first run passes only a song; the second adds a bank path, which the program must
        // report as sf=bank.sf2.
        assertTrue(run(0, true, song).contains("[midiSelfTest] PASS"));
        String bank = Fixtures.bank(dir, "bank.sf2").getPath();
        String out = run(0, true, song, bank);
        assertTrue(out.contains("sf=bank.sf2") && out.contains("[midiSelfTest] PASS"), out);
    }

    @Test
    void abortsWithTwoWhenTheSynthCannotStart() throws Exception {
        String out = run(2, false, Fixtures.steady(dir, "song.mid", 50, true).getPath());
        assertTrue(out.contains("[midiSelfTest] ABORT: synth did not initialize"), out);
    }
}
