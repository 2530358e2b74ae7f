/*
 * Obtains direct media links for a DownloadItem: several converter services are tried through
 * HttpHelper, and stream extraction uses the NewPipe extractor. Each method reads
 * converter.videoLink or converter.id and reports success with a boolean. On success it writes the
 * link into the item, in directLinkToMp3, directLinkToPreview or directLinkToMp4, sometimes along
 * with referer settings and a timestamp. Most converter methods first store an index in
 * convertingWith, so the item records which route was tried last. Every link is accepted only
 * after isValidUrl confirms it parses as a URL. Request keys and endpoints are read through
 * ResourceStrings at call time.
 */
package com.dradera.ryt3mus;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.Stream;
import org.schabi.newpipe.extractor.stream.StreamExtractor;
import org.schabi.newpipe.extractor.stream.VideoStream;

public class LinkConverters {

    /**
     * Makes two requests and no polling. The first sends the video link and a format value and
     * gets back a property id, found at a nested object whose key is that format value plus "128".
     * The second sends converter.id with that property id and must return the expected status
     * together with a parseable link. Returns false on a null response, a wrong status or an
     * invalid link. A missing key makes the JSON getters throw JSONException instead.
     */
    static boolean convertViaPrimaryApi(
            Context context, DownloadItem converter) throws IOException, JSONException {
        // Index 0 records this route in convertingWith even when the conversion later fails.
        converter.convertingWith = 0;

        Map<String, String> headers = new HashMap<>();
        Map<String, String> requestBody = new HashMap<>();

        headers.put(ResourceStrings.get(context, 2131951966), ResourceStrings.get(context, 2131952327));
        requestBody.put(ResourceStrings.get(context, 2131952280), converter.videoLink);
        requestBody.put(ResourceStrings.get(context, 2131952437), ResourceStrings.get(context, 2131952180));

        // The same headers map is reused for both requests, while requestBody is cleared and
        // refilled between them.
        String response = HttpHelper.request(ResourceStrings.get(context, 2131952169), requestBody, headers);
        if(response == null) return false;

        //Message 2
        JSONObject jsonResponse = new JSONObject(response);
        // The format string is appended to itself with "128", so the lookup descends through the
        // format key and then through the format key plus "128".
        String propertyId = jsonResponse.getJSONObject(ResourceStrings.get(context, 2131951753))
                .getJSONObject(ResourceStrings.get(context, 2131952180))
                .getJSONObject(ResourceStrings.get(context, 2131952180)+"128")
                .getString(ResourceStrings.get(context, 2131951880));

        requestBody.clear();
        requestBody.put(ResourceStrings.get(context, 2131952094), converter.id);
        requestBody.put(ResourceStrings.get(context, 2131951880), propertyId);

        response = HttpHelper.request(ResourceStrings.get(context, 2131951960), requestBody, headers);
        if(response == null) return false;

        //Message 3
        jsonResponse = new JSONObject(response);
        // Only one exact status string counts as success; any other status returns false without
        // polling.
        if(jsonResponse.getString(ResourceStrings.get(context, 2131952212)).equals(ResourceStrings.get(context, 2131951633))) {
            String link = jsonResponse.getString(ResourceStrings.get(context, 2131951771));
            // On success the item keeps a fixed custom referer and has skip_self_referer cleared,
            // so later downloads of this link use that referer.
            if(isValidUrl(link)) {
                converter.directLinkToMp3 = link;
                converter.skip_self_referer = false;
                converter.customReferer = ResourceStrings.get(context, 2131952284);
                return true;

            } else return false;
        } else return false;
    }

