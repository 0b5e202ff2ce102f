/*
 * Connects the push-publish cloud-storage base controller to an Oracle Cloud media transport and
 * supplies the settings and request shapes it needs. init reads region and namespace from the
 * supplied properties. It then builds a MediaTransport plus an Oracle Cloud provider and its
 * configuration, and reads domainSuffix and baseMethod back out of that configuration. The file,
 * bucket and region methods check their inputs, copy the shared transportObjHeaders into a fresh
 * header map, add fixed parameters and hand off to the base class's request overloads. Status
 * reports from the provider reach the provider listener, which logs them and passes them to
 * setResponseObject. Several methods read region and the other fields init sets, so init has to
 * run first.
 */
package com.lanteza.wms.pushpublish.cloudstorage;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.StringDecoderRtpBuffered;
import com.lanteza.wms.pushpublish.protocol.video.PushPublishWowzaCdnHandlerStringDecoder;
import com.lanteza.wms.transport.media.IMediaTransportListener;
import com.lanteza.wms.transport.media.IMediaTransportProvider;
import com.lanteza.wms.transport.media.IMediaTransportProviderConfiguration;
import com.lanteza.wms.transport.media.IMediaTransportProviderListener;
import com.lanteza.wms.transport.media.IMediaTransportResponse;
import com.lanteza.wms.transport.media.MediaTransport;
import com.lanteza.wms.transport.media.MediaTransportConfigurationOracleCloud;
import com.lanteza.wms.transport.media.MediaTransportProviderOracleCloud;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The inherited state used here is mediaTransport, mediaTransportProviderConfig,
 * mediaTransportProvider, transportObjHeaders and bucketName. This subclass creates the transport
 * objects in init and otherwise only prepares headers and parameters for the base request methods.
 */
public class PushPublishCloudStorageControllerOracleCloud extends PushPublishCloudStorageControllerBase {

	public static final Class<PushPublishCloudStorageControllerOracleCloud> CLASS = PushPublishCloudStorageControllerOracleCloud.class;
	public static final String DEFAULT_REGION = "";
	/**
	 * Set in init from the provider configuration, and used as the start of the playback URL.
	 */
	protected String baseMethod = null;
	/**
	 * Read from the properties in init, with the current value kept as the default. init fails
	 * when it ends up null, and the delete, listing, bucket-region and playback-URL paths check or
	 * use it.
	 */
	protected String region = null;
	/**
	 * Read in init like region but never checked for null. Only getBucketPlaybackURL uses it.
	 */
	protected String namespace = null;
	/**
	 * Copied from the provider configuration after that configuration's init, and placed after the
	 * region in the playback URL.
	 */
	protected String domainSuffix = null;

