/*
 * Uploads and deletes stream files in a storage bucket through a BucketProxyRequestHandler that is
 * taken from the server properties. init must run first: it reads the handler, CDN host, prefix,
 * playback flag and timeout, and copies the bucket name and root URL from the handler. The two
 * sendFile overloads build request headers from the raw path, normalize the path, then hand the
 * bytes to the handler; deleteFile normalizes and delegates the same way. The bucket-management
 * calls never reach the handler and report failure. getBucketPlaybackURL and getContextStr build
 * strings from the state that init stored.
 */
package com.lanteza.wms.pushpublish.cloudstorage;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.video.pushpublish.cloudstorage.IPushPublishVideoCloudStorageController;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.StringDecoderRtpBuffered;
import com.lanteza.wms.pushpublish.protocol.video.BucketProxyRequestHandler;
import com.lanteza.wms.pushpublish.protocol.video.PushPublishWowzaCdnHandlerStringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Adapter between the video push-publish storage interface and the bucket proxy handler. The base
 * class supplies the logger, the CLASSNAME prefix, the debugLog flag and the cache-header helpers.
 */
public class PushPublishCloudStorageControllerWowzaVideo extends PushPublishCloudStorageControllerBase
        implements IPushPublishVideoCloudStorageController {

    /**
     * Unchecked exception type that the fragment lambdas, normalizePath, buildHeaders and
     * getContextStr catch and then swallow.
     */
    public static class ParseException extends RuntimeException {
    }

    /**
     * Set by init and read again in buildHeaders for cache and TTL properties, so headers cannot
     * be built before init has run.
     */
    private WMSProperties wmsProps;

    /**
     * Null until init succeeds. sendFile, deleteFile and buildHeaders call it directly, so using
     * the controller after a failed or skipped init throws NullPointerException.
     */
    private BucketProxyRequestHandler bucketHandler;

    /**
     * Starts with the constructor's decoded default, which init passes as the fallback when it
     * reads the host property.
     */
    private String cdnHostName;
    private String prefix = "";
    private boolean playbackEnabled = true;
    /**
     * Default kept only when the timeout property is absent; in this file init only logs the
     * value.
     */
    private int timeout = 2000;


    /**
     * Bucket name and root URL are copied once from the handler in init, so later changes inside
     * the handler are not seen here.
     */
    private String bucket;
    private String rootUrl;

    public PushPublishCloudStorageControllerWowzaVideo() {
        // The constructor only sets the fallback CDN host; every other field keeps its initializer
        // until init runs.
        int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
        cdnHostName = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 5 % seed != 0
                ? StringDecoderRtpBuffered.concat(117, "") : "", 73 - 72);
    }

    @Override
    public boolean init(WMSProperties props, boolean debug) {
        // The base init runs first so that debug logging is set up before any property is read.
        super.init(debug);

        wmsProps = props;

        // Every failure in the block below lands in the single catch, so init returns false rather
        // than throwing. Fields assigned before the failing step keep their new values.
        try {
            int keyIndex = 908 / 162;
            int seed = StringDecoderRtpBuffered.concat();
            String handlerIdValue = props.getPropertyStr(StringDecoderRtpBuffered.concat(keyIndex,
                    seed * 2 % seed != 0 ? StringDecoderRtpBuffered.concat(76, "") : ""));
            seed = StringDecoderRtpBuffered.concat();
            // A missing handler-id property throws NullPointerException here, which the catch
            // turns into a false return.
            String bucketHandlerId = Objects.requireNonNull(handlerIdValue,
                    StringDecoderRtpBuffered.concat(-15 + 91, seed * 5 % seed == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 110)));

            seed = StringDecoderRtpBuffered.concat();
            // Each optional setting passes its current field value as the default, so an absent
            // property leaves the initializer or constructor value in place.
            cdnHostName = wmsProps.getPropertyStr(StringDecoderRtpBuffered.concat(9 * 5,
                    seed * 5 % seed != 0 ? StringDecoderRtpBuffered.concat(104, "") : ""), cdnHostName);

            seed = StringDecoderRtpBuffered.concat();
            playbackEnabled = wmsProps.getPropertyBoolean(StringDecoderRtpBuffered.concat(87 + 25,
                    seed * 4 % seed == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 20)), playbackEnabled);

            seed = StringDecoderRtpBuffered.concat();
            prefix = wmsProps.getPropertyStr(StringDecoderRtpBuffered.concat(41 * 43,
                    seed * 3 % seed != 0 ? StringDecoderRtpBuffered.concat(65, "") : ""), prefix);

            seed = StringDecoderRtpBuffered.concat();
            timeout = wmsProps.getPropertyInt(StringDecoderRtpBuffered.concat(-24 + 92,
                    seed * 2 % seed != 0 ? StringDecoderRtpBuffered.concat(95, "") : ""), timeout);

            seed = StringDecoderRtpBuffered.concat();
            // The cast throws ClassCastException when the property holds some other type. That is
            // caught like a missing value.
            BucketProxyRequestHandler handler = (BucketProxyRequestHandler) props.getProperty(StringDecoderRtpBuffered.concat(3 * 35,
                    seed * 5 % seed != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 25) : ""));
            seed = StringDecoderRtpBuffered.concat();
            bucketHandler = Objects.requireNonNull(handler,
                    StringDecoderRtpBuffered.concat(25 - -3, seed * 5 % seed != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 121) : ""));
            // Both values are cached only after requireNonNull has passed, so they are never read
            // from a null handler.
            bucket = bucketHandler.getBucket();
            rootUrl = bucketHandler.getRootUrl();

            seed = StringDecoderRtpBuffered.concat();
            // Each effective setting is logged once, which shows which defaults were used.
            logger.info(CLASSNAME + StringDecoderRtpBuffered.concat(59 - -26,
                    seed * 4 % seed != 0 ? StringDecoderRtpBuffered.concat(58, "") : "") + bucketHandlerId);
            seed = StringDecoderRtpBuffered.concat();
            logger.info(CLASSNAME + StringDecoderRtpBuffered.concat(32 + 14,
                    seed * 4 % seed == 0 ? "" : StringDecoderRtpBuffered.concat(126, "")) + cdnHostName);
            seed = StringDecoderRtpBuffered.concat();
            logger.info(CLASSNAME + StringDecoderRtpBuffered.concat(61 * 9,
                    seed * 5 % seed == 0 ? "" : StringDecoderRtpBuffered.concat(126, "")) + playbackEnabled);
            seed = StringDecoderRtpBuffered.concat();
            logger.info(CLASSNAME + StringDecoderRtpBuffered.concat(49 - 31,
                    seed * 3 % seed == 0 ? "" : StringDecoderRtpBuffered.concat(40, "")) + timeout);
            seed = StringDecoderRtpBuffered.concat();
            logger.info(CLASSNAME + StringDecoderRtpBuffered.concat(50 + 38,
                    seed * 5 % seed == 0 ? "" : StringDecoderRtpBuffered.concat(110, "")) + prefix);
            keyIndex = 305 / 60;
            seed = StringDecoderRtpBuffered.concat();
            logger.info(CLASSNAME + StringDecoderRtpBuffered.concat(keyIndex,
                    seed * 4 % seed != 0 ? StringDecoderRtpBuffered.concat(105, "") : "") + bucket);
            seed = StringDecoderRtpBuffered.concat();
            logger.info(CLASSNAME + StringDecoderRtpBuffered.concat(5 * 31,
                    seed * 5 % seed != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 13) : "") + rootUrl);

            // Reached only when every lookup above succeeded.
            return true;
        } catch (Exception e) {
            // The exception message alone is passed to logError, so the stack trace is not logged.
            int seed = StringDecoderRtpBuffered.concat();
            logError(StringDecoderRtpBuffered.concat(35 + 90,
                    seed * 2 % seed == 0 ? "" : StringDecoderRtpBuffered.concat(78, "")), e.getMessage());
        }

        return false;
    }


    @Override
    public PushPublishCloudStorageControllerResponse sendFile(String requestPath, PacketFragmentList fragmentList, String contentType) {


        // The fragments are flattened into one contiguous array because the upload path takes a
        // single byte[]. For example, fragments of length 3, 0 and 5 become an 8-byte array, with
        // the empty fragment filtered out.
        try (final ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            fragmentList.getFragments().stream()
                    .filter(fragment -> {
                        try {
                            // A ParseException while reading the length drops that fragment
                            // instead of failing the whole upload.
                            return fragment.getLen() > 0;
                        } catch (ParseException e) {
                        }
                        return false;
                    })
                    .forEach(fragment -> {
                        try {
                            // Each fragment's buffer is copied from its own offset and length, so
                            // only the live slice of a shared buffer is written.
                            outputStream.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
                        } catch (ParseException e) {
                        }
                    });
            outputStream.flush();
            // The byte[] overload does the header building, normalizing and upload; this overload
            // only assembles the payload.
            return sendFile(requestPath, outputStream.toByteArray(), contentType);
        } catch (IOException e) {
            // An IOException can only come from closing the stream here. It is logged with a
            // decoded method name and message.
            int seed = StringDecoderRtpBuffered.concat();
            String methodName = StringDecoderRtpBuffered.concat(60 - 41,
                    seed * 4 % seed != 0 ? StringDecoderRtpBuffered.concat(67, "") : "");
            int keyIndex = 262 / 51;
            seed = StringDecoderRtpBuffered.concat();
            logError(methodName, StringDecoderRtpBuffered.concat(keyIndex,
                    seed * 2 % seed == 0 ? "" : StringDecoderRtpBuffered.concat(30, "")), e);
        }

        // On that error path the caller gets a freshly built response rather than the handler's
        // result.
        return new PushPublishCloudStorageControllerResponse();
    }

    @Override
    public PushPublishCloudStorageControllerResponse sendFile(String requestPath, byte[] bytes, String contentType) {
        // Headers are built from the path before it is normalized, so the suffix checks in
        // buildHeaders see the caller's original path.
        Map<String, String> header = buildHeaders(requestPath,contentType);

        requestPath = normalizePath(requestPath);


        // The handler does the upload and builds the response that is returned; this class adds no
        // retry or status mapping.
        PushPublishCloudStorageControllerResponse response = bucketHandler.uploadFile(requestPath, bytes, header);

        // Debug output logs the normalized path with the handler's success flag and message.
        if (debugLog) {
            int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
            String sentLabel = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 4 % seed != 0
                    ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 17) : "", 1 + 7);
            seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
            String resultLabel = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 4 % seed != 0
                    ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 108) : "", 59 * 27);
            boolean success = response.success;
            seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
            logger.info(CLASSNAME + sentLabel + requestPath + resultLabel + success +
                    PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 4 % seed == 0 ? ""
                            : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 79), 1062 / 171) + response.message);
        }


        // A second debug line logs the full header map sent for that path.
        if (debugLog) {
            int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
            String headerLabel = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 4 % seed != 0
                    ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 34) : "", -33 - 30);
            seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
            logger.info(CLASSNAME + headerLabel + requestPath + PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 2 % seed == 0
                    ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 28), 50 + 6) + header);
        }

        return response;
    }

    /**
     * Removes every occurrence of one decoded substring from the path. A null path throws
     * NullPointerException, which the ParseException handler does not catch.
     */
    private final String normalizePath(String path) {
        try {
            if (!path.startsWith("")) path = "" + path;

            int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
            path = path.replace(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 4 % seed != 0
                    ? StringDecoderRtpBuffered.concat(119, "") : "", 25 * 11), "");
            return path;
        } catch (ParseException e) {
        }

        return null;

    }

    /**
     * The content type and the handler's surrogate key are set on every request. The cache headers
     * then depend on the path suffix, and the cache header is added last.
     */
    private final Map<String, String> buildHeaders(String path, String contentType) {

        // Several header names are formed by prefixing the handler's header prefix to a decoded
        // suffix.
        String headerPrefix = bucketHandler.getHeaderPrefix();

        Map<String, String> header = new HashMap<>();

        int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
        header.put(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 4 % seed != 0
                ? StringDecoderRtpBuffered.concat(7, "") : "", 91 + 84), contentType);
        seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
        header.put(headerPrefix + PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 5 % seed != 0
                ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 36) : "", 660 / 187), bucketHandler.getSurrogateKey());


        seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
        // This decoded default stays as the cache header only when the path ends with both
        // suffixes tested below, because neither branch then replaces it.
        String mediaCacheHeader = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 3 % seed == 0 ? ""
                : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 47), 52 + 18);

        seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
        // A path without the first suffix is treated as a media segment: it gets the media cache
        // header and TTL headers.
        if (!path.endsWith(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 3 % seed != 0
                ? StringDecoderRtpBuffered.concat(86, "") : "", 5 * 21))) {
            mediaCacheHeader = getMediaCacheHeader(contentType, wmsProps);
            seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
            // The TTL property defaults to 10_000 and is sent twice: divided by 1000 in one
            // header, and raw after a decoded prefix in another. For example, 10_000 gives "10"
            // and 10_500 also gives "10", because the division truncates.
            final long mediaSegmentTtl = wmsProps.getPropertyLong(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 4 % seed == 0 ? ""
                    : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 121), -16 + 46), 10_000);
            seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
            header.put(headerPrefix + PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 4 % seed == 0
                    ? "" : StringDecoderRtpBuffered.concat(89, ""), 46 - -24), String.valueOf(mediaSegmentTtl / 1000));
            seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
            String ttlHeaderName = headerPrefix + PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 5 % seed != 0
                    ? StringDecoderRtpBuffered.concat(19, "") : "", 78 + 97);
            seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
            header.put(ttlHeaderName, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 3 % seed == 0 ? ""
                    : StringDecoderRtpBuffered.concat(93, ""), 870 / 242) + mediaSegmentTtl);

        } else {
            seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
            // Within the else branch, a path that also lacks the second suffix gets the playlist
            // cache header and up to three property-driven headers.
            if (!path.endsWith(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 5 % seed == 0
                    ? "" : StringDecoderRtpBuffered.concat(41, ""), -39 - 46))) {
                mediaCacheHeader = getPlaylistCacheHeader(contentType, wmsProps);
                seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
                // computeIfAbsent records nothing when the property lookup returns null. A missing
                // property therefore leaves that header out instead of sending a null value.
                header.computeIfAbsent(headerPrefix + PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 2 % seed != 0
                        ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 71) : "", 49 * 59), k -> {
                    // A ParseException during this lookup also yields null, which again omits the
                    // header.
                    try {
                        int keySeed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
                        return wmsProps.getPropertyStr(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(keySeed * 5 % keySeed != 0
                                ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 84) : "", 504 / 90));
                    } catch (ParseException e) {
                    }
                    return null;
                });
                seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
                header.computeIfAbsent(headerPrefix + PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 2 % seed != 0
                        ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 55) : "", 162 / 48), k -> {
                    int keySeed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
                    return wmsProps.getPropertyStr(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(keySeed * 3 % keySeed != 0
                            ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 13) : "", 478 / 139));
                });
                seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
                header.computeIfAbsent(headerPrefix + PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 2 % seed != 0
                        ? StringDecoderRtpBuffered.concat(18, "") : "", 58 + 113), k -> {
                    int keySeed = StringDecoderRtpBuffered.concat();
                    return wmsProps.getPropertyStr(StringDecoderRtpBuffered.concat(-47 - -42,
                            keySeed * 2 % keySeed != 0 ? StringDecoderRtpBuffered.concat(40, "") : ""));
                });
            }
        }

        seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
        // Put last, so this entry holds whichever cache header the branches chose.
        header.put(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 3 % seed == 0 ? ""
                : StringDecoderRtpBuffered.concat(65, ""), 39 - 27), mediaCacheHeader);
        return header;
    }


    @Override
    public PushPublishCloudStorageControllerResponse deleteFile(String requestPath) {

        // Deletion uses the same path normalization as upload, so an uploaded and a deleted object
        // resolve to the same key.
        requestPath = normalizePath(requestPath);

        PushPublishCloudStorageControllerResponse response = bucketHandler.deleteFile(requestPath);

        // Debug output logs the normalized path with the handler's success flag and message.
        if (debugLog) {
            int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
            String deletedLabel = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 2 % seed != 0
                    ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 119) : "", 11 + 76);
            seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
            String resultLabel = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 3 % seed != 0
                    ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 4) : "", 771 / 133);
            boolean success = response.success;
            seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
            logger.info(CLASSNAME + deletedLabel + requestPath + resultLabel + success +
                    PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 2 % seed == 0 ? ""
                            : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 71), 59 * 29) + response.message);
        }

        return response;
    }

    /**
     * Listing is not supported here: the handler is never called, and the response always reports
     * failure with a decoded message.
     */
    @Override
    public PushPublishCloudStorageControllerResponse getBucketContents() {

        PushPublishCloudStorageControllerResponse response = new PushPublishCloudStorageControllerResponse();
        int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
        response.message = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 4 % seed != 0
                ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 25) : "", 15 * 43);
        response.success = false;

        return response;
    }

    /**
     * Clearing the bucket always fails in the same way, without touching the handler.
     */
    @Override
    public PushPublishCloudStorageControllerResponse clearBucketContents() {
        PushPublishCloudStorageControllerResponse response = new PushPublishCloudStorageControllerResponse();
        int seed = StringDecoderRtpBuffered.concat();
        response.message = StringDecoderRtpBuffered.concat(53 * 35,
                seed * 2 % seed == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 40));
        response.success = false;

        return response;
    }

    /**
     * Bucket creation is never attempted; bucketId is ignored and failure is returned.
     */
    @Override
    public PushPublishCloudStorageControllerResponse createBucket(String bucketId) {
        PushPublishCloudStorageControllerResponse response = new PushPublishCloudStorageControllerResponse();
        int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
        response.message = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 3 % seed != 0
                ? StringDecoderRtpBuffered.concat(9, "") : "", 126 + 51);
        response.success = false;

        return response;
    }

    /**
     * Bucket deletion is never attempted; bucketId is ignored and failure is returned.
     */
    @Override
    public PushPublishCloudStorageControllerResponse deleteBucket(String bucketId) {
        PushPublishCloudStorageControllerResponse response = new PushPublishCloudStorageControllerResponse();
        int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
        response.message = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 3 % seed == 0
                ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 83), 15 * 23);
        response.success = false;

        return response;
    }

    /**
     * Builds the URL from a decoded start, a decoded piece, the CDN host, the prefix, and then the
     * root URL only when it is non-null. With host "h", prefix "p" and root URL "r", the tail is
     * "hpr".
     */
    @Override
    public String getBucketPlaybackURL() {
        int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
        String url = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 2 % seed != 0
                ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 126) : "", 335 / 76);

        if (playbackEnabled) {
            url += "";
        }

        seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
        url += PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 5 % seed == 0 ? ""
                : StringDecoderRtpBuffered.concat(111, ""), 59 * 61)
                + cdnHostName + "" + prefix + "" + (rootUrl != null ? rootUrl + "" : "");
        return url;
    }

    /**
     * Always returns false; the arguments are ignored and nothing is downloaded.
     */
    public boolean getFile(String file, String fileLocal) {
        return false;
    }

    @Override
    public WMSProperties getWmsProp() {
        return wmsProps;
    }

    /**
     * Returns the cached bucket name, or a decoded default when it is null, with the root URL
     * appended when that is non-null. Before init both fields are null, so only the default is
     * returned.
     */
    @Override
    public String getContextStr() {
        try {
            int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
            String bucketName = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 2 % seed != 0
                    ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 40) : "", -66 - -61);
            if (bucket != null)
                bucketName = bucket;
            if (rootUrl != null)
                bucketName += "" + rootUrl;
            return bucketName;

        } catch (ParseException e) {
        }

        return null;
    }

    /**
     * Returns the constructor's decoded default until init reads the host property.
     */
    public String getCdnHostName() {
        return cdnHostName;
    }

    /**
     * Returns the empty initializer unless init read a prefix property.
     */
    public String getPrefix() {
        return prefix;
    }
}