    /**
     * Works like convertViaPrimaryApi, but sends POST requests with an extra header and checks a
     * status field before reading the property id. It then polls the second endpoint until the
     * status matches or the attempt counter runs out.
     */
    static boolean convertViaPollingApi(
            Context context, DownloadItem converter) throws JSONException, IOException, InterruptedException {
        converter.convertingWith = 1;

        Map<String, String> headers = new HashMap<>();
        Map<String, String> requestBody = new HashMap<>();

        headers.put(ResourceStrings.get(context, 2131951966), ResourceStrings.get(context, 2131952327));
        headers.put(ResourceStrings.get(context, 2131952245), ResourceStrings.get(context, 2131952480));
        requestBody.put(ResourceStrings.get(context, 2131952363), converter.videoLink);
        requestBody.put(ResourceStrings.get(context, 2131952437), ResourceStrings.get(context, 2131952180));

        String response = HttpHelper.post(ResourceStrings.get(context, 2131951973), requestBody, headers);
        if(response == null) return false;

        //Message 2
        JSONObject jsonResponse = new JSONObject(response);
        // An unexpected value in this first status field ends the conversion early with false.
        if(!jsonResponse.getString(ResourceStrings.get(context, 2131951625)).equals(ResourceStrings.get(context, 2131951923))) return false;

        String propertyId = jsonResponse.getJSONObject(ResourceStrings.get(context, 2131951753))
                .getJSONObject(ResourceStrings.get(context, 2131952180))
                .getJSONObject(ResourceStrings.get(context, 2131952180).concat("128"))
                .getString(ResourceStrings.get(context, 2131951880));

        requestBody.clear();
        requestBody.put(ResourceStrings.get(context, 2131952094), converter.id);
        requestBody.put(ResourceStrings.get(context, 2131951880), propertyId);

        // This request body, holding the id and the property id, is reused unchanged by every poll
        // below.
        response = HttpHelper.post(ResourceStrings.get(context, 2131951649), requestBody, headers);
        if(response == null) return false;

        //Message 3
        jsonResponse = new JSONObject(response);
        int i = 10; // Aqui é definido o nº de tentativas em API's pooling

        // The attempt counter is reset whenever the server's answer changes
        while (i > 0 && !(jsonResponse.get(ResourceStrings.get(context, 2131952212)).equals(ResourceStrings.get(context, 2131951633)))) {
            // With a 3000 ms sleep and 10 attempts, about 30 seconds pass after the last change in
            // the answer before the loop gives up. A null answer also uses up an attempt.
            Thread.sleep(3000);
            String response2 = HttpHelper.post(ResourceStrings.get(context, 2131951649), requestBody, headers);
            if(response2 != null && !response2.equals(response)){
                jsonResponse = new JSONObject(response2);
                i = 10;
                response = response2;
            }
            i--;
        }

        // This line is reached after success or after the attempts run out. If the final answer
        // has no link key, getString throws JSONException instead of returning false.
        String link = jsonResponse.getString(ResourceStrings.get(context, 2131951771));
        if(isValidUrl(link)){
            converter.directLinkToMp3 = link;
            converter.skip_self_referer = false;
            // convertedAt is set only here and in convertViaThirdApi, both after a link has been
            // accepted.
            converter.customReferer = ResourceStrings.get(context, 2131951885);
            converter.convertedAt = System.currentTimeMillis();
            return true;
        } else return false;
    }

    /**
     * Runs a GET, then two POSTs, then polling. The GET returns a token and possibly a host
     * endpoint. The first POST exchanges the token for a job id. The second POST, sent to the
     * endpoint with two path strings appended, is repeated until its status field matches. Unlike
     * the other routes, this one leaves the referer fields unchanged.
     */
    static boolean convertViaThirdApi(
            Context context, DownloadItem converter) throws IOException, JSONException, InterruptedException {
        converter.convertingWith = 2;
        String hostAliasEndpoint;
        Map<String, String> headers = new HashMap<>();

        headers.put(ResourceStrings.get(context, 2131952465), ResourceStrings.get(context, 2131952537));
        // The video link is put into the URL template with String.format, so the template must
        // have exactly one placeholder for it.
        String response = HttpHelper.get(String.format(ResourceStrings.get(context, 2131951765), converter.videoLink), headers);
        if(response == null) return false;

        //Message 2
        JSONObject jsonResponse = new JSONObject(response);
        // A true value for this boolean field means failure, and the method stops here. A missing
        // field throws JSONException.
        if(jsonResponse.getBoolean(ResourceStrings.get(context, 2131951637))) return false;

        // The token comes from the first element of a nested array. An empty array makes
        // getJSONObject(0) throw.
        String xsrf_token = jsonResponse.getJSONObject(ResourceStrings.get(context, 2131951818))
                .getJSONArray(ResourceStrings.get(context, 2131951897))
                .getJSONObject(0).getString(ResourceStrings.get(context, 2131952415));

        // The same key serves as the token's field name inside the array and, at top level, as the
        // name of an optional endpoint. When the endpoint is absent, a fixed default is used.
        if(jsonResponse.has(ResourceStrings.get(context, 2131952415))){
            hostAliasEndpoint = jsonResponse.getString(ResourceStrings.get(context, 2131952415));
        } else {
            hostAliasEndpoint = ResourceStrings.get(context, 2131951934);
        }

        Map<String, String> requestBody = new HashMap<>();
        requestBody.put(ResourceStrings.get(context, 2131951740), xsrf_token);
        response = HttpHelper.post(hostAliasEndpoint, requestBody, headers);
        if(response == null) return false;

        //Message 3
        jsonResponse = new JSONObject(response);
        String id = jsonResponse.getString(ResourceStrings.get(context, 2131952158));

        // The status URL is built by appending two path segments to whichever endpoint was chosen
        // above. It is then used for the first status request and for every poll.
        hostAliasEndpoint = hostAliasEndpoint.concat(ResourceStrings.get(context, 2131952274)).concat(ResourceStrings.get(context, 2131951930));
        requestBody.clear();
        requestBody.put(ResourceStrings.get(context, 2131952158), id);
        response = HttpHelper.post(hostAliasEndpoint, requestBody, headers);
        if(response == null) return false;

        jsonResponse = new JSONObject(response);
        int i = 10; // Aqui é definido o nº de tentativas em API's pooling

        // Same retry rule as the other polling loops. The limit is 10 unchanged answers at 3
        // seconds each, and the loop compares a different status field against a different target
        // value.
        while (i > 0 && !(jsonResponse.get(ResourceStrings.get(context, 2131951625)).equals(ResourceStrings.get(context, 2131952099)))){
            Thread.sleep(3000);
            String response2 = HttpHelper.post(hostAliasEndpoint, requestBody, headers);
            if(response2 != null && !response2.equals(response)) {
                jsonResponse = new JSONObject(response2);
                i = 10;
                response = response2;
            }
            i--;
        }

        //Message 4
        String link = jsonResponse.getString(ResourceStrings.get(context, 2131952333));
        // The link is read under a key different from the one the other converter routes use.
        if(isValidUrl(link)){
            converter.directLinkToMp3 = link;
            converter.convertedAt = System.currentTimeMillis();
            return true;
        } else return false;
    }

