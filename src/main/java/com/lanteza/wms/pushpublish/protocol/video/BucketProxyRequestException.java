/*
 * Unchecked exception type that adds no fields, messages or constructors of its own.
 */
package com.lanteza.wms.pushpublish.protocol.video;

public class BucketProxyRequestException extends RuntimeException
{
}
