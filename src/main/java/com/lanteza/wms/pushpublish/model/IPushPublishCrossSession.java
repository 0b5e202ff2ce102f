/*
 * PushPublishContext.getCrossSession checks isSessionValid on every read and removes the entry
 * when it returns false.
 */
package com.lanteza.wms.pushpublish.model;

/**
 * State a push session keeps in the vhost's PushPublishContext for a later session of the same
 * stream; the context drops it once it says it is no longer valid.
 */
public interface IPushPublishCrossSession
{
	public boolean isSessionValid();
}
