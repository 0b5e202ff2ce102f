package com.lanteza.wms.pushpublish.protocol.wvtranscoder;

/*
 * Unchecked exception caught by the guarded methods of PushPublishWVTranscoderHandler.
 */
public class PushPublishWVTranscoderHandlerFailure extends RuntimeException{}
