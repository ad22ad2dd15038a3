package com.adobe.thermo.externaledit;

/**
 * Kinds of external application used for round-trip editing.
 */
enum AppType
{
	/**
	 * Package-private, so only the externaledit package can use these values.
	 */
	TYPE_ILLUSTRATOR_SCRIPT,
	TYPE_ILLUSTRATOR_XML,
	TYPE_PHOTOSHOP
}
