/*
 * Checks how ApiHelper turns server JSON into Event, Dvr and Video models: status string mappings,
 * required and optional fields, placeholders, and which of event and video supplies a finished
 * recording's name, description and image. json lets the fixtures be written with single quotes by
 * swapping them for double quotes before parsing. event builds a minimal event object, and dvr
 * builds a recording with an event and a channel; both splice extra fields in as text.
 */
package com.raltatia.ui.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrStatus;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.model.EventDvrStatus;
import com.raltatia.ui.model.Video;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiHelperTest {

    /**
     * Every single quote is swapped, so fixture values cannot contain an apostrophe.
     */
    private static JSONObject json(String text) throws JSONException {
        return new JSONObject(text.replace('\'', '"'));
    }

    /**
     * extra is appended after img and must be empty or start with a comma.
     */
    private static JSONObject event(String extra) throws JSONException {
        return json("{'id':7,'name':'Match','description':'Final','start':1000,'duration':600,"
                + "'img':{'medium':'e.png'}" + extra + "}");
    }

    /**
     * event text lands inside the event object after its img; extra lands at recording level after
     * the channel.
     */
    private static JSONObject dvr(String status, String event, String extra) throws JSONException {
        return json("{'status':'" + status + "','event':{'id':7,'img':{'medium':'e.png'}" + event + "},"
                + "'channel':{'id':3,'name':'Sports','img':{'medium':'c.png'}}" + extra + "}");
    }

    @Test
    public void eventDvrStatusMapsServerStringsAndDefaultsToNone() throws JSONException {
        // Each pair is a server string and an enum constant name: "finished" maps to READY and the
        // unlisted "deleted" to NONE.
        String[][] cases = {{"pending", "PENDING"}, {"recording", "RECORDING"}, {"finished", "READY"},
                {"failed", "FAILED"}, {"deleted", "NONE"}};
        for (String[] c : cases) {
            Event event = ApiHelper.getEventFromJson(event(",'ppv':false,'dvr':{'status':'" + c[0] + "'}"));
            // The server string is the assertion message, so a failing case names itself.
            assertEquals(c[0], EventDvrStatus.valueOf(c[1]), event.getDvrStatus());
        }
        assertEquals(EventDvrStatus.NONE, ApiHelper.getEventFromJson(event(",'ppv':false")).getDvrStatus());
    }

    @Test
    public void eventTicketReadOnlyForPayPerView() throws JSONException {
        // has_ticket is read only for pay-per-view: ignored when ppv is false, and its absence
        // when ppv is true throws JSONException.
        assertTrue(ApiHelper.getEventFromJson(event(",'ppv':true,'has_ticket':true")).hasTicket());
        assertFalse(ApiHelper.getEventFromJson(event(",'ppv':false,'has_ticket':true")).hasTicket());
        try {
            ApiHelper.getEventFromJson(event(",'ppv':true"));
            fail("a pay-per-view event needs has_ticket");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void dvrStatusMapsServerStringsAndFallsBackToFailed() throws JSONException {
        // For recordings an unlisted status such as "deleted" falls back to FAILED rather than
        // NONE, and an unfinished recording carries no video.
        String[][] cases = {{"pending", "PENDING"}, {"recording", "RECORDING"}, {"failed", "FAILED"},
                {"deleted", "FAILED"}};
        for (String[] c : cases) {
            Dvr dvr = ApiHelper.getDvrFromJson(dvr(c[0], "", ""), true);
            assertEquals(c[0], DvrStatus.valueOf(c[1]), dvr.getStatus());
            assertNull(dvr.getVideo());
        }
    }

    @Test
    public void dvrWithoutNameOrTimesUsesPlaceholders() throws JSONException {
        // A null name becomes "<unknown>"; with no start or end the event gets start 0, duration 1
        // and an empty description, and the image comes from the event.
        Dvr dvr = ApiHelper.getDvrFromJson(dvr("pending", ",'name':null", ""), true);
        assertEquals("<unknown>", dvr.getEvent().getName());
        assertEquals(0, dvr.getEvent().getStart());
        assertEquals(1, dvr.getEvent().getDuration());
        assertEquals("", dvr.getEvent().getDescription());
        assertEquals("e.png", dvr.getImageUrl());

        // Duration is end minus start: 160 − 100 = 60.
        dvr = ApiHelper.getDvrFromJson(dvr("pending", ",'name':'Match'", ",'start':100,'end':160"), true);
        assertEquals(100, dvr.getEvent().getStart());
        assertEquals(60, dvr.getEvent().getDuration());
        assertEquals("Sports", dvr.getChannel().getName());
    }

    @Test
    public void finishedDvrTakesVideoAndItsNameAndDescription() throws JSONException {
        // A finished recording with an hls source gets a video; 3725 s is 1 h 2 min 5 s, formatted
        // "1:02:05", and with no event name the video's name, description and image are used.
        Dvr dvr = ApiHelper.getDvrFromJson(dvr("finished", "", ",'duration':3725,'video':{'name':'Recorded',"
                + "'description':'From video','img':{'medium':'v.png'},'sources':{'hls':'v.m3u8'}}"), true);
        assertEquals(DvrStatus.READY, dvr.getStatus());
        assertEquals("v.m3u8", dvr.getVideo().getUrl());
        assertEquals("1:02:05", dvr.getVideo().getDurationFormatted());
        assertEquals("v.png", dvr.getImageUrl());
        assertEquals("Recorded", dvr.getEvent().getName());
        assertEquals("From video", dvr.getEvent().getDescription());

        // The event's own name and description win over the video's; 125 s formats as "2:05", with
        // no hour part.
        dvr = ApiHelper.getDvrFromJson(dvr("finished", ",'name':'Match','description':'Own'",
                ",'duration':125,'video':{'name':'Recorded','description':'From video',"
                + "'img':{'medium':'v.png'},'sources':{'hls':'v.m3u8'}}"), true);
        assertEquals("Match", dvr.getEvent().getName());
        assertEquals("Own", dvr.getEvent().getDescription());
        assertEquals("2:05", dvr.getVideo().getDurationFormatted());
    }

    @Test
    public void finishedDvrWithoutPlayableVideoFailsOnlyWhenAsked() throws JSONException {
        // The video has no playable source: with true the recording turns FAILED, with false it
        // stays READY, and in both cases no video is attached.
        String noSource = ",'video':{'img':{'medium':'v.png'},'sources':{}}";
        Dvr dvr = ApiHelper.getDvrFromJson(dvr("finished", "", noSource), true);
        assertEquals(DvrStatus.FAILED, dvr.getStatus());
        assertNull(dvr.getVideo());

        dvr = ApiHelper.getDvrFromJson(dvr("finished", "", noSource), false);
        assertEquals(DvrStatus.READY, dvr.getStatus());
        assertNull(dvr.getVideo());
    }

    @Test
    public void videoReadsOptionalFieldsOnlyWhenPresent() throws JSONException {
        // Only these fields are required; the big image comes from large, the owner from
        // user.username, and absent optional fields give null, 0 and false.
        String required = "'id':5,'name':'Clip','img':{'medium':'m.png','large':'l.png'},'user':{'username':'tv'}";
        Video plain = ApiHelper.getVideoFromJson(json("{" + required + "}"));
        assertEquals(5, plain.getId());
        assertEquals("l.png", plain.getBigImageUrl());
        assertEquals("tv", plain.getOwner());
        assertNull(plain.getDescription());
        assertEquals(0, plain.getDuration());
        assertFalse(plain.hasAds());

        Video full = ApiHelper.getVideoFromJson(json("{" + required
                + ",'description':'About','duration':125,'ads':true,'show_id':9}"));
        assertEquals("About", full.getDescription());
        assertEquals("2:05", full.getDurationFormatted());
        assertTrue(full.hasAds());
        assertEquals(9, full.getChannelId());
    }

    @Test
    public void malformedVideosAreSkipped() throws JSONException {
        // The second element has only an id, so getVideosFromJson drops it and keeps parsing the
        // rest of the list.
        JSONArray videos = new JSONArray("[{'id':1,'name':'A','img':{'medium':'m','large':'l'},'user':{'username':'u'}},"
                .replace('\'', '"') + "{\"id\":2}]");
        List<Video> parsed = ApiHelper.getVideosFromJson(videos);
        assertEquals(1, parsed.size());
        assertEquals("A", parsed.get(0).getName());
    }
}
