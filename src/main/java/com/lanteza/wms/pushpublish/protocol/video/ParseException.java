/*
 * Unchecked exception with no state, caught and discarded by the handler and decoder.
 */
package com.lanteza.wms.pushpublish.protocol.video;

public class ParseException extends RuntimeException
{

}