    /**
     * Records index 3 and always returns false without making any request.
     */
    static boolean convertViaDisabledApi(
            Context context, DownloadItem converter) throws JSONException, IOException, InterruptedException {
        converter.convertingWith = 3;
      return false;
    }

    /**
     * Picks an audio stream with the extractor rather than a converter service. In preview mode
     * the existing directLinkToMp3 is saved and restored, so only directLinkToPreview gains the
     * new link. In normal mode directLinkToMp3 is cleared first, so a failure leaves it null.
     */
    static boolean extractAudioStream(Context context, DownloadItem converter, boolean doForPreview) throws InterruptedException, ExtractionException, IOException {
        String directLinkToMp3, directLinkToSecMp3;
        directLinkToMp3 = null;
        directLinkToSecMp3 = null;
        if(doForPreview){
            directLinkToSecMp3 = converter.directLinkToMp3;
        } else {
            converter.directLinkToMp3 = null;
            converter.convertingWith = 4;
        }

        StreamExtractor extractor;
        // Debug mode asks for the service by the YouTube service id, while normal mode uses
        // service index 0.
        if (AppConfig.debugMode)
            extractor = StreamingServices.getService(ServiceList.YouTube.getServiceId()).getStreamExtractor(converter.videoLink);
        else
            extractor = StreamingServices.getService(0).getStreamExtractor(converter.videoLink);
        extractor.fetchPage();

        List<AudioStream> streams = extractor.getAudioStreams();
        // The loop stops at the first stream whose lower-cased format name matches. Debug mode
        // accepts either of two formats, normal mode only one, so list order decides between equal
        // matches.
        for (Iterator<AudioStream> iterator = streams.iterator(); iterator.hasNext();) {
            Stream stream = iterator.next();
            if (AppConfig.debugMode) {
                if ((stream.getFormat().toString().toLowerCase(Locale.ROOT).equals(ResourceStrings.get(context, 2131952180))) || (stream.getFormat().toString().toLowerCase(Locale.ROOT).equals(ResourceStrings.get(context, 2131951851)))) {
                    directLinkToMp3 = stream.getContent();
                    break;
                }
            } else {
                if (stream.getFormat().toString().toLowerCase(Locale.ROOT).equals(ResourceStrings.get(context, 2131951851))) {
                    directLinkToMp3 = stream.getContent();
                    break;
                }
            }
        }

        // If no stream matched, directLinkToMp3 is still null here and isValidUrl returns false
        // for it.
        if(isValidUrl(directLinkToMp3)) {
            converter.directLinkToMp3 = directLinkToMp3;
            if (doForPreview) {
                converter.directLinkToPreview = directLinkToMp3;
                converter.directLinkToMp3 = directLinkToSecMp3;
            }
            return true;
        }
        return false;
    }

