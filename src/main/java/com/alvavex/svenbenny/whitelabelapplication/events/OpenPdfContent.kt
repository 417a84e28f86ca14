/*
 * Carries a fragment string, a PDF path and name, a page position and an isUpdated flag.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class OpenPdfContent(var fragment: String, var pdfPath: String, var pdfName: String, var pagePosition: Int,
                     var isUpdated: Boolean)
