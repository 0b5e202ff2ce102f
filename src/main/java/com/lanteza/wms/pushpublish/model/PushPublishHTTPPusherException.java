/*
 * Unchecked exception that several pusher methods catch and silently absorb.
 */
package com.lanteza.wms.pushpublish.model;

public class PushPublishHTTPPusherException extends RuntimeException
{
}
