package io.soltavio.kumu.engine

/** Intent extra keys and log tag of the alarm engine. */
const val EXTRA_CODE = "kumu.code"
/**
 * Renaming a key breaks senders and readers still using the old string.
 */
const val EXTRA_RING_AT = "kumu.ringAt"
const val EXTRA_SNOOZE = "kumu.snooze"
const val TAG = "KumuEngine"
