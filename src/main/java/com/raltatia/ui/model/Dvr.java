package com.raltatia.ui.model;

import java.io.Serializable;

/**
 * A DVR recording: the recorded event, its channel, its status and, once finished, its video.
 * Travels whole as an Intent extra.
 */
public class Dvr implements Serializable {

    private Event event;
    private Channel channel;
    private DvrStatus status;
    private Video video;

    public Dvr(Event event, Channel channel, DvrStatus status) {
        this.event = event;
        this.channel = channel;
        this.status = status;
    }

    public Event getEvent() {
        return event;
    }

    public Channel getChannel() {
        return channel;
    }

    public DvrStatus getStatus() {
        return status;
    }

    public void setStatus(DvrStatus status) {
        this.status = status;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    /**
     * The recorded video's image when there is a video, else the event's image.
     */
    public String getImageUrl() {
        return video != null ? video.getImageUrl() : event.getImageUrl();
    }

    /**
     * The channel a recording was made from.
     */
    public static class Channel implements Serializable {

        private int id;
        private String name;
        private String imageUrl;

        public Channel(int id, String name, String imageUrl) {
            this.id = id;
            this.name = name;
            this.imageUrl = imageUrl;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * The recorded video of a finished recording: a Video with its image and stream. Duration is
     * in seconds.
     */
    public static class Video extends com.raltatia.ui.model.Video {

        public Video(String imageUrl, String url) {
            super(0, null);
            setImageUrl(imageUrl);
            setUrl(url);
        }
    }
}