	/**
	 * Receives per-object completion reports from the Oracle Cloud provider; init registers it.
	 * Each report is written to the debug log field by field and then passed to the base class's
	 * setResponseObject.
	 */
	protected class MediaTransportProviderListener implements IMediaTransportProviderListener
	{
		@Override
		public void onTransportObjectStatus(int completionState, IMediaTransportResponse transportResponse, String objectName) {
			int guard;
			// Logs the completion state first, then the object name, success flag and basic
			// message, each appended to a fixed label.
			logDebug(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 2 % guard == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 85), 37 - 4), PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 3 % guard != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 71) : "", 56 - -41) + completionState);
			logDebug(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 4 % guard != 0 ? StringDecoderRtpBuffered.concat(117, "") : "", 17 - 2), PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 5 % guard == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 75), 5 * 47) + objectName);
			logDebug(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 4 % guard != 0 ? StringDecoderRtpBuffered.concat(55, "") : "", 1150 / 233), PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 5 % guard == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 87), 7 * 15) + transportResponse.getSuccess());
			logDebug(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 3 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(53, ""), -40 - 26), PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 3 % guard != 0 ? StringDecoderRtpBuffered.concat(118, "") : "", 15 * 17) + transportResponse.getBasicMessage());
			// Optional payload stored in the response under a fixed key. It may be null, in which
			// case nothing more is logged.
			byte[] successData = transportResponse.getSuccessData(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 3 % guard != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 66) : "", 51 * 19));
			if (successData != null) {
				// Decodes with the platform default charset, so a non-ASCII payload may log
				// differently from one host to another.
				String strValue = new String(successData);
				logDebug(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 3 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(33, ""), 36 - -31), PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 4 % guard != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 65) : "", 17 * 35) + strValue);
			}
			// Runs whether or not a payload exists, so a response is recorded for every report,
			// failures included.
			setResponseObject(transportResponse);
		}
	}

	/**
	 * Registered on the MediaTransport in init. It only logs the name of each provider added or
	 * removed and changes no state.
	 */
	protected class MediaTransportListener implements IMediaTransportListener {
		@Override
		public void onTransportProviderAdd(IMediaTransportProvider transportProvider) {
			int guard;
			logDebug(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 2 % guard != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 71) : "", 76 + 47), PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 4 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(58, ""), 580 / 95) + transportProvider.getTransportProviderName());
		}

		@Override
		public void onTransportProviderRemove(IMediaTransportProvider transportProvider) {
			int guard;
			logDebug(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 2 % guard != 0 ? StringDecoderRtpBuffered.concat(39, "") : "", 11 * 23), PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 4 % guard != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 5) : "", 123 - 9) + transportProvider.getTransportProviderName());
		}
	}

	/**
	 * Returns false without building anything when the base init fails, when wmsProperties is
	 * null, or when no region is configured. Otherwise it builds the transport stack and returns
	 * true, even if the provider does not report ready.
	 */
	@Override
	public boolean init(WMSProperties wmsProperties, boolean debug) {
		int guard;
		// Base init runs first, and its result gates everything below.
		boolean success = super.init(wmsProperties, debug);
		if (success && wmsProperties != null) {
			// Each read passes the current field value as the default, so a property missing from
			// wmsProperties keeps whatever region or namespace was set earlier.
			region = wmsProperties.getPropertyStr(StringDecoderRtpBuffered.concat(54 + 54, (guard = StringDecoderRtpBuffered.concat()) * 4 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(88, "")), region);
			namespace = wmsProperties.getPropertyStr(StringDecoderRtpBuffered.concat(120 - 100, (guard = StringDecoderRtpBuffered.concat()) * 5 % guard != 0 ? StringDecoderRtpBuffered.concat(56, "") : ""), namespace);
			// Region is mandatory, while a null namespace is accepted. The check comes before any
			// transport object is created, so failing here leaves mediaTransport and the provider
			// as they were.
			if (region == null) {
				logError(StringDecoderRtpBuffered.concat(1168 / 170, (guard = StringDecoderRtpBuffered.concat()) * 5 % guard != 0 ? StringDecoderRtpBuffered.concat(54, "") : ""), StringDecoderRtpBuffered.concat(49 * 39, (guard = StringDecoderRtpBuffered.concat()) * 3 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(32, "")));
				return false;
			}
			// Adds a fixed entry to the caller's own properties object before that object is
			// merged into the provider configuration, so the merged set carries the entry too.
			wmsProperties.put(StringDecoderRtpBuffered.concat(21 - -3, (guard = StringDecoderRtpBuffered.concat()) * 4 % guard != 0 ? StringDecoderRtpBuffered.concat(13, "") : ""), StringDecoderRtpBuffered.concat(680 / 143, (guard = StringDecoderRtpBuffered.concat()) * 4 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(124, "")));
			// The transport is created, given the debug flag and initialized before any listener
			// or provider is attached to it.
			mediaTransport = new MediaTransport();
			mediaTransport.setDebug(debug);
			mediaTransport.init();
			mediaTransport.addTransportListener(new MediaTransportListener());
			// The configuration is finished and initialized before the provider receives it. The
			// provider is initialized before its process type, listener and readiness are set or
			// checked.
			mediaTransportProviderConfig = new MediaTransportConfigurationOracleCloud();
			mediaTransportProvider = new MediaTransportProviderOracleCloud();
			mediaTransportProviderConfig.setDebug(debug);
			// Two integer attributes get fixed values, 2 and 500, under fixed keys before the
			// configuration is initialized.
			mediaTransportProviderConfig.setAttributeInt(StringDecoderRtpBuffered.concat(59 * 43, (guard = StringDecoderRtpBuffered.concat()) * 5 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(59, "")), 2);
			mediaTransportProviderConfig.setAttributeInt(StringDecoderRtpBuffered.concat(52 - -26, (guard = StringDecoderRtpBuffered.concat()) * 4 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(54, "")), 500);
			// Starts from the configuration's own properties and overlays every entry from
			// wmsProperties, so the caller's value wins on a shared key. The merged set is written
			// back before init.
			WMSProperties properties = mediaTransportProviderConfig.getProperties();
			properties.putAll(wmsProperties);
			mediaTransportProviderConfig.setProperties(properties);
			mediaTransportProviderConfig.init();
			mediaTransportProvider.setTransportProviderConfiguration(mediaTransportProviderConfig);
			mediaTransportProvider.setDebug(debug);
			// The provider gets a pool of 10 threads and, after its init, transport process type
			// 1.
			mediaTransportProvider.setThreadPoolSize(10);
			mediaTransportProvider.init();
			mediaTransportProvider.setTransportProcessType(1);
			mediaTransportProvider.addProviderListener(new MediaTransportProviderListener());
			// A provider that is not ready is simply not registered with the transport. init still
			// carries on and returns true.
			if (mediaTransportProvider.isReady())
				mediaTransport.addTransportProvider(mediaTransportProvider);
			// Read after the configuration's init. Either value may come back null, and
			// getBucketPlaybackURL concatenates both as they are.
			domainSuffix = mediaTransportProviderConfig.getAttributeString(StringDecoderRtpBuffered.concat(-45 - -19, (guard = StringDecoderRtpBuffered.concat()) * 2 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(60, "")));
			baseMethod = mediaTransportProviderConfig.getAttributeString(StringDecoderRtpBuffered.concat(1035 / 174, (guard = StringDecoderRtpBuffered.concat()) * 3 % guard == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 81)));
		} else {
			// A failed base init and a null wmsProperties both end here with the same error and a
			// false result.
			logError(StringDecoderRtpBuffered.concat(-31 - 55, (guard = StringDecoderRtpBuffered.concat()) * 5 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(35, "")), 
					StringDecoderRtpBuffered.concat(29 * 49, (guard = StringDecoderRtpBuffered.concat()) * 2 % guard != 0 ? StringDecoderRtpBuffered.concat(25, "") : ""));
			return false;
		}

		return true;
	}

	/**
	 * A null name or null data gives an empty response, not null. Otherwise it builds headers and
	 * delegates to the five-argument sendFile. It returns null only when that call throws
	 * PushPublishCloudStorageControllerOracleCloudException.
	 */
	@Override
	public PushPublishCloudStorageControllerResponse sendFile(String remoteFileName, byte[] data, String mimeType) {
		int guard;
		try {
			if (remoteFileName == null) {
				logError(StringDecoderRtpBuffered.concat(24 - -1, (guard = StringDecoderRtpBuffered.concat()) * 3 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(87, "")), StringDecoderRtpBuffered.concat(7 * 29, (guard = StringDecoderRtpBuffered.concat()) * 2 % guard != 0 ? StringDecoderRtpBuffered.concat(8, "") : ""));
				return new PushPublishCloudStorageControllerResponse();
			}
			if (data == null) {
				logError(StringDecoderRtpBuffered.concat(57 - -60, (guard = StringDecoderRtpBuffered.concat()) * 4 % guard == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 6)), StringDecoderRtpBuffered.concat(45 * 51, (guard = StringDecoderRtpBuffered.concat()) * 5 % guard != 0 ? StringDecoderRtpBuffered.concat(79, "") : ""));
				return new PushPublishCloudStorageControllerResponse();
			}
			// A fixed header goes in first and transportObjHeaders is merged after it, so a shared
			// header with the same key replaces the fixed value. The parameter map passed on is
			// empty.
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(StringDecoderRtpBuffered.concat(92 - 18, (guard = StringDecoderRtpBuffered.concat()) * 5 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(122, "")), StringDecoderRtpBuffered.concat(712 / 114, (guard = StringDecoderRtpBuffered.concat()) * 4 % guard != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 102) : ""));
			headers.putAll(transportObjHeaders);
			return sendFile(remoteFileName, data, mimeType, headers, new HashMap<String, String>());
		} catch (PushPublishCloudStorageControllerOracleCloudException e) {
			// Callers have to tell this null apart from the empty response returned for bad input.
			return null;
		}
	}

	/**
	 * Needs a configured region as well as a name. Each missing value logs an error and yields an
	 * empty response, and the same exception is mapped to null as in sendFile.
	 */
	@Override
	public PushPublishCloudStorageControllerResponse deleteFile(String remoteFileName) {
		int guard;
		try {
			if (region == null) {
				logError(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 3 % guard == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 69), 182 / 54), PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 5 % guard != 0 ? StringDecoderRtpBuffered.concat(18, "") : "", -60 - 27));
				return new PushPublishCloudStorageControllerResponse();
			}
			if (remoteFileName == null) {
				logError(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 5 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(12, ""), 39 + 32), PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 3 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(117, ""), 27 * 21));
				return new PushPublishCloudStorageControllerResponse();
			}
			// The shared transportObjHeaders are copied into a new map for each request, and no
			// extra parameters are sent.
			Map<String, String> headers = new HashMap<String, String>();
			headers.putAll(transportObjHeaders);
			return deleteFile(remoteFileName, headers, new HashMap<String, String>());
		} catch (PushPublishCloudStorageControllerOracleCloudException e) {
			return null;
		}
	}

	/**
	 * A null name gives an empty response. The bucket name goes into the parameters under a fixed
	 * key, and an enclosure string is built by wrapping region in fixed text.
	 */
	@Override
	public PushPublishCloudStorageControllerResponse createBucket(String bucketName) {
		int guard;
		if (bucketName == null) {
			logError(StringDecoderRtpBuffered.concat(427 / 141, (guard = StringDecoderRtpBuffered.concat()) * 2 % guard != 0 ? StringDecoderRtpBuffered.concat(82, "") : ""), StringDecoderRtpBuffered.concat(7 * 11, (guard = StringDecoderRtpBuffered.concat()) * 5 % guard != 0 ? StringDecoderRtpBuffered.concat(75, "") : ""));
			return new PushPublishCloudStorageControllerResponse();
		}
		Map<String, String> headers = new HashMap<String, String>();
		headers.putAll(transportObjHeaders);
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(StringDecoderRtpBuffered.concat(36 - -41, (guard = StringDecoderRtpBuffered.concat()) * 2 % guard != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 42) : ""), bucketName);
		// The enclosure is two fixed pieces, then region, then a closing fixed piece. One more
		// fixed piece is appended when it is passed to the base createBucket.
		String enclosureName = 
		StringDecoderRtpBuffered.concat(64 + 71, (guard = StringDecoderRtpBuffered.concat()) * 4 % guard == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 26)) + StringDecoderRtpBuffered.concat(94 + 13, (guard = StringDecoderRtpBuffered.concat()) * 2 % guard != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 22) : "") + region + 
		StringDecoderRtpBuffered.concat(52 - 18, (guard = StringDecoderRtpBuffered.concat()) * 2 % guard == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 68));
		return createBucket(enclosureName + StringDecoderRtpBuffered.concat(19 * 63, (guard = StringDecoderRtpBuffered.concat()) * 4 % guard != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 67) : ""), headers, parameters);
	}

	/**
	 * Same input check as createBucket. The named bucket is passed only as a parameter, with no
	 * region or enclosure.
	 */
	@Override
	public PushPublishCloudStorageControllerResponse deleteBucket(String bucketName) {
		int guard;
		if (bucketName == null) {
			logError(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 3 % guard != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 39) : "", 63 * 39), PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 3 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(79, ""), 120 + 98));
			return new PushPublishCloudStorageControllerResponse();
		}
		Map<String, String> headers = new HashMap<String, String>();
		headers.putAll(transportObjHeaders);
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 3 % guard != 0 ? StringDecoderRtpBuffered.concat(82, "") : "", 70 + 46), bucketName);
		return deleteBucket(headers, parameters);
	}

	/**
	 * Lists the bucket held in the inherited bucketName field rather than an argument, so that
	 * field must be set first. A null bucketName or a null region each give an empty response.
	 */
	@Override
	public PushPublishCloudStorageControllerResponse getBucketContents() {
		int guard;
		if (bucketName == null) {
			logError(StringDecoderRtpBuffered.concat(63 * 51, (guard = StringDecoderRtpBuffered.concat()) * 4 % guard != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 25) : ""), StringDecoderRtpBuffered.concat(8 - -28, (guard = StringDecoderRtpBuffered.concat()) * 5 % guard == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 58)));
			return new PushPublishCloudStorageControllerResponse();
		}
		if (region == null) {
			logError(StringDecoderRtpBuffered.concat(833 / 161, (guard = StringDecoderRtpBuffered.concat()) * 4 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(82, "")), StringDecoderRtpBuffered.concat(27 * 55, (guard = StringDecoderRtpBuffered.concat()) * 5 % guard == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 72)));
			return new PushPublishCloudStorageControllerResponse();
		}
		Map<String, String> headers = new HashMap<String, String>();
		headers.putAll(transportObjHeaders);
		Map<String, String> parameters = new HashMap<String, String>();
		// The bucket name is sent as the only parameter, under a fixed key.
		parameters.put(StringDecoderRtpBuffered.concat(65 - 40, (guard = StringDecoderRtpBuffered.concat()) * 5 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(31, "")), bucketName);
		return getBucketContents(headers, parameters);
	}

	/**
	 * Queries the bucket through makeBucketRequest and extracts one value from the XML reply with
	 * a fixed XPath expression. It returns null when the name is null, when the request fails or
	 * has no data, or when parsing or the lookup throws.
	 */
	protected String getBucketRegion(String bucketName) {
		int guard;
		String bucketRegion = null;
		if (bucketName == null) {
			logError(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 5 % guard != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 28) : "", 2 - 25), PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 2 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(31, ""), 13 - -59));
			return bucketRegion;
		}
		Map<String, String> headers = new HashMap<String, String>();
		headers.putAll(transportObjHeaders);
		Map<String, String> parameters = new HashMap<String, String>();
		// The parameters always carry the bucket name. When region is set, two more entries are
		// added: one with a fixed value and one with the region itself.
		parameters.put(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 4 % guard == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 101), 77 - 50), bucketName);
		if (region != null) {
			parameters.put(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 4 % guard == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 104), -7 - -63), PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 5 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(44, ""), -13 - -19));
			parameters.put(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 2 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(83, ""), -17 - 29), region);
		}
		// The first argument is null and the next two are fixed strings. Headers and parameters
		// are the maps built above.
		PushPublishCloudStorageControllerResponse response = makeBucketRequest(null, PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 3 % guard == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 7), 17 * 63), PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 3 % guard == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 51), -10 - 57), headers, parameters);
		// Response data is cast to byte[] outside both try blocks, so a payload of any other type
		// would throw ClassCastException from this method.
		if (response.success && response.data != null) {
			// The bytes are decoded with the platform default charset and then re-encoded with a
			// named charset for the parser, so the parser always receives that encoding.
			String xmlContent = new String((byte[]) response.data);
			logDebug(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 4 % guard != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 90) : "", 59 * 15), PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 4 % guard != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 69) : "", 126 + 14) + xmlContent);
			// now parse the XML
			try {
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				// the response comes from a remote service, so refuse DOCTYPE declarations and external entities
				documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				Document xmlDocument = documentBuilder.parse(new ByteArrayInputStream(xmlContent.getBytes(Charset.forName(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 4 % guard != 0 ? StringDecoderRtpBuffered.concat(78, "") : "", 339 / 98)))));
				if (xmlDocument != null) {
					XPath xPath = XMLUtils.newXPathFactory().newXPath();
					Element rootElement = xmlDocument.getDocumentElement();
					// The fixed expression is evaluated from the root element as a single node.
					// The matched node is cast to Element before its value is read.
					String xpathRegionExpr = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 4 % guard != 0 ? StringDecoderRtpBuffered.concat(52, "") : "", -5 - -7);
					// This inner handler logs XPath and node-read failures with the exception
					// attached, keeping them apart from parse failures. The outer handler logs
					// only the exception text for those.
					try {
						XPathExpression xPathExpression = xPath.compile(xpathRegionExpr);
						Object regionNodeObj = xPathExpression.evaluate(rootElement, XPathConstants.NODE);
						bucketRegion = XMLUtils.getNodeValue((Element)regionNodeObj);
					} catch(Exception e) {
						logError(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 5 % guard != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 114) : "", 43 * 9), PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 5 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(100, ""), 240 / 64) + e.toString(), e);
					}
				}				
			} catch(Exception e) {
				logError(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 3 % guard != 0 ? StringDecoderRtpBuffered.concat(67, "") : "", 243 / 48), PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 3 % guard != 0 ? StringDecoderRtpBuffered.concat(122, "") : "", 1580 / 242) + e.toString());
			}
		}
		// Stays null on every failure path; only a successful lookup sets it.
		return bucketRegion;
	}

	/**
	 * Joins baseMethod, fixed separators, the optional region, domainSuffix, namespace and
	 * bucketName into one string. Only region is null-checked, and Java string concatenation
	 * writes any other null field as the text "null".
	 */
	@Override
	public String getBucketPlaybackURL() {
		int guard;
		String playbackURL = baseMethod + StringDecoderRtpBuffered.concat(1489 / 233, (guard = StringDecoderRtpBuffered.concat()) * 5 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(77, ""));
		// Without a region, the fixed piece after baseMethod is followed directly by domainSuffix.
		if (region != null) {
			playbackURL += region + "";
		}
		playbackURL += domainSuffix + 
		StringDecoderRtpBuffered.concat(-22 - -36, (guard = StringDecoderRtpBuffered.concat()) * 4 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(107, "")) +
		namespace + 
		StringDecoderRtpBuffered.concat(91 + 119, (guard = StringDecoderRtpBuffered.concat()) * 3 % guard == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 111)) +
		bucketName + 
		StringDecoderRtpBuffered.concat(27 * 17, (guard = StringDecoderRtpBuffered.concat()) * 5 % guard == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 45));
		return playbackURL;
	}

	/**
	 * Reads a fixed attribute only when the configuration exists and reports ready. That value is
	 * used only as a presence test and is not part of the result. When it is present, a fixed
	 * prefix goes before the base context string; otherwise a fixed string is returned alone,
	 * without the base part.
	 */
	@Override
	public String getContextStr() {
		int guard;
		String realNamespace = null;
		if (mediaTransportProviderConfig != null && mediaTransportProviderConfig.isReady())
			realNamespace = mediaTransportProviderConfig.getAttributeString(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 2 % guard != 0 ? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 91) : "", 32 - 6));
		if (realNamespace != null)
			return PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 5 % guard != 0 ? StringDecoderRtpBuffered.concat(30, "") : "", 89 - 49) + super.getContextStr();
		return PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 5 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(44, ""), 803 / 121);
	}

	/**
	 * Lets the base fill the playlist cache headers first, then sets one fixed header to
	 * defaultEpoch, replacing any value the base put under that key.
	 */
	@Override
	protected void setCachePlayListHeaders(String defaultEpoch, Map<String, String> headers, WMSProperties transportObjProperties) {
		int guard;
		super.setCachePlayListHeaders(defaultEpoch, headers, transportObjProperties);
		headers.put(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 2 % guard == 0 ? "" : PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 123), 43 * 23), defaultEpoch);
	}

	/**
	 * Works like the playlist case, for the media headers: a different fixed header key is set to
	 * defaultEpoch after the base runs.
	 */
	@Override
	protected void setCacheMediaHeaders(String defaultEpoch, Map<String, String> headers, WMSProperties transportObjProperties) {
		int guard;
		super.setCacheMediaHeaders(defaultEpoch, headers, transportObjProperties);
		headers.put(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf((guard = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf()) * 5 % guard == 0 ? "" : StringDecoderRtpBuffered.concat(4, ""), 1330 / 217), defaultEpoch);
	}
}
