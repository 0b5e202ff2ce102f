/*
 * Unchecked, memberless exception; sendFile and deleteFile map it to null.
 */
package com.lanteza.wms.pushpublish.cloudstorage;

public class PushPublishCloudStorageControllerOracleCloudException extends RuntimeException {

}
