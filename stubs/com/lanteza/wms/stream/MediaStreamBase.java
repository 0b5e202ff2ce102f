// Stand-in for the host's media stream base: only its licence information, which the stand-in
// server does not hold (an empty map that nothing can fill), so every licence check refuses.
package com.lanteza.wms.stream;

import java.util.Collections;
import java.util.Map;

public class MediaStreamBase
{
	public static final Map<String, Object> sinfo = Collections.emptyMap();
}
