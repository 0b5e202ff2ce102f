// Stand-in for the host's manifest model (what a playlist builder returns); only the type.
package com.lanteza.wms.manifest.model;

public class ManifestModel
{
}
