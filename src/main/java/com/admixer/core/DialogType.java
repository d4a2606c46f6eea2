/*
 * Dialog kinds in the same order as DialogInfo.TYPES, because init maps a type string to a kind by
 * its index.
 */
package com.admixer.core;

enum DialogType {
	Notice,
	WebLanding,
	Download,
	Update,
	Review
}
