/*
 * Stand-in for the Brightcove IMA plug-in's GoogleIMAComponent. When the video view reaches ad cue
 * points (CUE_POINT with cue points of type "ad": a pre-, mid- or post-roll) it asks the app for
 * its ad requests: it emits ADS_REQUEST_FOR_VIDEO (with the CUE_POINTS property) and takes the
 * list of AdsRequest that the app's listener puts under ADS_REQUESTS and answers with
 * EventEmitter.respond(event). Ad services are not rebuilt here: the last list is kept
 * (getLastAdsRequests()) and no ad is loaded or played.
 */
package com.brightcove.ima;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.EventType;
import com.brightcove.player.model.CuePoint;
import com.brightcove.player.view.BrightcoveVideoView;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.List;

public class GoogleIMAComponent {

    public static final String ADS_REQUESTS = "adsRequests";

    private static final String AD_CUE_POINT_TYPE = "ad";

    private static List<AdsRequest> sLastAdsRequests;

    private final VideoAdPlayer mVideoAdPlayer = new VideoAdPlayer() {
    };

    public GoogleIMAComponent(BrightcoveVideoView videoView, final EventEmitter eventEmitter) {
        eventEmitter.on(EventType.CUE_POINT, new EventListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void processEvent(Event event) {
                boolean ad = false;
                for (CuePoint cuePoint : (List<CuePoint>) event.properties.get(Event.CUE_POINTS)) {
                    ad |= AD_CUE_POINT_TYPE.equals(cuePoint.getType());
                }
                if (!ad) {
                    return;
                }
                eventEmitter.request(GoogleIMAEventType.ADS_REQUEST_FOR_VIDEO, event.properties, new EventListener() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void processEvent(Event response) {
                        sLastAdsRequests = (List<AdsRequest>) response.properties.get(ADS_REQUESTS);
                    }
                });
            }
        });
    }

    public VideoAdPlayer getVideoAdPlayer() {
        return mVideoAdPlayer;
    }

    /**
     * The ad requests the app gave for the last video, or null before any.
     */
    public static List<AdsRequest> getLastAdsRequests() {
        return sLastAdsRequests;
    }
}
