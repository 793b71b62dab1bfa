// Stand-in for the OpenTok SDK's BaseAudioDevice: keeps where the audio is played.
package com.opentok.android;

public class BaseAudioDevice {
    public enum OutputMode { SpeakerPhone, Handset }

    private OutputMode outputMode = OutputMode.SpeakerPhone;

    public OutputMode getOutputMode() { return outputMode; }
    public void setOutputMode(OutputMode outputMode) { this.outputMode = outputMode; }
}