    /**
     * Uses the same endpoints and flow as convertViaPollingApi, but asks for a different format
     * and writes the result to directLinkToMp4. It polls every 2000 ms, so about 20 seconds pass
     * after the last change in the answer before it gives up. It does not set convertingWith or
     * convertedAt.
     */
    static boolean convertToMp4Api(Context context, DownloadItem converter) throws IOException, JSONException, InterruptedException {
        Map<String, String> headers = new HashMap<>();
        Map<String, String> requestBody = new HashMap<>();

        headers.put(ResourceStrings.get(context, 2131951966), ResourceStrings.get(context, 2131952327));
        requestBody.put(ResourceStrings.get(context, 2131952363), converter.videoLink);
        requestBody.put(ResourceStrings.get(context, 2131952437), ResourceStrings.get(context, 2131952078));

        String response = HttpHelper.post(ResourceStrings.get(context, 2131951973), requestBody, headers);
        if(response == null) return false;

        //MESSAGE #2
        JSONObject jsonResponse = new JSONObject(response);
        jsonResponse = jsonResponse.getJSONObject(ResourceStrings.get(context, 2131951753))
                .getJSONObject(ResourceStrings.get(context, 2131952078));

        // Prefer entry 137, then 136; otherwise the parent object is used
        if(jsonResponse.has("137")){
            jsonResponse = jsonResponse.getJSONObject("137");
        }else if(jsonResponse.has("136")){
            jsonResponse = jsonResponse.getJSONObject("136");
        }

        // If neither preferred entry exists, the property id must be present directly on the
        // format object, or getString throws JSONException.
        String propertyId = jsonResponse.getString(ResourceStrings.get(context, 2131951880));

        requestBody.clear();
        requestBody.put(ResourceStrings.get(context, 2131952094), converter.id);
        requestBody.put(ResourceStrings.get(context, 2131951880), propertyId);

        response = HttpHelper.post(ResourceStrings.get(context, 2131951649), requestBody, headers);
        if(response == null) return false;

        //MESSAGE #3
        jsonResponse = new JSONObject(response);

        int i = 10; // Aqui é definido o nº de tentativas em API's pooling

        while (i > 0 && !(jsonResponse.get(ResourceStrings.get(context, 2131952212))).equals(ResourceStrings.get(context, 2131951633))) {
            Thread.sleep(2000);
            String response2 = HttpHelper.post(ResourceStrings.get(context, 2131951649), requestBody, headers);
            if(response2 != null && !response2.equals(response)){
                jsonResponse = new JSONObject(response2);
                i = 10;
                response = response2;
            }
            i--;
        }

        // As in the other polling routes, this read happens whether or not the status ever
        // matched.
        String link = jsonResponse.getString(ResourceStrings.get(context, 2131951771));

        if(isValidUrl(link)){
            converter.directLinkToMp4 = link;
            // Unlike the MP3 routes, this one sets skip_self_referer to true and leaves
            // customReferer as it was.
            converter.skip_self_referer = true;
            return true;
        } else return false;
    }

    /**
     * Picks a muxed video stream (not video-only) from the extractor's list. On success it stores
     * the stream URL in directLinkToMp4. On any failure directLinkToMp4 is left null.
     */
    static boolean extractVideoStream(Context context, DownloadItem converter, boolean tryToGet4K, boolean tryWithAudio) throws InterruptedException, IOException, ExtractionException, JSONException {
        converter.directLinkToMp4 = null;
        boolean matched = false;
        boolean needsAudio = false;
        // needsAudio only widens which resolution may replace the chosen stream. It is set when a
        // user preference is enabled and the matching caller flag is also true.
        if((UserPreferences.isHighResolutionEnabled(context) && tryToGet4K) || (UserPreferences.isAudioInVideoEnabled(context) && tryWithAudio)){
            needsAudio = true;
        }
        StreamExtractor extractor = StreamingServices.getService(0).getStreamExtractor(converter.videoLink);
        extractor.fetchPage();
        List<VideoStream> streams = extractor.getVideoStreams();

        VideoStream suitableStream = null;
        for (Iterator<VideoStream> iterator = streams.iterator(); iterator.hasNext();) {
            VideoStream candidateStream = iterator.next();
            // Video-only streams are skipped. The first remaining stream is kept, but any later
            // stream whose resolution matches one of the two resource strings replaces it, so the
            // last such stream in the list wins.
            if (!candidateStream.isVideoOnly() &&
                    (suitableStream == null ||
                            (needsAudio && candidateStream.getResolution().equals(ResourceStrings.get(context, 2131952504))) ||
                            (candidateStream.getResolution().equals(ResourceStrings.get(context, 2131952215))))) {
                suitableStream = candidateStream;
            }
        }

        // An empty list, or a list where every stream is video-only, leaves suitableStream null,
        // and the method returns false.
        if(suitableStream != null){
            converter.directLinkToMp4 = suitableStream.getContent();
            matched = isValidUrl(converter.directLinkToMp4);
        }
        if(!matched) converter.directLinkToMp4 = null;
        return matched;
    }

