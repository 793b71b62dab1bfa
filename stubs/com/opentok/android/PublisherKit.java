// Stand-in for the OpenTok SDK's PublisherKit: the user's microphone, published to a session as a stream.
package com.opentok.android;

public class PublisherKit {
    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);
        void onStreamDestroyed(PublisherKit publisher, Stream stream);
        void onError(PublisherKit publisher, OpentokError error);
    }

    public interface AudioLevelListener { void onAudioLevelUpdated(PublisherKit publisher, float audioLevel); }

    PublisherListener listener;
    private AudioLevelListener audioLevelListener;
    Stream stream;
    private boolean publishAudio = true;

    public void setPublisherListener(PublisherListener listener) { this.listener = listener; }
    public void setAudioLevelListener(AudioLevelListener listener) { audioLevelListener = listener; }
    public Stream getStream() { return stream; }
    public boolean getPublishAudio() { return publishAudio; }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
        if (stream == null || stream.audio == publishAudio) { return; }
        stream.audio = publishAudio;
        for (SubscriberKit subscriber : stream.subscribers) {
            Session.later(subscriber.streamListener, l -> {
                if (publishAudio) { l.onAudioEnabled(subscriber); } else { l.onAudioDisabled(subscriber); }
            });
        }
    }

    /** Not called by the project: stands for what the device's microphone hears. */
    public void captureAudioLevel(float audioLevel) {
        Session.later(audioLevelListener, l -> l.onAudioLevelUpdated(this, audioLevel));
        if (stream != null) {
            for (SubscriberKit subscriber : stream.subscribers) { Session.later(subscriber.audioLevelListener, l -> l.onAudioLevelUpdated(subscriber, audioLevel)); }
        }
    }
}
