// Stand-in for the Nokia UI API's Sound: the speaker is a device, so sounds are held and never
// heard.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
