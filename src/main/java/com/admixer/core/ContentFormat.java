/*
 * Says whether a dialog's content is shown as HTML or as plain text; DialogInfo.init picks it from
 * content_format.
 */
package com.admixer.core;

enum ContentFormat {
	Html,
	Text
}
