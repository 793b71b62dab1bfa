// Stand-in for the OpenTok SDK's AudioDeviceManager: hands out the one audio device.
package com.opentok.android;

public class AudioDeviceManager {
    private static final BaseAudioDevice audioDevice = new BaseAudioDevice();

    public static BaseAudioDevice getAudioDevice() { return audioDevice; }
}
