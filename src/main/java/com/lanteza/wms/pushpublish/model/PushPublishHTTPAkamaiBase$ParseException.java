/*
 * An unchecked exception with no fields or message of its own, which the Akamai push-publish base
 * class catches and discards around its setters and lookups.
 */
package com.lanteza.wms.pushpublish.model;

@SuppressWarnings("serial")
public class PushPublishHTTPAkamaiBase$ParseException extends RuntimeException{}
