// Stand-in for the OpenTok SDK's SubscriberKit: receives another participant's stream.
package com.opentok.android;

import android.content.Context;

public class SubscriberKit {
    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);
        void onDisconnected(SubscriberKit subscriber);
        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface StreamListener {
        void onReconnected(SubscriberKit subscriber);
        void onDisconnected(SubscriberKit subscriber);
        void onAudioDisabled(SubscriberKit subscriber);
        void onAudioEnabled(SubscriberKit subscriber);
    }

    public interface AudioLevelListener { void onAudioLevelUpdated(SubscriberKit subscriber, float audioLevel); }

    public static class Builder {
        private final Stream stream;

        public Builder(Context context, Stream stream) { this.stream = stream; }
        public SubscriberKit build() { return new SubscriberKit(stream); }
    }

    private final Stream stream;
    SubscriberListener subscriberListener;
    StreamListener streamListener;
    AudioLevelListener audioLevelListener;

    SubscriberKit(Stream stream) { this.stream = stream; }
    public Stream getStream() { return stream; }
    public void setSubscriberListener(SubscriberListener listener) { subscriberListener = listener; }
    public void setStreamListener(StreamListener listener) { streamListener = listener; }
    public void setAudioLevelListener(AudioLevelListener listener) { audioLevelListener = listener; }
}
