/*
 * PushPublishGroupManager reaches each child's connect, disconnect and state through
 * getPushPublishImpl.
 */
package com.lanteza.wms.pushpublish.model;

/**
 * A push-publish session the host started for a stream: its protocol instance.
 */
public interface IPushPublishSession
{
	public IPushPublish getPushPublishImpl();
}
