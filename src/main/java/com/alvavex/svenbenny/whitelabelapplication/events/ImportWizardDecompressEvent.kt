/*
 * Subclasses DecompressEvent without adding members, so it is a separate event type.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

import com.alvavex.svenbenny.mibkit.events.DecompressEvent

class ImportWizardDecompressEvent : DecompressEvent()