    /**
     * Polls one URL, built from the MP4 type string and the hex of the reversed id, up to 15
     * times. The link is accepted only when a response has the expected content type and is larger
     * than 5000 bytes, and a second reference URL reports a content length of exactly 19125338.
     * The loop ends early as soon as that happens.
     */
    static boolean findMp4LinkWithRetries(Context context, DownloadItem converter, boolean tryToGet4K, boolean tryWithAudio) throws InterruptedException, IOException, ExtractionException, JSONException {

        boolean matched = false;
        converter.directLinkToMp4 = null;

        // Example: an id of "abc" is reversed to "cba", and its ASCII bytes 63 62 61 give
        // "0000000000636261".
        String reversedIdHex = hashReversedId(converter.id);
        String link = String.format(ResourceStrings.get(context, 2131952271), ResourceStrings.get(context, 2131952108), reversedIdHex);

        int attempts = 0;
        while (attempts < 15 && !matched){
            Response response = HttpHelper.fetch(link);
            attempts++;

            // A response with no body uses up an attempt and triggers no sleep before the next
            // fetch.
            if (response.body() != null){
                String contentType = response.header(ResourceStrings.get(context, 2131951966));
                if (contentType != null) {
                    if (contentType.contains(ResourceStrings.get(context, 2131951667))) {
                        String r2Data = response.body().string();
                        JSONObject jsonObject = new JSONObject(r2Data);

                        // The one-second pause happens only when this field is present and equals
                        // "false". Other JSON answers are fetched again at once.
                        if (jsonObject.has(ResourceStrings.get(context, 2131951637)) && jsonObject.getString(ResourceStrings.get(context, 2131951637)).equals("false")){
                            Thread.sleep(1000);
                        }
                    } else if (contentType.contains(ResourceStrings.get(context, 2131952108)) ) {
                        String contentLength = response.header(ResourceStrings.get(context, 2131951965));

                        if (contentLength != null){
                            // Long.parseLong throws NumberFormatException if the header is not a
                            // plain number, and that ends the whole method.
                            long contentLengthNumber = Long.parseLong(contentLength);

                            if (contentLengthNumber > 5000) {
                                // The reference URL comes from the same template, filled with the
                                // hex of a fixed resource string reversed. Its size is compared,
                                // not the size of the main link.
                                Response r2Response = HttpHelper.fetch(String.format(ResourceStrings.get(context, 2131952271), ResourceStrings.get(context, 2131952108), hashReversedId(ResourceStrings.get(context, 2131951686))));

                                String contentLengthR2 = r2Response.header(ResourceStrings.get(context, 2131951965));
                                if (contentLengthR2 != null){
                                    if (Long.parseLong(contentLengthR2) != 19125338) {
                                        matched = false;
                                    }
                                    else if (isValidUrl(link)) {
                                        converter.directLinkToMp4 = link;
                                        matched = true;
                                    }
                                }

                                // The reference response's body is closed whether or not it
                                // matched. Failures while closing are only printed.
                                try {
                                    if (r2Response.body() != null) {
                                        r2Response.body().close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        matched = false;
                    }
                }

                // The main response body is closed after each attempt, including the matching one,
                // because only the URL is kept.
                try {
                    if (response.body() != null) {
                        response.body().close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // After 15 attempts without a match, the method returns false and directLinkToMp4 stays
        // null.
        return matched;
    }

    // Hex-encodes the reversed id
    private static String hashReversedId(String id) throws UnsupportedEncodingException {
        String modifiedId = new StringBuilder(id).reverse().toString();
        return toHexDigest(modifiedId);
    }

    /**
     * Checks only that java.net.URL can parse the string, which means the protocol must be known.
     * A null link returns false without an exception. A malformed one prints its stack trace and
     * returns false.
     */
    static boolean isValidUrl(String link){
        if(link != null){
            try{
                new URL(link);
                return true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Turns each ASCII byte into two hex digits and pads the result with zeros to at least 16
     * digits. For example, "ab" gives bytes 61 62 and the result "0000000000006162".
     */
    public static String toHexDigest(String message) throws UnsupportedEncodingException {
        // BigInteger with signum 1 keeps the value positive, but leading zero bytes disappear
        // before the padding is applied.
        return String.format("%016x", new BigInteger(1, message.getBytes("ASCII")));
    }
}
